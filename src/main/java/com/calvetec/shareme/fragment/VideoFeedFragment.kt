/*
 * Shows the reels feed in a vertical list that snaps one item per swipe, loaded like the other
 * feed tabs once the SDK reports success. toggleVideoPlayBack stores the requested play state and
 * applies it to the video holders on screen. The scroll listener applies that stored state again
 * whenever a swipe settles, so the newly shown reel starts and the others pause.
 */
package com.calvetec.shareme.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.calvetec.newsfeedsdk.Constants
import com.calvetec.newsfeedsdk.FeedSdk
import com.calvetec.newsfeedsdk.adapter.NewsFeedAdapter
import com.calvetec.newsfeedsdk.apicalls.ApiGetFeeds
import com.calvetec.newsfeedsdk.model.feeds.Card
import com.calvetec.newsfeedsdk.model.feeds.GetFeedsResponse
import com.calvetec.shareme.R

/** The reels tab: full-screen reels, one per swipe; only the shown one plays while the tab is shown. */
class VideoFeedFragment : Fragment() {
    private var rvReels: RecyclerView? = null
    private var pbReels: ProgressBar? = null
    private var reelsAdapter: NewsFeedAdapter? = null
    /**
     * The last state asked for from outside, applied again after each scroll.
     */
    private var isPlaying = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FeedSdk().initializeSdk(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_video_feed, container, false)
        rvReels = view.findViewById(R.id.rvReels)
        pbReels = view.findViewById(R.id.pbReels)
        rvReels?.layoutManager = LinearLayoutManager(context)
        // Makes each swipe settle on a single reel.
        PagerSnapHelper().attachToRecyclerView(rvReels)
        rvReels?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Only a settled scroll applies the state again, so players do not switch during a
                // drag.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) toggleVideoPlayBack(isPlaying)
            }
        })
        if (FeedSdk.isSdkInitializationSuccessful()) loadReels()
        else FeedSdk().setListener(object : FeedSdk.OnUserInitialized {
            override fun onInitSuccess() = loadReels()
        })
        return view
    }

    /**
     * Until this succeeds there is no adapter, and toggleVideoPlayBack finds no video holders to
     * act on.
     */
    private fun loadReels() {
        ApiGetFeeds().getFeeds(FeedSdk.getUserId(), Constants.FOR_YOU, 0, "reels", object : ApiGetFeeds.FeedsResponseListener {
            override fun onSuccess(getFeedsResponse: GetFeedsResponse) {
                pbReels?.visibility = View.GONE
                reelsAdapter = NewsFeedAdapter(ArrayList<Card>(getFeedsResponse.cards), null, "reels")
                rvReels?.adapter = reelsAdapter
            }

            override fun onFailure() {
                pbReels?.visibility = View.GONE
            }
        })
    }

    fun toggleVideoPlayBack(play: Boolean) {
        isPlaying = play
        val layoutManager = rvReels?.layoutManager as? LinearLayoutManager ?: return
        // This is -1 when no item is fully visible, and then every visible player is paused.
        val shown = layoutManager.findFirstCompletelyVisibleItemPosition()
        for (i in layoutManager.findFirstVisibleItemPosition()..layoutManager.findLastVisibleItemPosition()) {
            // Holders that are not video holders are skipped.
            val holder = rvReels?.findViewHolderForAdapterPosition(i) as? NewsFeedAdapter.VideoViewHolder ?: continue
            if (play && i == shown) reelsAdapter?.playPlayer(holder) else reelsAdapter?.pausePlayer(holder)
        }
    }
}
