/*
 * Holds one slot row's view, slot, therapist, label and amount and forwards them, with the clicked
 * view, to the activity's static onSlotClick.
 */
package com.drarolia.consumer.membership

import android.view.View

import com.drarolia.api.TimeSlot
import com.drarolia.consumer.data.ZeelTherapist

/**
 * Forwards a click on a therapist's time slot to TimeDatePickerActivity.
 */
class SlotClickListener(
    private val activity: TimeDatePickerActivity,
    private val slotView: View,
    private val slot: TimeSlot,
    private val therapist: ZeelTherapist,
    private val label: String,
    private val amount: Float
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // v is the view that was clicked; slotView is the one captured at construction.
        TimeDatePickerActivity.onSlotClick(activity, slotView, slot, therapist, label, amount, v)
    }
}
