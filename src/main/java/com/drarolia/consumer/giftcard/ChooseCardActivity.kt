/*
 * Reuses the membership card list with its toolbar title and subheader text hidden. Picking a card
 * sends it back to the caller under the "card" extra with RESULT_OK and closes the screen.
 */
package com.drarolia.consumer.giftcard

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.drarolia.consumer.R
import com.drarolia.consumer.data.ZeelCreditCard
import com.drarolia.consumer.membership.CardListActivity
import java.io.Serializable

class ChooseCardActivity : CardListActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<RelativeLayout>(R.id.toolbarContainer).findViewById<TextView>(R.id.title).visibility = View.GONE
        findViewById<TextView>(R.id.subheaderText).visibility = View.GONE
    }

    override fun onCardSelected(card: ZeelCreditCard?) {
        val resultIntent = Intent()
        resultIntent.putExtra("card", card as Serializable?)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    /**
     * Points the base list at the gift-card AddCardActivity, whose onCardAdded returns the new
     * card in a result intent rather than advancing the booking flow.
     */
    override fun getAddCardActivityClass(): Class<out Activity> = AddCardActivity::class.java
}
