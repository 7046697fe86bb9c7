/*
 * Turns Android layout resource ids and root-view tags into concrete ViewDataBinding objects for
 * thirty item layouts, and turns binding variable ids into their names. A static SparseIntArray
 * maps each R.layout id to a local constant from 1 to 30. getDataBinder switches on that constant
 * and checks that the root view's tag equals "layout/<layout name>_0" before constructing the
 * matching binding class. getLayoutId goes the other way, from a tag string to an R.layout id,
 * through a HashMap built in a nested class. Ids or tags this mapper does not know yield null or
 * 0, and collectDependencies returns the base-adapters mapper of the data binding library as the
 * one further mapper.
 */
package com.calvetec.newsfeedsdk;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.calvetec.newsfeedsdk.databinding.ItemAdLayoutBindingImpl;
import com.calvetec.newsfeedsdk.databinding.ItemAddInterestBindingImpl;
import com.calvetec.newsfeedsdk.databinding.ItemChooseInterestBindingImpl;
import com.calvetec.newsfeedsdk.databinding.ItemEmptyBindingImpl;
import com.calvetec.newsfeedsdk.databinding.ItemFeedBigBindingImpl;
import com.calvetec.newsfeedsdk.databinding.ItemFeedHashtagsBindingImpl;
import com.calvetec.newsfeedsdk.databinding.ItemFeedInterestBindingImpl;
import com.calvetec.newsfeedsdk.databinding.ItemFeedLanguageBindingImpl;
import com.calvetec.newsfeedsdk.databinding.ItemFeedPostCategoryBindingImpl;
import com.calvetec.newsfeedsdk.databinding.ItemFeedPostsCategoryCardBindingImpl;
import com.calvetec.newsfeedsdk.databinding.ItemFeedReelsCardBindingImpl;
import com.calvetec.newsfeedsdk.databinding.ItemFeedVideoBindingImpl;
import com.calvetec.newsfeedsdk.databinding.ItemFeedVideoHorizontalBindingImpl;
import com.calvetec.newsfeedsdk.databinding.ItemFeedVideosHorizontalCardBindingImpl;
import com.calvetec.newsfeedsdk.databinding.ItemInterestBindingImpl;
import com.calvetec.newsfeedsdk.databinding.ItemInterestsCardBindingImpl;
import com.calvetec.newsfeedsdk.databinding.ItemLanguageBindingImpl;
import com.calvetec.newsfeedsdk.databinding.ItemLanguageCardBindingImpl;
import com.calvetec.newsfeedsdk.databinding.ItemLoadMoreBindingImpl;
import com.calvetec.newsfeedsdk.databinding.ItemMediaImageBindingImpl;
import com.calvetec.newsfeedsdk.databinding.ItemNewsFeedSmallBindingImpl;
import com.calvetec.newsfeedsdk.databinding.ItemPopularAccountBindingImpl;
import com.calvetec.newsfeedsdk.databinding.ItemPopularAccountCardBindingImpl;
import com.calvetec.newsfeedsdk.databinding.ItemPreferenceBindingImpl;
import com.calvetec.newsfeedsdk.databinding.ItemRatingCardBindingImpl;
import com.calvetec.newsfeedsdk.databinding.ItemReelBindingImpl;
import com.calvetec.newsfeedsdk.databinding.ItemShareCardBindingImpl;
import com.calvetec.newsfeedsdk.databinding.ItemTitleBindingImpl;
import com.calvetec.newsfeedsdk.databinding.ItemTitleIconBindingImpl;
import com.calvetec.newsfeedsdk.databinding.ItemVideoBigBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no instance state, so every method reads only the static tables below; any number of
 * instances give the same answers.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local ids start at 1, not 0, because SparseIntArray.get returns 0 for a missing key;
   * getDataBinder relies on 0 meaning "not a layout of this mapper".
   */
  private static final int LAYOUT_ITEMADLAYOUT = 1;

  private static final int LAYOUT_ITEMADDINTEREST = 2;

  private static final int LAYOUT_ITEMCHOOSEINTEREST = 3;

  private static final int LAYOUT_ITEMEMPTY = 4;

  private static final int LAYOUT_ITEMFEEDBIG = 5;

  private static final int LAYOUT_ITEMFEEDHASHTAGS = 6;

  private static final int LAYOUT_ITEMFEEDINTEREST = 7;

  private static final int LAYOUT_ITEMFEEDLANGUAGE = 8;

  private static final int LAYOUT_ITEMFEEDPOSTCATEGORY = 9;

  private static final int LAYOUT_ITEMFEEDPOSTSCATEGORYCARD = 10;

  private static final int LAYOUT_ITEMFEEDREELSCARD = 11;

  private static final int LAYOUT_ITEMFEEDVIDEO = 12;

  private static final int LAYOUT_ITEMFEEDVIDEOHORIZONTAL = 13;

  private static final int LAYOUT_ITEMFEEDVIDEOSHORIZONTALCARD = 14;

  private static final int LAYOUT_ITEMINTEREST = 15;

  private static final int LAYOUT_ITEMINTERESTSCARD = 16;

  private static final int LAYOUT_ITEMLANGUAGE = 17;

  private static final int LAYOUT_ITEMLANGUAGECARD = 18;

  private static final int LAYOUT_ITEMLOADMORE = 19;

  private static final int LAYOUT_ITEMMEDIAIMAGE = 20;

  private static final int LAYOUT_ITEMNEWSFEEDSMALL = 21;

  private static final int LAYOUT_ITEMPOPULARACCOUNT = 22;

  private static final int LAYOUT_ITEMPOPULARACCOUNTCARD = 23;

  private static final int LAYOUT_ITEMPREFERENCE = 24;

  private static final int LAYOUT_ITEMRATINGCARD = 25;

  private static final int LAYOUT_ITEMREEL = 26;

  private static final int LAYOUT_ITEMSHARECARD = 27;

  private static final int LAYOUT_ITEMTITLE = 28;

  private static final int LAYOUT_ITEMTITLEICON = 29;

  /**
   * The local ids run densely from 1 to 30, one per layout, matching the thirty entries put into
   * INTERNAL_LAYOUT_ID_LOOKUP and the thirty cases in getDataBinder.
   */
  private static final int LAYOUT_ITEMVIDEOBIG = 30;

  /**
   * Keyed by the R.layout resource id, valued by the local constant above; the initial capacity of
   * 30 equals the number of entries, so the puts below fit without growing the arrays.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(30);

  static {
    // Adding a layout means keeping four places in step: a new constant, a put here, a case in
    // getDataBinder, and a tag entry in InnerLayoutIdLookup; a layout missing from this block is
    // treated as unknown and gets null.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_ad_layout, LAYOUT_ITEMADLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_add_interest, LAYOUT_ITEMADDINTEREST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_choose_interest, LAYOUT_ITEMCHOOSEINTEREST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_empty, LAYOUT_ITEMEMPTY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_feed_big, LAYOUT_ITEMFEEDBIG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_feed_hashtags, LAYOUT_ITEMFEEDHASHTAGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_feed_interest, LAYOUT_ITEMFEEDINTEREST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_feed_language, LAYOUT_ITEMFEEDLANGUAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_feed_post_category, LAYOUT_ITEMFEEDPOSTCATEGORY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_feed_posts_category_card, LAYOUT_ITEMFEEDPOSTSCATEGORYCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_feed_reels_card, LAYOUT_ITEMFEEDREELSCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_feed_video, LAYOUT_ITEMFEEDVIDEO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_feed_video_horizontal, LAYOUT_ITEMFEEDVIDEOHORIZONTAL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_feed_videos_horizontal_card, LAYOUT_ITEMFEEDVIDEOSHORIZONTALCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_interest, LAYOUT_ITEMINTEREST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_interests_card, LAYOUT_ITEMINTERESTSCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_language, LAYOUT_ITEMLANGUAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_language_card, LAYOUT_ITEMLANGUAGECARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_load_more, LAYOUT_ITEMLOADMORE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_media_image, LAYOUT_ITEMMEDIAIMAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_news_feed_small, LAYOUT_ITEMNEWSFEEDSMALL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_popular_account, LAYOUT_ITEMPOPULARACCOUNT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_popular_account_card, LAYOUT_ITEMPOPULARACCOUNTCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_preference, LAYOUT_ITEMPREFERENCE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_rating_card, LAYOUT_ITEMRATINGCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_reel, LAYOUT_ITEMREEL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_share_card, LAYOUT_ITEMSHARECARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_title, LAYOUT_ITEMTITLE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_title_icon, LAYOUT_ITEMTITLEICON);
    // Each R.layout id appears once, so no put overwrites an earlier one; a duplicate key would
    // silently replace the previous local id.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_video_big, LAYOUT_ITEMVIDEOBIG);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For a layout id not in the table, get returns the default 0; for example R.layout.item_reel
    // gives 26, while a foreign layout id gives 0 and skips straight to the null return.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Only ids this mapper registered get past here, so views inflated from other modules' layouts
    // are left untouched and reported as null.
    if(localizedLayoutId > 0) {
      // The tag is read before the switch because every case needs it; a known layout whose root
      // view carries no tag fails at once with a RuntimeException rather than an
      // IllegalArgumentException.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Worked case: layoutId R.layout.item_reel maps to 26, which selects LAYOUT_ITEMREEL; if the
      // tag is "layout/item_reel_0" an ItemReelBindingImpl is built on the view, otherwise the
      // case throws with the received tag in the message.
      switch(localizedLayoutId) {
        // Each case follows one pattern: compare the tag with the single accepted string, build
        // the binding on a match, and throw otherwise, so no case ever falls through to the next
        // or returns null.
        case  LAYOUT_ITEMADLAYOUT: {
          // equals is called on the literal, so a tag of any type is compared without a cast; a
          // non-String tag or one with a different suffix than _0 fails the match.
          if ("layout/item_ad_layout_0".equals(tag)) {
            return new ItemAdLayoutBindingImpl(component, view);
          }
          // Throwing here, instead of returning null, separates a known layout with a wrong tag
          // from an unknown layout, which returns null further down.
          throw new IllegalArgumentException("The tag for item_ad_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMADDINTEREST: {
          if ("layout/item_add_interest_0".equals(tag)) {
            return new ItemAddInterestBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_add_interest is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMCHOOSEINTEREST: {
          if ("layout/item_choose_interest_0".equals(tag)) {
            return new ItemChooseInterestBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_choose_interest is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMEMPTY: {
          if ("layout/item_empty_0".equals(tag)) {
            return new ItemEmptyBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_empty is invalid. Received: " + tag);
        }
        // The tag check is what ties the view to the right class: a view from item_feed_big tagged
        // for item_feed_video would be rejected here even though both layouts are registered.
        case  LAYOUT_ITEMFEEDBIG: {
          if ("layout/item_feed_big_0".equals(tag)) {
            return new ItemFeedBigBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_feed_big is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMFEEDHASHTAGS: {
          if ("layout/item_feed_hashtags_0".equals(tag)) {
            return new ItemFeedHashtagsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_feed_hashtags is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMFEEDINTEREST: {
          if ("layout/item_feed_interest_0".equals(tag)) {
            return new ItemFeedInterestBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_feed_interest is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMFEEDLANGUAGE: {
          if ("layout/item_feed_language_0".equals(tag)) {
            return new ItemFeedLanguageBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_feed_language is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMFEEDPOSTCATEGORY: {
          if ("layout/item_feed_post_category_0".equals(tag)) {
            return new ItemFeedPostCategoryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_feed_post_category is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMFEEDPOSTSCATEGORYCARD: {
          if ("layout/item_feed_posts_category_card_0".equals(tag)) {
            return new ItemFeedPostsCategoryCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_feed_posts_category_card is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMFEEDREELSCARD: {
          if ("layout/item_feed_reels_card_0".equals(tag)) {
            return new ItemFeedReelsCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_feed_reels_card is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMFEEDVIDEO: {
          if ("layout/item_feed_video_0".equals(tag)) {
            return new ItemFeedVideoBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_feed_video is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMFEEDVIDEOHORIZONTAL: {
          if ("layout/item_feed_video_horizontal_0".equals(tag)) {
            return new ItemFeedVideoHorizontalBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_feed_video_horizontal is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMFEEDVIDEOSHORIZONTALCARD: {
          if ("layout/item_feed_videos_horizontal_card_0".equals(tag)) {
            return new ItemFeedVideosHorizontalCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_feed_videos_horizontal_card is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMINTEREST: {
          if ("layout/item_interest_0".equals(tag)) {
            return new ItemInterestBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_interest is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMINTERESTSCARD: {
          if ("layout/item_interests_card_0".equals(tag)) {
            return new ItemInterestsCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_interests_card is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMLANGUAGE: {
          if ("layout/item_language_0".equals(tag)) {
            return new ItemLanguageBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_language is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMLANGUAGECARD: {
          if ("layout/item_language_card_0".equals(tag)) {
            return new ItemLanguageCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_language_card is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMLOADMORE: {
          if ("layout/item_load_more_0".equals(tag)) {
            return new ItemLoadMoreBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_load_more is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMMEDIAIMAGE: {
          if ("layout/item_media_image_0".equals(tag)) {
            return new ItemMediaImageBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_media_image is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMNEWSFEEDSMALL: {
          if ("layout/item_news_feed_small_0".equals(tag)) {
            return new ItemNewsFeedSmallBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_news_feed_small is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMPOPULARACCOUNT: {
          if ("layout/item_popular_account_0".equals(tag)) {
            return new ItemPopularAccountBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_popular_account is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMPOPULARACCOUNTCARD: {
          if ("layout/item_popular_account_card_0".equals(tag)) {
            return new ItemPopularAccountCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_popular_account_card is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMPREFERENCE: {
          if ("layout/item_preference_0".equals(tag)) {
            return new ItemPreferenceBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_preference is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMRATINGCARD: {
          if ("layout/item_rating_card_0".equals(tag)) {
            return new ItemRatingCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_rating_card is invalid. Received: " + tag);
        }
        // Both the switch constant and the tag must agree with item_reel; the R.layout id alone
        // does not choose the binding class.
        case  LAYOUT_ITEMREEL: {
          if ("layout/item_reel_0".equals(tag)) {
            return new ItemReelBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_reel is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMSHARECARD: {
          if ("layout/item_share_card_0".equals(tag)) {
            return new ItemShareCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_share_card is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMTITLE: {
          if ("layout/item_title_0".equals(tag)) {
            return new ItemTitleBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_title is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMTITLEICON: {
          if ("layout/item_title_icon_0".equals(tag)) {
            return new ItemTitleIconBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_title_icon is invalid. Received: " + tag);
        }
        // Last of the thirty cases; every constant from 1 to 30 has exactly one case, so a
        // positive local id always returns or throws inside the switch.
        case  LAYOUT_ITEMVIDEOBIG: {
          if ("layout/item_video_big_0".equals(tag)) {
            return new ItemVideoBigBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_video_big is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when the layout id is unknown to this mapper, since every known id either
    // returns a binding or throws above.
    return null;
  }

  /**
   * Variant for a layout inflated with several root views; the tag of the first view stands for
   * the whole group.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // An empty or null array returns null before any lookup, so views[0] below is never read on an
    // empty array.
    if(views == null || views.length == 0) {
      return null;
    }
    // Same lookup as in the single-view method; an unknown layout id gives 0 and falls through to
    // the null return.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      // A known layout with an untagged first root still throws, even though nothing is built
      // afterwards.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // None of the thirty layouts has a case here, so after the tag check a known layout also
      // falls through to null.
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  /**
   * Maps a root-view tag back to its R.layout id; for example "layout/item_title_0" gives
   * R.layout.item_title.
   */
  @Override
  public int getLayoutId(String tag) {
    // A null tag returns 0 without touching the map, and 0 is also the answer for any tag the map
    // lacks.
    if (tag == null) {
      return 0;
    }
    // Reading InnerLayoutIdLookup here is what first initialises that nested class and builds its
    // map.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // The null check comes before unboxing, since unboxing a missing value would throw a
    // NullPointerException; a tag such as "layout/item_title_1" finds no entry and gives 0.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Turns a binding variable id into its name; for example 5 gives "item" and 0 gives "_all".
   */
  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for a missing key, so any id outside 0 to 10 yields null rather
    // than an exception.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Returns the further mapper this one depends on; a new list and a new mapper instance are
   * created on every call.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity 1 matches the single dependency added below.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * As a nested class, its static table is built only when convertBrIdToString first reads sKeys,
   * not when the outer class loads.
   */
  private static class InnerBrLookup {
    /**
     * Eleven slots for ids 0 to 10; id 0, "_all", is the name slot paired with the lowest variable
     * id.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(11);

    static {
      // Ids are dense and in alphabetical order of name after "_all", so each variable name maps
      // to exactly one id here.
      sKeys.put(0, "_all");
      sKeys.put(1, "ad_unit");
      sKeys.put(2, "card");
      sKeys.put(3, "feedListener");
      sKeys.put(4, "interest");
      sKeys.put(5, "item");
      sKeys.put(6, "language");
      sKeys.put(7, "listener");
      sKeys.put(8, "onAttachedListener");
      sKeys.put(9, "onDetachedListener");
      // Highest id is 10, "position"; adding a variable means a new put and, for a tight fit,
      // raising the capacity above.
      sKeys.put(10, "position");
    }
  }

  /**
   * Like InnerBrLookup, this holder is initialised lazily on its first use in getLayoutId.
   */
  private static class InnerLayoutIdLookup {
    /**
     * Keys are tag strings and values are R.layout ids, the reverse direction of
     * INTERNAL_LAYOUT_ID_LOOKUP.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(30);

    static {
      // Each key is "layout/" plus the layout name plus "_0", the same string getDataBinder
      // compares the root tag against; the two must change together or a tag resolved here will be
      // rejected there.
      sKeys.put("layout/item_ad_layout_0", R.layout.item_ad_layout);
      sKeys.put("layout/item_add_interest_0", R.layout.item_add_interest);
      sKeys.put("layout/item_choose_interest_0", R.layout.item_choose_interest);
      sKeys.put("layout/item_empty_0", R.layout.item_empty);
      sKeys.put("layout/item_feed_big_0", R.layout.item_feed_big);
      sKeys.put("layout/item_feed_hashtags_0", R.layout.item_feed_hashtags);
      sKeys.put("layout/item_feed_interest_0", R.layout.item_feed_interest);
      sKeys.put("layout/item_feed_language_0", R.layout.item_feed_language);
      sKeys.put("layout/item_feed_post_category_0", R.layout.item_feed_post_category);
      sKeys.put("layout/item_feed_posts_category_card_0", R.layout.item_feed_posts_category_card);
      sKeys.put("layout/item_feed_reels_card_0", R.layout.item_feed_reels_card);
      sKeys.put("layout/item_feed_video_0", R.layout.item_feed_video);
      sKeys.put("layout/item_feed_video_horizontal_0", R.layout.item_feed_video_horizontal);
      sKeys.put("layout/item_feed_videos_horizontal_card_0", R.layout.item_feed_videos_horizontal_card);
      sKeys.put("layout/item_interest_0", R.layout.item_interest);
      sKeys.put("layout/item_interests_card_0", R.layout.item_interests_card);
      sKeys.put("layout/item_language_0", R.layout.item_language);
      sKeys.put("layout/item_language_card_0", R.layout.item_language_card);
      sKeys.put("layout/item_load_more_0", R.layout.item_load_more);
      sKeys.put("layout/item_media_image_0", R.layout.item_media_image);
      sKeys.put("layout/item_news_feed_small_0", R.layout.item_news_feed_small);
      sKeys.put("layout/item_popular_account_0", R.layout.item_popular_account);
      sKeys.put("layout/item_popular_account_card_0", R.layout.item_popular_account_card);
      sKeys.put("layout/item_preference_0", R.layout.item_preference);
      sKeys.put("layout/item_rating_card_0", R.layout.item_rating_card);
      sKeys.put("layout/item_reel_0", R.layout.item_reel);
      sKeys.put("layout/item_share_card_0", R.layout.item_share_card);
      sKeys.put("layout/item_title_0", R.layout.item_title);
      sKeys.put("layout/item_title_icon_0", R.layout.item_title_icon);
      // Thirty entries, one per layout, matching the thirty local constants; every tag accepted by
      // getDataBinder is resolvable here.
      sKeys.put("layout/item_video_big_0", R.layout.item_video_big);
    }
  }
}
