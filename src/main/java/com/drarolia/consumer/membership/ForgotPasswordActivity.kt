/*
 * Lets a user request a password reset by email. The click handler checks the validators
 * registered in onCreate, then shows the spinner and calls Api.forgotPassword. On a successful
 * response the screen closes and opens CheckEmailActivity, passing along the booking-flow flag.
 * onFinished hides the spinner again.
 */
package com.drarolia.consumer.membership

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.drarolia.api.Api
import com.drarolia.api.ApiHandler
import com.drarolia.api.Response
import com.drarolia.consumer.R

class ForgotPasswordActivity : UiActivity() {

    companion object {
        /**
         * Only the presence of this extra is checked, so any value, even false, marks the booking
         * flow.
         */
        val IS_BOOKING_FLOW = "isBookingFlow"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_forgot_password)

        if(intent.hasExtra(IS_BOOKING_FLOW)) {
            findViewById<RelativeLayout>(R.id.toolbarContainer).findViewById<TextView>(R.id.title).visibility = View.GONE
        }
        findViewById<Button>(R.id.forgotPassword)
                .setOnClickListener { forgotPassword() }
        findViewById<View>(R.id.backButton)
                .setOnClickListener { finish() }

        applyValidator(R.id.email, R.id.emailLayout, EMAIL_VALIDATOR)

    }

    private fun forgotPassword() {
        // Stops here if any validator registered through applyValidator fails, such as
        // EMAIL_VALIDATOR on the email field.
        if(!isValidForAllValidators()) {
            return
        }
        val email = findViewById<EditText>(R.id.email).text.toString()

        findViewById<ProgressBar>(R.id.loadingIndicator).visibility = View.VISIBLE

        Api.forgotPassword(email,
            object : ApiHandler(this) {

                // finish() runs before startActivity, so this screen leaves the back stack and
                // back from CheckEmailActivity skips it.
                override fun response(response: Response, responseBody: String) {
                    // show confirmation
                    finish()
                    val intent = Intent(this@ForgotPasswordActivity, CheckEmailActivity::class.java)
                    // getIntent() is needed because the local val intent shadows the activity's
                    // intent property inside this handler.
                    if(getIntent().hasExtra(IS_BOOKING_FLOW)) {
                        intent.putExtra(IS_BOOKING_FLOW, true)
                    }
                    startActivity(intent)
                }

                // Hides the spinner that forgotPassword showed, on whatever path ApiHandler calls
                // onFinished.
                override fun onFinished() {
                    super.onFinished()
                    findViewById<ProgressBar>(R.id.loadingIndicator).visibility = View.GONE
                }

            })
    }


}
