/*
 * Tests the Me screen, the transfer history, the notification settings and the file observer
 * service, using files the test writes under external storage. MeListFragment is hosted in a bare
 * AppCompatActivity, and its header, grid counts and rows are checked, with waitFor used wherever
 * the values fill in later. History is fed by writing the two SharedPreferences stores the app
 * reads, keyed by group id and serialized with Gson. The notification tests read posted
 * notifications from the shadow NotificationManager and check which observer service is started or
 * stopped as the switches change.
 */
package com.calvetec.shareme

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.calvetec.shareme.activity.HistoryActivity
import com.calvetec.shareme.activity.NotificationSettings
import com.calvetec.shareme.activity.OnBoardingActivity
import com.calvetec.shareme.activity.PreparationsActivity
import com.calvetec.shareme.adapter.OptionsListAdapter
import com.calvetec.shareme.fragment.MeListFragment
import com.calvetec.shareme.model.PreloadedGroup
import com.calvetec.shareme.`object`.OptionsObject
import com.calvetec.shareme.`object`.TransferObject
import com.calvetec.shareme.util.AppUtils
import com.calvetec.shareme.util.ExpandableGridView
import com.calvetec.shareme.util.Prefs
import com.calvetec.utils.fileexplorerutil.AppConstant
import com.calvetec.utils.fileexplorerutil.activity.StorageActivity
import com.calvetec.utils.fileexplorerutil.utils.FileObserverService
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.DateFormat
import java.util.Date

/** J8 (Me screen) and J9 (notification settings, file observers), with files the test places. */
@RunWith(RobolectricTestRunner::class)
class MeAndNotificationsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val storage = Environment.getExternalStorageDirectory()
    /**
     * Written as a getter, so each use reads allNotifications at that moment instead of keeping
     * one early result.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Creates any missing parent folders and writes the path itself as the content, so every
     * placed file is non-empty.
     */
    private fun place(path: String) = File(storage, path).apply { parentFile!!.mkdirs(); writeText(path) }

    @Test
    fun meScreenShowsProfileCountsAndOpensItsScreens() {
        // Name and avatar are stored before the fragment is created so its header can show them.
        Prefs(context).putString("Key-User-Name", "Test phone")
        Prefs(context).putInt("Key-User-Avatar", R.drawable.ic_myavatar_3)
        // Three files go directly into Download and two into Documents.
        listOf("Download/a.jpg", "Download/b.mp3", "Documents/report.pdf", "Documents/notes.docx", "Download/backup.zip")
            .forEach { place(it) }
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = MeListFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val view = fragment.requireView()
        val grid = view.findViewById<ExpandableGridView>(R.id.grid_options).adapter as OptionsListAdapter
        fun count(i: Int) = (grid.getItem(i) as OptionsObject).count
        // The counts fill in after the view is built, so the test waits until positions 5 and 6
        // read 2 and 1 before checking the rest.
        waitFor("the counts") { count(5) == 2 && count(6) == 1 }
        assertEquals("Test phone", view.findViewById<TextView>(R.id.device).text.toString())
        // The expected 3 matches the three files placed directly under Download.
        assertEquals(3, count(0)) // direct entries of Download
        assertEquals(2, count(5))
        assertEquals(1, count(6))

        val shadow = shadowOf(activity)
        // Tapping the avatar must reopen onboarding so the profile can be changed.
        view.findViewById<ImageView>(R.id.ivSelectedAvatar).performClick()
        assertEquals(OnBoardingActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        // Position 0's cell is built through the adapter and clicked. It must open StorageActivity
        // with the downloads flag set.
        grid.getView(0, null, view.findViewById(R.id.grid_options)).performClick()
        val downloads = shadow.nextStartedActivity
        assertEquals(StorageActivity::class.java.name, downloads.component!!.className)
        assertTrue(downloads.getBooleanExtra("downloads", false))
        val list = view.findViewById<RecyclerView>(R.id.me_recycler)
        // A holder is created and bound to position 1 by hand, so the click does not depend on the
        // list having laid out its rows. Position 1 opens NotificationSettings, and position 0
        // opens history in the next test.
        val row = list.adapter!!.createViewHolder(list, 0)
        list.adapter!!.bindViewHolder(row, 1)
        row.itemView.performClick()
        assertEquals(NotificationSettings::class.java.name, shadow.nextStartedActivity.component!!.className)

        val enable = view.findViewById<TextView>(R.id.enableButton)
        // The first click posts one notification and relabels the button as disable. The second
        // click removes it and stores notificationEnabled as false, which is read with a true
        // default so a missing key fails.
        enable.performClick()
        assertEquals(1, notifications.size)
        assertEquals(context.getString(R.string.disable), enable.text.toString())
        enable.performClick()
        assertEquals(0, notifications.size)
        assertFalse(AppUtils.getDefaultPreferences(context).getBoolean("notificationEnabled", true))
    }

    @Test
    fun historyRowListsSavedTransfersNewestFirst() {
        // Builds a fresh host and fragment each time and follows row 0 to HistoryActivity, so
        // history can be opened once before any data exists and once after.
        fun openHistory(): HistoryActivity {
            val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
            val fragment = MeListFragment()
            activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
            val list = fragment.requireView().findViewById<RecyclerView>(R.id.me_recycler)
            val row = list.adapter!!.createViewHolder(list, 0)
            list.adapter!!.bindViewHolder(row, 0)
            row.itemView.performClick()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(HistoryActivity::class.java.name, intent.component!!.className)
            return Robolectric.buildActivity(HistoryActivity::class.java, intent).setup().get()
        }
        assertEquals(View.VISIBLE, openHistory().findViewById<View>(R.id.emptyHistory).visibility)
        // what createHistory saves after a transfer: the files and the group under its groupId
        fun save(id: Long, name: String, avatar: Int, sent: Boolean, done: Int, file: String) {
            // The id fills several TransferObject constructor arguments, and fileName is set after
            // construction because the history row shows it.
            val files = listOf(TransferObject(id, id, file, "file:///$file", "", id, TransferObject.Type.OUTGOING).apply { fileName = file })
            // commit writes synchronously, so the data is stored before HistoryActivity reads it.
            context.getSharedPreferences("transferObjects", 0).edit().putString("$id", Gson().toJson(files)).commit()
            context.getSharedPreferences("transferDetails", 0).edit().putString("$id", Gson().toJson(PreloadedGroup().apply {
                groupId = id; dateCreated = id; other = name; avatarId = avatar; isSender = sent
                // Because totalBytes and dateCreated both equal the id, 1536 shows as 1.50 KB and
                // 3072 as 3.00 KB. The larger id is also the newer date, so New phone is listed
                // first.
                totalCount = 2; totalCountCompleted = done; totalBytes = id })).commit()
        }
        save(1536, "Old phone", 2, true, 1, "a.jpg")
        save(3072, "New phone", 3, false, 2, "b.mp3")
        val history = openHistory()
        val list = history.findViewById<RecyclerView>(R.id.historyList)
        // Rows are added after the screen opens, so the test waits until both are laid out as
        // children.
        waitFor("the rows") { list.childCount == 2 }
        fun text(row: Int, id: Int) = list.getChildAt(row).findViewById<TextView>(id).text.toString()
        assertEquals(View.GONE, history.findViewById<View>(R.id.emptyHistory).visibility)
        assertEquals(listOf("New phone", "Old phone"), listOf(text(0, R.id.historyOther), text(1, R.id.historyOther)))
        // isSender false gives Received, and 2 of 2 comes from totalCountCompleted over
        // totalCount.
        assertEquals("Received · 2 of 2 files · 3.00 KB · " + DateFormat.getDateTimeInstance().format(Date(3072)), text(0, R.id.historyDetails))
        assertEquals("Sent · 1 of 2 files · 1.50 KB · " + DateFormat.getDateTimeInstance().format(Date(1536)), text(1, R.id.historyDetails))
        assertEquals("b.mp3", text(0, R.id.historyFiles))
        assertEquals("a.jpg", text(1, R.id.historyFiles))
        val avatar = list.getChildAt(0).findViewById<ImageView>(R.id.historyAvatar).drawable
        // createdFromResId shows that New phone's saved avatar 3 was loaded as ic_myavatar_3.
        assertEquals(R.drawable.ic_myavatar_3, shadowOf(avatar).createdFromResId)
    }

    @Test
    fun notificationSettingsPostsQuickActionsAndSwitchesObservers() {
        val activity = Robolectric.buildActivity(NotificationSettings::class.java).setup().get()
        val shadow = shadowOf(activity)
        activity.findViewById<TextView>(R.id.enableButton).performClick()
        // single() fails unless exactly one notification is posted, and it must be on the main
        // channel.
        assertEquals("main", notifications.single().channelId)
        assertTrue(AppUtils.getDefaultPreferences(context).getBoolean("notificationEnabled", false))
        activity.findViewById<android.view.View>(R.id.notification_send_layout).performClick()
        val send = shadow.nextStartedActivity // location permission not granted: preparations first
        assertEquals(PreparationsActivity::class.java.name, send.component!!.className)
        assertTrue(send.getBooleanExtra("isSender", false))

        val files = activity.findViewById<SwitchCompat>(R.id.switchFiles)
        val whatsApp = activity.findViewById<SwitchCompat>(R.id.switchWhatsApp)
        // The observer service stops only once both switches are off, and turning either switch on
        // starts it with that switch's own action. In order: files off stops nothing, WhatsApp off
        // stops the service, WhatsApp on starts READWHATSAPP, files on starts STARTFOREGROUND, and
        // WhatsApp off stops nothing.
        files.isChecked = false
        assertEquals(null, shadow.nextStoppedService) // WhatsApp still watched
        whatsApp.isChecked = false
        assertEquals(FileObserverService::class.java.name, shadow.nextStoppedService.component!!.className)
        whatsApp.isChecked = true
        assertEquals(AppConstant.ACTION.READWHATSAPP.name, shadow.nextStartedService.action)
        files.isChecked = true
        assertEquals(AppConstant.ACTION.STARTFOREGROUND.name, shadow.nextStartedService.action)
        whatsApp.isChecked = false
        assertEquals(null, shadow.nextStoppedService) // files still watched
        // The second click on the enable button must remove the posted notification.
        activity.findViewById<TextView>(R.id.enableButton).performClick()
        assertEquals(0, notifications.size)
    }

    @Test
    fun observerNotifiesNewFilesUntilStopped() {
        // The Download folder is created before the service starts, so it already exists when the
        // service begins.
        File(storage, Environment.DIRECTORY_DOWNLOADS).mkdirs()
        val intent = Intent(context, FileObserverService::class.java).setAction(AppConstant.ACTION.STARTFOREGROUND.name)
        // The service is created, then sent the intent through startCommand with flags 0 and start
        // id 1.
        val service = Robolectric.buildService(FileObserverService::class.java, intent).create().startCommand(0, 1)
        // A match needs the notification's android.text extra to equal the file name exactly.
        fun seen(name: String) = notifications.any { it.extras.getCharSequence("android.text")?.toString() == name }
        place("Download/new-photo.jpg")
        waitFor("the notice") { seen("new-photo.jpg") }
        assertTrue(seen("new-photo.jpg"))
        service.destroy() // what stopFileObserverService leads to
        place("Download/after-stop.jpg")
        // A fixed one-second pause gives a late notice time to appear, since waitFor cannot prove
        // that something is absent.
        Thread.sleep(1000)
        assertFalse(seen("after-stop.jpg"))
    }
}
