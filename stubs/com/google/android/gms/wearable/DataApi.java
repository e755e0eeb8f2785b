/*
 * Stand-in for Play services' Wearable DataApi (Play services isn't served): a data item put on
 * the in-process link goes as a TYPE_CHANGED event to each running WearableListenerService and,
 * on the main thread, to each listener added here while the client that added it stays
 * connected; its assets' bytes are read back through getFdForAsset.
 */
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataApi {

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public static class GetFdForAssetResult {
        private final byte[] data;

        GetFdForAssetResult(byte[] data) {
            this.data = data;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(data);
        }
    }

    private final Map<DataListener, GoogleApiClient> listeners = new ConcurrentHashMap<>();

    public void addListener(GoogleApiClient client, DataListener listener) {
        listeners.put(listener, client);
    }

    public PendingResult<DataItem> putDataItem(GoogleApiClient client, PutDataRequest request) {
        DataItem item = new DataItem(request.path, request.dataMap);
        List<DataEvent> events = Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item));
        Handler main = new Handler(Looper.getMainLooper());
        for (Map.Entry<DataListener, GoogleApiClient> entry : listeners.entrySet()) {
            // Disconnecting a client removes the listeners that it added.
            if (!entry.getValue().isConnected()) {
                listeners.remove(entry.getKey());
                continue;
            }
            main.post(() -> entry.getKey().onDataChanged(new DataEventBuffer(events)));
        }
        for (String id : WearableListenerService.runningIds()) {
            WearableListenerService service = WearableListenerService.running(id);
            if (service != null) {
                // Called at once on the caller's thread, unlike in Play services, which delivers
                // later on a background thread.
                service.onDataChanged(new DataEventBuffer(events));
            }
        }
        return new PendingResult<>(item);
    }

    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
        return new PendingResult<>(new GetFdForAssetResult(asset.data));
    }
}
