/*
 * Shows a slider whose positions map to evenly spaced time slots between a start and an end time.
 * setTimeRange must run before any slide event: it stores the slots and bounds, labels both ends,
 * puts the thumb back at the start and sizes the slider. Each slide event turns the slider index
 * into a time and a slot, then passes the time to the listener.
 */
package com.drarolia.consumer.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.drarolia.api.NewTimeSlot
import com.drarolia.consumer.R
import kotlinx.android.synthetic.main.custom_slider_wrapped.view.*
import org.joda.time.LocalDateTime

class CustomSliderWrapped : LinearLayout {
    lateinit var startTimeSlot : NewTimeSlot
    lateinit var startTime : LocalDateTime
    lateinit var endTime : LocalDateTime
    /**
     * Set to startTime by setTimeRange; reading selectedTime before that call throws because the
     * field is lateinit.
     */
    lateinit var _selectedTime: LocalDateTime
    lateinit var timeSlots : List<NewTimeSlot>
    var distInMinutes = 0

    val selectedTime : LocalDateTime
        get(){
            return _selectedTime
        }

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

    fun setTimeRange(start: LocalDateTime, end: LocalDateTime, slots: List<NewTimeSlot>) {
        this.timeSlots = slots
        this.startTime = start
        this.endTime = end
        this._selectedTime = startTime
        sliderValueLeft.text = startTime.toString("h:mm a")
        sliderValueRight.text = endTime.toString("h:mm a")
        slider.findViewById<View>(R.id.circle).translationX = 0f
        // The step comes from the first two slots, so slots needs at least two entries with
        // different starts; 9:00 and 9:30 give 30.
        this.distInMinutes = (this.timeSlots[1].start().millisOfDay - this.timeSlots[0].start().millisOfDay) / 60000
        // From 9:00 to 12:00 with a 30-minute step this gives 180 / 30 - 1 = 5.
        val maxValue = ((this.endTime.millisOfDay - this.startTime.millisOfDay) / (this.distInMinutes * 60000)) - 1
        slider.setMaxValue(maxValue)
    }

    var mOnSliderValueChanged: ((value: LocalDateTime) -> Unit) = { _ -> }


    fun init(context: Context, attrs: AttributeSet? = null) {
        inflate(context, R.layout.custom_slider_wrapped, this)
        slider.setOnSlideListener {
            // Index 3 with a 30-minute step gives startTime plus 90 minutes; startTimeSlot is only
            // assigned here.
            this._selectedTime = this.startTime.plusMinutes(this.distInMinutes * it)
            this.startTimeSlot = this.timeSlots[it]
            this.mOnSliderValueChanged.invoke(this._selectedTime)
        }
    }

    fun setOnSliderValueChangedListener(listener: ((value: LocalDateTime) -> Unit)) {
        this.mOnSliderValueChanged = listener
    }
}
