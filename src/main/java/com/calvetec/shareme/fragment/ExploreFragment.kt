/*
 * Starts the feed SDK in onCreate. onCreateView then loads the explore feed either at once, if
 * setup already succeeded, or from the SDK's init-success listener. On success the spinner is
 * hidden and the returned cards are shown in a vertical list; on failure only the spinner is
 * hidden.
 */
package com.calvetec.shareme.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvetec.newsfeedsdk.Constants
import com.calvetec.newsfeedsdk.FeedSdk
import com.calvetec.newsfeedsdk.adapter.NewsFeedAdapter
import com.calvetec.newsfeedsdk.apicalls.ApiGetFeeds
import com.calvetec.newsfeedsdk.model.feeds.Card
import com.calvetec.newsfeedsdk.model.feeds.GetFeedsResponse
import com.calvetec.shareme.R

/** The explore tab: trending hashtags, popular accounts and categories from the news server. */
class ExploreFragment : Fragment() {
    /**
     * Nullable because these are set in onCreateView, and a response can arrive when no view
     * exists.
     */
    private var rvExplore: RecyclerView? = null
    private var pbExplore: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FeedSdk().initializeSdk(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_explore, container, false)
        rvExplore = view.findViewById(R.id.rvExplore)
        pbExplore = view.findViewById(R.id.pbExplore)
        if (FeedSdk.isSdkInitializationSuccessful()) loadExplore()
        else FeedSdk().setListener(object : FeedSdk.OnUserInitialized {
            override fun onInitSuccess() = loadExplore()
        })
        return view
    }

    private fun loadExplore() {
        ApiGetFeeds().getFeeds(FeedSdk.getUserId(), Constants.FOR_YOU, 0, "explore", object : ApiGetFeeds.FeedsResponseListener {
            override fun onSuccess(getFeedsResponse: GetFeedsResponse) {
                pbExplore?.visibility = View.GONE
                // The layout manager is set only on success, so a failed load leaves an empty
                // list.
                rvExplore?.layoutManager = LinearLayoutManager(context)
                rvExplore?.adapter = NewsFeedAdapter(ArrayList<Card>(getFeedsResponse.cards), null, "explore")
            }

            override fun onFailure() {
                pbExplore?.visibility = View.GONE
            }
        })
    }
}
