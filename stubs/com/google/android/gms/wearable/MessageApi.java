/*
 * Stand-in for Play services' Wearable MessageApi (Play services isn't served): a message goes to
 * the onMessageReceived of the running WearableListenerService that is the node named.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public class MessageApi {

    /** The result tells whether a node of that id took the message. */
    public PendingResult<Boolean> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        WearableListenerService node = WearableListenerService.running(nodeId);
        if (node == null) {
            return new PendingResult<>(false);
        }
        // Delivered at once, on the caller's thread.
        node.onMessageReceived(new MessageEvent(path, data));
        return new PendingResult<>(true);
    }
}
