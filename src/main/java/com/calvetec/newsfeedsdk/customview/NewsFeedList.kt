/*
 * Shows a horizontal strip of interest tabs above a ViewPager2 of feed pages, and builds it only
 * after the SDK reports that initialization succeeded. initView fires three independent requests:
 * user details, interests and languages. Each success callback stores its result and calls
 * setUpInterestAdapter or setUpLanguages, which act only once both of their inputs are present, so
 * the order in which responses arrive does not matter. setUpInterestAdapter puts a "For You" tab
 * first, setUpPagerAdapter creates one PagerFragment per tab, and a page-change callback keeps the
 * highlighted tab in step with the pager. Personalization, page refresh, refreshFeeds and the GEO
 * points callback all rebuild through initView, and the context must be a FragmentActivity.
 */
package com.calvetec.newsfeedsdk.customview

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.calvetec.newsfeedsdk.FeedSdk
import com.calvetec.newsfeedsdk.R
import com.calvetec.newsfeedsdk.activity.AddInterestsActivity
import com.calvetec.newsfeedsdk.adapter.InterestAdapter
import com.calvetec.newsfeedsdk.adapter.NewsFeedSliderAdapter
import com.calvetec.newsfeedsdk.apicalls.ApiGetInterests
import com.calvetec.newsfeedsdk.apicalls.ApiGetLanguages
import com.calvetec.newsfeedsdk.apicalls.ApiUpdateUserPersonalization
import com.calvetec.newsfeedsdk.apicalls.ApiUserDetails
import com.calvetec.newsfeedsdk.callbacks.PersonalizeCallListener
import com.calvetec.newsfeedsdk.callbacks.PersonalizeCallback
import com.calvetec.newsfeedsdk.fragment.PagerFragment
import com.calvetec.newsfeedsdk.fragment.PersonaliseBottomSheetFragment
import com.calvetec.newsfeedsdk.model.Interest
import com.calvetec.newsfeedsdk.model.InterestResponseModel
import com.calvetec.newsfeedsdk.model.Language
import com.calvetec.newsfeedsdk.model.UserResponse
import com.calvetec.newsfeedsdk.utils.SpUtil

/**
 * Implements PersonalizeCallListener so that SpUtil, which receives this view in initView, can
 * trigger onGEOPointsUpdate.
 */
class NewsFeedList : LinearLayout, PersonalizeCallListener {

    private var interestAdapter: InterestAdapter? = null
    private var rvInterests: RecyclerView? = null
    internal var vpFeed: ViewPager2? = null
    /**
     * This and mInterestResponseModel act as "response arrived" gates for setUpInterestAdapter, so
     * both are reset to null at the start of each load.
     */
    internal var mUserDetails: UserResponse? = null
    internal var mInterestResponseModel: InterestResponseModel? = null
    private var mLanguageResponseModel: ArrayList<Language>? = null
    internal var pbLoading: ProgressBar? = null
    /**
     * Keyed by keyId. Selected lists are built by iterating the map's values, so tab order follows
     * HashMap iteration rather than the order in the response.
     */
    private val interestMap = HashMap<String, Interest>()
    private val languagesMap = HashMap<String, Language>()
    /**
     * Last page reported by the pager; startVideoPlayback uses it to pick the one page to resume.
     */
    internal var selectedIndex = 0
    /**
     * Replaced with a new list on every setUpPagerAdapter call; it holds only PagerFragment
     * instances, which is why later casts rely on that.
     */
    internal var fragmentList = ArrayList<Fragment>()
    private var ivPersonalize: AppCompatImageView? = null
    private var isRefreshNeeded = false
    /**
     * Kept so the previous callback can be unregistered before a new one is added, which prevents
     * duplicate selection handling after a rebuild.
     */
    private var pageChangeCallback: ViewPager2.OnPageChangeCallback? = null
    /**
     * Tab click handler. It moves the pager without animation only when the tapped position
     * differs; a null currentItem counts as 0. For example, on page 0, tapping tab 3 jumps to page
     * 3, and onPageSelected then moves the highlight.
     */
    private val onInterestSelected = { keyId: String?, position: Int ->
        val currentItem = vpFeed?.currentItem
        if ((currentItem ?: 0) != position)
            vpFeed?.setCurrentItem(position, false)
    }

    constructor(context: Context) : super(context) {
        initSDK()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initSDK()
    }


    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initSDK()
    }

    /**
     * Builds at once if the SDK is ready; otherwise it registers a listener and builds in
     * onInitSuccess. refreshFeeds and onGEOPointsUpdate come back through here.
     */
    private fun initSDK() {
        if (FeedSdk.isSdkInitializationSuccessful()) {
            Log.d("FeedSdk", "if isSdkInitializationSuccessful")
            initView()
        } else {
            FeedSdk().setListener(object : FeedSdk.OnUserInitialized {
                override fun onInitSuccess() {
                    Log.d("FeedSdk", "else onInitSuccess")
                    initView()
                }

            })
        }
    }

    internal fun initView() {
        // Inflates only when the layout has no children, so repeated initView calls reuse the
        // existing views instead of adding a second copy.
        val rootView = if (childCount == 0) inflate(context, R.layout.news_feed_list, this) else this
        mUserDetails = null
        mInterestResponseModel = null
        rvInterests = rootView.findViewById(R.id.rvInterests)
        vpFeed = rootView.findViewById(R.id.vpFeed)
        pbLoading = rootView.findViewById(R.id.pbLoading)
        // Stays visible until the tabs are built or a personalization request finishes.
        pbLoading?.visibility = View.VISIBLE
        ivPersonalize = findViewById(R.id.ivPersonalize)
        val ivAdd: AppCompatImageView = findViewById(R.id.ivAdd)
        // The built-in personalize button is hidden when the host has registered its own
        // personalization listener.
        if (FeedSdk.getPersonalizationListener() != null) {
            ivPersonalize?.visibility = View.GONE
        }
        ivAdd.setOnClickListener {
            isRefreshNeeded = true
            context.startActivity(Intent(context, AddInterestsActivity::class.java))
        }
        SpUtil.setPersonalizeCallListener(this)
        ivPersonalize?.setOnClickListener {
            // The bottom sheet returns the chosen interests and languages, which are sent to the
            // server. FeedSdk.getUserId()!! throws if no user id is set.
            val fragment = PersonaliseBottomSheetFragment.newInstance(object : PersonalizeCallback{
                override fun onPersonalize(
                    interestList: ArrayList<Interest>,
                    languageList: ArrayList<Language>
                ) {
                    pbLoading?.visibility = View.VISIBLE
                    ApiUpdateUserPersonalization().updateUserPersonalization(
                        FeedSdk.getUserId()!!,
                        interestList,
                        languageList,
                        object : ApiUpdateUserPersonalization.UpdatePersonalizationListener {
                            override fun onSuccess() {
                                pbLoading?.visibility = View.GONE
                                mUserDetails = null
                                mInterestResponseModel = null
                                // Every page's endless scrolling is reset before the rebuild, so
                                // pages start paging again from the beginning with the new
                                // personalization.
                                for (fragment in fragmentList) {
                                    val pagerFragment: PagerFragment = fragment as PagerFragment
                                    pagerFragment.resetEndlessScrolling()
                                }
                                initView()
                            }

                            override fun onFailure() {
                                pbLoading?.visibility = View.GONE
                            }
                        }
                    )

                }

            })
            // The cast throws ClassCastException unless the view sits in a FragmentActivity.
            fragment.show((context as FragmentActivity).supportFragmentManager, "personaliseBottomSheetFragment")
        }
        // The three requests run concurrently with no ordering between them; only success
        // callbacks are handled here.
        ApiUserDetails().getUserResponse(
            FeedSdk.getUserId(),
            object : ApiUserDetails.UserResponseListener {
                override fun onSuccess(userDetails: UserResponse) {
                    mUserDetails = userDetails
                    // User details are needed by both setups, so both are tried here.
                    setUpInterestAdapter()
                    setUpLanguages()
                }
            }
        )
        ApiGetInterests().getInterests(
            FeedSdk.getUserId(),
            object : ApiGetInterests.InterestResponseListener {
                override fun onSuccess(interestResponseModel: InterestResponseModel) {
                    mInterestResponseModel = interestResponseModel
                    setUpInterestAdapter()
                }
            }
        )
        ApiGetLanguages().getLanguages(
            object : ApiGetLanguages.LanguageResponseListener {
                override fun onSuccess(languageResponseModel: MutableList<Language>) {
                    // Stored for setUpLanguages, which waits for user details as well.
                    mLanguageResponseModel = languageResponseModel as ArrayList<Language>?
                    setUpLanguages()
                }
            }
        )
    }

    /**
     * Once both inputs exist, it publishes the user's languages or, if the user has none saved,
     * every language. For example, user languages ["en"] with response [en, hi] gives [en].
     */
    private fun setUpLanguages() {
        if (mUserDetails != null && mLanguageResponseModel != null){
            var list = ArrayList<Language>()
            mLanguageResponseModel!!.forEach{
                languagesMap[it.id] = it
            }
            if (mUserDetails?.user?.languages.isNullOrEmpty()){
                list = mLanguageResponseModel!!
            }else{
                languagesMap.values.forEach {
                    if (mUserDetails?.user?.languages!!.contains(it.id))
                        list.add(it)
                }
            }
            FeedSdk.setLanguagesList(list)
        }
    }

    /**
     * Runs from both the user-details and interests callbacks; the first call to arrive finds one
     * input missing and returns at the else branch.
     */
    private fun setUpInterestAdapter() {
        var selectedInterestsList = ArrayList<Interest>()
        var isSelectedInterestsEmpty = false
        // This is called from both the user-details and the interests callbacks. The tab strip and
        // the pages are built only when both responses are present.
        if (mUserDetails != null && mInterestResponseModel != null) {
            mInterestResponseModel!!.interestList.forEach {
                interestMap[it.keyId!!] = it
            }
            // With no saved interests, every interest becomes a tab, and the pages are told so
            // through isSelectedInterestsEmpty.
            if (mUserDetails?.user?.interests.isNullOrEmpty()) {
                selectedInterestsList = mInterestResponseModel?.interestList as ArrayList<Interest>
                isSelectedInterestsEmpty = true
            } else {
                interestMap.values.forEach {
                    if (mUserDetails?.user?.interests!!.contains(it.keyId))
                        selectedInterestsList.add(it)
                }
            }

            // Published before the "For You" entry is inserted at index 0, which makes tab i and
            // page i refer to the same entry.
            FeedSdk.setInterestsList(selectedInterestsList)
            // For example, user interests [a, b] give tabs [For You, a, b] and pages 0 to 2.
            selectedInterestsList.add(0, Interest("For You", "For You", null, true))
            pbLoading?.visibility = View.GONE
            interestAdapter = InterestAdapter(selectedInterestsList, onInterestSelected)
            rvInterests?.apply {
                layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
                adapter = interestAdapter
                // With no item animator, the notifyItemChanged calls on selection redraw in place
                // instead of cross-fading.
                itemAnimator = null
            }
        } else return
        // The pager is rebuilt only after the tab list exists, because both use
        // selectedInterestsList for their positions.
        setUpPagerAdapter(
            selectedInterestsList,
            mInterestResponseModel?.interestList,
            isSelectedInterestsEmpty
        )
        pageChangeCallback?.let { vpFeed?.unregisterOnPageChangeCallback(it) }
        vpFeed?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Recorded before anything else so that startVideoPlayback targets this page even
                // if the tab update below throws.
                selectedIndex = position
                try {
                    if (selectedInterestsList.isNotEmpty()) {
                        // Deselect the first currently selected interest, if any
                        val oldPosition = selectedInterestsList.indexOfFirst { it.isSelected }
                        if (oldPosition != -1) {
                            selectedInterestsList[oldPosition].isSelected = false
                            interestAdapter?.notifyItemChanged(oldPosition)
                        }
                        // position is valid here because one page was created per list entry.
                        selectedInterestsList[position].isSelected = true
                        interestAdapter?.notifyItemChanged(position)
                        interestAdapter?.updateList(selectedInterestsList)
                        rvInterests?.scrollToPosition(position)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }.also { pageChangeCallback = it })
    }

    private fun setUpPagerAdapter(
        selectedInterestsList: ArrayList<Interest>,
        interestList: MutableList<Interest>?,
        isSelectedInterestsEmpty: Boolean
    ) {
        // Each fragment receives its index and its interest keyId; the first page's keyId is "For
        // You".
        fragmentList = ArrayList()
        var index = 0
        selectedInterestsList.forEach {
            fragmentList.add(
                PagerFragment.newInstance(
                    it.keyId.toString(),
                    index,
                    interestList as ArrayList<Interest>,
                    isSelectedInterestsEmpty,
                    object : PersonalizationListener {
                        override fun onPersonalizationClicked() {
                            // A page's personalize request reuses the personalize button's click
                            // handler.
                            ivPersonalize?.performClick()
                        }

                        override fun onRefresh() {
                            // A refresh from any page reloads the whole view, not just that page.
                            initView()
                        }

                    }
                )
            )
            index++
        }
        vpFeed?.adapter =
            NewsFeedSliderAdapter(context as FragmentActivity, fragmentList)
    }

    /**
     * Goes through initSDK, so a refresh waits for SDK initialization if it has not yet succeeded.
     */
    fun refreshFeeds() {
            initSDK()
    }

    /**
     * Stops video on every page, not just the selected one.
     */
    fun stopVideoPlayback() {
        try {
            fragmentList.forEach {
                val pagerFragment: PagerFragment = it as PagerFragment
                pagerFragment.stopVideoPlayback()
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    fun startVideoPlayback() {
        try {
            fragmentList.forEachIndexed { index, fragment ->
                if (index == selectedIndex) {
                    val pagerFragment: PagerFragment = fragment as PagerFragment
                    pagerFragment.startVideoPlayback()
                    // A non-local return exits startVideoPlayback after the selected page starts,
                    // leaving every other page untouched.
                    return
                }
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * A GEO points update from SpUtil reloads the feed through the same initialization check.
     */
    override fun onGEOPointsUpdate() {
        try {
            initSDK()
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Implemented once per page in setUpPagerAdapter, which lets a page ask this view to
     * personalize or reload.
     */
    interface PersonalizationListener{
        fun onPersonalizationClicked()
        fun onRefresh()
    }

}
