/*
 * Booking-flow card picker built on CardListActivity's list, with the toolbar title and subheader
 * text hidden. Picking a card records it and advances the flow, and adding a card opens
 * AddCardActivity.
 */
package com.drarolia.consumer.bookingflow

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.drarolia.consumer.R
import com.drarolia.consumer.data.ZeelCreditCard
import com.drarolia.consumer.membership.CardListActivity

class ChooseCardActivity : CardListActivity() {
   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      findViewById<RelativeLayout>(R.id.toolbarContainer)!!.findViewById<TextView>(R.id.title)!!.setVisibility(View.GONE)
      findViewById<TextView>(R.id.subheaderText)!!.visibility = View.GONE
   }

   override fun getAddCardActivityClass(): Class<out Activity> {
      return AddCardActivity::class.java
   }

   override fun onCardSelected(card: ZeelCreditCard?) {
      // The card, which may be null, is stored before nextStep, so the tracker already holds it
      // when the flow advances.
      BookingFlowProcessTracker.setSelectedCard(card)
      BookingFlowProcessTracker.nextStep(this, Events.CARD_SELECTED_FROM_LIST)
   }
}
