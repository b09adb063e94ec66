/*
 * Reuses the saved-card list for checkout with the toolbar title and subheader hidden. A tapped
 * card is stored as the tracker's selected card and the flow advances. Adding a new card from here
 * opens the store's AddCardActivity rather than the membership one.
 */
package com.drarolia.consumer.store

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.drarolia.consumer.R
import com.drarolia.consumer.data.ZeelCreditCard
import com.drarolia.consumer.membership.CardListActivity

public class ChooseCardActivity : CardListActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<RelativeLayout>(R.id.toolbarContainer).findViewById<TextView>(R.id.title).visibility = View.GONE
        findViewById<TextView>(R.id.subheaderText).visibility = View.GONE
    }

    override fun onCardSelected(card: ZeelCreditCard?) {
        StoreProcessTracker.selectedCard = card
        StoreProcessTracker.nextStep(this, Events.CARD_SELECTED_FROM_LIST);
    }

    override fun getAddCardActivityClass(): Class<out Activity> {
        return AddCardActivity::class.java
    }
}
