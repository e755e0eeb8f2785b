/*
 * Stand-in for Play services' Wearable PutDataRequest (Play services isn't served): what
 * DataApi.putDataItem puts, a path and its DataMap.
 */
package com.google.android.gms.wearable;

public class PutDataRequest {
    final String path;
    final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }
}
