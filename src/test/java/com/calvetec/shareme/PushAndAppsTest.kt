/*
 * Robolectric tests for push messages and recommended apps. The first test checks that the app
 * subscribes to its topic at startup. It then feeds MyFirebaseMessagingService one message with a
 * title and one without, and follows the single notification's tap back to MainActivity's pager.
 * The second test supplies AppnextAdNetwork with two apps, installs one of them, and checks that
 * QRFileTransferActivity lists only the other. It then checks that checkForExistingApps reports
 * only that app.
 */
package com.calvetec.shareme

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import com.appnext.core.AppnextAdNetwork
import com.appnext.nativeads.designed_native_ads.AppnextDesignedNativeAdData
import com.calvetec.pushNotifications.MyFirebaseMessagingService
import com.calvetec.shareme.activity.MainActivity
import com.calvetec.shareme.activity.QRFileTransferActivity
import com.calvetec.shareme.appnext.MARK_SENT
import com.calvetec.shareme.appnext.checkForExistingApps
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J14: push topics at start and a message shown; J15: recommended apps, the installed ones left out. */
@RunWith(RobolectricTestRunner::class)
class PushAndAppsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun appSubscribesItsTopicAndAMessageIsShownOpeningTheApp() {
        // The subscription has to be in place from app start; this test makes no call of its own
        // to subscribe.
        assertTrue(context.getString(R.string.topicName) in FirebaseMessaging.getInstance().subscribedTopics)

        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("title", "New"); putString("body", "Files are waiting") }))
        // Only one notification exists afterwards, which shows that a message without a title is
        // dropped.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("body", "no title: not shown") }))
        val shown = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(1, shown.size)
        assertEquals("Files are waiting", shadowOf(shown[0]).contentText)
        // savedIntent is the Intent the notification's PendingIntent would launch.
        val tapped = shadowOf(shown[0].contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tapped.component!!.className)

        // Tapping it shows the Feeds tab; opened otherwise, the app still shows Home.
        assertEquals(1, pageShown(tapped))
        assertEquals(0, pageShown(Intent(context, MainActivity::class.java)))
    }

    /**
     * Opens MainActivity with the given intent and runs the main looper until it is idle, so page
     * changes posted during startup take effect. It returns the index of the ViewPager2 page
     * shown, where 0 is Home and 1 is Feeds.
     */
    private fun pageShown(intent: Intent): Int {
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return main.findViewById<ViewPager2>(R.id.layout_home_view_pager).currentItem
    }

    @Test
    fun recommendedAppsLeaveOutInstalledOnesAndOnlyThoseAreReported() {
        AppnextAdNetwork.setApps(listOf(AppnextDesignedNativeAdData("com.games.one", "Game One"),
            AppnextDesignedNativeAdData("com.tools.two", "Tool Two")))
        // The installed package is one of the two recommended apps.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.tools.two" })
        val screen = Robolectric.buildActivity(QRFileTransferActivity::class.java,
            Intent(context, QRFileTransferActivity::class.java).putExtra("isSender", false)).setup().get()

        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.suggested_apps).visibility)
        val ads = screen.findViewById<ViewGroup>(R.id.designed_native_ads)
        // Reads the label of each child in order, so any extra or missing row breaks the equality.
        assertEquals(listOf("Game One"), (0 until ads.childCount).map { (ads.getChildAt(it) as TextView).text.toString() })

        // Events reported while the screen was loading are cleared, so only the call below is
        // counted.
        AppnextAdNetwork.reportedEvents.clear()
        // The list contains one shown app, one installed app and one that was never recommended.
        // Only com.games.one is expected to be reported.
        checkForExistingApps(screen, arrayListOf("com.games.one", "com.tools.two", "com.other"), MARK_SENT)
        assertEquals(1, AppnextAdNetwork.reportedEvents.size)
        assertTrue(AppnextAdNetwork.reportedEvents[0].startsWith("sent:com.games.one:"))
    }
}
