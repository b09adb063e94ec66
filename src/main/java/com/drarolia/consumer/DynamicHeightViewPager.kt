/*
 * Measures every child at the pager's width with no height limit and gives ViewPager the tallest
 * result as an exact height. With no children, or only zero heights, the incoming height spec is
 * passed on unchanged.
 */
package com.drarolia.consumer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager that sizes its height to the tallest child.
 */
class DynamicHeightViewPager @JvmOverloads constructor (
        context: Context, attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightMeasure = heightMeasureSpec
        var height = 0

        for (i in 0..childCount - 1) {
            val child = getChildAt(i)
            // With UNSPECIFIED, each child reports its full content height. For children of 120
            // and 300 pixels, the pager becomes exactly 300, whatever the parent's limit.
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            val h = child.measuredHeight
            if (h > height) height = h
        }

        if (height != 0) {
            heightMeasure = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        }

        super.onMeasure(widthMeasureSpec, heightMeasure)
    }
}
