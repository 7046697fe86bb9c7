package com.calvetec.shareme.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import androidx.collection.SimpleArrayMap
import com.calvetec.shareme.R
import com.calvetec.shareme.activity.OnBoardingActivity
import com.calvetec.shareme.activity.QRFileTransferActivity
import com.calvetec.shareme.listeners.FilePayloadListener
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.*
import org.json.JSONObject
import java.io.File
import java.nio.charset.StandardCharsets

/**
 * Payloads of one Nearby transfer. The sender hands its file payloads here; the receiver gets each
 * file's "<payloadId>!<metadata json>" bytes first, then the file, which is saved in the app's folder
 * in storage. Progress, completion and cancels go to the listener given, else to the one
 * FilePayLoadSingleton holds for the transfer screen showing.
 */
class ReceiveFilePayloadCallback(private val context: Context, private val listener: FilePayloadListener?) : PayloadCallback() {
    private val outgoing = HashSet<Long>()
    private val incoming = HashMap<Long, Payload>()
    private val fileNames = HashMap<Long, String>()
    private val cancelled = HashSet<Long>()
    private val waiting = ArrayList<(FilePayloadListener) -> Unit>()

    private fun listener() = listener ?: FilePayLoadSingleton.filePayLoadListener

    /** What comes before the receiver's screen sets its listener waits for it, in order. */
    private fun tell(event: (FilePayloadListener) -> Unit) {
        val listener = listener()
        if (listener == null || waiting.isNotEmpty()) waiting.add(event) else event(listener)
    }

    /** Hands the waiting events on once the screen that set the listener is created. */
    fun handOn() = Handler(Looper.getMainLooper()).post {
        listener()?.let { listener -> waiting.forEach { it(listener) }; waiting.clear() }
    }

    fun sendFilePayload(payloadIds: ArrayList<Long>, payloads: SimpleArrayMap<Long, Payload>, endpointId: String) {
        for (id in payloadIds) {
            outgoing.add(id)
            Nearby.getConnectionsClient(context).sendPayload(endpointId, payloads[id]!!)
        }
    }

    /** A file cancelled from its row: the transfer stops on both sides (the other side hears CANCELED). */
    fun cancelFilePayload(payloadId: Long, position: Int, endpointId: String) {
        cancelled.add(payloadId)
        Nearby.getConnectionsClient(context).cancelPayload(payloadId)
        listener()?.cancelFile(position)
    }

    override fun onPayloadReceived(endpointId: String, payload: Payload) {
        if (payload.type == Payload.Type.BYTES) {
            val text = String(payload.asBytes(), StandardCharsets.UTF_8)
            val id = text.substringBefore('!').toLong()
            val json = JSONObject(text.substringAfter('!'))
            fileNames[id] = File(json.getString("fileName")).name
            tell { it.addFile(json, id) }
        } else if (payload.type == Payload.Type.FILE) {
            incoming[payload.id] = payload
        }
    }

    override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {
        val id = update.payloadId
        if (id !in outgoing && !incoming.containsKey(id)) return
        when (update.status) {
            PayloadTransferUpdate.Status.IN_PROGRESS -> if (update.totalBytes > 0) tell { it.updateProgress(
                id, update.bytesTransferred, (update.bytesTransferred * 100 / update.totalBytes).toInt()) }
            PayloadTransferUpdate.Status.SUCCESS -> {
                val received = incoming.remove(id)
                if (received == null) {
                    outgoing.remove(id)
                    tell { it.updateCompleteProgress(id, "", true) }
                } else {
                    val uri = save(received, fileNames[id] ?: "$id")
                    tell { it.updateCompleteProgress(id, uri, false) }
                }
            }
            else -> {
                outgoing.remove(id)
                incoming.remove(id)?.asFile()?.asJavaFile()?.delete()
                if (!cancelled.remove(id)) tell { it.cancelFile(id) }
            }
        }
    }

    private fun save(payload: Payload, fileName: String): String {
        val dir = File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name))
        dir.mkdirs()
        val target = File(dir, fileName)
        val received = payload.asFile()!!.asJavaFile()!!
        if (!received.renameTo(target)) {
            received.copyTo(target, true)
            received.delete()
        }
        return Uri.fromFile(target).toString()
    }

    companion object {
        /**
         * The receiving side: advertises this device under its userId (service id: the package name,
         * as the sender discovers), accepts the sender that asks, opens QRFileTransferActivity with its
         * name and endpoint, and returns the QR text the sender scans (userId, name, avatar_id 1..8).
         */
        @JvmStatic
        fun startReceiving(activity: Activity): String {
            val prefs = Prefs(activity)
            val callback = ReceiveFilePayloadCallback(activity, null)
            FilePayLoadSingleton.receiveFilePayloadCallback = callback
            val names = HashMap<String, String>()
            Nearby.getConnectionsClient(activity).startAdvertising(prefs.getString("userId"), activity.packageName,
                object : ConnectionLifecycleCallback() {
                    override fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo) {
                        names[endpointId] = connectionInfo.endpointName
                        Nearby.getConnectionsClient(activity).acceptConnection(endpointId, callback)
                    }

                    override fun onConnectionResult(endpointId: String, resolution: ConnectionResolution) {
                        if (resolution.status.statusCode == ConnectionsStatusCodes.STATUS_OK) {
                            activity.startActivity(Intent(activity, QRFileTransferActivity::class.java)
                                .putExtra("isSender", false).putExtra("deviceName", names[endpointId])
                                .putExtra("endpointId", endpointId))
                        }
                    }

                    override fun onDisconnected(endpointId: String) {
                        FilePayLoadSingleton.filePayLoadListener?.disconnect()
                    }
                }, AdvertisingOptions.Builder().setStrategy(Strategy.P2P_STAR).build())
            val avatar = OnBoardingActivity.AVATARS.indexOf(prefs.getInt("Key-User-Avatar")) + 1
            return JSONObject().put("userId", prefs.getString("userId")).put("name", prefs.getString("Key-User-Name"))
                .put("avatar_id", if (avatar > 0) avatar else 8).toString()
        }
    }
}
