/*
 * Stand-in for Play services' Wearable Node (Play services isn't served): a device on the link.
 */
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
