/*
 * Reacts to a day being chosen in the day selector by finding that day among the loaded date slots
 * and pushing its times into the activity. For a matching day it stores the slot as the activity's
 * current one. It then sets the single and multiple time sliders and the start and end labels from
 * the slot's first and last times. Finally it refreshes the price modifications and the time text.
 */
package com.drarolia.consumer.membership

import android.widget.RelativeLayout
import android.widget.TextView

import com.drarolia.api.NewDateSlot
import com.drarolia.api.Response
import com.drarolia.consumer.R
import com.drarolia.consumer.components.CustomSlider2
import com.drarolia.consumer.components.CustomSliderWrapped

import org.joda.time.LocalDate

/**
 * Updates the time selectors and labels when a day is picked.
 */
class DaySelectedHandler(
    private val activity: TimeDatePickerActivity,
    private val dateSlots: List<NewDateSlot>,
    private val response: Response
): (LocalDate) -> Unit {
    override fun invoke(selectedDay: LocalDate) {
        // Cleared on every selection, even when no slot matches the day.
        activity.wasLateNightSlotShown = false
        // The loop does not stop at a match, so if two slots share a day both are applied and the
        // later one stays current.
        for (i in dateSlots) {
            if (i.localDate == selectedDay) {
                activity.currentDateSlot = i

                // times must be non-empty; its first and last entries give the two ends of the
                // range.
                val slotTime1 = i.times[0].start().toLocalDateTime()
                val slotTime2 = i.times[i.times.size - 1].start().toLocalDateTime()

                val multiPickerAnyTherapist = activity.bookyAnyTherapistTabView.findViewById<CustomSliderWrapped>(R.id.timeSelector)
                multiPickerAnyTherapist.setTimeRange(slotTime1, slotTime2, i.times)

                activity.bookyAnyTherapistTabView.findViewById<CustomSlider2>(R.id.timeSelectorMultiple)
                    .setTimeRange(slotTime1, slotTime2.plusMinutes(activity.appointmentLength), i.times)
                activity.bookyAnyTherapistTabView.findViewById<CustomSlider2>(R.id.timeSelectorMultiple).requestLayout()
                activity.bookyAnyTherapistTabView.findViewById<CustomSlider2>(R.id.timeSelectorMultiple).setInitialPosition(true)
                activity.bookyAnyTherapistTabView.findViewById<CustomSlider2>(R.id.timeSelectorMultiple).refreshTime()

                val slink = activity.bookyAnyTherapistTabView.findViewById<RelativeLayout>(R.id.timeSelectorMultipleTimeLabelRow)
                slink.findViewById<TextView>(R.id.labelStartTime).setText(activity.formatSlotTime(slotTime1))
                slink.findViewById<TextView>(R.id.labelEndTime).setText(activity.formatSlotTime(slotTime2))

                activity.setModificationsView(activity.currentDateSlot, response.price_modifications)
                activity.setTimeStr()
            }
        }
    }

}
