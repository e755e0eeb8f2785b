/*
 * Stand-in for Play services' PendingResult (Play services isn't served). The in-process Wearable
 * link does its work when called, so await() gives the result at once.
 */
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
