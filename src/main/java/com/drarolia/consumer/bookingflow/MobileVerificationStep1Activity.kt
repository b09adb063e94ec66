/*
 * Collects the user's mobile number and starts text verification in the booking flow. The field
 * formats input as a phone number, must not be empty, and takes focus on open. Saving first
 * updates the number on the server; when that succeeds, it requests a verification message and
 * then opens MobileVerificationStep2Activity.
 */
package com.drarolia.consumer.bookingflow

import android.content.Intent
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.widget.EditText

import com.drarolia.api.Api
import com.drarolia.api.ApiHandler
import com.drarolia.api.Response
import com.drarolia.consumer.R
import com.drarolia.consumer.membership.GenericScreenActivity
import com.drarolia.consumer.store.UiUtils

class MobileVerificationStep1Activity : GenericScreenActivity() {
    override fun getHeaderText(): String {
        return "Mobile Verification"
    }

    override fun getSubtitleText(): String {
        return "We will use this number to text you an appointment confirmation and details once you book."
    }

    override fun getCtaLabel(): String {
        return "Verify Mobile Phone"
    }

    override fun getInnerLayoutID(): Int {
        return R.layout.mobile_verification_step_1_layout
    }

    override fun getCtaId(): Int {
        return R.id.callToAction
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reformats the digits as a phone number while the user types.
        findViewById<EditText>(R.id.mobile).addTextChangedListener(PhoneNumberFormattingTextWatcher())

        // Attaches the non-empty check to the field, with mobileLayout as the container that shows
        // its state.
        applyValidator(R.id.mobile, R.id.mobileLayout, NON_EMPTY_VALIDATOR)

        UiUtils.addKeyboardHandler(this)

        findViewById<EditText>(R.id.mobile).requestFocus()
    }

    override fun onResume() {
        super.onResume()

        // Set in onResume rather than onCreate, so the state is recorded again when the user
        // returns to this screen.
        BookingFlowProcessTracker.setCurrentState(State.MOBILE_VERIFICATION_1)
    }

    override fun onCtaClicked() {
        verifyPhone()
    }

    private fun verifyPhone() {
        // The spinner stays on across both calls and is cleared when the verification request
        // finishes, or when the number update finishes without starting it.
        showProgressIndicator(true)
        // Captured by both handlers. It becomes true when the number update succeeds and the
        // second request starts, so the outer onFinished leaves the spinner to the inner one.
        var verificationSent = false
        Api.updateMobileNumber(findViewById<EditText>(R.id.mobile).text.toString(), object : ApiHandler(this) {
            override fun response(response: Response, responseBody: String) {
                verificationSent = true
                Api.sendMobileVerification(object : ApiHandler(this@MobileVerificationStep1Activity) {
                    override fun response(response: Response, responseBody: String) {
                        val intent = Intent(this@MobileVerificationStep1Activity, MobileVerificationStep2Activity::class.java)
                        // Opened for a result (the summary's checkout), the code screen answers it.
                        if (callingActivity != null) {
                            // FORWARD_RESULT hands this activity's result target to step 2.
                            // Finishing step 1 then lets step 2's result go straight to the
                            // original caller.
                            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                            finish()
                        }
                        // When there is no calling activity, step 1 stays in the back stack
                        // beneath step 2.
                        startActivity(intent)
                    }

                    override fun onFinished() {
                        showProgressIndicator(false)
                    }
                })
            }

            override fun onFinished() {
                if (!verificationSent) {
                    showProgressIndicator(false)
                }
            }
        });
    }
}
