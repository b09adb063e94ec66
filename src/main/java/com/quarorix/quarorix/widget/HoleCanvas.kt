/*
 * Draws a dimming layer with a transparent rounded hole and a border over each anchor view, then
 * hit-tests points against those anchors. onDraw creates an offscreen bitmap on its first call.
 * Each call fills the bitmap, clears one rounded rect per anchor, strokes the border and copies
 * the bitmap to the screen. Every hole drawn records the anchor's absolute top and registers one
 * shared global-layout listener. When the listener sees an anchor's top differ from the recorded
 * value, it asks the parent HighlightedElementView to redraw.
 */
package com.quarorix.quarorix.widget

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.View
import android.view.ViewTreeObserver
import androidx.core.graphics.ColorUtils
import com.quarorix.quarorix.utils.ext.absoluteLeft
import com.quarorix.quarorix.utils.ext.absoluteTop
import com.quarorix.quarorix.utils.model.HighlightedElementWidget

class HoleCanvas internal constructor(
    activity: Activity,
    private val anchorViews: List<Pair<View, HighlightedElementWidget>>,
    opacity: Float,
) : View(activity) {
    private var bitmap: Bitmap? = null
    private var layer: Canvas? = null
    private val paint = Paint()
    private val holePaint = Paint()
    /**
     * Holds each anchor's top as of its last hole, for the layout listener to compare against.
     */
    private val mapYOldPostion = mutableMapOf<View, Float>()
    private val mapHoleView = mutableMapOf<View, HighlightedElementWidget>()

    /**
     * Only a change in an anchor's top triggers a redraw; a purely horizontal move does not.
     */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        mapHoleView.keys.forEach {
            // get the current location
            if (it.absoluteTop != mapYOldPostion[it]) {
                (parent as HighlightedElementView?)?.redraw()
            }
        }
    }

    init {
        // Keeps black at an alpha of opacity, so 0.5 gives alpha 127 (the 127.5 is truncated). The
        // frame's alpha is also the opacity, so the two multiply to about 25% visible darkness.
        paint.color = ColorUtils.setAlphaComponent(Color.TRANSPARENT, (255 * opacity).toInt())
        holePaint.color = Color.TRANSPARENT

        // CLEAR zeroes every pixel under the shape whatever the paint color, which is what cuts
        // the hole.
        holePaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The bitmap is sized from width and height at the first draw and kept for later draws.
        if (bitmap == null) {
            configureBitmap()
        }

        // The whole layer is refilled on each draw so that holes from the previous pass are dimmed
        // again before the new ones are cut.
        layer?.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

        anchorViews.forEach {
            createHole(it)
        }

        canvas.drawBitmap(bitmap!!, 0f, 0f, null)
    }

    /**
     * The isAlive check matters because removing a listener from a dead ViewTreeObserver throws.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mapHoleView.keys.forEach {
            val observer = it.viewTreeObserver
            if (observer.isAlive) observer.removeOnGlobalLayoutListener(layoutListener)
        }
    }

    private fun createHole(it: Pair<View, HighlightedElementWidget>) {
        val view = it.first
        val highlightedElementWidget = it.second
        drawHole(view, highlightedElementWidget)
        mapHoleView[view] = highlightedElementWidget

        // One shared listener per anchor; it is removed when this canvas is detached.
        view.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        // createHole runs on every draw, and removing the listener first keeps repeated draws from
        // stacking duplicate registrations.
        view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    private fun drawStroke(
        anchorView: View,
        highlightedElement: HighlightedElementWidget,
    ) {
        val radius = highlightedElement.highlightBorderRadius.toFloat()
        val x = anchorView.absoluteLeft
        val y = anchorView.absoluteTop
        val position = HolePosition(x, y, anchorView.width, anchorView.height)

        val painter = Paint()
        painter.style = Paint.Style.STROKE
        painter.color = highlightedElement.highlightColor
        painter.strokeWidth = highlightedElement.highlightBorderWidth.toFloat()

        val strokeContentDiff = 10f

        val strokeRect =
            RectF(
                position.x - strokeContentDiff,
                position.y,
                position.x + strokeContentDiff + position.width,
                position.y + position.height,
            )
        // A stroke is centred on the rect edge, so half its width falls inside the cleared hole.
        layer?.drawRoundRect(strokeRect, radius, radius, painter)
    }

    // 구멍을 보여줌 (투명)
    private fun drawHole(anchorView: View, highlightedElement: HighlightedElementWidget) {
        val x = anchorView.absoluteLeft.toFloat()
        val y = anchorView.absoluteTop.toFloat()

        val position = HolePosition(x, y, anchorView.width, anchorView.height)
        // This is the value the layout listener compares against later.
        mapYOldPostion[anchorView] = y
        val radius = highlightedElement.highlightBorderRadius.toFloat()

        // horizontal padding around the highlighted view
        val contentDiff = 10f

        // The hole is padded only horizontally: an anchor at left 100, width 50, top 300, height
        // 40 gives a hole spanning 90 to 160 across and 300 to 340 down.
        val holeRect = RectF(
            position.x - contentDiff,
            position.y,
            position.x + contentDiff + position.width,
            position.y + position.height,
        )
        layer?.drawRoundRect(holeRect, radius, radius, holePaint)

        drawStroke(anchorView, highlightedElement)
    }

    // Public
    fun compareEventPosition(x: Int, y: Int): Boolean {
        // The test uses strict bounds of the unpadded anchor, so edges and the 10px side padding
        // are outside: with viewX 100, x 100 is false and x 101 is true.
        anchorViews.forEach {
            val view = it.first
            val viewX = view.absoluteLeft
            val viewY = view.absoluteTop
            val isInCenterX = x > viewX && x < viewX + view.width
            val isInCenterY = y > viewY && y < viewY + view.height

            if (isInCenterX && isInCenterY) {
                return true
            }
        }
        return false
    }

    // Private
    private fun configureBitmap() {
        // ARGB_8888 keeps an alpha channel, which the CLEAR paint needs to leave transparent
        // pixels.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        layer = Canvas(bitmap!!)
    }
}
