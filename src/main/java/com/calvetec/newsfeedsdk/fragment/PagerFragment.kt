/*
 * Shows one interest's feed in a RecyclerView and fetches it from the server a page at a time. The
 * first page loads when the view is created with no cards yet. Later pages load when a downward
 * scroll nears the end, and each successful reply appends cards, advances page and hands the
 * adapter a copy. isLoading allows one request at a time, and isLastPage stops fetching after an
 * empty reply.
 */
package com.calvetec.newsfeedsdk.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvetec.newsfeedsdk.Constants
import com.calvetec.newsfeedsdk.FeedSdk
import com.calvetec.newsfeedsdk.R
import com.calvetec.newsfeedsdk.adapter.NewsFeedAdapter
import com.calvetec.newsfeedsdk.apicalls.ApiGetFeeds
import com.calvetec.newsfeedsdk.customview.NewsFeedList
import com.calvetec.newsfeedsdk.model.Interest
import com.calvetec.newsfeedsdk.model.feeds.Card
import com.calvetec.newsfeedsdk.model.feeds.GetFeedsResponse

/** One page of the feed: the cards of one interest, loaded page by page while scrolling. */
class PagerFragment : Fragment() {
    /**
     * Sent as the interest filter and used as the key in Constants.cardsMap; newInstance replaces
     * this default.
     */
    private var keyId = Constants.FOR_YOU
    private var index = 0
    private var interestList = ArrayList<Interest>()
    private var isSelectedInterestsEmpty = false
    private var listener: NewsFeedList.PersonalizationListener? = null
    private var rvFeed: RecyclerView? = null
    private var tvRetry: TextView? = null
    private var newsFeedAdapter: NewsFeedAdapter? = null
    private val cards = ArrayList<Card>()
    private var page = 0
    private var isLoading = false
    private var isLastPage = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_pager, container, false)
        val layoutManager = LinearLayoutManager(context)
        // Built from a copy of any cards kept from an earlier view, so a recreated view shows them
        // without refetching.
        newsFeedAdapter = NewsFeedAdapter(ArrayList(cards), listener, keyId)
        rvFeed = view.findViewById<RecyclerView>(R.id.rvFeed).apply {
            this.layoutManager = layoutManager
            adapter = newsFeedAdapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Loads more when scrolling down with the last visible row within two of the
                    // end; for example, with 10 cards, reaching position 8 fetches the next page.
                    if (dy > 0 && layoutManager.findLastVisibleItemPosition() >= cards.size - 2) loadCards()
                }
            })
        }
        tvRetry = view.findViewById<TextView>(R.id.tvRetry).apply {
            setOnClickListener { listener?.onRefresh() }
        }
        if (cards.isEmpty()) loadCards()
        return view
    }

    private fun loadCards() {
        if (isLoading || isLastPage) return
        isLoading = true
        ApiGetFeeds().getFeeds(FeedSdk.getUserId(), keyId, page, "feed", object : ApiGetFeeds.FeedsResponseListener {
            override fun onSuccess(getFeedsResponse: GetFeedsResponse) {
                isLoading = false
                tvRetry?.visibility = View.GONE
                if (getFeedsResponse.cards.isEmpty()) {
                    isLastPage = true
                    return
                }
                // With no chosen interests, the first page opens with a card asking for them.
                if (page == 0 && index == 0 && isSelectedInterestsEmpty) {
                    val entries = interestList.filter { it.keyId != Constants.FOR_YOU }
                        .map { Card(id = it.keyId, title = it.label, imageUrl = it.thumbnailUrl) }
                    // The prompt card is added before the first page's cards, so it becomes the
                    // top row.
                    cards.add(Card(type = "INTERESTS", items = ArrayList(entries)))
                }
                // page advances only after a reply with cards, so a failed request is retried at
                // the same page.
                page++
                cards.addAll(getFeedsResponse.cards)
                // Stores the live list, not a copy, so resetEndlessScrolling also empties this
                // entry.
                Constants.cardsMap[keyId] = cards
                // The adapter gets a copy, so later appends here do not change its data before the
                // next refresh.
                newsFeedAdapter?.refreshList(ArrayList(cards))
            }

            override fun onFailure() {
                isLoading = false
                // The retry text shows only when nothing has loaded yet; a failure on a later page
                // stays silent.
                if (cards.isEmpty()) tvRetry?.visibility = View.VISIBLE
            }
        })
    }

    /**
     * Clears the paging state only. The adapter keeps its old rows until the next successful load,
     * which comes from a downward scroll or a new view.
     */
    fun resetEndlessScrolling() {
        cards.clear()
        page = 0
        isLoading = false
        isLastPage = false
    }

    fun stopVideoPlayback() = forEachVideoHolder { newsFeedAdapter?.pausePlayer(it) }

    fun startVideoPlayback() = forEachVideoHolder { newsFeedAdapter?.playPlayer(it) }

    private fun forEachVideoHolder(action: (NewsFeedAdapter.VideoViewHolder) -> Unit) {
        val layoutManager = rvFeed?.layoutManager as? LinearLayoutManager ?: return
        for (i in layoutManager.findFirstVisibleItemPosition()..layoutManager.findLastVisibleItemPosition()) {
            val holder = rvFeed?.findViewHolderForAdapterPosition(i)
            if (holder is NewsFeedAdapter.VideoViewHolder) action(holder)
        }
    }

    companion object {
        fun newInstance(
            keyId: String,
            index: Int,
            interestList: ArrayList<Interest>,
            isSelectedInterestsEmpty: Boolean,
            listener: NewsFeedList.PersonalizationListener
        ) = PagerFragment().apply {
            this.keyId = keyId
            this.index = index
            this.interestList = interestList
            this.isSelectedInterestsEmpty = isSelectedInterestsEmpty
            this.listener = listener
        }
    }
}
