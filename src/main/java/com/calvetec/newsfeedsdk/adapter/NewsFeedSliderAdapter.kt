/*
 * Serves a fixed list of fragments to a ViewPager2, one per interest tab, indexed by position.
 */
package com.calvetec.newsfeedsdk.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/** The feed pages, one fragment per interest tab. */
class NewsFeedSliderAdapter(activity: FragmentActivity, private val fragmentList: ArrayList<Fragment>) :
    FragmentStateAdapter(activity) {

    override fun getItemCount() = fragmentList.size

    /**
     * Returns the stored instance rather than a new one, so each page is the fragment the caller
     * built.
     */
    override fun createFragment(position: Int) = fragmentList[position]
}
