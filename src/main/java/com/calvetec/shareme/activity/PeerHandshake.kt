/*
 * Runs one exchange on a background thread. It opens a socket, either by accepting one incoming
 * connection or by connecting with retries, writes this device's details as a UTF JSON string and
 * reads the peer's. Then, on the UI thread, it starts the target screen with the peer's address,
 * details and user id. Both sides write first and then read, so the order matches on either end.
 * close marks the handshake abandoned, ends a pending accept, stops retries and silences the
 * failure toast, so onFailed runs only for failures before close.
 */
package com.calvetec.shareme.activity

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.calvetec.shareme.R
import com.calvetec.shareme.util.Prefs
import org.json.JSONObject
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * Once a link is up, the two devices swap their name, avatar and user id over one socket; each
 * then learns the other's address from that socket and opens the transfer screen with it.
 * One side waits (group owner / hotspot host), the other connects to it.
 */
class PeerHandshake(private val activity: Activity, private val target: Class<out Activity>, private val onFailed: () -> Unit = {}) {
    private var serverSocket: ServerSocket? = null
    // Volatile because close runs on the UI thread while the worker thread reads the flag.
    @Volatile private var closed = false

    fun listen() = start {
        // reuseAddress lets a new listener bind the port right after an earlier one has closed.
        val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(PORT)) }
        serverSocket = server
        // Only one peer is accepted; the listening socket is closed at once, so later connects are
        // refused.
        server.accept().also { server.close() }
    }

    fun connect(host: String) = start { connectTo(host, 0) }

    private fun connectTo(host: String, tries: Int): Socket = try {
        // Each attempt waits up to 2000 ms. With up to 10 retries 1 s apart, a host that never
        // answers fails after 11 attempts.
        Socket().apply { connect(InetSocketAddress(host, PORT), 2000) }
    } catch (e: IOException) {
        // After close, the next failure is rethrown instead of retried.
        if (closed || tries >= 10) throw e
        Thread.sleep(1000)
        connectTo(host, tries + 1)
    }

    fun close() {
        closed = true
        try { serverSocket?.close() } catch (ignored: IOException) {}
    }

    private fun start(open: () -> Socket) = thread {
        try {
            open().use { socket ->
                DataOutputStream(socket.getOutputStream()).writeUTF(details().toString())
                // readUTF blocks until the peer's string arrives; a peer that closes instead
                // raises an exception that ends in the catch below.
                val other = JSONObject(DataInputStream(socket.getInputStream()).readUTF())
                // The peer's address comes from the socket itself, so neither side has to send its
                // own IP.
                val peer = socket.inetAddress.hostAddress
                activity.runOnUiThread {
                    val isSender = activity.intent.getBooleanExtra("isSender", false)
                    activity.startActivity(Intent(activity, target)
                        .putExtra("isSender", isSender)
                        .putExtra("hostAddress", peer)
                        .putExtra("details", other.toString())
                        .putExtra("otherUserId", other.optString("userId")))
                    // For ServerActivity the calling screen stays open, which keeps the receiver's
                    // hotspot up.
                    if (target != ServerActivity::class.java) activity.finish()
                }
            }
        } catch (e: Exception) {
            Log.d("PeerHandshake", "handshake: $e")
            if (!closed) activity.runOnUiThread {
                Toast.makeText(activity, R.string.conn_failed, Toast.LENGTH_SHORT).show()
                onFailed()
            }
        }
    }

    private fun details(): JSONObject {
        val prefs = Prefs(activity)
        // The stored avatar is a drawable id. This maps it to its 1-based place in AVATARS, and an
        // id that is not in the list becomes 8.
        val avatar = OnBoardingActivity.AVATARS.indexOf(prefs.getInt("Key-User-Avatar"))
        return JSONObject().put("name", prefs.getString("Key-User-Name"))
            .put("avatarId", if (avatar < 0) 8 else avatar + 1)
            .put("userId", prefs.getString("userId"))
    }

    companion object {
        const val PORT = 39937
    }
}
