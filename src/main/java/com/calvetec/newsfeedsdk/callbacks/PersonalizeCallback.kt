/*
 * Callback that receives the chosen interests and languages together in one call.
 */
package com.calvetec.newsfeedsdk.callbacks

import com.calvetec.newsfeedsdk.model.Interest
import com.calvetec.newsfeedsdk.model.Language

interface PersonalizeCallback {
    fun onPersonalize(interestList: ArrayList<Interest>, languageList: ArrayList<Language>)
}
