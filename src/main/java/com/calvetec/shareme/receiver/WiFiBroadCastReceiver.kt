/*
 * Listens for Wi-Fi P2P system broadcasts and passes peer lists and connection results on to a
 * WifiDeviceCallBack. When the peer list changes, it asks the WifiP2pManager for the current peers
 * and hands them to the callback asynchronously. When the connection changes, it reads the P2P
 * info, the network info and the group from the intent extras. Once connected, a group owner
 * reports its first client and stores the owner's address once in the "deviceObject" preferences,
 * while a client reports the group owner. Each successful report is followed by
 * decideDeviceCallBack with the same info objects.
 */
package com.calvetec.shareme.receiver

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.NetworkInfo
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.util.Log

import androidx.core.app.ActivityCompat

import com.calvetec.shareme.listeners.WifiDeviceCallBack

import java.util.Collections

/**
 * Keeps the manager, channel and callback for the receiver's whole lifetime; when manager is null,
 * peer-change broadcasts do nothing.
 */
class WiFiBroadCastReceiver(
    private val manager: WifiP2pManager?,
    private val channel: WifiP2pManager.Channel,
    private val wifiDeviceCallBack: WifiDeviceCallBack
) : BroadcastReceiver() {

    private val TAG: String = "WiFiBroadCastReceiver"

    override fun onReceive(context: Context, intent: Intent) {
        val action: String? = intent.action
        Log.d(TAG, action.toString())
        Log.d(TAG, "onReceive: ")

        when (action) {
            WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
            }
            WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                manager?.let {
                    // If ACCESS_FINE_LOCATION is not granted, the method returns before asking for
                    // peers, so the callback gets no list for this broadcast.
                    if (ActivityCompat.checkSelfPermission(
                            context,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        return
                    }
                    // The peer list arrives later through this listener, after onReceive has
                    // already returned.
                    manager.requestPeers(channel, object : WifiP2pManager.PeerListListener {
                        override fun onPeersAvailable(wifiP2pDeviceList: WifiP2pDeviceList?) {
                            Log.d(TAG, wifiP2pDeviceList!!.deviceList.toString())
                            wifiDeviceCallBack.notifyWiFiDirectPeerListDiscoveryFinishedCallBack(
                                wifiP2pDeviceList
                            )
                        }
                    })
                }
            }
            WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                // Retrieve information about the connection state change.
                val wiFiDirectInfo: WifiP2pInfo? =
                    intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO)
                val networkInfo: NetworkInfo? =
                    intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO)
                val wiFiDirectGroup: WifiP2pGroup? =
                    intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP)

                Log.d(
                    TAG,
                    "WiFi Direct Connection Status changed: WiFiDirectInfo: " + wiFiDirectInfo + " NetworkInfo: " + networkInfo + " WiFi Direct Group: " + wiFiDirectGroup
                )
                // Nothing is reported while the network info says the connection is down.
                if (networkInfo!!.isConnected) {
                    //We are connected
                    Log.d(TAG, "Network is connected")
                    // Group-owner path: this device hosts the group, so the peer worth reporting
                    // is a client rather than the owner.
                    if (wiFiDirectInfo!!.groupFormed && wiFiDirectInfo.isGroupOwner) {
                        // The owner's address is written only when no value is stored yet, so
                        // later connections never replace it.
                        val sharedPreferences = context.getSharedPreferences("deviceObject", Context.MODE_PRIVATE)
                        if (!sharedPreferences.contains("deviceAddress")) sharedPreferences
                            .edit()
                            .putString("deviceAddress", wiFiDirectGroup!!.owner.deviceAddress)
                            .apply()
                        // Copies the group's client collection into a list so the first client can
                        // be read by index.
                        val list: List<WifiP2pDevice> =
                            ArrayList(
                                Collections.unmodifiableCollection(
                                    wiFiDirectGroup!!.clientList
                                )
                            )

                        // When the group has no clients yet, neither callback fires, so only a
                        // later connection broadcast that carries a client produces a report.
                        if ((wiFiDirectGroup.clientList != null) && (!wiFiDirectGroup.clientList.isEmpty())) {
                            wifiDeviceCallBack.onDeviceStateChangedCallBack(
                                list[0].deviceName,
                                list[0].deviceAddress
                            )
                            // Runs after the device-state callback and receives the same P2P info
                            // and network info objects.
                            wifiDeviceCallBack.decideDeviceCallBack(wiFiDirectInfo,networkInfo)
                        }
                    } else {
                        // Client path: the group owner is reported only when the group has formed
                        // and an owner is present.
                        if (wiFiDirectInfo.groupFormed && (wiFiDirectGroup!!.owner != null)) {
                            // An empty owner name is swapped for a fixed label; for example, an
                            // owner with name "" and address X is reported as ("Other Device", X).
                            if (wiFiDirectGroup.owner.deviceName.equals("")) {
                                wifiDeviceCallBack.onDeviceStateChangedCallBack(
                                    "Other Device",
                                    wiFiDirectGroup.owner.deviceAddress
                                )
                            } else {
                                wifiDeviceCallBack.onDeviceStateChangedCallBack(
                                    wiFiDirectGroup.owner.deviceName,
                                    wiFiDirectGroup.owner.deviceAddress
                                )
                            }
                            wifiDeviceCallBack.decideDeviceCallBack(wiFiDirectInfo,networkInfo)

                        }else{
                            // Any other connected state reports "error" with an empty address and
                            // does not call decideDeviceCallBack.
                            wifiDeviceCallBack.onDeviceStateChangedCallBack(
                               "error",""
                            )
                        }
                    }
                }
            }
            WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> {
            }
        }
    }
}
