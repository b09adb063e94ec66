/*
 * Shows the saved cards as a tappable list, highlights one as the selected card and hands it to
 * ProcessTracker when Apply is pressed. Each onResume clears the rows and reloads cards through
 * Api.refreshData, newest id first, then auto-selects the top row. Add and edit open the activity
 * from getAddCardActivityClass with request codes; a RESULT_OK from either sets
 * HIDE_PREAUTH_ERROR, which hides the pre-authorization failure banner and the per-row failure
 * labels on the next resume. Subclasses can override the add activity class and onCardSelected.
 */
package com.drarolia.consumer.membership

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.drarolia.api.Api
import com.drarolia.api.Response
import com.drarolia.consumer.DeleteConfirmationFragment
import com.drarolia.consumer.R
import com.drarolia.consumer.bookingflow.BookingFlowProcessTracker
import com.drarolia.consumer.data.ZeelCreditCard
import com.drarolia.consumer.util.Cardutils

open class CardListActivity : AppCompatActivity() {


    /**
     * Row views added since the last reload, in display order; used to reset highlights and to
     * auto-select the first row.
     */
    val cardRows = mutableListOf<View>()
    /**
     * Set by tapping a row; Apply does nothing while it is null.
     */
    var selectedCard: ZeelCreditCard? = null

    /**
     * Open so subclasses can route both add and edit to another screen.
     */
    open fun getAddCardActivityClass(): Class<out Activity> {
        return AddCardActivity::class.java
    }

    /**
     * Request codes matched in onActivityResult.
     */
    val EDIT_CARD_REQUEST_CODE = 10001
    val ADD_CARD_REQUEST_CODE = 10002

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plist)

        findViewById<View>(R.id.addNewPaymentButton).setOnClickListener {
            Cardutils.handleOnAddNewCard(
                this,
                getAddCardActivityClass(),
                ADD_CARD_REQUEST_CODE
            )
        }

        findViewById<View>(R.id.backButton).setOnClickListener {
            finish()
            // Back both closes this screen and reports a BACK event to the tracker.
            ProcessTracker.nextStep(this, Events.BACK)
        }

        findViewById<View>(R.id.applyButton).setOnClickListener {
            selectedCard?.let { onCardSelected(it) }
        }
        // Only the presence of KEY_HIDE_CTA matters; its value is not read.
        if (intent.hasExtra(KEY_HIDE_CTA)) {
            findViewById<View>(R.id.applyButton).visibility = View.GONE
        }
    }

    fun showProgressIndicator(show: Boolean) {
        if (show)
            findViewById<ProgressBar>(R.id.progressIndicator).visibility = View.VISIBLE
        else
            findViewById<ProgressBar>(R.id.progressIndicator).visibility = View.GONE
    }

    /**
     * Once set, it stays true for this activity instance, so the failure marks stay hidden across
     * later reloads.
     */
    var HIDE_PREAUTH_ERROR = false


    open fun onCardSelected(card: ZeelCreditCard?) {
        ProcessTracker.selectedCard = card
        ProcessTracker.nextStep(this, Events.CARD_SELECTED_FROM_LIST)

    }

    override fun onResume() {
        super.onResume()
        // Rows are cleared before the asynchronous reload so that stale views are not shown or
        // auto-clicked while it loads.
        cardRows.clear()
        findViewById<ViewGroup>(R.id.cardContainer).removeAllViews()
        cardRows.clear()
        showProgressIndicator(true)
        Api.refreshData(object : Api.Fn() {
            override fun onResponse(response: Response?) {
                if (response != null) {
                    // The container is cleared again when the response arrives.
                    findViewById<ViewGroup>(R.id.cardContainer).removeAllViews()

                    var cards = response.cards

                    // sort cards in desc order
                    if (cards.size > 1) {
                        // Negating the id sorts descending, e.g. ids 3, 7, 5 become 7, 5, 3.
                        cards.sortBy { -it.id }
                    }

                    cards.forEach {
                        addCardToList(it)
                    }

                    // Clicking the first row selects the newest card and shows the button bar;
                    // with no cards, nothing is selected.
                    if (cardRows.size > 0)
                        cardRows[0].callOnClick()

                }
                // The spinner is hidden even when the response is null.
                showProgressIndicator(false)
            }
        }, ZeelCreditCard::class.java)

        // The banner shows only when the intent flagged a failed pre-auth and no add or edit has
        // since returned RESULT_OK.
        if (intent.hasExtra(KEY_PREAUTH_FAILED) && !HIDE_PREAUTH_ERROR)
            findViewById<RelativeLayout>(R.id.preauthFailedContainer).visibility = View.VISIBLE
        else
            findViewById<RelativeLayout>(R.id.preauthFailedContainer).visibility = View.GONE
    }


    companion object {
        val KEY_PREAUTH_FAILED = "preauth_failed"
        val KEY_HIDE_CTA = "hide_cta"
    }

    fun getCardLine1(card: ZeelCreditCard): String {
        return card.name
    }

    fun getCardLine2(card: ZeelCreditCard): String {
        return "Ending in ${card.last_four}"
    }

    fun getCardLine3(card: ZeelCreditCard): String {
        var month = card.expiration_month
        // The month is zero-padded and the year cut to its last two digits, e.g. month 3 and year
        // 2027 give "Exp 03/27".
        return "Exp ${if (month < 10) "0$month" else month}/${card.expiration_year.toString().substring(2)}"
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful add or edit hides the failure marks; any other result code leaves them
        // as they are.
        if ((requestCode == EDIT_CARD_REQUEST_CODE || requestCode == ADD_CARD_REQUEST_CODE)  && resultCode == Activity.RESULT_OK) {
            HIDE_PREAUTH_ERROR = true
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun addCardToList(card: ZeelCreditCard) {
        var v = layoutInflater.inflate(R.layout.card_list_row, null)

        v.findViewById<TextView>(R.id.line1).text = getCardLine1(card)
        v.findViewById<TextView>(R.id.line2).text = getCardLine2(card)
        v.findViewById<TextView>(R.id.line3).text = getCardLine3(card)

        if (intent.hasExtra(KEY_PREAUTH_FAILED)) {
            // The row is flagged when its id matches the card held by BookingFlowProcessTracker.
            var selectedCard = BookingFlowProcessTracker.selectedCard
            if (selectedCard != null && selectedCard.id == card.id && !HIDE_PREAUTH_ERROR) {
                v.findViewById<TextView>(R.id.paymentFailed).visibility = View.VISIBLE
            }
        }

        // Expired cards remain selectable, but all three text lines switch to the error colour.
        if (card.expired) {
            listOf<TextView>(v.findViewById(R.id.line1), v.findViewById(R.id.line2), v.findViewById(R.id.line3)).forEach {
                it.setTextColor(resources.getColor(R.color.error))
            }
        }

        findViewById<ViewGroup>(R.id.cardContainer).addView(v)


        // Resets every row's background, then highlights this row, shows the buttons and records
        // the card.
        v.setOnClickListener {
            cardRows.forEach {
                it.findViewById<View>(R.id.container).setBackgroundResource(R.drawable.round_background_2dp_corner)
            }
            v.findViewById<View>(R.id.container)
                .setBackgroundResource(R.drawable.round_background_2dp_corner_lush)
            findViewById<ViewGroup>(R.id.buttonContainer).visibility = View.VISIBLE
            selectedCard = card

        }


        v.findViewById<View>(R.id.editbtn).setOnClickListener {
            Cardutils.handleOnEditCard(this, getAddCardActivityClass(), card, EDIT_CARD_REQUEST_CODE)
        }

        v.findViewById<View>(R.id.deletebtn).setOnClickListener {
            // After a deletion, the dialog's callback calls onResume to reload the list.
            var dialog = DeleteConfirmationFragment(card) {
                onResume()
            }
            dialog.show(supportFragmentManager, "")
        }

        // A 1 by 24 pixel spacer follows each row; only the row, not the spacer, goes into
        // cardRows.
        var sep = View(this)
        sep.layoutParams = ViewGroup.LayoutParams(1, 24)
        cardRows.add(v)
        findViewById<ViewGroup>(R.id.cardContainer).addView(sep)
    }
}
