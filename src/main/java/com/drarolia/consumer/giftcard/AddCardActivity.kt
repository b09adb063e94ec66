/*
 * Reuses the membership add-card screen with its toolbar title and subheader hidden. A successful
 * add is handed straight back to the calling screen instead of updating ProcessTracker and moving
 * the booking flow forward.
 */
package com.drarolia.consumer.giftcard

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.drarolia.consumer.R
import com.drarolia.consumer.data.ZeelCreditCard
import java.io.Serializable

class AddCardActivity : com.drarolia.consumer.membership.AddCardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<View>(R.id.toolbarContainer).findViewById<TextView>(R.id.title).visibility = View.GONE
        findViewById<LinearLayout>(R.id.subheader).visibility = View.GONE
    }

    override fun onCardAdded(card: ZeelCreditCard?) {
        val resultIntent = Intent()
        // The card goes back under the "card" extra with RESULT_OK. If no matching card was found,
        // the extra is null but the result is still OK.
        resultIntent.putExtra("card", card as Serializable?)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }
}
