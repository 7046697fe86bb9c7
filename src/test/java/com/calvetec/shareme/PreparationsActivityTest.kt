/*
 * Robolectric tests that walk the screens from preparation to a live peer link. The first test
 * opens the preparations screen with permission, Wi-Fi and location all missing. It then grants
 * them and checks which connection screen follows for each role and flow type. The second test
 * drives HotspotConnectionActivity against a local ServerSocket on PeerHandshake.PORT, first with
 * a host that hangs up and then with one that answers. The third test links two
 * WifiConnectionActivityOld screens over localhost and reads the transfer intents they start.
 * Every test uses the one application context, so service shadows and preferences set in a test
 * are what its activities see.
 */
package com.calvetec.shareme

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.view.View
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.calvetec.shareme.activity.HotspotConnectionActivity
import com.calvetec.shareme.activity.HotspotTransferActivity
import com.calvetec.shareme.activity.PeerHandshake
import com.calvetec.shareme.activity.PreparationsActivity
import com.calvetec.shareme.activity.SelectFilesActivity
import com.calvetec.shareme.activity.WifiConnectionActivityOld
import com.calvetec.shareme.util.AppUtils
import com.calvetec.shareme.util.Prefs
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiP2pManager
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket

/** J4: the preparations screen asks for what is missing, then opens the flow's connection screen. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PreparationsActivityTest.DiscoveringP2pManager::class])
class PreparationsActivityTest {
    /** Robolectric's Wi-Fi Direct lacks peer discovery; here it just succeeds. */
    @Implements(WifiP2pManager::class)
    class DiscoveringP2pManager : ShadowWifiP2pManager() {
        /**
         * Calls onSuccess at once on the calling thread and reports no peers; a null listener is
         * ignored.
         */
        @Implementation
        fun discoverPeers(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) { listener?.onSuccess() }
    }

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The order matters: assertArrayEquals compares this array element by element with the
     * permissions the screen requested.
     */
    private val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * setup() takes the activity through create, start and resume, so the screen's checks have run
     * before this returns.
     */
    private fun prepare(isSender: Boolean, sharables: Boolean = false) = Robolectric.buildActivity(
        PreparationsActivity::class.java,
        Intent(context, PreparationsActivity::class.java).putExtra("isSender", isSender).putExtra("sharables", sharables)
    ).setup()

    /**
     * Returns the first activity the new screen started. The default passed to getBooleanExtra is
     * the opposite of the expected value, so a missing extra fails the check. For example, with
     * isSender true the default is false.
     */
    private fun next(isSender: Boolean, sharables: Boolean = false): Intent {
        val intent = shadowOf(prepare(isSender, sharables).get()).nextStartedActivity
        assertEquals(isSender, intent.getBooleanExtra("isSender", !isSender))
        return intent
    }

    @Test
    fun waitsForPermissionWifiAndLocationThenOpensTheConnectionScreen() {
        val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION") wifi.isWifiEnabled = false
        val locations = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setLocationEnabled(false)
        val screen = prepare(false)
        val activity = screen.get()
        for (id in intArrayOf(R.id.btnPermission, R.id.btnWifi, R.id.btnLocation))
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        activity.findViewById<View>(R.id.btnPermission).performClick()
        // The shadow records which permissions the button asked for.
        assertArrayEquals(permissions, shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // The permission request shows up as a started activity with ACTION_REQUEST_PERMISSIONS.
        // The null after it shows that nothing else, such as a connection screen, was started
        // while things were missing.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivity.action)
        assertNull(shadowOf(activity).nextStartedActivity)

        shadowOf(context as android.app.Application).grantPermissions(*permissions)
        @Suppress("DEPRECATION") wifi.isWifiEnabled = true
        locations.setLocationEnabled(true)
        // Pausing and resuming runs the screen's resume checks again, and this time every
        // requirement is met.
        screen.pause().resume()
        // No flowType is stored yet, so this is where the default flow leads.
        assertEquals(WifiConnectionActivityOld::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)

        // a sender picks files first, unless it comes with them; the hotspot flow has its own screen
        AppUtils.getDefaultPreferences(context).edit().putString("flowType", "hotspot").apply()
        // Each next() builds a new PreparationsActivity. The permissions, Wi-Fi and location
        // granted above still hold, so each one moves on straight away.
        assertEquals(SelectFilesActivity::class.java.name, next(true).component!!.className)
        assertEquals(HotspotConnectionActivity::class.java.name, next(true, true).component!!.className)
        assertEquals(HotspotConnectionActivity::class.java.name, next(false).component!!.className)
    }

    @Test
    fun aFailedHotspotConnectCanBeTriedAgain() {
        // The DHCP gateway is set before the screen opens.
        shadowOf(context.getSystemService(Context.WIFI_SERVICE) as WifiManager).setDhcpInfo(DhcpInfo().apply { gateway = 0x0100007f })
        val connectivity = shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val screen = Robolectric.buildActivity(HotspotConnectionActivity::class.java,
            Intent(context, HotspotConnectionActivity::class.java).putExtra("isSender", true)).setup().get()
        screen.findViewById<EditText>(R.id.etSsid).setText("DIRECT-host")
        screen.findViewById<EditText>(R.id.etPassword).setText("password1")
        // Clicks Connect, then delivers onAvailable with network id 1 to every network callback
        // the screen has registered.
        fun connect() {
            screen.findViewById<View>(R.id.btnConnect).performClick()
            connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        }
        // The socket acts as the host. soTimeout makes accept throw after 10 s instead of blocking
        // forever if the screen never dials.
        ServerSocket(PeerHandshake.PORT).use { host ->
            host.soTimeout = 10_000
            connect()
            host.accept().close() // the host hangs up before the details
            // The failure is seen only through the conn_failed toast.
            waitFor("the failure") { ShadowToast.getTextOfLatestToast() == context.getString(R.string.conn_failed) }
            // The second attempt runs on the same screen, which shows the Connect button still
            // works after a failure.
            connect()
            host.accept().use {
                // The screen's details are read first, then the reply is written. Both use the
                // modified-UTF framing of readUTF and writeUTF.
                DataInputStream(it.getInputStream()).readUTF()
                DataOutputStream(it.getOutputStream()).writeUTF(JSONObject().put("name", "Host").toString())
            }
            var started: Intent? = null
            // nextStartedActivity removes the intent it returns, so the first non-null one is kept
            // in started.
            waitFor("the transfer screen") { shadowOf(screen).nextStartedActivity?.also { started = it } != null }
            assertEquals(HotspotTransferActivity::class.java.name, started!!.component!!.className)
        }
    }

    @Test
    fun linkedPeersSwapDetailsAndOpenTheTransferWithEachOthersAddress() {
        // Both screens read these preferences, so each side's details carry "Phone A".
        val prefs = Prefs(context)
        prefs.putString("Key-User-Name", "Phone A")
        prefs.putInt("Key-User-Avatar", R.drawable.ic_myavatar_3)
        fun screen(isSender: Boolean) = Robolectric.buildActivity(
            WifiConnectionActivityOld::class.java,
            Intent(context, WifiConnectionActivityOld::class.java).putExtra("isSender", isSender)
        ).setup().get()
        val owner = screen(false)
        val client = screen(true)
        // Both roles get a formed group whose owner address is loopback, so the two screens reach
        // each other inside this JVM.
        fun info(isOwner: Boolean) = WifiP2pInfo().apply {
            groupFormed = true; isGroupOwner = isOwner; groupOwnerAddress = InetAddress.getByName("127.0.0.1")
        }
        val network = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
        )
        // The owner gets 200 ms before the client is told about the group.
        owner.decideDeviceCallBack(info(true), network)
        Thread.sleep(200)
        client.decideDeviceCallBack(info(false), network)

        // started activities are recorded once for the whole process, in the order the two sides start them
        val started = mutableListOf<Intent>()
        // Each read removes one recorded intent, so reading continues until two have been
        // gathered.
        waitFor("both transfer screens") {
            shadowOf(owner).nextStartedActivity?.let { started += it }
            started.size == 2
        }
        // Sorting makes the check independent of which side started first.
        assertEquals(listOf(false, true), started.map { it.getBooleanExtra("isSender", false) }.sorted())
        for (next in started) {
            assertEquals(HotspotTransferActivity::class.java.name, next.component!!.className)
            assertEquals("127.0.0.1", next.getStringExtra("hostAddress"))
            val details = JSONObject(next.getStringExtra("details")!!)
            assertEquals("Phone A", details.getString("name"))
            // The drawable ic_myavatar_3 stored above is expected to arrive as avatarId 3.
            assertEquals(3, details.getInt("avatarId"))
        }
    }
}
