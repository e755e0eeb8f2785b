/*
 * Stand-in for Play services' Wearable Asset (Play services isn't served): binary data carried by
 * a data item.
 */
package com.google.android.gms.wearable;

public class Asset {
    final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromBytes(byte[] assetData) {
        return new Asset(assetData.clone());
    }
}
