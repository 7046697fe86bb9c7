/*
 * Fetches one user's details by id with a GET through ApiCall; FeedSdk treats a parsed answer as
 * the sign that the user is registered.
 */
package com.calvetec.newsfeedsdk.apicalls

import com.calvetec.newsfeedsdk.model.UserResponse

class ApiUserDetails {
    fun getUserResponse(userId: String?, listener: UserResponseListener) {
        ApiCall.request<UserResponse>("users/" + ApiCall.encode(userId), null, UserResponse::class.java,
            { listener.onSuccess(it) }, { listener.onFailure() })
    }

    interface UserResponseListener {
        fun onSuccess(userDetails: UserResponse)
        fun onFailure() {}
    }
}
