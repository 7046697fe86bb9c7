/*
 * Builds the feeds query and hands it to ApiCall, relaying the result to the listener.
 */
package com.calvetec.newsfeedsdk.apicalls

import com.calvetec.newsfeedsdk.model.feeds.GetFeedsResponse
import com.calvetec.newsfeedsdk.utils.SpUtil

class ApiGetFeeds {
    /** feedType is "feed", "explore" or "reels"; interest is a keyId or "For You". */
    fun getFeeds(userId: String?, interest: String, page: Int, feedType: String, listener: FeedsResponseListener) {
        // feedType goes in unencoded, and geo is the stored GEO_POINTS value. For example, user
        // u1, interest "For You", page 0 and type "feed" give
        // feeds?userId=u1&interest=For+You&page=0&feed_type=feed, followed by the geo parameter.
        val path = "feeds?userId=" + ApiCall.encode(userId) + "&interest=" + ApiCall.encode(interest) +
                "&page=" + page + "&feed_type=" + feedType +
                "&geo=" + ApiCall.encode(SpUtil.getSpUtilInstance()?.getString(SpUtil.GEO_POINTS))
        ApiCall.request<GetFeedsResponse>(path, null, GetFeedsResponse::class.java,
            { listener.onSuccess(it) }, { listener.onFailure() })
    }

    interface FeedsResponseListener {
        fun onSuccess(getFeedsResponse: GetFeedsResponse)
        fun onFailure()
    }
}
