/*
 * Checks the file picker and the home screen's send and receive buttons under Robolectric. Two
 * tests build SelectFilesActivity against apps installed into the shadow package manager and a
 * text file written to external storage. They tick rows across tabs, then check the running count,
 * the shared SharableFiles selection and the intent sent on to PreparationsActivity. The third
 * test hosts HomeScreenFragment in a bare FragmentActivity and switches Wi-Fi, location and
 * permissions to steer which screen each button opens.
 */
package com.calvetec.shareme

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Environment
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import com.calvetec.shareme.activity.PreparationsActivity
import com.calvetec.shareme.activity.SelectFilesActivity
import com.calvetec.shareme.activity.WifiConnectionActivityOld
import com.calvetec.shareme.base.App
import com.calvetec.shareme.fragment.HomeScreenFragment
import com.calvetec.shareme.util.SharableFiles
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

/** J2: send and receive on the home page; J3: picking apps and files, then on to connect. */
@RunWith(RobolectricTestRunner::class)
class HomeAndSelectFilesTest {
    /**
     * The application context is the one whose package manager, system services and permissions
     * the tests change, and it is also written into App below.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Registers a fake app whose sourceDir points at a 1500-byte file in the cache, so the picker
     * can list it with a label and a size. The size check on the first selection expects exactly
     * those 1500 bytes.
     */
    private fun install(pkg: String, label: String) {
        val apk = File(context.cacheDir, "$pkg.apk").apply { writeBytes(ByteArray(1500)) }
        val info = PackageInfo().apply {
            packageName = pkg; versionName = "1.0"
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; sourceDir = apk.path }
        }
        shadowOf(context.packageManager).installPackage(info)
    }

    @Test
    fun picksTwoAppsAndAFileThenGoesOnToConnect() {
        install("org.example.alpha", "Alpha")
        install("org.example.beta", "Beta")
        // The folder is made first because writeText does not create missing parent directories.
        File(Environment.getExternalStorageDirectory(), "Download").mkdirs()
        File(Environment.getExternalStorageDirectory(), "Download/notes.txt").writeText("hello")
        val activity = Robolectric.buildActivity(SelectFilesActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.selectList)
        val count = activity.findViewById<TextView>(R.id.selectCount)
        assertEquals(2, list.adapter.count)
        // performItemClick with a null view toggles rows 0 and 1, with each position passed as its
        // own id.
        list.performItemClick(null, 0, 0)
        list.performItemClick(null, 1, 1)
        assertEquals("2 selected", count.text.toString())
        // The selection keeps pick order, and the later check on index 2 shows that it survives a
        // tab switch.
        assertEquals(listOf("Alpha", "Beta"), SharableFiles.selectedSharableFiles.map { it.friendlyName })
        assertEquals("org.example.beta", SharableFiles.selectedSharableFiles[1].packageName)
        assertEquals(1500L, SharableFiles.selectedSharableFiles[0].size)

        val tabs = activity.findViewById<TabLayout>(R.id.selectTabs)
        // Tab index 4 lists a single row, the notes.txt written above.
        tabs.getTabAt(4)!!.select()
        assertEquals(1, list.adapter.count)
        list.performItemClick(null, 0, 0)
        list.performItemClick(null, 0, 0) // ticked twice: off again
        // The third tick leaves the file selected, and the total reaches 3, not 4, so a repeated
        // tick removes the entry instead of adding a duplicate.
        list.performItemClick(null, 0, 0)
        assertEquals("3 selected", count.text.toString())
        assertEquals("notes.txt", SharableFiles.selectedSharableFiles[2].friendlyName)
        // Back on tab 0, the list must show the two apps ticked again from the kept selection.
        tabs.getTabAt(0)!!.select()
        assertTrue(list.isItemChecked(0) && list.isItemChecked(1))

        activity.findViewById<Button>(R.id.selectSend).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(PreparationsActivity::class.java.name, next.component!!.className)
        // Both extras are read with false as the default, so the check fails if either one is
        // missing.
        assertTrue(next.getBooleanExtra("isSender", false) && next.getBooleanExtra("sharables", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sendWithNothingSelectedStaysAndAsks() {
        // Nothing is ticked, so Send must not start an activity or finish; only a toast appears
        // and the count stays at zero.
        val activity = Robolectric.buildActivity(SelectFilesActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.selectSend).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)
        assertEquals("Select at least one file", ShadowToast.getTextOfLatestToast())
        assertEquals("0 selected", activity.findViewById<TextView>(R.id.selectCount).text.toString())
    }

    @Test
    fun homeSendPicksFilesFirstAndReceiveOpensTheFlowsScreen() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow attaches the fragment at once, so its buttons can be found on the very next
        // line.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, HomeScreenFragment()).commitNow()
        // Wi-Fi off: both go through the preparations screen
        @Suppress("DEPRECATION") (context.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled = false
        host.findViewById<Button>(R.id.homeSend).performClick()
        // nextStartedActivity consumes this intent, so the later read sees only the second tap's
        // start.
        assertEquals(PreparationsActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)

        @Suppress("DEPRECATION") (context.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled = true
        // With Wi-Fi on, the location service enabled and both location permissions granted, Send
        // skips preparations and opens SelectFilesActivity directly.
        shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(true)
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        host.findViewById<Button>(R.id.homeSend).performClick()
        val send = shadowOf(host).nextStartedActivity
        assertEquals(SelectFilesActivity::class.java.name, send.component!!.className)
        assertTrue(send.getBooleanExtra("isSender", false))
        // App keeps the first instance it sees; a real process has only this one
        App::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, context)
        host.findViewById<Button>(R.id.homeReceive).performClick()
        // The looper is idled before the check, and the start is read from the application context
        // rather than the host activity, which is where this one is recorded.
        ShadowLooper.idleMainLooper()
        val receive = shadowOf(context).nextStartedActivity
        assertEquals(WifiConnectionActivityOld::class.java.name, receive.component!!.className)
        // The extra is read with true as the default, so a missing extra fails the check just as a
        // true value would.
        assertFalse(receive.getBooleanExtra("isSender", true))
    }
}
