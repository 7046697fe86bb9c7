/*
 * Hosts a NewsFeedList and offers calls to refresh it, start or stop its videos and open the
 * personalise sheet. Each call does nothing while the list view does not exist.
 */
package com.calvetec.shareme.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.calvetec.newsfeedsdk.FeedSdk
import com.calvetec.newsfeedsdk.customview.NewsFeedList
import com.calvetec.newsfeedsdk.utils.SpUtil
import com.calvetec.shareme.R

/** The feeds tab: hosts the news feed list. */
class FeedFragment : Fragment() {
    private var newsFeedList: NewsFeedList? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FeedSdk().initializeSdk(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_feed, container, false)
        newsFeedList = view.findViewById(R.id.newsFeedList)
        return view
    }

    /**
     * Does nothing before onCreateView has run.
     */
    fun refreshFeeds() {
        newsFeedList?.refreshFeeds()
    }

    fun toggleVideoPlayback(play: Boolean) {
        if (play) newsFeedList?.startVideoPlayback() else newsFeedList?.stopVideoPlayback()
    }

    fun stopVideoPlayback() {
        newsFeedList?.stopVideoPlayback()
    }

    /** The first visit to the feeds tab after the feed is ready opens the personalise sheet once. */
    fun callPersonalizePopup() {
        // Returns quietly when the preference store or the personalise button is not available
        // yet.
        val spUtil = SpUtil.getSpUtilInstance() ?: return
        val button = newsFeedList?.findViewById<View>(R.id.ivPersonalize) ?: return
        if (FeedSdk.isSdkInitializationSuccessful() && !spUtil.getBoolean(PERSONALIZE_SHOWN)) {
            // The flag is stored before the click, so the sheet opens automatically only once even
            // if the click leads back here.
            spUtil.putBoolean(PERSONALIZE_SHOWN, true)
            button.performClick()
        }
    }

    companion object {
        private const val PERSONALIZE_SHOWN = "PERSONALIZE_SHOWN"
    }
}
