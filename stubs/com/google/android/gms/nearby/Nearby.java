// Stand-in for Google Play services' Nearby entry point (play-services-nearby is not served and its
// radio is a device this machine lacks): one ConnectionsClient per simulated device, in this process.
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.connection.ConnectionsClient;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class Nearby {
    private static final Map<Context, String> DEVICES = new WeakHashMap<>();
    private static final Map<String, ConnectionsClient> CLIENTS = new HashMap<>();
    /** The device that a context seen for the first time belongs to; a run has one, a test may switch it to act out two phones. */
    public static String currentDevice = "this-device";

    private Nearby() {
    }

    public static synchronized ConnectionsClient getConnectionsClient(Context context) {
        String device = DEVICES.get(context);
        if (device == null) {
            device = currentDevice;
            DEVICES.put(context, device);
        }
        ConnectionsClient client = CLIENTS.get(device);
        if (client == null) {
            client = new ConnectionsClient(context.getApplicationContext());
            CLIENTS.put(device, client);
        }
        return client;
    }
}
