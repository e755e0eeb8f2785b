/*
 * Stand-in for Play services' Wearable NodeApi (Play services isn't served): the connected nodes
 * are the WearableListenerService instances running in this process.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.List;

public class NodeApi {

    public static class GetConnectedNodesResult {
        private final List<Node> nodes;

        GetConnectedNodesResult(List<Node> nodes) {
            this.nodes = nodes;
        }

        public List<Node> getNodes() {
            return nodes;
        }
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        List<Node> nodes = new ArrayList<>();
        for (final String id : WearableListenerService.runningIds()) {
            nodes.add(() -> id);
        }
        return new PendingResult<>(new GetConnectedNodesResult(nodes));
    }
}
