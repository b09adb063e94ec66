/*
 * Draws colored rounded outlines around a list of anchor views onto an offscreen bitmap, then
 * copies that bitmap onto this view's canvas. Each draw first fills the bitmap with an
 * unconfigured paint, then strokes every anchor in its highlight color and radius. The absolute
 * top of each anchor is recorded, and one layout listener per anchor asks the parent
 * HighlightedElementView to redraw whenever any recorded anchor has moved.
 */
package com.quarorix.quarorix.widget

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

import com.quarorix.quarorix.R
import com.quarorix.quarorix.utils.ext.getAbsoluteLeft
import com.quarorix.quarorix.utils.ext.getAbsoluteTop
import com.quarorix.quarorix.utils.model.HighlightedElementWidget

class StrokeCanvas(
    activity: Activity,
    private val anchorViews: List<Pair<View, HighlightedElementWidget>>
) : View(activity) {
    private val paint = Paint()
    private var layer: Canvas? = null
    private var bitmap: Bitmap? = null
    /**
     * Absolute top of each anchor at its last draw, which the layout listeners compare against to
     * detect movement.
     */
    private val mapYOldPostion: MutableMap<View, Float> = mutableMapOf()
    /**
     * Anchors that already have a layout listener, and also the set that every listener scans.
     */
    private val mapHoleView: MutableMap<View, HighlightedElementWidget> = mutableMapOf()

    init {
        this.id = R.id.quarorix_stokes_view
        setBackgroundColor(Color.TRANSPARENT)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The bitmap is created once, at the first draw, with the view's size at that time.
        if (bitmap == null) {
            configureBitmap()
        }


        layer?.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

        anchorViews.forEach { anchorViewPair ->
            createHole(anchorViewPair)
        }
        canvas.drawBitmap(bitmap!!, 0f, 0f, paint)
    }


    private fun configureBitmap() {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        layer = Canvas(bitmap!!)
    }

    private fun createHole(anchorViewPair: Pair<View, HighlightedElementWidget>) {
        val anchorView = anchorViewPair.first
        val hightlight = anchorViewPair.second
        drawStroke(anchorView, hightlight)
        // Recorded after stroking, so the listener compares positions against what was last drawn.
        mapYOldPostion[anchorView] = anchorView.getAbsoluteTop()
        // put returns the previous entry on later draws, so each anchor gets its listener only
        // once.
        if (mapHoleView.put(anchorView, hightlight) != null) return
        anchorView.viewTreeObserver.addOnGlobalLayoutListener {
            // Every listener scans all anchors, so a move by any one of them triggers a redraw.
            mapHoleView.keys.forEach { view ->
                if (view.getAbsoluteTop() != mapYOldPostion[view]) {
                    (parent as? HighlightedElementView)?.redraw()
                }
            }
        }
    }


    private fun drawStroke(anchorView: View, highlightedElement: HighlightedElementWidget) {
        val radius = highlightedElement.highlightBorderRadius.toFloat()

        val position = HolePosition(
            anchorView.getAbsoluteLeft(),
            anchorView.getAbsoluteTop(),
            anchorView.width,
            anchorView.height
        )

        val paint = Paint()
        paint.apply {
            this.style = Paint.Style.STROKE
            this.color = highlightedElement.highlightColor
            // The 10 px stroke is centered on the rectangle's edge.
            this.strokeWidth = 10F
        }

        // Anchor at x=100, y=200, size 80x40 gives the rectangle 90,200 to 190,240, widened by 10
        // px on the left and right and flush at the top and bottom.
        val left = position.x - 10 + 0
        val top = position.y + 0
        val right = position.x + 10 + position.width - 0
        val bottom = position.y + position.height - 0

        val strokeRect = RectF(left, top, right, bottom)

        layer?.drawRoundRect(strokeRect, radius, radius, paint)
    }
}
