/*
 * Stand-in for Play services' PendingResult (Play services isn't served). The in-process Wearable
 * link does its work when called, so await() gives the result at once.
 */
package com.google.android.gms.common.api;

import android.os.Looper;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /** Like Play services, refuses to block the main thread. */
    public R await() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("await must not be called on the UI thread");
        }
        return result;
    }
}
