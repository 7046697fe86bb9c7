// Stand-in for Nearby Connections' client: advertising, discovery, connection requests and byte/file
// payloads (files copied one after another in chunks, with transfer updates to both sides) between simulated devices in one
// process; every callback is posted to the main looper, as the real one delivers them.
package com.google.android.gms.nearby.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ConnectionsClient {
    private static final Map<String, ConnectionsClient> ENDPOINTS = new HashMap<>();
    private static int count = 0;
    private final Context context;
    private final String id;
    private String advertisedService, advertisedName, discoveredService;
    private ConnectionLifecycleCallback advertiseCallback;
    private EndpointDiscoveryCallback discoveryCallback;
    private final Map<String, Link> links = new HashMap<>();
    private final Set<Long> cancelled = new HashSet<>();

    private static class Link {
        final ConnectionLifecycleCallback lifecycle;
        PayloadCallback payloads;
        boolean accepted, connected;
        final ArrayDeque<Runnable> files = new ArrayDeque<>(); // file payloads go one after another

        Link(ConnectionLifecycleCallback lifecycle) {
            this.lifecycle = lifecycle;
        }
    }

    public ConnectionsClient(Context context) {
        this.context = context;
        synchronized (ENDPOINTS) {
            id = "E" + (++count);
            ENDPOINTS.put(id, this);
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static Task<Void> done() {
        return Tasks.forResult(null);
    }

    private static Task<Void> failed(int code) {
        return Tasks.forException(new ApiException(new Status(code)));
    }

    /**
     * A second call replaces the name, service and callback and succeeds, whereas Play services
     * fails it with STATUS_ALREADY_ADVERTISING; the options argument is ignored here, so a
     * differing strategy does not keep endpoints apart as it does there.
     */
    public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback, AdvertisingOptions options) {
        advertisedName = name;
        advertisedService = serviceId;
        advertiseCallback = callback;
        for (ConnectionsClient other : ENDPOINTS.values()) {
            if (other != this && serviceId.equals(other.discoveredService)) {
                EndpointDiscoveryCallback found = other.discoveryCallback;
                post(() -> found.onEndpointFound(id, new DiscoveredEndpointInfo(serviceId, name)));
            }
        }
        return done();
    }

    /**
     * A repeat call replaces the earlier discovery and succeeds, where Play services answers
     * STATUS_ALREADY_DISCOVERING; the options are ignored here as well.
     */
    public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options) {
        discoveredService = serviceId;
        discoveryCallback = callback;
        for (ConnectionsClient other : ENDPOINTS.values()) {
            if (other != this && serviceId.equals(other.advertisedService)) {
                String otherId = other.id, name = other.advertisedName;
                post(() -> callback.onEndpointFound(otherId, new DiscoveredEndpointInfo(serviceId, name)));
            }
        }
        return done();
    }

    public void stopAdvertising() {
        advertisedService = null;
        advertiseCallback = null;
    }

    public void stopDiscovery() {
        discoveredService = null;
        discoveryCallback = null;
    }

    /**
     * Any existing link to that endpoint is replaced and the request succeeds, whereas Play
     * services fails a request to an endpoint already connected with
     * STATUS_ALREADY_CONNECTED_TO_ENDPOINT.
     */
    public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
        ConnectionsClient target = ENDPOINTS.get(endpointId);
        if (target == null || target.advertiseCallback == null) {
            return failed(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
        }
        Link theirs = new Link(target.advertiseCallback);
        links.put(endpointId, new Link(callback));
        target.links.put(id, theirs);
        String targetName = target.advertisedName;
        post(() -> theirs.lifecycle.onConnectionInitiated(id, new ConnectionInfo(name, true)));
        post(() -> callback.onConnectionInitiated(endpointId, new ConnectionInfo(targetName, false)));
        return done();
    }

    public Task<Void> acceptConnection(String endpointId, PayloadCallback callback) {
        Link mine = links.get(endpointId);
        ConnectionsClient peer = ENDPOINTS.get(endpointId);
        Link theirs = peer == null ? null : peer.links.get(id);
        if (mine == null || theirs == null) {
            return failed(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
        }
        mine.payloads = callback;
        mine.accepted = true;
        if (theirs.accepted) {
            mine.connected = theirs.connected = true;
            ConnectionResolution ok = new ConnectionResolution(new Status(ConnectionsStatusCodes.STATUS_OK));
            post(() -> theirs.lifecycle.onConnectionResult(id, ok));
            post(() -> mine.lifecycle.onConnectionResult(endpointId, ok));
        }
        return done();
    }

    public Task<Void> rejectConnection(String endpointId) {
        Link mine = links.remove(endpointId);
        ConnectionsClient peer = ENDPOINTS.get(endpointId);
        Link theirs = peer == null ? null : peer.links.remove(id);
        ConnectionResolution no = new ConnectionResolution(new Status(ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED));
        if (theirs != null) post(() -> theirs.lifecycle.onConnectionResult(id, no));
        if (mine != null) post(() -> mine.lifecycle.onConnectionResult(endpointId, no));
        return done();
    }

    public void disconnectFromEndpoint(String endpointId) {
        links.remove(endpointId);
        ConnectionsClient peer = ENDPOINTS.get(endpointId);
        Link theirs = peer == null ? null : peer.links.remove(id);
        if (theirs != null && theirs.connected) {
            post(() -> theirs.lifecycle.onDisconnected(id));
        }
    }

    public void stopAllEndpoints() {
        stopAdvertising();
        stopDiscovery();
        for (String endpointId : new ArrayList<>(links.keySet())) {
            disconnectFromEndpoint(endpointId);
        }
    }

    public Task<Void> cancelPayload(long payloadId) {
        cancelled.add(payloadId);
        return done();
    }

    public Task<Void> sendPayload(String endpointId, Payload payload) {
        Link mine = links.get(endpointId);
        ConnectionsClient peer = ENDPOINTS.get(endpointId);
        Link theirs = peer == null ? null : peer.links.get(id);
        if (mine == null || theirs == null || !mine.connected) {
            return failed(ConnectionsStatusCodes.STATUS_NOT_CONNECTED_TO_ENDPOINT);
        }
        // Byte payloads of any length are delivered here, while Play services limits them to
        // ConnectionsClient.MAX_BYTES_DATA_SIZE.
        if (payload.getType() == Payload.Type.BYTES) {
            post(() -> {
                theirs.payloads.onPayloadReceived(id, payload);
                long size = payload.asBytes().length;
                update(mine, theirs, endpointId, payload.getId(), PayloadTransferUpdate.Status.SUCCESS, size, size);
            });
            return done();
        }
        try {
            File received = File.createTempFile("nearby", ".part", peer.context.getCacheDir());
            long size = payload.asFile().getSize();
            InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(payload.asFile().asParcelFileDescriptor());
            OutputStream out = new FileOutputStream(received);
            post(() -> theirs.payloads.onPayloadReceived(id, new Payload(payload.getId(), received)));
            Runnable chunk = new Runnable() {
                long sent = 0;
                final byte[] buffer = new byte[64 * 1024];

                @Override
                public void run() {
                    int status;
                    try {
                        if (cancelled.contains(payload.getId()) || peer.cancelled.contains(payload.getId())) {
                            status = PayloadTransferUpdate.Status.CANCELED;
                        } else if (!mine.connected || links.get(endpointId) != mine) {
                            status = PayloadTransferUpdate.Status.FAILURE;
                        } else {
                            int n = in.read(buffer);
                            if (n > 0) {
                                out.write(buffer, 0, n);
                                sent += n;
                                update(mine, theirs, endpointId, payload.getId(), PayloadTransferUpdate.Status.IN_PROGRESS, sent, size);
                                post(this);
                                return;
                            }
                            status = PayloadTransferUpdate.Status.SUCCESS;
                        }
                    } catch (IOException e) {
                        status = PayloadTransferUpdate.Status.FAILURE;
                    }
                    try {
                        in.close();
                        out.close();
                    } catch (IOException ignored) {
                    }
                    update(mine, theirs, endpointId, payload.getId(), status, sent, size);
                    mine.files.poll();
                    if (!mine.files.isEmpty()) post(mine.files.peek());
                }
            };
            mine.files.add(chunk);
            if (mine.files.size() == 1) post(chunk);
            return done();
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    private void update(Link mine, Link theirs, String endpointId, long payloadId, int status, long sent, long size) {
        PayloadTransferUpdate update = new PayloadTransferUpdate(payloadId, status, sent, size);
        if (mine.payloads != null) mine.payloads.onPayloadTransferUpdate(endpointId, update);
        if (theirs.payloads != null) theirs.payloads.onPayloadTransferUpdate(id, update);
    }
}
