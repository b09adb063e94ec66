/*
 * A slider that moves a circle view along its width through translationX, snapping it to valueMax
 * + 1 evenly spaced steps and reporting the step index to mSlideListener. A touch down outside the
 * circle jumps the circle to the touched step. A touch down on the circle starts a drag, which
 * follows the finger relative to the down point until the finger lifts. valueMax and the width are
 * read on every touch event, so setMaxValue takes effect from the next event.
 */
package com.drarolia.consumer.components

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import com.drarolia.consumer.R

class CustomSlider : LinearLayout {

    /**
     * True only from a touch down that lands on the circle until the next touch up; it gates drag
     * handling.
     */
    var circleSelected = false

    /**
     * lastX is the finger x at touch down and lastPosX is the circle's translation then, so a drag
     * position is lastPosX + (x - lastX).
     */
    var lastX = 0f
    var lastPosX = 0f

    var valueMax = 10

    var mSlideListener: (Int) -> Unit = {}

    constructor(context: Context) : super(context) {
        init(context)
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs)
    }

    fun setOnSlideListener(listener: (Int) -> Unit) {
        mSlideListener = listener
    }

    fun setMaxValue(v: Int) {
        valueMax = v
    }

    // Snaps a position to a step index (clamped to 0..valueMax), reports it and returns the snapped offset.
    private val adjustPosition = { step: Int, slider: CustomSlider, padding: Int, f: Float ->
        var r = 0f
        var x = f.toInt() / step
        if (x > slider.valueMax) x = slider.valueMax
        if (x< 0) x = 0
        slider.mSlideListener(x)
        if (x == slider.valueMax) r = slider.width - (padding*2).toFloat()
        else r = (x*step).toFloat()
        r
    }

    fun init(context: Context, attrs: AttributeSet? = null) {
        inflate(context, R.layout.custom_slider, this)
        // Hit test on x only: the touch must fall between the circle's left and right edges,
        // shifted by its current translation. y is ignored.
        val circleSelectionBooleanBlock = {x: Float, y: Float -> x < (findViewById<View>(R.id.circle).right + findViewById<View>(R.id.circle).translationX).toFloat() && x > (findViewById<View>(R.id.circle).left + findViewById<View>(R.id.circle).translationX).toFloat()}
        // 12dp of inset on each side, converted to pixels for this screen's density.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, context.resources.displayMetrics).toInt()
        setOnTouchListener { view, motionEvent ->
            val parentWidth = view.width
            // Integer step width over the track between the two paddings, recomputed on each event
            // so width changes apply.
            val step = ((parentWidth - padding*2f)/valueMax).toInt()
            if(motionEvent.action == MotionEvent.ACTION_DOWN) {
                lastX = motionEvent.x
                lastPosX = findViewById<View>(R.id.circle).translationX
                // A jump does not set circleSelected, so following move events do not drag until a
                // new touch down on the circle.
                if (motionEvent.x > (findViewById<View>(R.id.circle).right + findViewById<View>(R.id.circle).translationX).toFloat()||
                    motionEvent.x < (findViewById<View>(R.id.circle).left + findViewById<View>(R.id.circle).translationX).toFloat()) {
                    findViewById<View>(R.id.circle).translationX = adjustPosition(step, this, padding, motionEvent.x)
                } else {
                    circleSelected = circleSelectionBooleanBlock(motionEvent.x, motionEvent.y)
                }
            }
            if (motionEvent.action == MotionEvent.ACTION_MOVE && circleSelected) {
                // The listener is called on every move event, even when the step index has not
                // changed.
                findViewById<View>(R.id.circle).translationX = adjustPosition(step, this, padding, (lastPosX + motionEvent.x - lastX))
                if (findViewById<View>(R.id.circle).translationX < 0) findViewById<View>(R.id.circle).translationX = 0f
            }
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                circleSelected = false
            }
            // Consuming every event keeps MOVE and UP events coming to this listener after DOWN.
            true
        }
    }
}
