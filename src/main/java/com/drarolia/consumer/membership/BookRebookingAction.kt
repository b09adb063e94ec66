package com.drarolia.consumer.membership

import android.content.Intent

import com.drarolia.consumer.bookingflow.SummaryActivity

/**
 * Opens the booking summary from the rebooking section.
 */
class BookRebookingAction(private val activity: TimeDatePickerActivity):()->Unit {
    /**
     * Opens the summary without passing any extras.
     */
    override operator fun invoke() {
        activity.startActivity(Intent(activity, SummaryActivity::class.java))
    }
}
