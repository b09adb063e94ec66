/*
 * First step of redeeming a gift card or promo code. A non-empty code is saved to
 * ProcessTracker.promoCode and sent to Api2.getCardIssuer. The issuer string in the reply picks
 * the next screen: one value shows a credit-added summary, and two others open detail screens that
 * read the saved code again. The IS_BOOKING_FLOW extra is passed on to whichever screen comes
 * next.
 */
package com.drarolia.consumer.membership

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import com.drarolia.api.Api2
import com.drarolia.api.ApiHandler
import com.drarolia.api.Response
import com.drarolia.consumer.R
import org.json.JSONObject

class EnterPromoCodeActivity: DialogContainerActivity() {

    override fun getInnerLayoutID(): Int {
        return R.layout.add_gift_card_or_promo
    }

    override fun getCtaLabel(): String {
        return "Continue"
    }

    override fun getCtaId(): Int {
        return R.id.ctaButton
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Links the code field to its layout, so an empty code shows an error there and blocks
        // isValidForAllValidators.
        applyValidator(R.id.code,R.id.codeLayout,NON_EMPTY_VALIDATOR)
    }

    override fun onCtaClicked() {
        if(!isValidForAllValidators())
        {
            return
        }
        val code = findViewById<EditText>(R.id.code)!!.text.toString()
        // The code is saved before the request because the detail activities prefill their code
        // field from ProcessTracker.promoCode.
        ProcessTracker.promoCode = code
        // The indicator stays up until onFinished hides it.
        showProgressIndicator(true)
        Api2.getCardIssuer(code,object: ApiHandler(this) {

            override fun isSimpleRequest(): Boolean
            {
                return true
            }

            override fun response(response: Response?, responseBody: String?) {
                // optString returns an empty string when "issuer" is missing, so that case and any
                // unknown issuer match no branch. The dialog then stays open with no navigation.
                val issuer = JSONObject(responseBody!!).optJSONObject("response")!!.optString("issuer")
                if (issuer!=null)
                {
                    // Each branch calls finish() before opening the next screen, so this dialog
                    // does not stay in the back stack under it.
                    when(issuer)
                    {
                        "zeel_gift_card" -> {
                            finish()
                            MembershipSummaryActivity.showInDialogContainerActivity(this@EnterPromoCodeActivity,R.layout.credit_added_layout,"Return to Summary",intent.hasExtra(IS_BOOKING_FLOW))
                        }
                        "spafinder_v1" -> {
                            finish()
                            val intent = Intent(this@EnterPromoCodeActivity,EnterPromoCodeDetails1Activity::class.java)
                            // getIntent() is used here because the local val intent hides the
                            // activity's own intent property.
                            if (getIntent().hasExtra(IS_BOOKING_FLOW))
                            {
                                intent.putExtra(IS_BOOKING_FLOW,true)
                            }
                            startActivity(intent)
                        }
                        "blackhawk_visa" -> {
                            finish()
                            val intent = Intent(this@EnterPromoCodeActivity,EnterPromoCodeDetails2Activity::class.java)
                            if (getIntent().hasExtra(IS_BOOKING_FLOW))
                            {
                                intent.putExtra(IS_BOOKING_FLOW,true)
                            }
                            startActivity(intent)
                        }
                    }
                }
            }

            override fun onFinished() {
                super.onFinished()
                showProgressIndicator(false)
            }
        })
    }

}
