/*
 * Detail step for one issuer type. It shows the saved promo code read-only and requires a PIN. It
 * then asks Api2 to create a gift-card payment profile from the code and PIN. On success it closes
 * and shows the gift-card-redeemed summary, keeping the booking-flow flag.
 */
package com.drarolia.consumer.membership

import android.os.Bundle
import android.widget.EditText
import com.drarolia.api.Api2
import com.drarolia.api.ApiHandler
import com.drarolia.api.Response
import com.drarolia.consumer.R
import org.json.JSONObject

class EnterPromoCodeDetails1Activity: DialogContainerActivity() {

    override fun getInnerLayoutID(): Int {
        return R.layout.gift_card_details_1
    }

    override fun getCtaLabel(): String {
        return "Continue"
    }

    override fun getCtaId(): Int {
        return R.id.ctaButton
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The code is locked so the profile is created with the same code the issuer lookup was
        // run on.
        findViewById<EditText>(R.id.code).isEnabled = false
        findViewById<EditText>(R.id.code).setText(ProcessTracker.promoCode)
        applyValidator(R.id.pin,R.id.pinLayout,NON_EMPTY_VALIDATOR)
    }

    override fun onCtaClicked() {
        if (!isValidForAllValidators())
        {
            return
        }
        showProgressIndicator(true)
        // Compared with the call in EnterPromoCodeDetails2Activity, the nulls here fill the nonce
        // slot, the amount slot and the last argument.
        Api2.createPaymentProfileForGiftCard("Gift Card",null,findViewById<EditText>(R.id.code).text.toString(),null,findViewById<EditText>(R.id.pin).text.toString(),null,object: ApiHandler(this) {
            override fun response(response: Response, responseBody: String) {
                JSONObject(responseBody).optJSONObject("response")
                finish()
                MembershipSummaryActivity.showInDialogContainerActivity(this@EnterPromoCodeDetails1Activity,R.layout.gift_card_redeemed,"Return to Summary",intent.hasExtra(IS_BOOKING_FLOW))
            }

            override fun onFinished() {
                // Hides the indicator shown before the request once the handler finishes.
                showProgressIndicator(false)
            }
        })
    }

}
