/*
 * Hand-written binding for the hashtag screen; it looks up its three views once, right after
 * inflating.
 */
package com.calvetec.newsfeedsdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.calvetec.newsfeedsdk.R

/** The view binding of activity_hashtag. */
class ActivityHashtagBinding private constructor(val root: View) {
    /**
     * Each lookup runs at construction, so a layout lacking one of these ids makes the non-null
     * assignment throw.
     */
    val backBtn: ImageView = root.findViewById(R.id.backBtn)
    val progressLayout: View = root.findViewById(R.id.progressLayout)
    val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = ActivityHashtagBinding(inflater.inflate(R.layout.activity_hashtag, null, false))
    }
}
