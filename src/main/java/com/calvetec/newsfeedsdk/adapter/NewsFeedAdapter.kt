/*
 * Turns each Card into a row chosen by its type string and fills it through data binding.
 * getItemViewType maps the type to a layout id, and onCreateViewHolder inflates that id, wrapping
 * video and reel bindings in VideoViewHolder. onBindViewHolder then picks the fill by binding
 * class. Posts get a title, source, description and tappable hashtags; list cards get a title and
 * a row of entries. Hashtag taps open HashtagActivity with this adapter's key, and the owner
 * starts and pauses videos through playPlayer and pausePlayer.
 */
package com.calvetec.newsfeedsdk.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.calvetec.newsfeedsdk.R
import com.calvetec.newsfeedsdk.activity.HashtagActivity
import com.calvetec.newsfeedsdk.customview.NewsFeedList
import com.calvetec.newsfeedsdk.databinding.*
import com.calvetec.newsfeedsdk.model.feeds.Card

/** Shows the cards of one feed; [key] names the feed (interest, "explore", "reels", "hashtagActivity"). */
class NewsFeedAdapter(
    private var cards: ArrayList<Card>,
    private val personalizationListener: NewsFeedList.PersonalizationListener?,
    private val key: String
) : RecyclerView.Adapter<NewsFeedAdapter.CardViewHolder>() {

    open class CardViewHolder(val binding: ViewDataBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Keeps the VideoView so the owner can start or pause it without knowing the layout.
     */
    class VideoViewHolder(binding: ViewDataBinding, val videoView: VideoView) : CardViewHolder(binding)

    override fun getItemCount() = cards.size

    /**
     * The layout id doubles as the view type, so onCreateViewHolder can inflate viewType directly.
     * For example, "REEL" gives R.layout.item_reel, and an unknown or null type gives item_empty.
     */
    override fun getItemViewType(position: Int) = when (cards[position].type) {
        "FEED_BIG" -> R.layout.item_feed_big
        "FEED_SMALL" -> R.layout.item_news_feed_small
        "FEED_VIDEO" -> R.layout.item_feed_video
        "REEL" -> R.layout.item_reel
        "HASHTAGS" -> R.layout.item_feed_hashtags
        "POPULAR_ACCOUNTS" -> R.layout.item_popular_account_card
        "POSTS_CATEGORY" -> R.layout.item_feed_posts_category_card
        "INTERESTS" -> R.layout.item_interests_card
        else -> R.layout.item_empty
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder =
        when (val binding = DataBindingUtil.inflate<ViewDataBinding>(LayoutInflater.from(parent.context), viewType, parent, false)) {
            is ItemFeedVideoBinding -> VideoViewHolder(binding, binding.videoView)
            is ItemReelBinding -> VideoViewHolder(binding, binding.videoView)
            else -> CardViewHolder(binding)
        }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        val card = cards[position]
        // Bindings with no branch here, such as the empty layout, are left unfilled.
        when (val b = holder.binding) {
            is ItemFeedBigBinding -> {
                bindPost(card, b.tvTitle, b.tvSource, b.llHashtags, b.tvDescription)
                if (card.imageUrl != null) Glide.with(b.ivImage).load(card.imageUrl).into(b.ivImage)
            }
            is ItemNewsFeedSmallBinding -> bindPost(card, b.tvTitle, b.tvSource, b.llHashtags, b.tvDescription)
            is ItemFeedVideoBinding -> bindPost(card, b.tvTitle, b.tvSource, b.llHashtags, null)
            is ItemReelBinding -> bindPost(card, b.tvTitle, b.tvSource, b.llHashtags, null)
            is ItemFeedHashtagsBinding -> bindEntries(card, b.tvTitle, b.llItems, R.layout.item_title) { view, item -> openHashtag(view, item.title, card) }
            is ItemPopularAccountCardBinding -> bindEntries(card, b.tvTitle, b.llItems, R.layout.item_popular_account, null)
            is ItemFeedPostsCategoryCardBinding -> bindEntries(card, b.tvTitle, b.llItems, R.layout.item_feed_post_category, null)
            is ItemInterestsCardBinding -> bindEntries(card, b.tvTitle, b.llItems, R.layout.item_feed_interest) { _, _ ->
                personalizationListener?.onPersonalizationClicked()
            }
        }
        // This only sets the video source; playback starts when the owner calls playPlayer.
        if (holder is VideoViewHolder && card.videoUrl != null) holder.videoView.setVideoPath(card.videoUrl)
    }

    private fun bindPost(card: Card, tvTitle: TextView, tvSource: TextView, llHashtags: LinearLayout, tvDescription: TextView?) {
        tvTitle.text = card.title
        tvSource.text = card.sourceName
        tvDescription?.text = card.description
        // Recycled rows still hold the previous card's hashtags, so they are cleared before new
        // ones are added.
        llHashtags.removeAllViews()
        card.hashtags?.forEach { tag ->
            val entry = DataBindingUtil.inflate<ItemTitleBinding>(LayoutInflater.from(llHashtags.context), R.layout.item_title, llHashtags, true)
            entry.tvTitle.text = "#$tag"
            entry.root.setOnClickListener { openHashtag(it, tag, card) }
        }
    }

    /** Fills a card's row of entries; [onClick] gets the tapped entry's view and the entry. */
    private fun bindEntries(card: Card, tvTitle: TextView, llItems: LinearLayout, layoutId: Int, onClick: ((View, Card) -> Unit)?) {
        tvTitle.text = card.title
        llItems.removeAllViews()
        card.items?.forEach { item ->
            val entry = DataBindingUtil.inflate<ViewDataBinding>(LayoutInflater.from(llItems.context), layoutId, llItems, true)
            // The binding type follows from layoutId. Only the hashtag entry gets a # prefix, and
            // a layout with no branch keeps its default text.
            when (entry) {
                is ItemTitleBinding -> entry.tvTitle.text = "#${item.title}"
                is ItemPopularAccountBinding -> entry.tvTitle.text = item.title
                is ItemFeedPostCategoryBinding -> entry.tvTitle.text = item.title
                is ItemFeedInterestBinding -> entry.tvTitle.text = item.title
            }
            // With a null onClick the entries are not clickable, as for popular accounts and post
            // categories.
            if (onClick != null) entry.root.setOnClickListener { onClick(it, item) }
        }
    }

    private fun openHashtag(view: View, tag: String?, card: Card) {
        // post_source is this adapter's key and feed_type is the card's type. For an entry inside
        // a HASHTAGS card, feed_type is the outer card's type.
        view.context.startActivity(
            Intent(view.context, HashtagActivity::class.java)
                .putExtra("tag", tag)
                .putExtra("post_source", key)
                .putExtra("feed_type", card.type)
        )
    }

    /**
     * Holds the given list itself; PagerFragment passes a copy, so its own later appends do not
     * reach the adapter unannounced.
     */
    fun refreshList(list: ArrayList<Card>) {
        cards = list
        notifyDataSetChanged()
    }

    fun playPlayer(holder: VideoViewHolder) {
        holder.videoView.start()
    }

    fun pausePlayer(holder: VideoViewHolder?) {
        holder?.videoView?.pause()
    }
}
