package com.calvetec.newsfeedsdk

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import com.calvetec.newsfeedsdk.activity.AddInterestsActivity
import com.calvetec.newsfeedsdk.activity.HashtagActivity
import com.calvetec.newsfeedsdk.server.NewsFeedServer
import com.calvetec.shareme.fragment.ExploreFragment
import com.calvetec.shareme.fragment.FeedFragment
import com.calvetec.shareme.fragment.VideoFeedFragment
import com.calvetec.shareme.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/** J13 against the news server stand-in on this machine; a hashtag opens HashtagActivity with the posts tagged with it. */
@RunWith(RobolectricTestRunner::class)
class NewsFeedTest {
    private var server: NewsFeedServer? = null

    private fun startServer(port: Int = 0) {
        server = NewsFeedServer(port).start()
        System.setProperty(Constants.BASE_URL_PROPERTY, server!!.baseUrl)
    }

    @After
    fun stopServer() {
        server?.stop()
        System.clearProperty(Constants.BASE_URL_PROPERTY)
    }

    private fun host(fragment: Fragment): AppCompatActivity {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return activity
    }

    private fun forYouIds() = Constants.cardsMap[Constants.FOR_YOU]?.map { it.id ?: it.type }

    private fun checkBoxes(parent: LinearLayout) =
        (0 until parent.childCount).map { parent.getChildAt(it) as CheckBox }

    private fun pages(activity: AppCompatActivity) =
        activity.findViewById<ViewPager2>(R.id.vpFeed).adapter?.itemCount

    private fun widths(row: LinearLayout) = (0 until row.childCount).map { row.getChildAt(it).width }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is LinearLayout -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun feedShowsCardsAndPersonalisingPostsChoiceAndReloads() {
        startServer()
        Constants.cardsMap.clear()
        val activity = host(FeedFragment())
        // A new user has chosen nothing: a "For You" tab plus every interest, all posts, and an
        // interests card on top.
        waitFor("first page") { forYouIds()?.size == 6 }
        assertEquals(listOf("INTERESTS", "p1", "p2", "p3", "p4", "p5"), forYouIds())
        assertEquals(5, pages(activity))
        waitFor("cards shown") { (activity.findViewById<RecyclerView>(R.id.rvFeed)?.childCount ?: 0) > 0 }
        // The interests of the card and the tabs of the strip show side by side, each one tappable.
        val card = activity.findViewById<RecyclerView>(R.id.rvFeed).getChildAt(0).findViewById<LinearLayout>(R.id.llItems)
        assertEquals(listOf("News", "Sports", "Tech", "Movies"), texts(card))
        assertTrue(widths(card).all { it > 0 })
        val strip = activity.findViewById<RecyclerView>(R.id.rvInterests)
        strip.getChildAt(2).performClick()
        assertEquals(2, activity.findViewById<ViewPager2>(R.id.vpFeed).currentItem)
        strip.getChildAt(0).performClick()
        card.getChildAt(3).performClick()
        waitFor("sheet filled") {
            val sheet = activity.supportFragmentManager.findFragmentByTag("personaliseBottomSheetFragment")?.view
            sheet != null && sheet.findViewById<LinearLayout>(R.id.llLanguages).childCount == 2 &&
                sheet.findViewById<LinearLayout>(R.id.llInterests).childCount == 4
        }
        val sheet = activity.supportFragmentManager.findFragmentByTag("personaliseBottomSheetFragment")!!.view!!
        // Nothing chosen means everything is shown, so every box starts ticked.
        checkBoxes(sheet.findViewById(R.id.llInterests)).forEach { it.isChecked = it.text.toString() == "Sports" }
        checkBoxes(sheet.findViewById(R.id.llLanguages)).forEach { it.isChecked = it.text.toString() == "English" }
        Constants.cardsMap.clear()
        sheet.findViewById<View>(R.id.btnDone).performClick()
        waitFor("reloaded feed") { forYouIds() == listOf("p2", "p4") }
        val user = server!!.user(FeedSdk.userId!!)
        assertEquals("[\"sports\"]", user.get("interests").toString())
        assertEquals("[\"en\"]", user.get("languages").toString())
        assertEquals(2, pages(activity))
        assertEquals(listOf("sports"), FeedSdk.interestsList.map { it.keyId })
        waitFor("languages") { FeedSdk.languagesList.map { it.id } == listOf("en") }

        // The add button opens the interests list; saving there reloads the feed too.
        activity.findViewById<View>(R.id.ivAdd).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AddInterestsActivity::class.java.name, intent.component!!.className)
        val add = Robolectric.buildActivity(AddInterestsActivity::class.java, intent).setup().get()
        val list = add.findViewById<LinearLayout>(R.id.llInterests)
        waitFor("interests listed") { list.childCount == 4 }
        assertEquals(listOf("Sports"), checkBoxes(list).filter { it.isChecked }.map { it.text.toString() })
        checkBoxes(list).first { it.text.toString() == "Tech" }.isChecked = true
        Constants.cardsMap.clear()
        add.findViewById<View>(R.id.btnSave).performClick()
        waitFor("feed with tech") { forYouIds() == listOf("p2", "p3", "p4", "p7") }
        assertTrue(add.isFinishing)
        assertEquals(3, pages(activity))
        // Both reloads reuse the one copy of the feed's layout.
        assertEquals(1, activity.findViewById<LinearLayout>(R.id.newsFeedList).childCount)
    }

    @Test
    fun exploreAndReelsShowTheirCards() {
        startServer()
        val explore = host(ExploreFragment())
        val reels = host(VideoFeedFragment())
        val rvExplore = explore.findViewById<RecyclerView>(com.calvetec.shareme.R.id.rvExplore)
        val rvReels = reels.findViewById<RecyclerView>(com.calvetec.shareme.R.id.rvReels)
        waitFor("explore and reels") { rvExplore.adapter != null && rvReels.adapter != null }
        assertEquals(3, rvExplore.adapter!!.itemCount)
        assertEquals(3, rvReels.adapter!!.itemCount)
        assertEquals(View.GONE, explore.findViewById<View>(com.calvetec.shareme.R.id.pbExplore).visibility)
        waitFor("reels shown") { rvReels.childCount > 0 }
    }

    @Test
    fun withTheServerDownTheFeedStaysEmptyUntilARefreshReachesIt() {
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty(Constants.BASE_URL_PROPERTY, "http://localhost:$port/")
        Constants.cardsMap.clear()
        val fragment = FeedFragment()
        val activity = host(fragment)
        repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertFalse(FeedSdk.isSdkInitializationSuccessful())
        assertEquals(0, (fragment.view as LinearLayout).childCount)
        assertEquals(null, activity.findViewById<View>(R.id.vpFeed))

        startServer(port)
        fragment.refreshFeeds()
        waitFor("feed after refresh") { forYouIds()?.size == 6 }
        assertTrue(FeedSdk.isSdkInitializationSuccessful())
        assertEquals(5, pages(activity))
    }

    @Test
    fun hashtagOpensItsPosts() {
        startServer()
        val explore = host(ExploreFragment())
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

        // A post's own hashtags show side by side, each leading on to that tag's posts.
        waitFor("second post") { list.childCount > 1 }
        val tags = list.getChildAt(1).findViewById<LinearLayout>(R.id.llHashtags)
        assertEquals(listOf("#kabaddi", "#cricket"), texts(tags))
        assertTrue(widths(tags).all { it > 0 })
        tags.getChildAt(1).performClick()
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
