/*
 * Shows the posts for one hashtag in a list. onCreate reads the tag, post source and feed type
 * from the intent and requests the posts. On success it builds the adapter and stores the cards in
 * Constants.cardsMap under "hashtagActivity". onStop pauses video players in the visible rows, and
 * onResume reloads the list from that map when FeedSdk.areContentsModified is set.
 */
package com.calvetec.newsfeedsdk.activity

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.calvetec.newsfeedsdk.Constants
import com.calvetec.newsfeedsdk.FeedSdk
import com.calvetec.newsfeedsdk.adapter.NewsFeedAdapter
import com.calvetec.newsfeedsdk.apicalls.ApiGetPostsByTag
import com.calvetec.newsfeedsdk.databinding.ActivityHashtagBinding
import com.calvetec.newsfeedsdk.model.feeds.Card
import com.calvetec.newsfeedsdk.model.feeds.GetFeedsResponse

class HashtagActivity : AppCompatActivity() {
    private var binding: ActivityHashtagBinding? = null
    private var newsFeedAdapter: NewsFeedAdapter? = null
    private var mLayoutManager: LinearLayoutManager? = null

    /**
     * Sent with the posts request; stays "unknown" when the intent lacks this extra.
     */
    private var post_source = "unknown"
    private var feed_type = "unknown"

    private var tag = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHashtagBinding.inflate(layoutInflater)
        setContentView(binding?.root)
        binding?.backBtn?.setOnClickListener {
            onBackPressed()
        }
        try {
            // A missing extra gives null, which is replaced by "unknown"; the catch lets the
            // request go ahead even if reading the intent throws.
            post_source = intent.getStringExtra("post_source") ?: "unknown"
            feed_type = intent.getStringExtra("feed_type") ?: "unknown"

            tag = intent.getStringExtra("tag") ?: "unknown"
        } catch (e: Exception) {
            e.printStackTrace()
        }

        ApiGetPostsByTag().getPostsByTag(
            FeedSdk.userId,
            tag,
            post_source,
            feed_type,
            object : ApiGetPostsByTag.PostsByTagResponseListener {
                // The layout manager and adapter exist only after this callback runs; until then
                // the progress layout stays visible.
                override fun onSuccess(getFeedsResponse: GetFeedsResponse) {
                    binding?.progressLayout?.visibility = View.GONE
                    mLayoutManager = LinearLayoutManager(this@HashtagActivity)
                    newsFeedAdapter = NewsFeedAdapter(
                        getFeedsResponse.cards as ArrayList<Card>,
                        null,
                        "hashtagActivity"
                    )
                    binding?.recyclerView?.apply {
                        layoutManager = mLayoutManager
                        adapter = newsFeedAdapter
                    }
                    // The same card list is stored under this key so onResume can refresh the
                    // adapter from it.
                    Constants.cardsMap["hashtagActivity"] = getFeedsResponse.cards as ArrayList<Card>
                }
            }
        )

    }

    override fun onStop() {
        super.onStop()
       try {
           // Before onSuccess these are null, so the !! below throws and the catch prints the
           // stack trace instead of looping.
           val firstVisibleItem = mLayoutManager?.findFirstVisibleItemPosition()
           val lastVisibleItem = mLayoutManager?.findLastVisibleItemPosition()
           for (i in firstVisibleItem!!..lastVisibleItem!!) {
               val holder = binding?.recyclerView?.findViewHolderForAdapterPosition(i)
               // Only video rows are paused; other holder types are skipped.
               if (holder is NewsFeedAdapter.VideoViewHolder) newsFeedAdapter?.pausePlayer(holder)
           }
       }catch (e: Exception){
           e.printStackTrace()
       }
    }

    override fun onResume() {
        super.onResume()
        if (FeedSdk.areContentsModified){
            if (Constants.cardsMap["hashtagActivity"]!=null){
                // If onSuccess never ran, newsFeedAdapter is null and this call does nothing.
                newsFeedAdapter?.refreshList(Constants.cardsMap["hashtagActivity"]!!)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the binding so the destroyed activity's views are no longer referenced here.
        binding = null
    }


}
