/*
 * Robolectric tests of the file-explorer screens. They cover browsing and sending from storage
 * with StorageActivity, listing and picking status files in WhatsappActivity, and images read from
 * a content provider in MediaActivity. They also cover the tiles of MoreActivity. setUp grants
 * storage permissions, adds an external dir and installs a FileExplorerSdk send listener that
 * stores the handed-on list in sent. MediaStoreRows is registered under the authority "media" and
 * keeps its rows, gate and worker in a companion object, so that state outlives a single test;
 * tests clear images before use. The row helpers run the main looper and lay each RecyclerView out
 * before reading its holders.
 */
package com.calvetec.utils.fileexplorerutil

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import com.calvetec.shareme.waitFor
import com.calvetec.utils.fileexplorerutil.activity.ImagePagerActivity
import com.calvetec.utils.fileexplorerutil.activity.MediaActivity
import com.calvetec.utils.fileexplorerutil.activity.MoreActivity
import com.calvetec.utils.fileexplorerutil.activity.StorageActivity
import com.calvetec.utils.fileexplorerutil.activity.TextReaderActivity
import com.calvetec.utils.fileexplorerutil.activity.WhatsappActivity
import com.calvetec.utils.fileexplorerutil.entity.SharableMediaFile
import com.calvetec.utils.fileexplorerutil.pdfviewer.PDFView
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.util.concurrent.CountDownLatch

/** J10: browsing storage, opening and sending files; J11: images by date and folder, the More tiles; J12: WhatsApp statuses viewed, picked, sent. */
@RunWith(RobolectricTestRunner::class)
class StorageAndStatusTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val root = Environment.getExternalStorageDirectory()
    /**
     * Stays null until a send happens. JUnit makes a new instance for each test, and setUp
     * installs a new listener for it.
     */
    private var sent: ArrayList<SharableMediaFile>? = null

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        ShadowEnvironment.addExternalDir("external")
        FileExplorerSdk.onSendListener = object : FileExplorerSdk.OnSendListener {
            override fun onShareMedia(sharableMediaFiles: ArrayList<SharableMediaFile>) { sent = sharableMediaFiles }
        }
    }

    /** The device's media store: rows (id, name, path, size, date added in seconds, size) newest first; a query waits for [gate]. */
    class MediaStoreRows : ContentProvider() {
        override fun onCreate() = true
        /**
         * Records the querying thread, then blocks on gate, which by default has count 0 and so
         * does not block. The stored rows are returned only for URIs with an "images" path
         * segment; any other query gets an empty cursor with the requested columns. MatrixCursor
         * requires each row to have as many values as the projection has columns.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            worker = Thread.currentThread()
            gate.await()
            return MatrixCursor(projection).apply { if (uri.pathSegments.contains("images")) images.forEach { addRow(it) } }
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        /**
         * These values are static, so a value set in one test stays until another test resets it.
         */
        companion object { val images = ArrayList<Array<Any>>(); var gate = CountDownLatch(0); var worker: Thread? = null }
    }

    /**
     * Registers the provider first, so MediaActivity type 0 queries these rows.
     */
    private fun media(): MediaActivity {
        Robolectric.setupContentProvider(MediaStoreRows::class.java, "media")
        return Robolectric.buildActivity(MediaActivity::class.java, Intent(app, MediaActivity::class.java).putExtra("type", 0)).setup().get()
    }

    /** The list on a media page, once the media store has been read on its background thread. */
    private fun loaded(activity: MediaActivity, page: String): RecyclerView {
        // Pages are looked up by their ViewPager2 fragment tag, such as "f0". A page counts as
        // loaded once its animation_view has gone.
        val view = activity.supportFragmentManager.findFragmentByTag(page)!!.requireView()
        waitFor("the media store") { view.findViewById<View>(R.id.animation_view).visibility == View.GONE }
        return view.findViewById(R.id.rv_image_pick)
    }

    /**
     * Idles the main looper, then measures the list at 1080 x 4000 and lays it out, so holders
     * exist for the positions these tests read.
     */
    private fun rows(rv: RecyclerView): RecyclerView {
        shadowOf(Looper.getMainLooper()).idle()
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return rv
    }

    /**
     * The !! requires the position to be laid out at 1080 x 4000.
     */
    private fun row(rv: RecyclerView, i: Int) = rows(rv).findViewHolderForAdapterPosition(i)!!.itemView
    /**
     * Reads the name of every adapter item, so the list must fit in the laid-out area.
     */
    private fun names(rv: RecyclerView) = (0 until rows(rv).adapter!!.itemCount).map { name(rv, it) }
    private fun name(rv: RecyclerView, i: Int) = row(rv, i).findViewById<TextView>(R.id.tvDirectoryName).text.toString()

    @Test
    fun browsesOpensTextAndPdfSelectsAndSends() {
        // Docs holds one text file, one PDF, one hidden file and one empty folder. z.txt sits
        // beside Docs at the root.
        val docs = File(root, "Docs").apply { mkdirs() }
        File(docs, "notes.txt").writeText("hello notes")
        File(docs, "paper.pdf").writeText("%PDF-1.4")
        File(docs, ".hidden").writeText("x")
        File(docs, "Sub").mkdirs()
        File(root, "z.txt").writeText("z")
        val controller = Robolectric.buildActivity(StorageActivity::class.java).setup()
        val activity = controller.get()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_image_pick)
        row(rv, names(rv).indexOf("Docs")).performClick()
        // The count is 3 because Sub and the two files are listed and .hidden is not.
        assertEquals(3, rows(rv).adapter!!.itemCount)
        // folders first, hidden entries skipped
        assertEquals("Sub", name(rv, 0))
        assertEquals(setOf("notes.txt", "paper.pdf"), names(rv).drop(1).toSet())
        // The empty Sub folder shows "0 files".
        assertEquals("0 files", row(rv, 0).findViewById<TextView>(R.id.tvNumberOfFiles).text.toString())
        val txt = (1..2).first { name(rv, it) == "notes.txt" }
        // The two files fill positions 1 and 2 in either order. For example, with notes.txt at 2,
        // the PDF is at 3 - 2 = 1.
        val pdf = 3 - txt

        row(rv, txt).performClick()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(TextReaderActivity::class.java.name, open.component!!.className)
        // Opens the reader from the exact intent the list started.
        val reader = Robolectric.buildActivity(TextReaderActivity::class.java, open).setup().get()
        assertEquals("hello notes", reader.findViewById<TextView>(R.id.tvText).text.toString())
        row(rv, pdf).performClick()
        val pdfIntent = shadowOf(activity).nextStartedActivity
        assertEquals(PDFView::class.java.name, pdfIntent.component!!.className)
        assertEquals(File(docs, "paper.pdf").path, pdfIntent.getStringExtra(PDFView.EXTRA_PATH))

        // a pick dropped with back is not sent later
        row(rv, pdf).performLongClick()
        // Back after a single long press is expected to clear the pick.
        activity.onBackPressed()
        // long press starts selecting, a tap adds the second file, send hands both on
        row(rv, txt).performLongClick()
        row(rv, pdf).performClick()
        val send = activity.findViewById<View>(R.id.ivSend)
        assertEquals(View.VISIBLE, send.visibility)
        send.performClick()
        // Names are compared as a set, so the order in which the files are handed on does not
        // matter.
        assertEquals(setOf("notes.txt", "paper.pdf"), sent!!.map { it.name }.toSet())
        assertEquals(File(docs, "notes.txt").path, sent!!.first { it.name == "notes.txt" }.path)

        // back leaves selection, then goes up, then closes at the root
        activity.onBackPressed()
        // The first back only leaves selection mode.
        assertEquals(View.GONE, send.visibility)
        activity.onBackPressed()
        // The second back returns from Docs to the root.
        assertTrue(names(rv).containsAll(listOf("Docs", "z.txt")))
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun emptyDownloadsFolderShowsNoRows() {
        // Downloads exists but is empty.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs()
        val activity = Robolectric.buildActivity(StorageActivity::class.java,
            Intent(app, StorageActivity::class.java).putExtra("downloads", true)).setup().get()
        val rv = rows(activity.findViewById(R.id.rv_image_pick))
        assertEquals(0, rv.adapter!!.itemCount)
        // The loading animation is hidden even when there are no rows.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.animation_view).visibility)
        assertEquals("Downloads", activity.findViewById<TextView>(R.id.tv_toolbar_name).text.toString())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun statusesAreListedOpenedSelectedAndSent() {
        // Two statuses go in the older folder and one in the scoped .Statuses folder. The images
        // folder is created empty.
        val statuses = File(AppConstant.WHATSAPP_STORY_PATH).apply { mkdirs() }
        File(statuses, "one.jpg").writeBytes(ByteArray(10))
        File(statuses, "two.jpg").writeBytes(ByteArray(10))
        File(AppConstant.WHATSAPP_BASE_PATH_SCOPED + ".Statuses/").apply { mkdirs() }.resolve("three.jpg").writeBytes(ByteArray(10))
        File(AppConstant.WHATSAPP_BASE_PATH + "WhatsApp Images/").mkdirs()
        val activity = Robolectric.buildActivity(WhatsappActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(7, tabs.tabCount)
        // Both the selected and the other tab labels read on the bar, and differ from each other.
        val bar = (tabs.background as MaterialShapeDrawable).fillColor!!.defaultColor
        // This gets the text colour of the selected state and the colour of the default state.
        val (on, off) = listOf(intArrayOf(android.R.attr.state_selected), intArrayOf()).map { tabs.tabTextColors!!.getColorForState(it, 0) }
        // Each colour needs a contrast ratio above 3 with the bar, and the two must differ.
        assertTrue(on != off && ColorUtils.calculateContrast(on, bar) > 3 && ColorUtils.calculateContrast(off, bar) > 3)
        // The image is written under target/. The NATIVE graphics mode on this test makes the
        // canvas draw real pixels.
        val bitmap = Bitmap.createBitmap(tabs.width, tabs.height, Bitmap.Config.ARGB_8888).also { tabs.draw(Canvas(it)) }
        File("target").mkdirs()
        File("target/status-tabs.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The page is looked up again on each call because back makes the pages anew.
        fun page() = activity.supportFragmentManager.findFragmentByTag("f0")!!.requireView().findViewById<RecyclerView>(R.id.rvMediaType)
        // a pick dropped with back (which makes the pages anew) is not sent later
        row(page(), 1).performLongClick()
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        val rv = page()
        // All three status files are listed, from both folders.
        assertEquals(3, rows(rv).adapter!!.itemCount)

        row(rv, 1).performClick()
        val pager = shadowOf(activity).nextStartedActivity
        assertEquals(ImagePagerActivity::class.java.name, pager.component!!.className)
        // The pager opens at the tapped position.
        assertEquals(1, pager.getIntExtra("pos", -1))
        assertEquals(3, AppConstant.imagesList.size)

        // The expected paths are read from the adapter before selecting, so the check does not
        // depend on how files are sorted.
        val picked = setOf(0, 2).map { (rv.adapter as com.calvetec.utils.fileexplorerutil.adapter.MediaAdapter).mediaList[it].path }.toSet()
        row(rv, 0).performLongClick()
        row(rv, 2).performClick()
        row(rv, 1).performClick()
        // The second tap on row 1 takes it out of the selection again, so only rows 0 and 2 are
        // sent.
        row(rv, 1).performClick()
        activity.findViewById<View>(R.id.ivSend).performClick()
        assertEquals(picked, sent!!.map { it.path }.toSet())
        assertTrue(picked.contains(File(AppConstant.WHATSAPP_BASE_PATH_SCOPED + ".Statuses/three.jpg").path))

        // the Images tab points at an empty folder
        activity.findViewById<ViewPager2>(R.id.pager).setCurrentItem(1, false)
        // Idling lets ViewPager2 create the "f1" fragment.
        shadowOf(Looper.getMainLooper()).idle()
        val empty = activity.supportFragmentManager.findFragmentByTag("f1")!!.requireView()
        assertEquals(0, rows(empty.findViewById(R.id.rvMediaType)).adapter!!.itemCount)
    }

    @Test
    fun imagesAreGroupedByDateAndFolderPagedPickedAndSent() {
        val day = 86_400L
        MediaStoreRows.images.clear()
        for ((i, path) in listOf("Camera/c.jpg", "Camera/b.jpg", "Pictures/a.jpg").withIndex())
            // The date is 1_700_000_000 minus (i / 2 * 2) days. With integer division, c.jpg and
            // b.jpg (i = 0 and 1) share a day, and a.jpg (i = 2) is two days older.
            MediaStoreRows.images.add(arrayOf(i + 1L, path.substringAfter('/'), File(root, path).path, 10L, 1_700_000_000L - i / 2 * 2 * day, 10L))
        val activity = media()
        val rv = loaded(activity, "f0")
        // The count is 5: a header, c.jpg and b.jpg, then a header and a.jpg.
        assertEquals(5, rows(rv).adapter!!.itemCount) // a date header before each day's images

        row(rv, 4).performClick()
        val pager = shadowOf(activity).nextStartedActivity
        assertEquals(ImagePagerActivity::class.java.name, pager.component!!.className)
        // Row 4 is a.jpg. Its position without headers is 2, counting c.jpg as 0 and b.jpg as 1.
        assertEquals(2, pager.getIntExtra("pos", -1))
        assertEquals(listOf("c.jpg", "b.jpg", "a.jpg"), AppConstant.imagesList.map { it.name })

        row(rv, 1).performLongClick()
        row(rv, 4).performClick()
        activity.findViewById<View>(R.id.ivSend).performClick()
        // Row 1 is c.jpg and row 4 is a.jpg. They are sent in list order.
        assertEquals(listOf("c.jpg", "a.jpg"), sent!!.map { it.name })

        activity.findViewById<ViewPager2>(R.id.pager).setCurrentItem(1, false)
        shadowOf(Looper.getMainLooper()).idle()
        // There are two rows, matching the two folders in the rows, Camera and Pictures.
        assertEquals(2, rows(loaded(activity, "f1")).adapter!!.itemCount)

        // a page whose view is made anew, its fragment kept, is filled again
        for ((item, page, count) in listOf(Triple(1, "f1", 2), Triple(0, "f0", 5))) {
            activity.findViewById<ViewPager2>(R.id.pager).setCurrentItem(item, false)
            shadowOf(Looper.getMainLooper()).idle()
            val fragments = activity.supportFragmentManager
            val fragment = fragments.findFragmentByTag(page)!!
            // Detaching and attaching destroys the fragment's view and builds a new one while
            // keeping the fragment, so the counts must come back as 2 and 5.
            fragments.beginTransaction().detach(fragment).commitNow()
            fragments.beginTransaction().attach(fragment).commitNow()
            assertEquals(count, rows(loaded(activity, page)).adapter!!.itemCount)
        }
    }

    @Test
    fun leavingBeforeTheMediaStoreAnswersIsNoCrash() {
        // A count of 1 holds the query inside the provider until countDown.
        MediaStoreRows.gate = CountDownLatch(1)
        // worker is static and may still hold an earlier test's thread, so it is cleared before
        // waiting on it.
        MediaStoreRows.worker = null
        Robolectric.setupContentProvider(MediaStoreRows::class.java, "media")
        val controller = Robolectric.buildActivity(MediaActivity::class.java).setup()
        waitFor("the media store query") { MediaStoreRows.worker != null }
        // The screen is destroyed while its query is still blocked.
        controller.pause().stop().destroy()
        MediaStoreRows.gate.countDown()
        // Joining lets the query thread finish its work. Idling then runs anything it posted to
        // the main thread after destroy; the test passes if none of this throws.
        MediaStoreRows.worker!!.join()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun moreShowsItsTilesWithCountsAndATileOpensItsScreen() {
        MediaStoreRows.images.clear()
        MediaStoreRows.images.add(arrayOf(1L, "a.jpg", File(root, "Pictures/a.jpg").path, 10L, 1_700_000_000L, 10L))
        Robolectric.setupContentProvider(MediaStoreRows::class.java, "media")
        val activity = Robolectric.buildActivity(MoreActivity::class.java).setup().get()
        // The RecyclerView is the first child of the content view.
        val rv = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView
        waitFor("the image count") { row(rv, 4).findViewById<TextView>(R.id.tvMediaCount).isShown }
        // All 8 tiles fit in the 4000-pixel layout, so childCount equals the tile count.
        assertEquals(8, rv.childCount)
        assertEquals("Images", row(rv, 4).findViewById<TextView>(R.id.tvMediaType).text.toString())
        assertEquals("1", row(rv, 4).findViewById<TextView>(R.id.tvMediaCount).text.toString())
        row(rv, 4).performClick()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(MediaActivity::class.java.name, open.component!!.className)
        // Type 0 is the same type that media() opens to show images.
        assertEquals(0, open.getIntExtra("type", -1))
    }

    @Test
    fun noImagesShowNoRows() {
        MediaStoreRows.images.clear()
        // With no rows, not even a date header appears.
        assertEquals(0, rows(loaded(media(), "f0")).adapter!!.itemCount)
    }
}
