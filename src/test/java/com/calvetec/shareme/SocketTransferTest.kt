/*
 * Runs a receiving and a sending HotspotTransferActivity in one Robolectric JVM, connected over
 * 127.0.0.1. The receiver must open and be listening before any files are queued in the static
 * SharableFiles.selectedSharableFiles list. The sender is opened only after that. Every screen
 * opened is kept in screens, and closeScreens tears them all down and empties the static list
 * after each test. One test checks that two files arrive intact, one checks a recycled row of
 * WiFiFileTransferAdapter, and one cancels a transfer fed through a pipe.
 */
package com.calvetec.shareme

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.calvetec.shareme.activity.HotspotTransferActivity
import com.calvetec.shareme.adapter.WiFiFileTransferAdapter
import com.calvetec.shareme.model.Shareable
import com.calvetec.shareme.util.SharableFiles
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ByteArrayInputStream
import java.io.File
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.ServerSocket
import java.time.Duration
import kotlin.random.Random

/** J5/J6: a sending and a receiving HotspotTransferActivity in one JVM, over localhost sockets. */
@RunWith(RobolectricTestRunner::class)
class SocketTransferTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Holds every controller that open() builds, so closeScreens can take each one through pause,
     * stop and destroy.
     */
    private val screens = mutableListOf<ActivityController<HotspotTransferActivity>>()
    private val tick = Duration.ofMillis(250) // the screens post their next steps a second ahead

    /**
     * Both roles get the same host address and a details JSON with name "Peer" and avatarId 2.
     */
    private fun open(isSender: Boolean): HotspotTransferActivity {
        val intent = Intent(context, HotspotTransferActivity::class.java)
            .putExtra("isSender", isSender).putExtra("hostAddress", "127.0.0.1")
            .putExtra("details", JSONObject().put("name", "Peer").put("avatarId", 2).toString())
        return Robolectric.buildActivity(HotspotTransferActivity::class.java, intent).also { screens += it }.setup().get()
    }

    /**
     * The random id lies in [1, 2^40), so two queued files almost surely get different ids. Files
     * must be queued before the sender screen opens, as every test here does.
     */
    private fun share(name: String, mime: String, size: Long, uri: Uri) =
        SharableFiles.selectedSharableFiles.add(
            Shareable(Random.nextLong(1, 1L shl 40), name, name, mime, 0L, size, uri, true)
        )

    /**
     * Reads tvDataBytes, the label where the cancel message is expected.
     */
    private fun status(activity: HotspotTransferActivity) =
        activity.findViewById<TextView>(R.id.tvDataBytes).text.toString()

    /** The receiver listens on its ports as written once they can no longer be bound here. */
    private fun listening() = waitFor("the receiver to listen", tick) {
        // A port counts as taken when binding a fresh ServerSocket to it fails. Both ports must be
        // taken.
        listOf(39947, 39948).all { port -> runCatching { ServerSocket(port).close() }.isFailure }
    }

    /**
     * The receiver is expected to write into a folder named after app_name under external storage.
     */
    private fun received(name: String) =
        File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name) + "/" + name)

    @After
    fun closeScreens() {
        Thread.sleep(300) // let the receiver re-open its listening sockets, so destroy closes them
        screens.forEach { it.pause().stop().destroy() }
        // The list is static, so it must be emptied here or the next test's sender would send
        // these files too.
        SharableFiles.selectedSharableFiles.clear()
    }

    @Test
    fun twoFilesOfDifferentTypesArriveByteForByte() {
        val dir = File(context.cacheDir, "out").apply { mkdirs() }
        // The contents are random and the two sizes differ (70,000 and 3,333 bytes), so a
        // byte-for-byte match cannot happen by chance or by mixing up the files.
        val photo = File(dir, "photo.png").apply { writeBytes(Random.nextBytes(70_000)) }
        val notes = File(dir, "notes.pdf").apply { writeBytes(Random.nextBytes(3_333)) }
        val receiver = open(false)
        listening()
        share(photo.name, "image/png", photo.length(), Uri.fromFile(photo))
        share(notes.name, "application/pdf", notes.length(), Uri.fromFile(notes))
        val sender = open(true)

        // a progress tick queued just before the end can still overwrite the label, so the end shows as the send-again control
        waitFor("both sides to finish", tick) {
            listOf(receiver, sender).all {
                it.findViewById<View>(R.id.sendLayoutButton).visibility == View.VISIBLE &&
                    it.findViewById<ProgressBar>(R.id.pbFileTransfer).progress == 100
            }
        }
        assertArrayEquals(photo.readBytes(), received("photo.png").readBytes())
        assertArrayEquals(notes.readBytes(), received("notes.pdf").readBytes())
    }

    @Test
    fun aRowThatShowedASentApkStillOpensTheNextFile() {
        // A plain Activity is enough to host the adapter.
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = WiFiFileTransferAdapter(screen)
        val apk = Shareable(1, "app", "app.apk", "application/vnd.android.package-archive", 0L, 10L, Uri.parse("file:///a.apk"), true)
        val pdf = Shareable(2, "doc", "doc.pdf", "application/pdf", 0L, 10L, Uri.parse("file:///doc.pdf"), false)
        // Setting sentSize to size marks both files as fully sent.
        adapter.addSelectedFiles(listOf(apk, pdf).onEach { it.sentSize = it.size })
        val row = adapter.onCreateViewHolder(FrameLayout(screen), 0)
        // The same holder is bound first to the APK and then to the PDF. The assertion checks that
        // the PDF's open control is enabled, whatever state the APK binding left on the row.
        adapter.onBindViewHolder(row, 0)
        adapter.onBindViewHolder(row, 1) // the same row, recycled
        assertTrue(row.itemView.findViewById<View>(R.id.tv_open_file).isEnabled)
    }

    @Test
    fun cancelDuringTransferStopsBothSides() {
        val size = 400_000
        val feed = PipedOutputStream()
        // The pipe's buffer holds all 400,000 bytes, so the writes below never block, even after
        // the sender stops reading.
        val source = PipedInputStream(feed, size)
        val uri = Uri.parse("content://test.files/big.mp4")
        // the sender reads the pipe; the list's thumbnail loader gets an empty stream
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) {
            // Only the sender thread gets the pipe. Any other reader of this URI gets an empty
            // stream.
            if (Thread.currentThread() is HotspotTransferActivity.SenderClass) source else ByteArrayInputStream(ByteArray(0))
        }
        val receiver = open(false)
        listening()
        share("big.mp4", "video/mp4", size.toLong(), uri)
        val sender = open(true)
        feed.write(ByteArray(50_000))
        // The first 50,000 bytes have reached the receiver's file, so the cancel comes in the
        // middle of the transfer.
        waitFor("the first part to arrive", tick) { received("big.mp4").length() >= 50_000 }
        shadowOf(Looper.getMainLooper()).idle() // the progress shown so far comes before the tap, as on a phone

        sender.findViewById<View>(R.id.llCancelTransfer).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs what the confirmed dialog posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
        // Once the reading thread has ended, a piped write can throw an IOException. That
        // exception is ignored here.
        try { feed.write(ByteArray(size - 50_000)); feed.close() } catch (ignored: Exception) {}

        waitFor("the receiver to see the cancel", tick) { status(receiver) == "Transfer Cancelled!" }
        val later = System.currentTimeMillis() + 3_000 // the sender's progress ticked each second
        // Three seconds give any progress update still pending on the sender time to overwrite the
        // label before the checks below.
        waitFor("three seconds", tick) { System.currentTimeMillis() > later }
        assertEquals("Transfer Cancelled!", status(sender))
        assertEquals(View.GONE, sender.findViewById<View>(R.id.llCancelTransfer).visibility)
        // The received file is shorter than the 400,000 bytes, so the cancel cut the transfer
        // short.
        assertTrue(received("big.mp4").length() < size)
    }
}
