package com.calvetec.newsfeedsdk

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.calvetec.newsfeedsdk.activity.HashtagActivity
import com.calvetec.newsfeedsdk.server.NewsFeedServer
import com.calvetec.shareme.fragment.ExploreFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/** J13: a hashtag in the explore feed opens HashtagActivity with the posts the news server tags with it. */
@RunWith(RobolectricTestRunner::class)
class HashtagTest {
    private var server: NewsFeedServer? = null

    @After
    fun stopServer() {
        server?.stop()
        System.clearProperty(Constants.BASE_URL_PROPERTY)
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is LinearLayout -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun hashtagOpensItsPosts() {
        server = NewsFeedServer(0).start()
        System.setProperty(Constants.BASE_URL_PROPERTY, server!!.baseUrl)
        val explore = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        explore.supportFragmentManager.beginTransaction().add(android.R.id.content, ExploreFragment()).commitNow()
        val rvExplore = explore.findViewById<RecyclerView>(com.calvetec.shareme.R.id.rvExplore)
        waitFor("explore cards") { rvExplore.childCount > 0 }
        val hashtags = rvExplore.getChildAt(0).findViewById<LinearLayout>(R.id.llItems)
        assertEquals(listOf("#cricket", "#gadgets", "#weather", "#cinema"), texts(hashtags))
        hashtags.getChildAt(0).performClick()
        val intent = shadowOf(explore).nextStartedActivity
        assertEquals(HashtagActivity::class.java.name, intent.component!!.className)
        assertEquals("cricket", intent.getStringExtra("tag"))

        val activity = Robolectric.buildActivity(HashtagActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("posts") { list.childCount > 0 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressLayout).visibility)
        // Every post tagged #cricket: two news cards and a reel, each shown with its own layout.
        assertEquals(listOf("p2", "p8", "r1"), Constants.cardsMap["hashtagActivity"]!!.map { it.id })
        val first = list.getChildAt(0) as LinearLayout
        assertEquals("layout/item_news_feed_small_0", first.tag)
        assertTrue(texts(first).containsAll(listOf("India win the cricket series", "Sports Daily", "#cricket")))

        // A post's own hashtag leads on to that tag's posts.
        first.findViewById<LinearLayout>(R.id.llHashtags).getChildAt(0).performClick()
        assertEquals("cricket", shadowOf(activity).nextStartedActivity.getStringExtra("tag"))
    }

    @Test
    fun withTheServerDownTheHashtagScreenKeepsLoading() {
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty(Constants.BASE_URL_PROPERTY, "http://localhost:$port/")
        val intent = Intent(ApplicationProvider.getApplicationContext(), HashtagActivity::class.java).putExtra("tag", "cricket")
        val activity = Robolectric.buildActivity(HashtagActivity::class.java, intent).setup().get()
        repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressLayout).visibility)
        assertNull(activity.findViewById<RecyclerView>(R.id.recyclerView).adapter)
    }
}
