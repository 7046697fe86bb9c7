/*
 * Declares a data-binding class for each feed item layout: an abstract type exposing that layout's
 * views and a concrete Impl subclass. Each type looks up its views by id once, when constructed.
 * NewsFeedAdapter decides how to fill a row by testing which of these abstract types
 * DataBindingUtil returned. Several layouts share the ids tvTitle and llHashtags or llItems, which
 * lets one fill routine serve more than one card kind. The third ViewDataBinding argument is the
 * count of observed fields, which is zero throughout.
 */
package com.calvetec.newsfeedsdk.databinding

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import com.calvetec.newsfeedsdk.R

// The bindings of the feed's item layouts (see DataBinderMapperImpl): each holds the views of its layout.
abstract class ItemFeedBigBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0) {
    /**
     * This is the only post binding with an image; NewsFeedAdapter loads into it with Glide when
     * the card has an imageUrl.
     */
    val ivImage: ImageView = root.findViewById(R.id.ivImage)
    /**
     * Each findViewById runs at construction; if the layout lacks the id, the non-null type makes
     * construction throw.
     */
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)
    /**
     * Filled from card.description on every bind.
     */
    val tvDescription: TextView = root.findViewById(R.id.tvDescription)
    val tvSource: TextView = root.findViewById(R.id.tvSource)
    /**
     * Hashtag entries are inflated into this row and removed on every rebind.
     */
    val llHashtags: LinearLayout = root.findViewById(R.id.llHashtags)
}
/**
 * Same views as the big post minus the image, so the small post is filled by the same routine.
 */
abstract class ItemNewsFeedSmallBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0) {
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)
    val tvDescription: TextView = root.findViewById(R.id.tvDescription)
    val tvSource: TextView = root.findViewById(R.id.tvSource)
    val llHashtags: LinearLayout = root.findViewById(R.id.llHashtags)
}
/**
 * Video post with no description view, which is why its fill passes null for the description.
 */
abstract class ItemFeedVideoBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0) {
    /**
     * Handed to VideoViewHolder so playback can be driven from outside the adapter.
     */
    val videoView: VideoView = root.findViewById(R.id.videoView)
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)
    val tvSource: TextView = root.findViewById(R.id.tvSource)
    val llHashtags: LinearLayout = root.findViewById(R.id.llHashtags)
}
/**
 * Holds the same four views as the video post, so reels and video posts are filled and played
 * alike.
 */
abstract class ItemReelBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0) {
    /**
     * The same id as in the video layout; only the binding class returned tells a reel row from a
     * video row.
     */
    val videoView: VideoView = root.findViewById(R.id.videoView)
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)
    val tvSource: TextView = root.findViewById(R.id.tvSource)
    val llHashtags: LinearLayout = root.findViewById(R.id.llHashtags)
}
/**
 * Hashtag card: a title plus llItems, into which one tappable entry per item is inflated.
 */
abstract class ItemFeedHashtagsBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0) {
    /**
     * The card title comes from card.title, and the entry titles come from card.items.
     */
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)
    val llItems: LinearLayout = root.findViewById(R.id.llItems)
}
/**
 * Popular accounts card: the same title and row shape, with entries that cannot be tapped.
 */
abstract class ItemPopularAccountCardBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0) {
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)
    val llItems: LinearLayout = root.findViewById(R.id.llItems)
}
/**
 * Post categories card, shaped and filled like the popular accounts card.
 */
abstract class ItemFeedPostsCategoryCardBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0) {
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)
    val llItems: LinearLayout = root.findViewById(R.id.llItems)
}
/**
 * Interests card: tapping any entry calls the personalization listener instead of acting on that
 * entry.
 */
abstract class ItemInterestsCardBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0) {
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)
    val llItems: LinearLayout = root.findViewById(R.id.llItems)
}
/**
 * An entry with a single tvTitle, used both for hashtags inside posts and for entries of the
 * hashtag card.
 */
abstract class ItemTitleBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0) {
    /**
     * Set to "#" followed by the tag or the item title.
     */
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)
}
/**
 * Entry of the popular accounts card; only its title is set.
 */
abstract class ItemPopularAccountBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0) {
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)
}
/**
 * Entry of the post categories card; only its title is set.
 */
abstract class ItemFeedPostCategoryBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0) {
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)
}
/**
 * Entry of the interests card, titled with the interest label.
 */
abstract class ItemFeedInterestBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0) {
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)
}
/**
 * Tab label in InterestAdapter, bold and opaque when selected.
 */
abstract class ItemInterestBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0) {
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)
}
/**
 * From here on the bindings expose only root; ItemEmptyBinding backs the row shown for unknown
 * card types.
 */
abstract class ItemAdLayoutBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0)
abstract class ItemAddInterestBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0)
abstract class ItemChooseInterestBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0)
abstract class ItemEmptyBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0)
abstract class ItemFeedLanguageBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0)
abstract class ItemFeedReelsCardBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0)
abstract class ItemFeedVideoHorizontalBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0)
abstract class ItemFeedVideosHorizontalCardBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0)
abstract class ItemLanguageBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0)
abstract class ItemLanguageCardBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0)
abstract class ItemLoadMoreBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0)
abstract class ItemMediaImageBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0)
abstract class ItemPreferenceBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0)
abstract class ItemRatingCardBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0)
abstract class ItemShareCardBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0)
abstract class ItemTitleIconBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0)
abstract class ItemVideoBigBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0)

/**
 * Concrete subclasses, one per abstract binding, that add nothing of their own, so every view
 * field lives in the parent and type tests use the parent.
 */
class ItemFeedBigBindingImpl(component: DataBindingComponent?, root: View) : ItemFeedBigBinding(component, root)
class ItemNewsFeedSmallBindingImpl(component: DataBindingComponent?, root: View) : ItemNewsFeedSmallBinding(component, root)
class ItemFeedVideoBindingImpl(component: DataBindingComponent?, root: View) : ItemFeedVideoBinding(component, root)
class ItemReelBindingImpl(component: DataBindingComponent?, root: View) : ItemReelBinding(component, root)
class ItemFeedHashtagsBindingImpl(component: DataBindingComponent?, root: View) : ItemFeedHashtagsBinding(component, root)
class ItemPopularAccountCardBindingImpl(component: DataBindingComponent?, root: View) : ItemPopularAccountCardBinding(component, root)
class ItemFeedPostsCategoryCardBindingImpl(component: DataBindingComponent?, root: View) : ItemFeedPostsCategoryCardBinding(component, root)
class ItemInterestsCardBindingImpl(component: DataBindingComponent?, root: View) : ItemInterestsCardBinding(component, root)
class ItemTitleBindingImpl(component: DataBindingComponent?, root: View) : ItemTitleBinding(component, root)
class ItemPopularAccountBindingImpl(component: DataBindingComponent?, root: View) : ItemPopularAccountBinding(component, root)
class ItemFeedPostCategoryBindingImpl(component: DataBindingComponent?, root: View) : ItemFeedPostCategoryBinding(component, root)
class ItemFeedInterestBindingImpl(component: DataBindingComponent?, root: View) : ItemFeedInterestBinding(component, root)
class ItemInterestBindingImpl(component: DataBindingComponent?, root: View) : ItemInterestBinding(component, root)
class ItemAdLayoutBindingImpl(component: DataBindingComponent?, root: View) : ItemAdLayoutBinding(component, root)
class ItemAddInterestBindingImpl(component: DataBindingComponent?, root: View) : ItemAddInterestBinding(component, root)
class ItemChooseInterestBindingImpl(component: DataBindingComponent?, root: View) : ItemChooseInterestBinding(component, root)
class ItemEmptyBindingImpl(component: DataBindingComponent?, root: View) : ItemEmptyBinding(component, root)
class ItemFeedLanguageBindingImpl(component: DataBindingComponent?, root: View) : ItemFeedLanguageBinding(component, root)
class ItemFeedReelsCardBindingImpl(component: DataBindingComponent?, root: View) : ItemFeedReelsCardBinding(component, root)
class ItemFeedVideoHorizontalBindingImpl(component: DataBindingComponent?, root: View) : ItemFeedVideoHorizontalBinding(component, root)
class ItemFeedVideosHorizontalCardBindingImpl(component: DataBindingComponent?, root: View) : ItemFeedVideosHorizontalCardBinding(component, root)
class ItemLanguageBindingImpl(component: DataBindingComponent?, root: View) : ItemLanguageBinding(component, root)
class ItemLanguageCardBindingImpl(component: DataBindingComponent?, root: View) : ItemLanguageCardBinding(component, root)
class ItemLoadMoreBindingImpl(component: DataBindingComponent?, root: View) : ItemLoadMoreBinding(component, root)
class ItemMediaImageBindingImpl(component: DataBindingComponent?, root: View) : ItemMediaImageBinding(component, root)
class ItemPreferenceBindingImpl(component: DataBindingComponent?, root: View) : ItemPreferenceBinding(component, root)
class ItemRatingCardBindingImpl(component: DataBindingComponent?, root: View) : ItemRatingCardBinding(component, root)
class ItemShareCardBindingImpl(component: DataBindingComponent?, root: View) : ItemShareCardBinding(component, root)
class ItemTitleIconBindingImpl(component: DataBindingComponent?, root: View) : ItemTitleIconBinding(component, root)
class ItemVideoBigBindingImpl(component: DataBindingComponent?, root: View) : ItemVideoBigBinding(component, root)
