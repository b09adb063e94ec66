/*
 * Reuses the membership card-entry screen inside the booking flow. The inherited title and
 * subheader are hidden. A card that is added is stored in BookingFlowProcessTracker, the flow is
 * advanced, and the screen closes with RESULT_OK.
 */
package com.drarolia.consumer.bookingflow

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.drarolia.consumer.R
import com.drarolia.consumer.data.ZeelCreditCard

class AddCardActivity : com.drarolia.consumer.membership.AddCardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<View>(R.id.toolbarContainer).findViewById<TextView>(R.id.title).visibility = View.GONE
        findViewById<LinearLayout>(R.id.subheader).visibility = View.GONE
    }

    override fun onCardAdded(card: ZeelCreditCard?) {
        BookingFlowProcessTracker.selectedCard = card
        // The card is stored in the tracker before nextStep runs, and the result is set only after
        // the flow has been advanced.
        BookingFlowProcessTracker.nextStep(this, Events.NEW_CARD_SUCCESSFULlY_ADDED)
        setResult(Activity.RESULT_OK)
        finish()
    }

}
