/*
 * Drives the app's launcher activity through a first run in Robolectric with native graphics. The
 * test types a name, picks the third avatar and continues, then checks what Prefs stored and that
 * MainActivity is started next. MainActivity is built from that same intent, its pager and bottom
 * navigation are checked for five entries, and a screenshot of the window is written under target.
 * Tab changes are driven both ways, from navigation to pager and from pager to navigation, with
 * the main looper idled so posted work runs. Last, the launcher is created again to show that a
 * saved name skips onboarding.
 */
package com.calvetec.shareme

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import com.calvetec.shareme.activity.MainActivity
import com.calvetec.shareme.util.Prefs
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** J1, and the README's start command: the launcher from the manifest, driven as a user does. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {

    @Test
    fun firstRunTakesNameAndAvatarThenShowsTheFiveHomeTabs() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The launcher is taken from the package manager's launch intent, not from a named class,
        // so the test follows whichever activity the manifest marks as the launcher. The !! fails
        // the test if none is declared.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcherClass = Class.forName(launch.component!!.className) as Class<Activity>
        // setup() runs create, start, resume and visible, so the views exist, are shown and can be
        // clicked.
        val onBoarding = Robolectric.buildActivity(launcherClass, launch).setup().get()
        show(onBoarding)
        onBoarding.findViewById<EditText>(R.id.etName).setText("Test phone")
        // Child index 2 is the third avatar in the row, and the check below expects ic_myavatar_3
        // to be stored for it.
        onBoarding.findViewById<LinearLayout>(R.id.avatarList).getChildAt(2).performClick()
        onBoarding.findViewById<Button>(R.id.btnContinue).performClick()

        val prefs = Prefs(context)
        assertEquals("Test phone", prefs.getString("Key-User-Name"))
        assertEquals(R.drawable.ic_myavatar_3, prefs.getInt("Key-User-Avatar"))
        // nextStartedActivity pops the intent Robolectric recorded without launching it.
        // MainActivity is then built from this same intent so any extras carry over.
        val next = shadowOf(onBoarding).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Idling the main looper runs posted work, such as filling the pager's adapter, before the
        // counts are read.
        shadowOf(Looper.getMainLooper()).idle()
        val pager = main.findViewById<ViewPager2>(R.id.layout_home_view_pager)
        val navigation = main.findViewById<BottomNavigationView>(R.id.layout_home_bottom_navigation_view)
        assertEquals(5, pager.adapter!!.itemCount)
        assertEquals(5, navigation.menu.size())
        show(main)
        File("target").mkdirs()
        val root = main.window.decorView
        // createBitmap throws on a zero width or height, so this relies on setup() having laid out
        // the decor view.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // Setting selectedItemId goes through the navigation's selection listener. In the checks
        // that follow, explore maps to page 2 and profile to page 4.
        navigation.selectedItemId = R.id.explore
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, pager.currentItem)
        navigation.selectedItemId = R.id.profile
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4, pager.currentItem)
        show(main)

        // A tap runs the tab once, so the first tap on feeds only renames it; a swipe then moves the bar.
        fun taps() = FirebaseAnalytics.getInstance(main).loggedEvents.count { it.first == "NaviClick" }
        // The count is taken before the tap so only events from this one tap are compared.
        val before = taps()
        navigation.selectedItemId = R.id.feeds
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before + 1, taps())
        assertEquals(context.getString(R.string.text_refresh), navigation.menu.findItem(R.id.feeds).title.toString())
        // Setting the pager's page directly stands in for a swipe. The bar follows back to explore
        // without an idle, so the pager's page callback updates it at once.
        pager.currentItem = 2
        assertEquals(R.id.explore, navigation.selectedItemId)

        // Once a name is saved, the launcher goes straight on to MainActivity.
        val again = Robolectric.buildActivity(launcherClass, launch).create().get()
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    /**
     * Prints the activity's name and every visible non-blank text as a trace in the test output.
     * It asserts nothing.
     */
    private fun show(activity: Activity) {
        println("Shown: ${activity.javaClass.simpleName}")
        texts(activity.window.decorView).forEach { println("  $it") }
    }

    /**
     * Walks the view tree depth first. A view that is not shown drops its whole subtree, and a
     * TextView (Buttons and EditTexts included) gives its text if that text is not blank. A
     * ViewGroup concatenates its children's results in child order, and any other view gives
     * nothing.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
