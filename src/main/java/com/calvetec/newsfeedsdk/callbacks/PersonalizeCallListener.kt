/*
 * Callback that AddInterestsActivity fires through SpUtil after a save succeeds.
 */
package com.calvetec.newsfeedsdk.callbacks

interface PersonalizeCallListener {
    fun onGEOPointsUpdate()
}
