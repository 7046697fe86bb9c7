/*
 * Holds the server address, the feed's fixed values and a shared map from an interest key to the
 * cards loaded for it.
 */
package com.calvetec.newsfeedsdk

import com.calvetec.newsfeedsdk.model.feeds.Card

object Constants {
    const val BASE_URL_PROPERTY = "newsfeed.baseUrl"
    const val DEFAULT_BASE_URL = "http://localhost:8765/"
    const val FOR_YOU = "For You"
    const val PAGE_SIZE = 5

    val cardsMap = HashMap<String, ArrayList<Card>>()

    fun getBaseUrl(): String = System.getProperty(BASE_URL_PROPERTY) ?: DEFAULT_BASE_URL
}
