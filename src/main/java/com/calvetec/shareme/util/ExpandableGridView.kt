package com.calvetec.shareme.util

import android.content.Context
import android.util.AttributeSet
import android.widget.GridView

/**
 * A grid that, once expanded, takes the height of all its rows, so that it can sit inside a
 * scrolling page.
 */
class ExpandableGridView(context: Context, attrs: AttributeSet?) : GridView(context, attrs) {
    var isExpanded = false

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, if (isExpanded) MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST) else heightMeasureSpec)
    }
}
