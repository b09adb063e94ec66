/*
 * Account-creation screen of the booking flow: it collects an email and a password typed twice,
 * checks them with the inherited validators and signs the user up from the create button. An
 * unauthenticated user first gets a temporary account from Api.createTempUser, and the Api2 signup
 * request is sent only after that response. A successful signup marks the user's first step done,
 * sends the main activity home if one exists and advances BookingFlowProcessTracker. The progress
 * bar stays up across both requests. The screen also renders the terms sentence with two tappable
 * links and reports its state to the tracker on every resume.
 */
package com.drarolia.consumer.bookingflow

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.common.collect.Maps
import com.drarolia.api.Api
import com.drarolia.api.Api2
import com.drarolia.api.ApiHandler
import com.drarolia.api.Response
import com.drarolia.api.User
import com.drarolia.consumer.R
import com.drarolia.consumer.ZeelApplication
import com.drarolia.consumer.membership.UiActivity
import com.drarolia.consumer.store.UiUtils
import com.drarolia.consumer.util.CrashlyticsUpdater

class SaveMyPreferencesActivity : UiActivity() {

    /**
     * The create button is the call-to-action view handed to the UiActivity base.
     */
    override fun getCtaId(): Int = R.id.createAccountButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_save_my_preferences)

        applyValidator(R.id.email, R.id.emailLayout, EMAIL_VALIDATOR)
        // Both password fields get the same matching validator, so editing either one rechecks the
        // pair.
        applyValidator(R.id.password, R.id.passwordLayout, makeSameValueValidator(R.id.password, R.id.repeatPassword, R.id.passwordLayout, R.id.repeatPasswordLayout))
        applyValidator(R.id.repeatPassword, R.id.repeatPasswordLayout, makeSameValueValidator(R.id.password, R.id.repeatPassword, R.id.passwordLayout, R.id.repeatPasswordLayout))

        findViewById<LinearLayout>(R.id.subheader).setOnClickListener { }
        findViewById<Button>(R.id.createAccountButton).setOnClickListener {
            // Signup starts only when every applied validator passes; otherwise nothing is sent.
            if (isValidForAllValidators()) {
                createUserAccount()
            }
        }
        findViewById<ImageView>(R.id.backButton).setOnClickListener { finish() }
        findViewById<LinearLayout>(R.id.signInButton).setOnClickListener {
            // This screen is finished before sign-in opens, so going back from sign-in does not
            // return here.
            finish()
            startActivity(Intent(this, SignInActivity::class.java))
        }
        UiUtils.addKeyboardHandler(this)

        setTermsLinks()
    }

    fun callApiToCreateUserAccount() {
        findViewById<ProgressBar>(R.id.progressIndicator).visibility = View.VISIBLE
        val params: MutableMap<String, String> = Maps.newHashMap()
        params["email"] = findViewById<EditText>(R.id.email).text.toString()
        params["password"] = findViewById<EditText>(R.id.password).text.toString()
        // Both password keys take the first field's text; the repeat field only feeds the
        // validator.
        params["password1"] = findViewById<EditText>(R.id.password).text.toString()
        params["transaction_terms"] = "1"

        Api2.updatedSignupUpdateUser(params, object : ApiHandler(this) {
            public override fun response(response: Response, responseBody: String) {
                CrashlyticsUpdater.updateCrashlyticsUserIdentifierOnResponse(response)
                // Order here: crash identifier first, then the user flag, then home navigation if
                // a main activity exists, then the flow tracker step.
                User.getUser().step1done = true
                val mainActivity = ZeelApplication.getMainActivity()
                if (mainActivity != null) {
                    mainActivity.goHome()
                    mainActivity.refreshZeelotMenuItem()
                }

                BookingFlowProcessTracker.nextStep(this@SaveMyPreferencesActivity, Events.USER_CREATED_NEW_ACCOUNT)
            }

            override fun onFinished() {
                // Hides the spinner that createUserAccount and this method showed, once the signup
                // call has ended.
                findViewById<ProgressBar>(R.id.progressIndicator).visibility = View.GONE
            }
        })
    }

    // An unauthenticated user gets a temporary account first, then the account is created
    fun createUserAccount() {
        findViewById<ProgressBar>(R.id.progressIndicator).visibility = View.VISIBLE
        if (!User.getUser().isAuthenticated) {
            Api.createTempUser(object : ApiHandler(this) {
                // Per-request flag that becomes true once the temporary user exists and the signup
                // call has taken over the spinner.
                private var signupStarted = false

                override fun response(response: Response, responseBody: String) {
                    signupStarted = true
                    callApiToCreateUserAccount()
                }

                override fun onFinished() {
                    // Without a response the chain stops here, so the spinner is hidden; after a
                    // response, the signup handler hides it instead.
                    if (!signupStarted) {
                        findViewById<ProgressBar>(R.id.progressIndicator).visibility = View.GONE
                    }
                }
            })
        } else {
            callApiToCreateUserAccount()
        }
    }

    fun setTermsLinks() {
        val spanTxt = SpannableStringBuilder(
                "By selecting Create Account, you agree to our Terms and Privacy Policy")
        spanTxt.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.provider.example/app/view/terms-of-use"))
                startActivity(browserIntent)
            }
        }, 46, 51, 0)
        spanTxt.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.provider.example/view/privacy-policy"))
                startActivity(browserIntent)
            }
        }, 56, spanTxt.length, 0)

        // LinkMovementMethod lets taps reach the ClickableSpans; without it the text would show
        // but not respond.
        findViewById<TextView>(R.id.termsLabel).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.termsLabel).setText(spanTxt, TextView.BufferType.SPANNABLE)
    }

    override fun onResume() {
        super.onResume()
        // Set on each resume, so returning to this screen puts the tracker back into the
        // saving-preferences state.
        BookingFlowProcessTracker.setCurrentState(State.USER_SAVING_PREFERENCES)
    }



}
