/*
 * Shows the rebook tab's layout under a fixed header in its empty state, with no data loaded: the
 * progress indicator and main container are hidden, the therapist count reads zero and the footer
 * is hidden.
 */
package com.drarolia.consumer.bookingflow

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.drarolia.consumer.R
import com.drarolia.consumer.membership.GenericScreenActivity

/**
 * Test screen (TestLayoutActivity): the rebook tab of TimeDatePickerActivity as a member sees it
 * who has no previously seen therapists.
 */
class NoProvidersAddedCalendarTestActivity : GenericScreenActivity() {

    override fun getHeaderText(): String = "When would you like to book?"

    override fun getInnerLayoutID(): Int = R.layout.time_date_picker_rebook_tab_view

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hidden rather than left spinning, since nothing here ever loads data or would dismiss
        // it.
        findViewById<ProgressBar>(R.id.progressIndicator).visibility = View.GONE
        findViewById<View>(R.id.mainContainer).visibility = View.GONE
        findViewById<TextView>(R.id.numTherapistsAvailable).text = "0 Previously Seen Therapists"
        setFooterVisibility(false)
    }
}
