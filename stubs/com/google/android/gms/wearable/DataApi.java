/*
 * Stand-in for Play services' Wearable DataApi (Play services isn't served): a data item put on
 * the in-process link goes as a TYPE_CHANGED event to each listener added here and to each running
 * WearableListenerService; its assets' bytes are read back through getFdForAsset.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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

    private final List<DataListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(GoogleApiClient client, DataListener listener) {
        listeners.add(listener);
    }

    public PendingResult<DataItem> putDataItem(GoogleApiClient client, PutDataRequest request) {
        DataItem item = new DataItem(request.path, request.dataMap);
        List<DataEvent> events = Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item));
        for (DataListener listener : listeners) {
            listener.onDataChanged(new DataEventBuffer(events));
        }
        for (String id : WearableListenerService.runningIds()) {
            WearableListenerService service = WearableListenerService.running(id);
            if (service != null) {
                service.onDataChanged(new DataEventBuffer(events));
            }
        }
        return new PendingResult<>(item);
    }

    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
        return new PendingResult<>(new GetFdForAssetResult(asset.data));
    }
}
