package com.calvetec.shareme

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.calvetec.shareme.activity.QRFileTransferActivity
import com.calvetec.shareme.activity.SelectFilesActivity
import com.calvetec.shareme.model.Shareable
import com.calvetec.shareme.util.AppUtils
import com.calvetec.shareme.util.Prefs
import com.calvetec.shareme.util.ReceiveFilePayloadCallback
import com.calvetec.shareme.util.SharableFiles
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.Strategy
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import kotlin.random.Random

/** J7: phone B advertises behind its QR code; phone A scans it, discovers B, connects and sends by Nearby. */
@RunWith(RobolectricTestRunner::class)
class NearbyTransferTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun clear() {
        SharableFiles.selectedSharableFiles.clear()
        Nearby.currentDevice = "this-device"
    }

    private fun share(file: File, mime: String) = SharableFiles.selectedSharableFiles.add(
        Shareable(Random.nextLong(1, 1L shl 40), file.name, file.name, mime, 0L, file.length(), Uri.fromFile(file), false)
    )

    private fun sender(qr: String) = Robolectric.buildActivity(QRFileTransferActivity::class.java,
        Intent(context, QRFileTransferActivity::class.java).putExtra("isSender", true).putExtra("result", qr)).setup()

    @Test
    fun twoFilesGoAcrossAndAreSavedByteForByte() {
        Prefs(context).putString("userId", "phone-b")
        AppUtils.getDefaultPreferences(context).edit().putString("flowType", "new").apply() // files are picked once connected
        Nearby.currentDevice = "B"
        val qr = ReceiveFilePayloadCallback.startReceiving(Robolectric.buildActivity(Activity::class.java).setup().get())
        Nearby.currentDevice = "A"
        val a = sender(qr)

        // connected: A goes to pick its files, B opens its transfer screen (in either order)
        val started = listOf(shadowOf(a.get()).nextStartedActivity, shadowOf(a.get()).nextStartedActivity)
        val (pick, screen) = started.partition { it.component!!.className == SelectFilesActivity::class.java.name }
        assertEquals(1, pick.size)
        Nearby.currentDevice = "B"
        val b = Robolectric.buildActivity(QRFileTransferActivity::class.java, screen.single()).create().get()
        // the two phones share this process's preferences: B's screen cleared the send flag that A's phone keeps
        AppUtils.getDefaultPreferences(context).edit().putBoolean("qrCodeSendAgain", true).apply()

        val dir = File(context.cacheDir, "picked").apply { mkdirs() }
        val photo = File(dir, "photo.jpg").apply { writeBytes(Random.nextBytes(150_000)) }
        val song = File(dir, "song.mp3").apply { writeBytes(Random.nextBytes(4_321)) }
        share(photo, "image/jpeg")
        share(song, "audio/mpeg")
        a.pause().resume()
        ShadowLooper.idleMainLooper()

        val saved = File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name))
        assertArrayEquals(photo.readBytes(), File(saved, "photo.jpg").readBytes())
        assertArrayEquals(song.readBytes(), File(saved, "song.mp3").readBytes())
        val done = context.getString(R.string.transfer_complete)
        assertEquals(done, b.findViewById<TextView>(R.id.tvDataBytes).text.toString())
        assertEquals(done, a.get().findViewById<TextView>(R.id.tvDataBytes).text.toString())
        assertTrue(b.findViewById<TextView>(R.id.text2).text.startsWith("2 files"))
    }

    @Test
    fun aRejectedConnectionSendsNothing() {
        Nearby.currentDevice = "C"
        val c = Nearby.getConnectionsClient(Robolectric.buildActivity(Activity::class.java).setup().get())
        c.startAdvertising("phone-c", context.packageName, object : ConnectionLifecycleCallback() {
            override fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo) { c.rejectConnection(endpointId) }
            override fun onConnectionResult(endpointId: String, resolution: ConnectionResolution) {}
            override fun onDisconnected(endpointId: String) {}
        }, AdvertisingOptions.Builder().setStrategy(Strategy.P2P_STAR).build())
        Nearby.currentDevice = "D"
        share(File(context.cacheDir, "note.txt").apply { writeText("hello") }, "text/plain")
        val d = sender(JSONObject().put("userId", "phone-c").put("name", "C").put("avatar_id", 2).toString()).get()

        assertTrue(ShadowDialog.getLatestDialog().isShowing) // still connecting
        assertNull(shadowOf(d).nextStartedActivity)
        assertEquals("", d.findViewById<TextView>(R.id.text2).text.toString())
    }
}
