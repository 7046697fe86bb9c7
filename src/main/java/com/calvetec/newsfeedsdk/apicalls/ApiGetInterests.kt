/*
 * Fetches the interest list for a user with a GET through ApiCall.
 */
package com.calvetec.newsfeedsdk.apicalls

import com.calvetec.newsfeedsdk.model.InterestResponseModel

class ApiGetInterests {
    fun getInterests(userId: String?, listener: InterestResponseListener) {
        ApiCall.request<InterestResponseModel>("interests?userId=" + ApiCall.encode(userId), null,
            InterestResponseModel::class.java, { listener.onSuccess(it) }, { listener.onFailure() })
    }

    interface InterestResponseListener {
        fun onSuccess(interestResponseModel: InterestResponseModel)
        /**
         * Empty by default, so a caller that does not override it hears nothing on failure.
         */
        fun onFailure() {}
    }
}
