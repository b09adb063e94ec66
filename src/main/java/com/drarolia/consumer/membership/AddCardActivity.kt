/*
 * Collects card number, expiration, CVV and an optional label, then works in one of three modes
 * chosen by intent extras: delete, edit or add. In add and edit mode the fields go to
 * BraintreeHandler. The success callback set in onCreate gets a nonce and calls
 * Api.updatePaymentProfile or Api2.createPaymentProfile, and the error callback shows a dialog.
 * Delete mode calls Api.deleteCreditCard directly. showProgressIndicator locks the form while a
 * request runs, and each of the three ApiHandlers unlocks it in onFinished.
 */
package com.drarolia.consumer.membership

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.drarolia.api.Api
import com.drarolia.api.Api2
import com.drarolia.api.ApiHandler
import com.drarolia.api.Response
import com.drarolia.consumer.R
import com.drarolia.consumer.bookingflow.BookingFlowProcessTracker
import com.drarolia.consumer.data.ZeelCreditCard
import com.drarolia.consumer.store.UiUtils
import com.drarolia.consumer.util.ExpirationDateTextWatcher
import org.json.JSONObject

open class AddCardActivity : UiActivity() {

    override fun getCtaId(): Int {
        return R.id.saveButton
    }

    /**
     * CARD holds a serializable ZeelCreditCard. IS_DELETE and IS_EDIT are only checked for
     * presence, so their values are ignored.
     */
    companion object {
        val IS_DELETE = "is_delete"
        val IS_EDIT = "is_edit"
        val CARD = "card"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_card)

        with (findViewById<View>(R.id.toolbarContainer!!)) {
            findViewById<ImageView>(R.id.backButton).setOnClickListener {
                finish()
                ProcessTracker.nextStep(this@AddCardActivity, Events.BACK)
            }
        }

        findViewById<Button>(R.id.saveButton).setOnClickListener {
            save()
        }


        // Number and CVV only need to be non-empty, and expiration uses the MM/YY validator from
        // CardUtils. The label has no validator, so it may stay blank.
        applyValidator(R.id.cardNumber, R.id.cardNumberLayout, NON_EMPTY_VALIDATOR)
        applyValidator(R.id.cardExpiration, R.id.cardExpirationLayout, CardUtils.makeMMYYExpirationDateValidator(this))
        applyValidator(R.id.cardCVV, R.id.cardCVVLayout, NON_EMPTY_VALIDATOR)

        findViewById<EditText>(R.id.cardExpiration).addTextChangedListener(ExpirationDateTextWatcher(findViewById(R.id.cardExpiration!!)))

        // Delete mode relabels the button and disables every field, so save() uses the card from
        // CARD without reading the form.
        if (intent.hasExtra(IS_DELETE)) {
            findViewById<Button>(R.id.saveButton).text = "Delete"
            findViewById<EditText>(R.id.cardNumber).isEnabled = false
            findViewById<EditText>(R.id.cardExpiration).isEnabled = false
            findViewById<EditText>(R.id.cardCVV).isEnabled = false
            findViewById<EditText>(R.id.cardLabel).isEnabled = false
        }

        if (intent.hasExtra(CARD)) {
            val card = intent.getSerializableExtra(CARD) as ZeelCreditCard
            // An existing card shows nine asterisks plus its last four digits, and the number
            // field is locked so it cannot be changed.
            findViewById<EditText>(R.id.cardNumber).setText("*********" + card.last_four)
            findViewById<EditText>(R.id.cardNumber).isEnabled = false
            findViewById<EditText>(R.id.cardLabel).setText(card.name)
            // Builds MM/YY: month 3 and year 2025 give "03/25". Months 10 to 12 are used as they
            // are, and substring(2) keeps the last two digits of a four-digit year.
            findViewById<EditText>(R.id.cardExpiration).setText(
                 (if (card.expiration_month < 10) "0" + card.expiration_month else card.expiration_month.toString()) + "/" + card.expiration_year.toString().substring(2)
            )
        }

        BraintreeHandler.fn = null
        // The first lambda takes a nonce and sends it to the server; the second handles a failure.
        BraintreeHandler.initBrainTree(
            this,
            { nonce ->

                val ccName =
                    if (findViewById<EditText>(R.id.cardLabel).text.toString().isEmpty()) "Card " else findViewById<EditText>(
                        R.id.cardLabel
                    ).text.toString()

                // A blank label is sent as "Card ". Edit mode updates the CARD card by its id;
                // otherwise a new payment profile is created.
                if (intent.hasExtra(IS_EDIT)) {
                    val card = intent.getSerializableExtra(CARD) as ZeelCreditCard
                    Api.updatePaymentProfile(card.id, ccName, nonce, object : ApiHandler(this) {
                        override fun response(response: Response?, responseBody: String) {
                            // Report a result only when the edited card is the one currently selected
                            val selectedCard = BookingFlowProcessTracker.getSelectedCard()
                            if (selectedCard != null && selectedCard.id == card.id) {
                                setResult(Activity.RESULT_OK)
                            }
                            finish()
                        }

                        override fun onFinished() {
                            showProgressIndicator(false)
                        }
                    })
                } else {
                    Api2.createPaymentProfile(ccName, nonce, object : ApiHandler(this) {
                        override fun isSimpleRequest(): Boolean = true

                        override fun response(response: Response?, responseBody: String) {
                                // optInt returns 0 when "id" is missing, so no card matches unless
                                // one has id 0.
                                val card_id = JSONObject(responseBody).optJSONObject("response").optInt("id")

                                var card: ZeelCreditCard? = null
                                if (response != null) {
                                    // findLast takes the last returned card with that id. The card
                                    // stays null if the response or its card list is null or
                                    // nothing matches, and onCardAdded runs anyway.
                                    card = response.cards?.findLast { it.id == card_id }
                                }
                                onCardAdded(card)
                        }

                        override fun onFinished() {
                            showProgressIndicator(false)
                        }

                    })
                }

            },
            {
                // Shows the error's message, or "Error Adding Card" when it has none.
                showProgressIndicator(false)

                AlertDialog.Builder(this)
                    .setMessage(it?.message ?: "Error Adding Card")
                    .setTitle("Error")
                    .setPositiveButton("Dismiss", null)
                    .show()
            }

        )
        UiUtils.addKeyboardHandler(this)
    }

    // Fills the form with a test card
    private fun fillTestCard(context: Context) {
        findViewById<EditText>(R.id.cardNumber).setText("4111111111111111")
        findViewById<EditText>(R.id.cardExpiration).setText("12/20")
        findViewById<EditText>(R.id.cardCVV).setText("123")
    }

    /**
     * Default success path: saves the card as ProcessTracker's selected card, sends
     * NEW_CARD_SUCCESSFULlY_ADDED, then returns RESULT_OK. The gift-card subclass overrides this.
     */
    open fun onCardAdded(card: ZeelCreditCard?) {
        ProcessTracker.selectedCard = card
        ProcessTracker.nextStep(this, Events.NEW_CARD_SUCCESSFULlY_ADDED)
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * True only in delete mode, where the fields are disabled and save() skips validation.
     */
    override fun isCtaEnabled(): Boolean { return intent.hasExtra(IS_DELETE)  }

    /**
     * Turns the inputs and save button off while the spinner shows and back on when it hides, so
     * the button cannot start a second request meanwhile.
     */
    fun showProgressIndicator(show: Boolean) {
        listOf<View>(
            findViewById(R.id.cardNumber),
            findViewById(R.id.cardLabel),
            findViewById(R.id.cardCVV),
            findViewById(R.id.cardExpiration),
            findViewById(R.id.saveButton)
        ).forEach {
            it.isEnabled = !show
        }

        if (show) {
                findViewById<View>(R.id.progressIndicator).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.progressIndicator).visibility = View.GONE
        }
    }

    fun save() {
        // Delete wins if both mode extras are present. It sets no result, so the caller gets
        // RESULT_CANCELED after finish().
        if (intent.hasExtra(IS_DELETE)) {
            showProgressIndicator(true)
            val card = intent.getSerializableExtra(CARD) as ZeelCreditCard
            Api.deleteCreditCard(card, object : ApiHandler(this) {
                override fun response(response: Response?, responseBody: String) {
                    finish()
                }

                override fun isSimpleRequest(): Boolean = true

                override fun onFinished() {
                    super.onFinished()
                    showProgressIndicator(false)
                }
            })
        } else if (intent.hasExtra(IS_EDIT)) {
            // Edit and add validate first and return silently on failure, before the form is
            // locked.
            if (!isValidForAllValidators()) {
                return
            }
            showProgressIndicator(true)
            // Sends only expiration and CVV, because the number field is masked and locked for an
            // existing card.
            BraintreeHandler.updateCardViaBraintree(
                CardUtils.getYYfromMMYYStr(findViewById<EditText>(R.id.cardExpiration).text.toString()),
                CardUtils.getMMfromMMYYStr(findViewById<EditText>(R.id.cardExpiration).text.toString()),
                findViewById<EditText>(R.id.cardCVV).text.toString()
            )
        } else {
            if (!isValidForAllValidators()) {
                return
            }
            showProgressIndicator(true)
            BraintreeHandler.tokenizeCreditCardViaBraintree(
                findViewById<EditText>(R.id.cardNumber).text.toString(),
                CardUtils.getYYfromMMYYStr(findViewById<EditText>(R.id.cardExpiration).text.toString()),
                CardUtils.getMMfromMMYYStr(findViewById<EditText>(R.id.cardExpiration).text.toString()),
                findViewById<EditText>(R.id.cardCVV).text.toString()
            )
        }
    }
}
