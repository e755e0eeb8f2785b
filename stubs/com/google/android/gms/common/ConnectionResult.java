/*
 * Stand-in for Play services' ConnectionResult (Play services isn't served): the outcome of
 * connecting a GoogleApiClient to the in-process Wearable link.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }
}
