/*
 * Runs either side of a hotspot link, chosen by the "isSender" extra. The receiving side starts a
 * local-only hotspot, shows its SSID and key, and starts a listening PeerHandshake that leads to
 * ServerActivity. A "stopHotspot" broadcast finishes this screen, and onDestroy then releases the
 * hotspot. The sending side, on Connect, requests a Wi-Fi network for the typed name and password
 * and binds the process to it once it is available. It then turns the DHCP gateway into an address
 * and connects a PeerHandshake there, which leads to HotspotTransferActivity.
 */
package com.calvetec.shareme.activity

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.calvetec.shareme.R

/**
 * Hotspot flow. The receiver opens a local-only hotspot, shows its name and password and waits;
 * it keeps the hotspot up until the transfer screen sends "stopHotspot". The sender joins that
 * network by name and password and connects to the hotspot's gateway.
 */
@SuppressLint("MissingPermission")
@Suppress("DEPRECATION")
class HotspotConnectionActivity : BasicActivity() {
    /**
     * Holds the hotspot open; closing it in onDestroy is what shuts the hotspot down.
     */
    private var reservation: WifiManager.LocalOnlyHotspotReservation? = null
    /**
     * On the sender this is non-null while a connect is running or done; the failure callback
     * resets it to null so a later network callback can try again.
     */
    private var handshake: PeerHandshake? = null
    private lateinit var status: TextView
    /**
     * Registered only on the receiving side; finishing leads to onDestroy, which closes the
     * handshake and the reservation.
     */
    private val stopHotspot = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hotspot_connection)
        status = findViewById(R.id.tvStatus)
        val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (!intent.getBooleanExtra("isSender", false)) {
            findViewById<Button>(R.id.btnConnect).isEnabled = false
            // Not exported, so only broadcasts sent from within this app reach the receiver.
            ContextCompat.registerReceiver(this, stopHotspot, IntentFilter("stopHotspot"), ContextCompat.RECEIVER_NOT_EXPORTED)
            status.setText(R.string.conn_waiting)
            // Callbacks are posted to the main looper, so onStarted can update views directly.
            wifi.startLocalOnlyHotspot(object : WifiManager.LocalOnlyHotspotCallback() {
                override fun onStarted(r: WifiManager.LocalOnlyHotspotReservation) {
                    reservation = r
                    val config = r.wifiConfiguration
                    // wifiConfiguration may be null; the waiting text then stays, and only the
                    // handshake starts.
                    if (config != null) status.text = getString(R.string.conn_hotspot, config.SSID, config.preSharedKey)
                    // Listening starts only once the hotspot is up. With ServerActivity as target,
                    // PeerHandshake leaves this screen open, and with it the hotspot.
                    handshake = PeerHandshake(this@HotspotConnectionActivity, ServerActivity::class.java).also { it.listen() }
                }

                // On failure nothing listens, and the screen keeps showing the failure text.
                override fun onFailed(reason: Int) = status.setText(R.string.conn_failed)
            }, Handler(Looper.getMainLooper()))
        } else findViewById<Button>(R.id.btnConnect).setOnClickListener {
            val ssid = findViewById<EditText>(R.id.etSsid).text.toString()
            val password = findViewById<EditText>(R.id.etPassword).text.toString()
            val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            // From Q on, a network specifier is used and internet capability is removed, because a
            // local-only hotspot provides no internet.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                request.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).setNetworkSpecifier(
                    WifiNetworkSpecifier.Builder().setSsid(ssid).setWpa2Passphrase(password).build()
                )
            } else {
                // Before Q the network is added and enabled directly; WifiConfiguration expects
                // the SSID and key of a text network wrapped in double quotes.
                val id = wifi.addNetwork(WifiConfiguration().apply { SSID = "\"$ssid\""; preSharedKey = "\"$password\"" })
                wifi.enableNetwork(id, true)
            }
            val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivity.requestNetwork(request.build(), object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // onAvailable can fire more than once; while a handshake exists, later calls
                    // do nothing.
                    if (handshake != null) return
                    // Binding routes this process's sockets over the hotspot network, so the
                    // connect goes to the gateway on that network.
                    connectivity.bindProcessToNetwork(network)
                    val g = wifi.dhcpInfo.gateway
                    // The gateway int keeps the first octet in its lowest byte; for example
                    // 0x012BA8C0 becomes 192.168.43.1.
                    val gateway = "${g and 0xff}.${g shr 8 and 0xff}.${g shr 16 and 0xff}.${g shr 24 and 0xff}"
                    // On handshake failure this reset lets the next onAvailable start over.
                    handshake = PeerHandshake(this@HotspotConnectionActivity, HotspotTransferActivity::class.java) { handshake = null }
                        .also { it.connect(gateway) }
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // close stops a pending accept or further connect retries and keeps the failure toast from
        // showing.
        handshake?.close()
        reservation?.close()
        // This mirrors the registration: only the receiving side registered the receiver.
        if (!intent.getBooleanExtra("isSender", false)) unregisterReceiver(stopHotspot)
    }
}
