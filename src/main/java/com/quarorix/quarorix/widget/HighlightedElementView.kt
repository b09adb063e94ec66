/*
 * Wraps one HoleCanvas in a transparent frame whose alpha equals the opacity. redraw swaps in a
 * new canvas built from the same anchors, hit tests go to that canvas, and dismiss empties the
 * frame and detaches it from its parent.
 */
package com.quarorix.quarorix.widget

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.quarorix.quarorix.R
import com.quarorix.quarorix.utils.model.HighlightedElementWidget

@SuppressLint("ViewConstructor")
class HighlightedElementView internal constructor(
    private val activity: Activity,
    private val opacity: Float,
    private val anchorViews: List<Pair<View, HighlightedElementWidget>>,
) : FrameLayout(activity) {
    /**
     * Replaced on every redraw, so it is only reached through this class.
     */
    private lateinit var holeViews: HoleCanvas

    init {
        id = R.id.quarorix_highlighted_view
        addHoleView()
    }

    private fun addHoleView() {
        holeViews = HoleCanvas(activity, anchorViews, opacity)
        holeViews.isClickable = false
        holeViews.isFocusable = false
        setBackgroundColor(Color.TRANSPARENT)
        alpha = opacity
        addView(holeViews)
    }

    fun redraw() {
        // Detaching the old canvas lets its onDetachedFromWindow unregister its layout listener
        // from the anchors before the new canvas registers its own.
        removeView(holeViews)
        addHoleView()
    }

    // 이벤트가 hole(구멍)에 발생했는지 판단
    fun isInHoleView(x: Int, y: Int): Boolean {
        return holeViews.compareEventPosition(x, y)
    }

    // ViewGroup relative method

    // subView 전부 지움
    fun dismiss() {
        removeAllViews()

        // supraView 지움
        (parent as? ViewGroup)?.removeView(this)
    }
}
