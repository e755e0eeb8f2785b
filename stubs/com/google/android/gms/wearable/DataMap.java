/*
 * Stand-in for Play services' Wearable DataMap (Play services isn't served): the named values of
 * a data item.
 */
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

public class DataMap {
    private final Map<String, Asset> assets = new HashMap<>();

    public void putAsset(String key, Asset value) {
        assets.put(key, value);
    }

    public Asset getAsset(String key) {
        return assets.get(key);
    }
}
