/*
 * A horizontal scroll view that forwards each new horizontal scroll offset to a replaceable
 * callback, which callers set through setScrollListener or by assigning the property.
 */
package com.drarolia.consumer.components

import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView

class CustomHorizontalScrollView : HorizontalScrollView {

    /**
     * Receives the new left scroll offset in pixels. The default ignores it.
     */
    var onScrollListener: (Int) -> Unit = {}

    constructor(context: Context) : super(context) {
        init(context)
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs)
    }

    fun init(context: Context, attrs: AttributeSet? = null) {
    }

    /**
     * The base class handles the change first. Only the horizontal offset l is passed on, and
     * vertical values are dropped.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        onScrollListener(l)
    }

    fun setScrollListener(l: (Int) -> Unit) {
        onScrollListener = l
    }
}
