/*
 * Registers the device's user with the news server and holds the feed state for the whole process.
 * initializeSdk reads or creates a stored user id and asks the server for that user. On success it
 * records the id, marks the SDK ready, and calls each waiting OnUserInitialized once before
 * dropping it. All of this state lives in the companion object, so every FeedSdk instance shares
 * it. setListener queues a listener and re-runs initializeSdk, which returns at once while a
 * request is running or after it has succeeded.
 */
package com.calvetec.newsfeedsdk

import android.content.Context
import com.calvetec.newsfeedsdk.apicalls.ApiUserDetails
import com.calvetec.newsfeedsdk.customview.NewsFeedList
import com.calvetec.newsfeedsdk.model.Interest
import com.calvetec.newsfeedsdk.model.Language
import com.calvetec.newsfeedsdk.model.UserResponse
import com.calvetec.newsfeedsdk.utils.SpUtil
import java.util.UUID

class FeedSdk {

    /** Registers the user with the news server once; listeners hear when that has succeeded. */
    fun initializeSdk(context: Context) {
        // The user id lives in this application's preferences, so another application starts over.
        if (appContext !== context.applicationContext) {
            appContext = context.applicationContext
            isInitialized = false
            isInitializing = false
            listeners.clear()
        }
        // While a request is in flight, further calls stop here, so only one registration request
        // runs at a time.
        if (isInitialized || isInitializing) return
        isInitializing = true
        // SpUtil must already be set up, or the !! throws.
        val spUtil = SpUtil.getSpUtilInstance()!!
        // The first run stores a fresh random id, so later runs and restarts reuse it. userId
        // itself stays null until the server accepts the id.
        val id = spUtil.getString(USER_ID) ?: UUID.randomUUID().toString().also { spUtil.putString(USER_ID, it) }
        ApiUserDetails().getUserResponse(id, object : ApiUserDetails.UserResponseListener {
            override fun onSuccess(userDetails: UserResponse) {
                isInitializing = false
                userId = id
                isInitialized = true
                // The list is copied and cleared before the calls, so a listener that re-registers
                // while being called does not change the list being walked.
                val waiting = ArrayList(listeners)
                listeners.clear()
                waiting.forEach { it.onInitSuccess() }
            }

            override fun onFailure() {
                // Leaving isInitialized false lets the next setListener or initializeSdk call try
                // again.
                isInitializing = false
            }
        })
    }

    /** A listener set while the SDK is not ready also retries a failed initialisation. */
    fun setListener(listener: OnUserInitialized) {
        // A view asking again while it waits replaces its earlier request, so it is built only once.
        listeners.removeAll { it.javaClass == listener.javaClass }
        listeners.add(listener)
        appContext?.let { initializeSdk(it) }
    }

    interface OnUserInitialized {
        fun onInitSuccess()
    }

    companion object {
        private const val USER_ID = "FEED_USER_ID"
        private var appContext: Context? = null
        private var isInitialized = false
        private var isInitializing = false
        private val listeners = ArrayList<OnUserInitialized>()
        private var personalizationListener: NewsFeedList.PersonalizationListener? = null

        @JvmField
        var userId: String? = null
        @JvmField
        var interestsList = ArrayList<Interest>()
        @JvmField
        var languagesList = ArrayList<Language>()
        var areContentsModified = false

        fun isSdkInitializationSuccessful(): Boolean = isInitialized

        fun getUserId(): String? = userId

        fun getPersonalizationListener(): NewsFeedList.PersonalizationListener? = personalizationListener

        fun setPersonalizationListener(listener: NewsFeedList.PersonalizationListener?) {
            personalizationListener = listener
        }

        fun setInterestsList(list: ArrayList<Interest>) {
            interestsList = ArrayList(list)
        }

        fun setLanguagesList(list: ArrayList<Language>) {
            languagesList = ArrayList(list)
        }
    }
}
