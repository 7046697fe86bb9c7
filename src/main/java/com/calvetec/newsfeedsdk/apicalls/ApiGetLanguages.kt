/*
 * Fetches the list of languages with a GET through ApiCall.
 */
package com.calvetec.newsfeedsdk.apicalls

import com.calvetec.newsfeedsdk.model.Language
import com.google.gson.reflect.TypeToken

class ApiGetLanguages {
    fun getLanguages(listener: LanguageResponseListener) {
        // A TypeToken keeps the element type that a plain Class would lose to erasure, so Gson
        // builds Language objects.
        ApiCall.request<MutableList<Language>>("languages", null, object : TypeToken<ArrayList<Language>>() {}.type,
            { listener.onSuccess(it) }, { listener.onFailure() })
    }

    interface LanguageResponseListener {
        fun onSuccess(languageResponseModel: MutableList<Language>)
        fun onFailure() {}
    }
}
