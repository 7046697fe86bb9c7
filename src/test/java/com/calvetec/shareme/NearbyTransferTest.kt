/*
 * Runs both phones' sides of a Nearby transfer in one Robolectric process, switching
 * Nearby.currentDevice to set which phone is acting. The receiver's WifiConnectionActivityOld
 * shows a QR code, which the test decodes from its bitmap with ZXing. That text is fed to the
 * sender's scan as a CaptureActivity result, which opens QRFileTransferActivity. Files to send go
 * through the shared SharableFiles list, and the main looper is run by hand so connection and
 * payload callbacks happen in order. The After step resets the selection and the device name
 * because both outlive a single test.
 */
package com.calvetec.shareme

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.calvetec.shareme.activity.QRFileTransferActivity
import com.calvetec.shareme.activity.WifiConnectionActivityOld
import com.calvetec.shareme.adapter.WiFiFileTransferAdapter
import com.calvetec.shareme.model.Shareable
import com.calvetec.shareme.util.FilePayLoadSingleton
import com.calvetec.shareme.util.Prefs
import com.calvetec.shareme.util.SharableFiles
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.Strategy
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.client.android.Intents
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.journeyapps.barcodescanner.CaptureActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import kotlin.random.Random

/** J7: on the connect screen phone B shows its QR code and advertises; phone A scans it, connects and sends by Nearby. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PreparationsActivityTest.DiscoveringP2pManager::class])
class NearbyTransferTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Holds the controller of the sender's transfer screen so a test can destroy it later.
     */
    private lateinit var transfer: ActivityController<QRFileTransferActivity>

    @After
    fun clear() {
        SharableFiles.selectedSharableFiles.clear()
        Nearby.currentDevice = "this-device"
    }

    /**
     * Adds a Shareable with a random id in the range 1 up to 2^40. Its name and friendly name are
     * both the file name, and its size and Uri come from the file.
     */
    private fun share(file: File, mime: String) = SharableFiles.selectedSharableFiles.add(
        Shareable(Random.nextLong(1, 1L shl 40), file.name, file.name, mime, 0L, file.length(), Uri.fromFile(file), false)
    )

    /**
     * Both extras get the same flag, so the sender's screen also marks sharables and the
     * receiver's leaves both false.
     */
    private fun connectScreen(isSender: Boolean) = Robolectric.buildActivity(WifiConnectionActivityOld::class.java,
        Intent(context, WifiConnectionActivityOld::class.java).putExtra("isSender", isSender).putExtra("sharables", isSender)
    ).setup().get()

    /** The camera is a device this machine lacks: the scan's result stands for what it reads. */
    private fun scan(screen: Activity, text: String): QRFileTransferActivity {
        // Taps Scan, checks that the camera activity was requested and answers it with RESULT_OK
        // carrying the text. The transfer screen is then built from the next started intent, and
        // only create() is run so the test decides when the looper runs.
        screen.findViewById<View>(R.id.btnScan).performClick()
        val request = shadowOf(screen).nextStartedActivity
        assertEquals(CaptureActivity::class.java.name, request.component!!.className)
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
        transfer = Robolectric.buildActivity(QRFileTransferActivity::class.java, shadowOf(screen).nextStartedActivity)
        return transfer.create().get()
    }

    /**
     * Copies the bitmap's ARGB pixels into an array for RGBLuminanceSource, binarizes them and
     * reads the QR text. It fails if the drawable is not a BitmapDrawable or no code is found.
     */
    private fun decode(image: ImageView): String {
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }

    private fun listed(screen: Activity) = screen.findViewById<RecyclerView>(R.id.transfer_files_list).adapter!!.itemCount

    @Test
    fun bsCodeScannedOnAStartsTheTransferAndBothFilesArrive() {
        // The userId is stored before B's screen is built, so the code it shows can carry it.
        Prefs(context).putString("userId", "phone-b")
        Nearby.currentDevice = "B"
        val b = connectScreen(false)
        // Decoding B's actual image means A scans exactly what B displays.
        val qr = decode(b.findViewById(R.id.ivQrCode))
        val dir = File(context.cacheDir, "picked").apply { mkdirs() }
        val photo = File(dir, "photo.jpg").apply { writeBytes(Random.nextBytes(150_000)) }
        val song = File(dir, "song.mp3").apply { writeBytes(Random.nextBytes(4_321)) }
        share(photo, "image/jpeg")
        share(song, "audio/mpeg")
        // The device is switched to A before A's screens are built, so their Nearby calls act as
        // A.
        Nearby.currentDevice = "A"
        val a = scan(connectScreen(true), qr)
        FilePayLoadSingleton.filePayLoadListener = null // the phones share this process: B has no screen yet, A keeps its own listener

        // B's transfer screen opens after the connection, when A's file infos have already come
        ShadowLooper.idleMainLooper()
        Nearby.currentDevice = "B"
        // B's transfer screen is built from the intent B's connect screen started once the
        // connection came in.
        val bTransfer = Robolectric.buildActivity(QRFileTransferActivity::class.java, shadowOf(b).nextStartedActivity).setup().get()
        ShadowLooper.idleMainLooper()

        // Received files land in a folder named after the app under external storage and are
        // compared byte for byte, including the 150,000-byte photo.
        val saved = File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name))
        assertArrayEquals(photo.readBytes(), File(saved, "photo.jpg").readBytes())
        assertArrayEquals(song.readBytes(), File(saved, "song.mp3").readBytes())
        val done = context.getString(R.string.transfer_complete)
        // Both phones must show the transfer as complete and list both files.
        for (screen in listOf(a, bTransfer)) {
            assertEquals(done, screen.findViewById<TextView>(R.id.tvDataBytes).text.toString())
            assertEquals(2, listed(screen))
        }
    }

    @Test
    fun aPhoneThatIsNotAdvertisingOrRejectsGetsNothing() {
        Nearby.currentDevice = "D"
        share(File(context.cacheDir, "note.txt").apply { writeText("hello") }, "text/plain")
        // The QR text is built by hand for phone C, which is not advertising when D starts to
        // connect.
        val d = scan(connectScreen(true), JSONObject().put("userId", "phone-c").put("name", "C").put("avatar_id", 2).toString())
        ShadowLooper.idleMainLooper()
        Nearby.currentDevice = "C"
        val c = Nearby.getConnectionsClient(Robolectric.buildActivity(Activity::class.java).setup().get())
        // C starts advertising only afterwards and rejects every connection request it gets, so D
        // never connects.
        c.startAdvertising("phone-c", context.packageName, object : ConnectionLifecycleCallback() {
            override fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo) { c.rejectConnection(endpointId) }
            override fun onConnectionResult(endpointId: String, resolution: ConnectionResolution) {}
            override fun onDisconnected(endpointId: String) {}
        }, AdvertisingOptions.Builder().setStrategy(Strategy.P2P_STAR).build())
        ShadowLooper.idleMainLooper()

        // The most recent dialog is the connecting dialog on D's transfer screen.
        val connecting = ShadowDialog.getLatestDialog()
        assertTrue(connecting.isShowing) // still connecting
        assertNull(shadowOf(d).nextStartedActivity)
        assertEquals(0, listed(d))

        // The volume key must be ignored, while back must finish the screen.
        connecting.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertFalse(d.isFinishing) // only back leaves
        connecting.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(d.isFinishing)
        transfer.destroy()
        assertEquals(1, context.getSharedPreferences("transferDetails", Context.MODE_PRIVATE).all.size) // history, though nothing was sent
    }

    @Test
    fun aFileCancelledMidwayLeavesTheOverallProgressGoingUp() {
        Prefs(context).putString("userId", "phone-b")
        Nearby.currentDevice = "B"
        val qr = decode(connectScreen(false).findViewById(R.id.ivQrCode))
        val dir = File(context.cacheDir, "picked").apply { mkdirs() }
        // The two files hold 300,000 and 200,000 bytes, so 500,000 bytes in all.
        share(File(dir, "first.bin").apply { writeBytes(Random.nextBytes(300_000)) }, "application/octet-stream")
        share(File(dir, "second.bin").apply { writeBytes(Random.nextBytes(200_000)) }, "application/octet-stream")
        Nearby.currentDevice = "A"
        val a = scan(connectScreen(true), qr)
        FilePayLoadSingleton.filePayLoadListener = null
        val looper = shadowOf(Looper.getMainLooper())
        val overall = a.findViewById<ProgressBar>(R.id.pbFileTransfer)
        // Running one task at a time lets the cancel land while the first file is still being
        // sent. The loop also stops if the queue empties first.
        while (overall.progress < 26 && !looper.isIdle) looper.runOneTask() // two parts of the first file are sent

        val list = a.findViewById<RecyclerView>(R.id.transfer_files_list)
        val adapter = list.adapter as WiFiFileTransferAdapter
        // A holder for row 0 is created and bound by hand to reach that file's cancel button.
        val first = adapter.onCreateViewHolder(list, 0).also { adapter.onBindViewHolder(it, 0) }
        first.itemView.findViewById<View>(R.id.tv_cancel_file).performClick()
        var last = overall.progress
        // After the cancel, every remaining task is run and checked so that overall progress never
        // drops, and it must end at 100.
        while (!looper.isIdle) {
            looper.runOneTask()
            assertTrue("progress ${overall.progress} after $last", overall.progress >= last)
            last = overall.progress
        }
        assertEquals(100, last)
    }
}
