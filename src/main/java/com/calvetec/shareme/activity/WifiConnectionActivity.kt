/*
 * Runs a Wi-Fi Direct pairing screen and, beside it, a QR code handoff. onCreate builds the peer
 * list, gets the P2P channel and then either forms a group or starts peer discovery. The broadcast
 * receiver is registered only between onResume and onPause; through the WifiDeviceCallBack methods
 * it refreshes the peer list and the status line, and it starts one PeerHandshake. That handshake
 * stays in a field, so later connection broadcasts cannot start a second one and onDestroy can
 * close it. Senders get a scan button that leads to the QR transfer screen, while receivers see a
 * QR code.
 */
package com.calvetec.shareme.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.calvetec.qrscanner.utils.SquareImageView
import com.calvetec.shareme.R
import com.calvetec.shareme.listeners.WifiDeviceCallBack
import com.calvetec.shareme.receiver.WiFiBroadCastReceiver
import com.calvetec.shareme.util.ReceiveFilePayloadCallback
import com.calvetec.shareme.util.SharableFiles
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/**
 * Wi-Fi Direct connection screen: lists the peers WiFiBroadCastReceiver reports, connects to the
 * one tapped, and once the group is formed swaps details with the peer (the group owner waits,
 * the other side connects to the owner's address) and opens HotspotTransferActivity.
 * Nearby goes beside it: the receiver shows its QR code, the sender scans it and opens QRFileTransferActivity.
 */
@SuppressLint("MissingPermission")
open class WifiConnectionActivity : BasicActivity(), WifiDeviceCallBack {
    /** The receiver forms the group itself and waits to be found. */
    protected open val receiverOwnsGroup = false
    private lateinit var manager: WifiP2pManager
    private lateinit var channel: WifiP2pManager.Channel
    private lateinit var receiver: WiFiBroadCastReceiver
    private lateinit var status: TextView
    private lateinit var peerAdapter: ArrayAdapter<String>
    /**
     * Holds devices in the same order as the names in peerAdapter, so a tapped list position picks
     * the matching device; both are replaced together when a new peer list arrives.
     */
    private var peers = listOf<WifiP2pDevice>()
    /**
     * Stays null until the first group info arrives.
     */
    private var handshake: PeerHandshake? = null
    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity is started. A null content means the scan ended without a code, so
     * nothing is launched.
     */
    private val scan = registerForActivityResult(ScanContract()) { result ->
        if (result.contents == null) return@registerForActivityResult
        // the picked files go where QRFileTransferActivity reads them when it comes "with sharables"
        getSharedPreferences("sharableFiles", MODE_PRIVATE).edit()
            .putString("sharableFiles", Gson().toJson(SharableFiles.selectedSharableFiles)).apply()
        startActivity(Intent(this, QRFileTransferActivity::class.java)
            .putExtra("isSender", true).putExtra("result", result.contents).putExtra("sharables", true))
    }
    /**
     * Shared by connect, createGroup and discoverPeers. On success it does nothing, since progress
     * comes through the receiver callbacks; any failure sets the status to conn_failed.
     */
    private val noAction = object : WifiP2pManager.ActionListener {
        override fun onSuccess() {}
        override fun onFailure(reason: Int) { status.setText(R.string.conn_failed) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wifi_connection)
        status = findViewById(R.id.tvStatus)
        peerAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        val list = findViewById<ListView>(R.id.peerList)
        list.adapter = peerAdapter
        // This listener is set before manager is assigned below, but it only runs on a user tap,
        // after onCreate has finished.
        list.setOnItemClickListener { _, _, position, _ ->
            manager.connect(channel, WifiP2pConfig().apply { deviceAddress = peers[position].deviceAddress }, noAction)
        }
        // The channel needs the manager and the receiver needs both, so these three lines must
        // stay in this order.
        manager = getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
        channel = manager.initialize(this, mainLooper, null)
        receiver = WiFiBroadCastReceiver(manager, channel, this)
        // A group is formed only when a subclass turns on receiverOwnsGroup and this side is not
        // the sender; WifiConnectionActivityOld opened without isSender waits as owner, while a
        // sender or the base class discovers peers instead.
        if (receiverOwnsGroup && !intent.getBooleanExtra("isSender", false)) {
            status.setText(R.string.conn_waiting)
            manager.createGroup(channel, noAction)
        } else {
            status.setText(R.string.conn_searching)
            manager.discoverPeers(channel, noAction)
        }
        if (intent.getBooleanExtra("isSender", false)) findViewById<Button>(R.id.btnScan).apply {
            visibility = View.VISIBLE
            setOnClickListener { scan.launch(ScanOptions()) }
        } else findViewById<SquareImageView>(R.id.ivQrCode).apply {
            visibility = View.VISIBLE
            // The string from startReceiving is drawn as a 512 by 512 QR bitmap.
            val qr = ReceiveFilePayloadCallback.startReceiving(this@WifiConnectionActivity)
            setImageBitmap(BarcodeEncoder().encodeBitmap(qr, BarcodeFormat.QR_CODE, 512, 512))
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with the unregister in onPause, so callbacks reach the screen only while it is in
        // the foreground; unregistering a receiver that is not registered would throw.
        registerReceiver(receiver, IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        })
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(receiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Null when no group was ever formed.
        handshake?.close()
    }

    override fun notifyWiFiDirectPeerListDiscoveryFinishedCallBack(wifiP2pDeviceList: WifiP2pDeviceList) {
        peers = wifiP2pDeviceList.deviceList.toList()
        peerAdapter.clear()
        peerAdapter.addAll(peers.map { it.deviceName })
    }

    override fun onDeviceStateChangedCallBack(deviceName: String, deviceAddress: String) {
        // An empty address is read as a failed link rather than a connected device.
        if (deviceAddress.isEmpty()) status.setText(R.string.conn_failed)
        else status.text = getString(R.string.conn_connected, deviceName)
    }

    override fun decideDeviceCallBack(wifiP2pInfo: WifiP2pInfo, networkInfo: NetworkInfo) {
        // Connection broadcasts can repeat for the same group, and this guard keeps it to one
        // handshake.
        if (handshake != null) return
        handshake = PeerHandshake(this, HotspotTransferActivity::class.java).also {
            // The group owner waits for the peer, and the other side connects to the owner's host
            // address.
            if (wifiP2pInfo.isGroupOwner) it.listen() else it.connect(wifiP2pInfo.groupOwnerAddress.hostAddress!!)
        }
    }
}
