/*
 * Detail step for an issuer whose card must be tokenized first. It collects code, PIN, amount and
 * an MM/YY expiry. The CTA sends these to BraintreeHandler.tokenizeGiftCardViaBraintree. The
 * success and failure callbacks are registered with initBrainTree in onCreate, so they exist
 * before any tap. On success the callback sends the nonce and form values to
 * Api2.createPaymentProfileForGiftCard, then closes and shows the redeemed summary. On failure it
 * shows an alert.
 */
package com.drarolia.consumer.membership

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.drarolia.api.Api2
import com.drarolia.api.ApiHandler
import com.drarolia.api.Response
import com.drarolia.consumer.R
import com.drarolia.consumer.util.ExpirationDateTextWatcher
import org.json.JSONObject

class EnterPromoCodeDetails2Activity : DialogContainerActivity() {

    override fun getInnerLayoutID(): Int {
        return R.layout.gift_card_details_2
    }

    override fun getCtaLabel(): String {
        return "Continue"
    }

    override fun getCtaId(): Int {
        return R.id.ctaButton
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Prefilled from the saved code but, unlike in EnterPromoCodeDetails1Activity, still
        // editable.
        findViewById<EditText>(R.id.code).setText(ProcessTracker.promoCode)
        // Opens a balance lookup page inside WebViewActivity.
        findViewById<TextView>(R.id.lookupBalance).setOnClickListener {
            startActivity(
                Intent(this, WebViewActivity::class.java).apply {
                    putExtra(WebViewActivity.URL, "https://mygift.giftcardmall.com")
                }
            )
        }
        applyValidator(R.id.pin, R.id.pinLayout, NON_EMPTY_VALIDATOR)
        // Amount gets two validators: this one rejects an empty field, and the one added below
        // rejects zero.
        applyValidator(R.id.amount, R.id.amountLayout, NON_EMPTY_VALIDATOR)
        applyValidator(
            R.id.cardExpiration,
            R.id.cardExpirationLayout,
            CardUtils.makeMMYYExpirationDateValidator(this)
        )
        // Formats what is typed into the expiry field so it matches the MM/YY validator.
        findViewById<EditText>(R.id.cardExpiration).addTextChangedListener(ExpirationDateTextWatcher(findViewById(R.id.cardExpiration)))
        // A non-empty amount whose integer value is 0 fails, for example "0" or "00", and the
        // error is shown only when showError is set. An empty amount passes here and is left to
        // the non-empty validator.
        applyValidator(R.id.amount, R.id.amountLayout) editfield@{ _, _, showError ->
            val amount = findViewById<EditText>(R.id.amount).text.toString()
            if (amount.isNotEmpty() && amount.toInt() == 0) {
                if (showError) {
                    findViewById<TextInputLayout>(R.id.amountLayout).error = "Invalid amount"
                }
                return@editfield false
            }
            return@editfield true
        }
        // Runs once tokenization produces a nonce. The argument order matches
        // EnterPromoCodeDetails1Activity, with the nonce and amount filled in.
        BraintreeHandler.initBrainTree(this, { nonce ->
            Api2.createPaymentProfileForGiftCard(
                "Gift Card",
                nonce,
                findViewById<EditText>(R.id.code).text.toString(),
                findViewById<EditText>(R.id.amount).text.toString(),
                findViewById<EditText>(R.id.pin).text.toString(),
                "2",
                object : ApiHandler(this) {
                    override fun response(response: Response, responseBody: String) {
                        JSONObject(responseBody).optJSONObject("response")
                        finish()
                        MembershipSummaryActivity.showInDialogContainerActivity(
                            this@EnterPromoCodeDetails2Activity,
                            R.layout.gift_card_redeemed,
                            "Return to Summary",
                            intent.hasExtra(IS_BOOKING_FLOW)
                        )
                    }

                    // Clears the indicator that onCtaClicked turned on before tokenizing.
                    override fun onFinished() {
                        showProgressIndicator(false)
                    }
                })
        }, { e ->
            showProgressIndicator(false)
            // Falls back to a default message when the error or its message is null.
            AlertDialog.Builder(this)
                .setMessage(e?.message ?: "Error Adding Card")
                .setTitle("Error")
                .setPositiveButton("Dismiss", null)
                .show()
        })
    }

    /**
     * Besides the base indicator, all four inputs and the CTA are disabled while busy, so values
     * cannot change between tokenizing and the API call.
     */
    override fun showProgressIndicator(show: Boolean) {
        super.showProgressIndicator(show)
        listOf(
            findViewById<EditText>(R.id.code),
            findViewById<EditText>(R.id.pin),
            findViewById<EditText>(R.id.amount),
            findViewById<EditText>(R.id.cardExpiration),
            findViewById<Button>(R.id.ctaButton)
        ).forEach { it.isEnabled = !show }
    }

    override fun onCtaClicked() {
        if (!isValidForAllValidators()) {
            return
        }
        showProgressIndicator(true)
        // The expiry string is split by CardUtils and passed year first, then month. The indicator
        // stays on until one of the callbacks set in onCreate turns it off.
        BraintreeHandler.tokenizeGiftCardViaBraintree(
            findViewById<EditText>(R.id.code).text.toString(),
            CardUtils.getYYfromMMYYStr(
                findViewById<EditText>(R.id.cardExpiration).text.toString()
            ),
            CardUtils.getMMfromMMYYStr(
                findViewById<EditText>(R.id.cardExpiration).text.toString()
            ),
            findViewById<EditText>(R.id.pin).text.toString()
        )
    }
}
