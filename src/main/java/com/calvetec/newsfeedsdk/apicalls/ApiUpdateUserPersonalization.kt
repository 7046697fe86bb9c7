/*
 * Posts a user's chosen interest keys and language ids to the server.
 */
package com.calvetec.newsfeedsdk.apicalls

import com.calvetec.newsfeedsdk.model.Interest
import com.calvetec.newsfeedsdk.model.Language
import com.calvetec.newsfeedsdk.model.UserResponse

class ApiUpdateUserPersonalization {
    fun updateUserPersonalization(
        userId: String,
        interestList: ArrayList<Interest>,
        languageList: ArrayList<Language>,
        listener: UpdatePersonalizationListener
    ) {
        // Interests without a keyId are dropped, and the non-null body makes ApiCall send a POST.
        val body = UserResponse.User(userId, ArrayList(interestList.mapNotNull { it.keyId }),
            ArrayList(languageList.map { it.id }))
        // The reply must parse to a UserResponse to count as success, though only success or
        // failure is passed on.
        ApiCall.request<UserResponse>("users/" + ApiCall.encode(userId) + "/personalization", body,
            UserResponse::class.java, { listener.onSuccess() }, { listener.onFailure() })
    }

    interface UpdatePersonalizationListener {
        fun onSuccess()
        fun onFailure()
    }
}
