/*
 * Fetches the posts for one hashtag and passes along the source feed and card type that the tap
 * came from.
 */
package com.calvetec.newsfeedsdk.apicalls

import com.calvetec.newsfeedsdk.model.feeds.GetFeedsResponse

class ApiGetPostsByTag {
    fun getPostsByTag(userId: String?, tag: String, postSource: String, feedType: String, listener: PostsByTagResponseListener) {
        // Every value is URL-encoded, so tags containing spaces or # survive in the query.
        val path = "posts/tag?userId=" + ApiCall.encode(userId) + "&tag=" + ApiCall.encode(tag) +
                "&post_source=" + ApiCall.encode(postSource) + "&feed_type=" + ApiCall.encode(feedType)
        ApiCall.request<GetFeedsResponse>(path, null, GetFeedsResponse::class.java,
            { listener.onSuccess(it) }, { listener.onFailure() })
    }

    interface PostsByTagResponseListener {
        fun onSuccess(getFeedsResponse: GetFeedsResponse)
        fun onFailure() {}
    }
}
