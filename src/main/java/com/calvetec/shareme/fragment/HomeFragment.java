/*
 * Home fragment that hosts five pages in a ViewPager2 driven by a bottom navigation bar, with an
 * inline rate-us panel on top. Tab taps and page swipes stay in sync through the
 * selectTabOnPageChange flag, and each navigation also decides whether the feed page or the video
 * feed page may play video. The panel appears once the app has been opened more than once, unless
 * a rating for version 15 is stored. Star taps set the rating, and the submit action either starts
 * the Play in-app review or only thanks the user, depending on a stored threshold. A local
 * broadcast and the OnRatedListener callback also hide the panel.
 */
package com.calvetec.shareme.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import com.calvetec.newsfeedsdk.utils.SpUtil;
import com.calvetec.shareme.R;
import com.calvetec.shareme.adapter.HomePagerAdapter;
import com.calvetec.shareme.listeners.OnRatedListener;
import com.calvetec.shareme.model.TitleSupport;
import com.calvetec.shareme.util.AppUtils;
import com.calvetec.shareme.util.SharableFiles;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HomeFragment extends Fragment implements TitleSupport, OnRatedListener {
    BottomNavigationView bottomNavigationView;
    /**
     * The order of pages fixes the positions used throughout: 0 home screen, 1 feed, 2 explore, 3
     * video feed, 4 me list. The casts of indexes 1 and 3 depend on this order.
     */
    ArrayList<Fragment> fragmentList = new ArrayList<>();
    private ViewPager2 mViewPager;
    private HomePagerAdapter adapter;
    /**
     * False only while the navigation listener moves the pager, so that onPageSelected does not
     * select the tab a second time.
     */
    private boolean selectTabOnPageChange = true;
    /**
     * Set when the user closes the panel. Only the navigation listener checks it, so it lasts for
     * this fragment instance and not across creations.
     */
    private boolean isCrossed = false;
    private RelativeLayout llRateUs;
    private TextView tvRateUs;
    ImageView star1, star2,star3,star4,star5;
    private ImageView ivClose;
    /**
     * Number of stars chosen. It stays 0 until a star is tapped, and at 0 the submit action only
     * refreshes the feed.
     */
    int rating=0;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home, container, false);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());

        bottomNavigationView = view.findViewById(R.id.layout_home_bottom_navigation_view);
        mViewPager = view.findViewById(R.id.layout_home_view_pager);

        llRateUs = view.findViewById(R.id.llRateUs);
        tvRateUs = view.findViewById(R.id.tvRateUs);
        star1 = view.findViewById(R.id.star1);
        star2 = view.findViewById(R.id.star2);
        star3 = view.findViewById(R.id.star3);
        star4 = view.findViewById(R.id.star4);
        star5 = view.findViewById(R.id.star5);
        ivClose = view.findViewById(R.id.ivClose);

        SharedPreferences sharedPreferences = AppUtils.getDefaultPreferences(getContext());

        // featureShown is reset to -1 every time this view is created.
        sharedPreferences.edit().putInt("featureShown", -1).apply();

        // Registers this fragment so that onRated can hide the panel when a rating is reported
        // from elsewhere.
        SharableFiles.Companion.setOnRatedListener(this);
        fragmentList.add(new HomeScreenFragment());
        fragmentList.add(new FeedFragment());
        fragmentList.add(new ExploreFragment());
        fragmentList.add(new VideoFeedFragment());
        fragmentList.add(new MeListFragment());

        adapter = new HomePagerAdapter(getActivity(), fragmentList);
        mViewPager.setAdapter(adapter);
        mViewPager.setUserInputEnabled(true);
        // Keeps up to three pages on each side of the current one alive, so most of the five pages
        // stay created while switching tabs.
        mViewPager.setOffscreenPageLimit(3);

        // OPEN_COUNT defaults to 0, and the panel needs a value of at least 2.
        int openCount = SpUtil.Companion.getSpUtilInstance().getInt("OPEN_COUNT", 0);

        //Checking rating Conditions
        if(openCount > 1){
            boolean isAlreadyRated = SpUtil.Companion.getSpUtilInstance().getBoolean("IS_ALREADY_RATED");
            int ratedVersion = SpUtil.Companion.getSpUtilInstance().getInt("RATED_FOR_VERSION", 0);
            // Reduces to "not rated, or rated for a version other than 15". For example, a stored
            // rating for version 14 shows the panel again. isCrossed is not checked here.
            if(!isAlreadyRated || (isAlreadyRated && ratedVersion != 15)) {
                llRateUs.setVisibility(View.VISIBLE);
            } else {
                llRateUs.setVisibility(View.GONE);
            }
        } else {
            llRateUs.setVisibility(View.GONE);
        }

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCrossed = true;
                llRateUs.setVisibility(View.GONE);
            }
        });

        // Each star sets the rating to its own position and repaints all five.
        star1.setOnClickListener(v -> setRatingStars(1));
        star2.setOnClickListener(v -> setRatingStars(2));
        star3.setOnClickListener(v -> setRatingStars(3));
        star4.setOnClickListener(v -> setRatingStars(4));
        star5.setOnClickListener(v -> setRatingStars(5));

        tvRateUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The feed is refreshed on every submit, even with no star chosen; a failure,
                    // such as the page not being created yet, is only logged.
                    FeedFragment feedFragment = (FeedFragment) fragmentList.get(1);
                    feedFragment.refreshFeeds();
                } catch (Exception e){
                    e.printStackTrace();
                }
                // The threshold defaults to 5. With that default, 5 stars lead to the Play review,
                // 1 to 4 stars only show a toast, and 0 stars do nothing more.
                int ratingThreshold = SpUtil.Companion.getSpUtilInstance().getInt("RATING_THRESHOLD", 5);
                if (rating >= ratingThreshold){
                    llRateUs.setVisibility(View.GONE);
                    try {
                        // Both rating paths store the same two flags, which keep the panel hidden
                        // while the version stays 15.
                        SpUtil.Companion.getSpUtilInstance().putBoolean("IS_ALREADY_RATED", true);
                        SpUtil.Companion.getSpUtilInstance().putInt("RATED_FOR_VERSION", 15);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    try {
                        // If ReviewInfo can't be obtained, the Play Store page for this package
                        // opens instead; below Lollipop that page opens directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ReviewManager manager = ReviewManagerFactory.create(requireActivity());
                            Task<ReviewInfo> request = manager.requestReviewFlow();
                            request.addOnCompleteListener(task -> {
                                try {
                                    if (task.isSuccessful()) {
                                        ReviewInfo reviewInfo = task.getResult();
                                        Task<Void> flow = manager.launchReviewFlow(requireActivity(), reviewInfo);
                                        // The toast shows when the review flow ends, whether or
                                        // not the user actually left a review.
                                        flow.addOnCompleteListener(task1 ->
                                                Toast.makeText(requireActivity(),
                                                        "Thanks for giving your feedback! :)",
                                                        Toast.LENGTH_SHORT).show());
                                    } else {
                                        requireActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=" + requireActivity().getApplicationContext().getPackageName())));
                                    }
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            });
                        } else {
                            requireActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + requireActivity().getApplicationContext().getPackageName())));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if(rating >= 1){
                    llRateUs.setVisibility(View.GONE);
                    try {
                        SpUtil.Companion.getSpUtilInstance().putBoolean("IS_ALREADY_RATED", true);
                        SpUtil.Companion.getSpUtilInstance().putInt("RATED_FOR_VERSION", 15);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    Toast.makeText(requireActivity(),
                            "Thanks for giving your feedback! :)",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // A swipe selects the matching tab, which runs the navigation listener. A tab tap clears
        // the flag first, so this callback skips selection once and then sets the flag back to
        // true.
        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                if (selectTabOnPageChange) {
                    bottomNavigationView.setSelectedItemId(getItemId(position));
                }
                selectTabOnPageChange = true;
            }
        });

        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Log.d("HereReaches",item.getTitle().toString() + " " + item.getItemId());
                // The page callback that setCurrentItem runs below must not reselect the tab.
                selectTabOnPageChange = false;
                Bundle params = new Bundle();
                params.putString("page", item.getTitle().toString());
                mFirebaseAnalytics.logEvent("NaviClick", params);

                // Same display rule as at creation, except that a panel closed with ivClose stays
                // hidden.
                int openCount = SpUtil.Companion.getSpUtilInstance().getInt("OPEN_COUNT", 0);
                if(openCount > 1) {
                    boolean isAlreadyRated = SpUtil.Companion.getSpUtilInstance().getBoolean("IS_ALREADY_RATED");
                    int ratedVersion = SpUtil.Companion.getSpUtilInstance().getInt("RATED_FOR_VERSION", 0);
                    if ((!isAlreadyRated || (isAlreadyRated && (ratedVersion != 15))) && !isCrossed) {
                        llRateUs.setVisibility(View.VISIBLE);
                    } else {
                        llRateUs.setVisibility(View.GONE);
                    }
                } else {
                    llRateUs.setVisibility(View.GONE);
                }

                // The feed item's title works as a toggle. The first tap on feeds renames it to
                // the refresh text, a later tap while it has that text refreshes the feed, and
                // setBottomBarStyle renames it back when another tab is chosen.
                FeedFragment feedFragment = (FeedFragment)fragmentList.get(1);
                VideoFeedFragment videoFeedFragment = (VideoFeedFragment) fragmentList.get(3);
                switch (item.getItemId()) {
                    case R.id.feeds:
                        feedFragment.toggleVideoPlayback(true);
                        videoFeedFragment.toggleVideoPlayBack(false);
                        SpUtil.Companion.getGEOPoints(requireContext());
                        feedFragment.callPersonalizePopup();

                        if (item.getTitle().equals(getString(R.string.text_refresh))){
                            feedFragment.refreshFeeds();
                        } else {
                            item.setTitle(R.string.text_refresh);
                        }
                        mViewPager.setCurrentItem(1, false);
                        break;
                    case R.id.explore:
                        feedFragment.toggleVideoPlayback(false);
                        videoFeedFragment.toggleVideoPlayBack(false);
                        mViewPager.setCurrentItem(2, false);
                        break;
                    case R.id.reels:
                        // The reels tab hides the panel, allows playback only in the video feed
                        // and stops any feed playback.
                        llRateUs.setVisibility(View.GONE);
                        feedFragment.toggleVideoPlayback(false);
                        videoFeedFragment.toggleVideoPlayBack(true);
                        feedFragment.stopVideoPlayback();
                        SpUtil.Companion.getGEOPoints(requireContext());
                        mViewPager.setCurrentItem(3, false);
                        break;
                    case R.id.profile:
                        feedFragment.toggleVideoPlayback(false);
                        videoFeedFragment.toggleVideoPlayBack(false);
                        // Calls the me-list page's onResume directly, so its resume logic runs
                        // each time this tab is chosen.
                        fragmentList.get(4).onResume();
                        mViewPager.setCurrentItem(4, false);
                        break;
                    default:
                        feedFragment.toggleVideoPlayback(false);
                        videoFeedFragment.toggleVideoPlayBack(false);
                        mViewPager.setCurrentItem(0, false);
                        break;
                }

                setBottomBarStyle(item.getItemId());

                // Swipes select the tab again.
                selectTabOnPageChange = true;
                return true;
            }
        });
        // A null tint leaves the icon drawables in their own colours.
        bottomNavigationView.setItemIconTintList(null);
        return view;
    }

    /**
     * Stores the rating and fills stars up to it. For example, position 3 fills stars 1 to 3 and
     * empties stars 4 and 5. Each star has its own pair of drawables, picked by the same index.
     */
    public void setRatingStars(int position) {
        rating = position;
        List<ImageView> stars;
        List<Integer> starFilled;
        List<Integer> starsNotFilled;

        stars = Arrays.asList(star1, star2, star3, star4, star5);
        starsNotFilled = Arrays.asList(R.drawable.start1_not_filled, R.drawable.start2_not_filled, R.drawable.start3_not_filled, R.drawable.start4_not_filled, R.drawable.start5_not_filled);
        starFilled = Arrays.asList(R.drawable.start1_filled, R.drawable.start2_filled, R.drawable.start3_filled, R.drawable.start4_filled, R.drawable.start5_filled);

        for (int i = 0; i < 5; i++) {
            if (i <= position - 1) {
                stars.get(i).setImageResource(starFilled.get(i));
            } else {
                stars.get(i).setImageResource(starsNotFilled.get(i));
            }
        }
    }

    @Override
    public CharSequence getTitle(Context context) {
        return context.getString(R.string.text_home);
    }

    /**
     * On the reels tab the bar turns black with white text. On other tabs it turns white, with
     * black text for unselected items and purple for the selected one. Exceptions are only logged.
     */
    void setBottomBarStyle(int id) {
        try{
            if (id == R.id.reels) {
                bottomNavigationView.setBackgroundColor(getResources().getColor(R.color.black));
                ColorStateList colorStateList = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    colorStateList = requireContext().getResources().getColorStateList(R.color.white, requireContext().getTheme());
                } else {
                    colorStateList = requireContext().getResources().getColorStateList(R.color.white);
                }
                bottomNavigationView.setItemTextColor(colorStateList);
            } else {
                bottomNavigationView.setBackgroundColor(getResources().getColor(R.color.white));
                int[][] states = new int[][] {
                        new int[] { -android.R.attr.state_selected},
                        new int[] { android.R.attr.state_selected},
                };

                int[] colors = new int[] {
                        Color.BLACK,
                        getResources().getColor(R.color.purple)
                };
                ColorStateList colorStateList = new ColorStateList(states, colors);
                bottomNavigationView.setItemTextColor(colorStateList);
                bottomNavigationView.setItemIconTintList(null);
            }
            // Menu item 1 is the feeds tab; leaving it restores its default title, so the next tap
            // on feeds does not refresh.
            if(id != R.id.feeds) {
                bottomNavigationView.getMenu().getItem(1)
                        .setTitle(getString(R.string.entertainment));
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        // A pending feed-link or notification flag selects tab 1, which runs the navigation
        // listener and opens the feed. Both flags are then cleared so this happens only once.
        super.onResume();
        try{
            SharedPreferences sharedPreferences = AppUtils.getDefaultPreferences(getContext());
            boolean isFromFeedLink = sharedPreferences.getBoolean("forFeedLink", false);
            boolean isFromNotification = sharedPreferences.getBoolean("isNotification", false);
            if (isFromFeedLink || isFromNotification) {
                if (bottomNavigationView != null && bottomNavigationView.getMenu().size()>1)
                    bottomNavigationView.setSelectedItemId(bottomNavigationView.getMenu().getItem(1).getItemId());

                AppUtils.getDefaultPreferences(getContext()).edit().putBoolean("isNotification", false).apply();
                AppUtils.getDefaultPreferences(getContext()).edit().putBoolean("forFeedLink", false).apply();
            }
            // Unregistering before registering keeps a single registration of the receiver when
            // onResume runs again.
            if(getActivity()!=null)
                LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(mRatingRec);
        } catch (Exception e){
            e.printStackTrace();
        }
        try {
            if(getActivity() != null)
                LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(mRatingRec, new IntentFilter(
                        "IS_ALREADY_RATED"));
        } catch (Exception e){
            e.printStackTrace();
        }
        // Restores playback for the page on screen: video may play only on the feed (1) or the
        // video feed (3).
        int curr = mViewPager.getCurrentItem();
        FeedFragment feedFragment = (FeedFragment)fragmentList.get(1);
        VideoFeedFragment videoFeedFragment = (VideoFeedFragment) fragmentList.get(3);
        switch (curr) {
            case 1:
                feedFragment.toggleVideoPlayback(true);
                videoFeedFragment.toggleVideoPlayBack(false);
                break;
            case 3:
                feedFragment.toggleVideoPlayback(false);
                videoFeedFragment.toggleVideoPlayBack(true);
                feedFragment.stopVideoPlayback();
                break;
            default:
                feedFragment.toggleVideoPlayback(false);
                videoFeedFragment.toggleVideoPlayBack(false);
                break;
        }
    }

    @Override
    public void onPause() {
        // The receiver is unregistered again in onStop and onDestroy; LocalBroadcastManager
        // ignores a receiver that is no longer registered.
        super.onPause();
        try {
            if(getActivity() != null)
                LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(mRatingRec);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        try {
            if(getActivity() != null)
                LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(mRatingRec);
        } catch (Exception e){
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        try {
            if(getActivity() != null)
                LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(mRatingRec);
        } catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Listens for the "IS_ALREADY_RATED" local broadcast, hides the panel and refreshes the feed.
     */
    private final BroadcastReceiver mRatingRec = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                llRateUs.setVisibility(View.GONE);
                FeedFragment feedFragment = (FeedFragment)fragmentList.get(1);
                feedFragment.refreshFeeds();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onRated() {
        // llRateUs is null until onCreateView assigns it.
        if(llRateUs != null)
            llRateUs.setVisibility(View.GONE);
    }

    /**
     * Inverse of the navigation switch: position 0 and any value outside 1 to 4 map to the home
     * screen item.
     */
    int getItemId(int position) {
        switch (position) {
            case 1:
                return R.id.feeds;
            case 2:
                return R.id.explore;
            case 3:
                return R.id.reels;
            case 4:
                return R.id.profile;
            default:
                return R.id.homeScreen;
        }
    }
}
