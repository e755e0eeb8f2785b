/*
 * Stand-in for Play services' Wearable (Play services isn't served): the entry point of an
 * in-process link between the phone side and the watch side, whose nodes are the running
 * WearableListenerService instances.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {
    public static final Api API = new Api();
    public static final DataApi DataApi = new DataApi();
    public static final NodeApi NodeApi = new NodeApi();
    public static final MessageApi MessageApi = new MessageApi();
}
