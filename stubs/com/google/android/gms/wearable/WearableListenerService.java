/*
 * Stand-in for Play services' WearableListenerService (Play services isn't served): each running
 * instance is a node of the in-process Wearable link, from its onCreate to its onDestroy, and
 * receives the messages and data items sent to it.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class WearableListenerService extends Service {
    private static final Map<String, WearableListenerService> RUNNING = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final String nodeId = "node-" + NEXT_ID.incrementAndGet();

    static List<String> runningIds() {
        return new ArrayList<>(RUNNING.keySet());
    }

    static WearableListenerService running(String nodeId) {
        return RUNNING.get(nodeId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        RUNNING.put(nodeId, this);
    }

    @Override
    public void onDestroy() {
        RUNNING.remove(nodeId);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }
}
