/*
 * Provides a horizontal two-handle time range slider. setTimeRange derives a step size in minutes
 * and a step count from the slots. onMeasure turns that count into a per-step pixel width, and
 * onLayout then places both handles through setInitialPosition. The touch listener from init moves
 * the handles' translationX, snaps each to the step grid with adjustPosition, keeps them at least
 * minDistance pixels apart and reports the handle times through mTimeSelectionChanged. A position
 * maps back to a time as startTime plus index times distInMinutes, and draw paints the track, the
 * selected span and an optional late-night fee bar beneath the child handles.
 */
package com.drarolia.consumer.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import com.drarolia.api.NewTimeSlot
import com.drarolia.consumer.GfxUtils
import com.drarolia.consumer.R
import com.drarolia.consumer.ZeelApplication
import kotlinx.android.synthetic.main.custom_slider_2.view.*
import org.joda.time.DateTime
import org.joda.time.LocalDateTime
import org.joda.time.Seconds
import kotlin.math.abs

/**
 * A LinearLayout whose inflated children circle1 and circle2 are the handles; their translationX
 * values are the only selection state, and every time is derived from them on demand.
 */
class CustomSlider2 : LinearLayout {

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context, attrs)
    }

    lateinit var startTime: LocalDateTime
    lateinit var  _selectedTime : LocalDateTime
    lateinit var selectedTime1: LocalDateTime
    lateinit var selectedTime2: LocalDateTime
    var selectionLengthInMinutes = 0
    /**
     * Not invoked anywhere in this class; time changes go out through mTimeSelectionChanged
     * instead.
     */
    var mOnSliderValueChanged: (value: String) -> Unit = {}
    /**
     * Receives the start and end times of the two handles after every drag step and from
     * refreshTime.
     */
    var mTimeSelectionChanged: (time1: LocalDateTime, time2: LocalDateTime) -> Unit =
        { _, _ ->
        }
    /**
     * Highest step index; indices run from 0 to valueMax + 1, so the track holds valueMax + 1
     * steps.
     */
    var valueMax = 10
    /**
     * Pixel width of one step, set only in onMeasure, so a later change to valueMax takes effect
     * only after the next measure pass.
     */
    var elementWidth = 1
    lateinit var timeSlots: List<NewTimeSlot>
    var distInMinutes : Int = 0

    /**
     * On ACTION_DOWN, asks the parent not to intercept the gesture, so an enclosing scroll
     * container does not take over a horizontal drag.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null && parent != null && ev.action == MotionEvent.ACTION_DOWN) {
            parent.requestDisallowInterceptTouchEvent(true)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // The handle radius, CIRCLE_R dp, converted to whole pixels.
        val CIRCLE_RPX = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                CIRCLE_R,
                resources.displayMetrics
        ).toInt()
        // Leaves room for one handle diameter. For example, a measured width of 1000 px at density
        // 2 gives 1000 - 64 = 936 px for the steps.
        val totalWidth = measuredWidth - CIRCLE_RPX * 2.0f
        elementWidth = (totalWidth / (valueMax + 1)).toInt()
        // Shrinks the width to an exact multiple of the step width: with valueMax 10, 936 / 11
        // gives 85 px per step, so the width becomes 64 + 85 * 11 = 999.
        setMeasuredDimension(CIRCLE_RPX * 2 + elementWidth * (valueMax + 1), measuredHeight)
    }

    var minDistance = 0f
    var circleSelected1 = false
    var circleSelected2 = false
    var lastPosX1 = 0f
    var lastPosX2 = 0f
    var lastX1 = 0f
    var lastX2 = 0f

    fun setMaxValue(value: Int) {
        valueMax = value
    }

    /**
     * Expects at least two slots, since the step size is read from the gap between the first two
     * start times of day. It should be called before the first layout, because setInitialPosition
     * reads these values.
     */
    fun setTimeRange(start: LocalDateTime, end: LocalDateTime, slots: List<NewTimeSlot>) {
        startTime = start
        timeSlots = slots
        _selectedTime = startTime
        // The gap between the first two slot starts, in minutes; starts at 8:00 and 8:30 give 30.
        distInMinutes = (slots[1].start().millisOfDay - slots[0].start().millisOfDay ) / 1000 / 60
        // The number of whole steps between start and end, minus one. For 8:00 to 12:00 with
        // 30-minute steps, 14400 / 1800 = 8 steps, so valueMax is 7.
        setMaxValue((Seconds.secondsBetween(startTime, end).seconds / (distInMinutes * 60)) - 1)
        selectedTime1 = startTime
        // Uses the current selectionLengthInMinutes, so setSelectionLength must be called first
        // for this value to include the length.
        selectedTime2 = selectedTime1.plusMinutes(selectionLengthInMinutes)
    }

    fun setSelectionLength(lengthInMinutes: Int) {
        selectionLengthInMinutes = lengthInMinutes
    }

    var renderLateNightFeeBar = true

    /**
     * True when the handles are no more than minDistance pixels apart.
     */
    private fun minDistanceReached(): Boolean {
        val offsetPx = abs(circle1.translationX - circle2.translationX)
        return offsetPx <= minDistance
    }

    /**
     * Converts a pixel offset to a step index by integer division and clamps it to 0..valueMax +
     * 1; with 85 px steps, x = 200 gives index 2.
     */
    fun getIndexByPosition(x: Float): Int {
        val CIRCLE_RPX = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                CIRCLE_R,
                resources.displayMetrics
        )
        var index = x.toInt() / elementWidth

        if (index > valueMax + 1) {
            index = (valueMax + 1)
        }

        if (index < 0) index = 0


        return index
    }

    /**
     * Returns the slot at the start handle's step index.
     */
    fun getStartTimeSlot(): NewTimeSlot {
        val index = getIndexByPosition(circle1.translationX)
        return timeSlots.get(index)
    }

    /**
     * Finds the first slot whose end plus 30 minutes is not before the end handle's time and
     * returns that end plus 30 minutes. If no slot qualifies, it returns the last slot's end plus
     * 30 minutes.
     */
    fun getEndTimeValue(): DateTime {
        val index = getIndexByPosition(circle2.translationX)
        val pickedTime = startTime.plusMinutes(distInMinutes * index)

        for (slot in timeSlots) {
            if (slot.end().toLocalDateTime().plusMinutes(30)>=pickedTime) {
                return slot.end().plusMinutes(30)
            }
        }
        return timeSlots.last().end().plusMinutes(30)
    }

    /**
     * Returns the first slot whose start, plus the selection length and a 30-minute buffer, lies
     * after the end handle's time, or the last slot if none does.
     */
    fun getEndTimeSlot(): NewTimeSlot {
        val index = getIndexByPosition(circle2.translationX)
        val pickedTime = startTime.plusMinutes(distInMinutes * index)

        for (slot in timeSlots) {
            if ( slot.start().toLocalDateTime().plusMinutes( selectionLengthInMinutes + 30) > pickedTime ) { // + 30 minutes  buffer
                return slot
            }
        }
        return timeSlots.last()
    }

    /**
     * Reports both handle times without moving either handle.
     */
    fun refreshTime() {
        mTimeSelectionChanged(
                startTime.plusMinutes(distInMinutes * getIndexByPosition(circle1.translationX)),
                startTime.plusMinutes(distInMinutes * getIndexByPosition(circle2.translationX))
        )
    }

    /**
     * Snaps a pixel offset down to its step's left edge, so x = 130 with 85 px steps gives 85. The
     * final index instead maps to the right end of the track, one handle diameter short of the
     * full width.
     */
    fun adjustPosition(x: Float): Float {
        val CIRCLE_RPX: Int = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                CIRCLE_R,
                resources.displayMetrics
        ).toInt()
        var index = x.toInt() / elementWidth
        if (index > valueMax + 1) {
            index = (valueMax + 1)
        }
        if (index < 0) index = 0
        if (index == valueMax + 1) {
            return width - CIRCLE_RPX * 2.0f // 2 circle sizes
        }
        return index * elementWidth.toFloat()
    }

    val CIRCLE_R = 16f;

    /**
     * Enables draw for this ViewGroup, inflates the handles and installs the drag handling. All
     * constructors route here.
     */
    fun init(context: Context, attrs: AttributeSet? = null ) {
        setWillNotDraw(false)
        View.inflate(context, R.layout.custom_slider_2, this)
        val circleR = CIRCLE_R
        // Hit tests check only the x range of each handle shifted by its translation; y is
        // ignored.
        fun isCircleSelected1(x: Float, y: Float): Boolean {
            return x < circle1.right + circle1.translationX && x > circle1.left + circle1.translationX
        }

        fun isCircleSelected2(x: Float, y: Float): Boolean {
            return x < circle2.right + circle2.translationX && x > circle2.left + circle2.translationX
        }
        val CIRCLE_RPX: Int = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                circleR,
                resources.displayMetrics
        ).toInt()

        // Each move positions a handle at its position on ACTION_DOWN plus the finger's travel
        // since then, rather than adding up per-event deltas.
        setOnTouchListener { _, ev ->

            if (ev.action == MotionEvent.ACTION_DOWN) {
                lastX1 = ev.x
                lastX2 = ev.x
                lastPosX1 = circle1.translationX
                lastPosX2 = circle2.translationX
                circleSelected1 = isCircleSelected1(ev.x, ev.y)
                // If the handles overlap, both can be selected, and then both branches below run
                // for the same move.
                circleSelected2 = isCircleSelected2(ev.x, ev.y)
            }

            if (ev.action == MotionEvent.ACTION_MOVE) {
                if (circleSelected1 || circleSelected2) {

                    invalidate()

                    if (circleSelected1) {

                        // The start handle is left where it is when the drag would carry it past
                        // the end handle's current position.
                        if (lastPosX1 + ev.x - lastX1 > circle2.translationX ) {
                        } else {
                            circle1.translationX = adjustPosition(lastPosX1 + ev.x - lastX1)
                        }

                        // When the gap has shrunk to minDistance or less, the end handle is pushed
                        // ahead to keep the gap.
                        if (minDistanceReached()) {
                            val newpos1 = adjustPosition(lastPosX1 + ev.x - lastX1)

                            val diffPos = adjustPosition(circle1.translationX + minDistance)
                            if( newpos1 < diffPos ) {
                                // If pushing the end handle would reach the final index, the end
                                // handle stays at the track end and the start handle is pulled
                                // back to minDistance before it.
                                if (getIndexByPosition(diffPos) == (valueMax + 1)) {
                                        circle1.translationX = diffPos - minDistance
                                        circle2.translationX = diffPos
                                } else {
                                    circle1.translationX = newpos1
                                    circle2.translationX = diffPos
                                }
                            }
                        }

                        if (circle1.translationX < 0) {
                            circle1.translationX = 0f
                        }
                        mTimeSelectionChanged(
                                startTime.plusMinutes(distInMinutes * getIndexByPosition(circle1.translationX)),
                                startTime.plusMinutes(distInMinutes * getIndexByPosition(circle2.translationX))
                        )
                    }
                    if (circleSelected2) {
                        // The end handle does not follow a drag that would take it left of the
                        // start handle.
                        if (lastPosX2 + ev.x - lastX2 < circle1.translationX ) {
                        } else {
                            circle2.translationX = adjustPosition(lastPosX2 + ev.x - lastX2)
                        }

                        if (minDistanceReached()) {


                            val p1 = adjustPosition(circle2.translationX - minDistance)
                            val p2 = adjustPosition(lastPosX2 + ev.x - lastX2)
                            // Pushing the start handle back stops at index 0. There, the start
                            // handle is pinned at 0 and the end handle at minDistance, so the gap
                            // is kept from the left edge.
                            if(getIndexByPosition(p1) == 0){
                                circle1.translationX = 0f
                                circle2.translationX = minDistance
                            }else{
                                circle1.translationX = p1
                                circle2.translationX = p2
                            }

                        }
                        if (circle2.translationX < 0) {
                            circle2.translationX = 0f
                        }
                        invalidate()

                        mTimeSelectionChanged(
                                startTime.plusMinutes(distInMinutes * getIndexByPosition(circle1.translationX)),
                                startTime.plusMinutes(distInMinutes * getIndexByPosition(circle2.translationX))
                        )

                    }
                }
            }
            // Releasing the finger ends the drag; the listener returns true, consuming every event
            // it receives.
            if (ev.action == MotionEvent.ACTION_UP) {
                circleSelected1 = false
                circleSelected2 = false
            }
            true
        }
    }

    var isLastSlotLateNight : Boolean = false
    /**
     * Fills a rounded rectangle from left to right, heightPx tall below top, with a new Paint on
     * each call.
     */
    fun renderBar(cv: Canvas, rx: Float, ry: Float, left: Float, top: Float, right: Float, heightPx: Float, color: Int) {

        val paint = Paint()
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.color = color
        val rect = RectF(left, top, right, top + heightPx)

        cv.drawRoundRect(rect, rx.toFloat(), ry.toFloat(), paint)
    }

    var lateNightFeeStartMinutes : Double = 0.0
    var lateNightFeeEndMinutes : Double = 120.0
    /**
     * Converts minutes from startTime into a pixel offset; 120 minutes with 30-minute steps of 85
     * px gives 340.
     */
    fun getPosForMinutes (minutes : Double) : Double {
        return ( elementWidth * minutes / distInMinutes.toFloat());
    }

    /**
     * Runs the standard drawing first, then paints the bars, then runs the standard drawing again
     * so the child handles are painted over the bars.
     */
    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        val paint = Paint()
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.color = resources.getColor(R.color.lush2)
        val barHeightPX = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                8f,
                resources.displayMetrics
        ).toInt()
        val barLateNightHeightPX = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                16f,
                resources.displayMetrics
        ).toInt()

        val barOffsetY = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                CIRCLE_R,
                resources.displayMetrics
        ).toInt()

        val barOffsetX = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                32f,
                resources.displayMetrics
        ).toInt()

        // The track length follows the current activity's screen width less 32 dp and 8 px, not
        // this view's own width.
        val barWidth = (GfxUtils.getScreenWidth(ZeelApplication.currentActivity) * 1.0f) - barOffsetX - 8
        // The top edge of the gray track, centering its 8 dp height vertically in the view.
        val barLateNightHeight : Float = ((height / 2f) - barHeightPX / 2).toFloat()

        // Render slider bars
        renderBar( canvas, 16f, 16f,
        0f, barLateNightHeight,
        barWidth, barHeightPX * 1.0f, resources.getColor(  R.color.gray_2   ))

        // The selected span runs between the two handles' centers, each handle's translation plus
        // one radius, and is twice as tall as the track.
        renderBar( canvas, 0f, 0f,
        circle1.translationX.toInt() + barOffsetY * 1f,
        height / 2 - barLateNightHeightPX / 2f, // top
        circle2.translationX.toInt() + barOffsetY * 1f,
        barLateNightHeightPX * 1f,
        resources.getColor(  R.color.slider_transparent   ))

        // LATE NIGHT FEE BAR
        if( renderLateNightFeeBar ) {
            // Ends at the track end when isLastSlotLateNight is set; otherwise it ends at
            // lateNightFeeEndMinutes converted to pixels.
            renderBar( canvas, barHeightPX * 1.0f, barHeightPX * 1.0f,
                    getPosForMinutes( lateNightFeeStartMinutes ).toFloat(),
                    height / 2 - barHeightPX / 2f,
                    if(isLastSlotLateNight) barWidth else getPosForMinutes( lateNightFeeEndMinutes ).toFloat() , barHeightPX * 1.0f,
                    resources.getColor(  R.color.dark_green ))
              }

        super.draw(canvas)
    }

    /**
     * Returns the width of the window manager's default display.
     */
    fun getScreenWidth(): Int {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val d = wm.defaultDisplay
        val x = d.width
        val y = d.height
        return x
    }

    /**
     * Sets minDistance to the selection length in pixels: 90 minutes with 30-minute steps of 85 px
     * gives 255 px. It then places the start handle at 0 and the end handle 180 minutes later, 510
     * px in that example, and reports both times.
     */
    fun setInitialPosition(initializing : Boolean = true ) {
        // min distance in pixel
        minDistance =
                (selectionLengthInMinutes * elementWidth).toFloat() / distInMinutes

        circle1.translationX = 0f
        circle2.translationX = adjustPosition(((180 * elementWidth)).toFloat() / distInMinutes)
        refreshTime()
        invalidate()
    }

    /**
     * Whenever layout changes this view's bounds, the handles are reset to their initial
     * positions, so any user selection is replaced.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        if( changed ){
            setInitialPosition( true )
        }
    }

}
