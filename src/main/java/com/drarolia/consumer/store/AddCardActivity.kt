/*
 * Reuses the membership card-entry screen for store checkout: onCreate hides the toolbar title and
 * swaps in purchase wording, and when a card is added it becomes the tracker's selected card, the
 * flow advances, and this screen closes.
 */
package com.drarolia.consumer.store

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.drarolia.consumer.R
import com.drarolia.consumer.data.ZeelCreditCard

public class AddCardActivity : com.drarolia.consumer.membership.AddCardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<View>(R.id.toolbarContainer).findViewById<TextView>(R.id.title).visibility = View.GONE
        findViewById<TextView>(R.id.header).text = "Add a Payment Method"
        findViewById<TextView>(R.id.subheaderText).text = "Enter a credit card for this purchase."
    }

    override fun onCardAdded(card: ZeelCreditCard?) {
        StoreProcessTracker.selectedCard = card
        StoreProcessTracker.nextStep(this, Events.NEW_CARD_SUCCESSFULlY_ADDED);
        finish()
    }

}
