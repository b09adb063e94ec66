/*
 * Runs the sign-up screen. It registers validators for each field, formats the mobile number while
 * it is typed, and sends the field texts to Api2.signupUser only after every validator passes.
 * While the request is pending the form is hidden and the button disabled, and the handler's
 * onFinished restores both. On a response, onAccountCreated advances ProcessTracker, and
 * subclasses may override that step. The back and sign-in buttons finish this screen, and sign-in
 * also opens SignInActivity.
 */
package com.drarolia.consumer.membership

import android.content.Intent
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.google.common.collect.Maps
import com.drarolia.api.Api2
import com.drarolia.api.ApiHandler
import com.drarolia.api.Response
import com.drarolia.consumer.R
import com.drarolia.consumer.store.UiUtils

open class CreateAccountAcitivity : UiActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_create_account_acitivity)
        findViewById<View>(R.id.signIn).setOnClickListener {
            // Finishing before starting sign-in keeps this screen off the back stack, so backing
            // out of sign-in does not return here.
            this.finish()
            startActivity(Intent(this, SignInActivity::class.java))
        }

        findViewById<View>(R.id.createAccountButton).setOnClickListener {
            // Validation and createAccount both read the live field texts, so the request carries
            // exactly what was just checked.
            if (validate()) {
                createAccount()
            }
        }

        findViewById<View>(R.id.backBtn).setOnClickListener {
            this.finish()
        }

        applyValidator(R.id.email, R.id.emailLayout, EMAIL_VALIDATOR)
        applyValidator(R.id.mobile, R.id.mobileLayout, NON_EMPTY_VALIDATOR)
        applyValidator(R.id.zip, R.id.zipLayout, ZIP_VALIDATOR)

        // Both password fields get a same-value validator built over the same four ids, so the
        // pair is compared whichever field is validated.
        applyValidator(
            R.id.password,
            R.id.passwordLayout,
            makeSameValueValidator(
                R.id.password,
                R.id.repeatPassword,
                R.id.passwordLayout,
                R.id.repeatPasswordLayout
            )
        )

        applyValidator(
            R.id.repeatPassword,
            R.id.repeatPasswordLayout,
            makeSameValueValidator(
                R.id.password,
                R.id.repeatPassword,
                R.id.passwordLayout,
                R.id.repeatPasswordLayout
            )
        )

        // The watcher inserts formatting characters as the user types, so mobile() returns the
        // formatted text rather than bare digits.
        findViewById<EditText>(R.id.mobile)
            .addTextChangedListener(PhoneNumberFormattingTextWatcher())

        applyValidator(R.id.firstName, R.id.firstNameLayout, NON_EMPTY_VALIDATOR)
        applyValidator(R.id.lastName, R.id.lastNameLayout, NON_EMPTY_VALIDATOR)

        UiUtils.addKeyboardHandler(this)
    }

    override fun getCtaId(): Int {
        return R.id.createAccountButton
    }

    private fun createAccount() {
        // Hiding the form and disabling the button stops a second tap from sending a duplicate
        // request while this one is pending.
        findViewById<View>(R.id.scrollView).visibility = View.GONE
        findViewById<View>(R.id.progress).visibility = View.VISIBLE
        findViewById<Button>(R.id.createAccountButton).isEnabled = false

        Maps.newHashMap<String, String>()!!.apply {
            put("email", email())
            put("password", password())
            put("password1", password())
            put("transaction_terms", "1")
            put("mobile", mobile())
            put("zip", zip())
            put("fname", findViewById<EditText>(R.id.firstName).text.toString())
            put("lname", findViewById<EditText>(R.id.lastName).text.toString())
        }!!


        Api2.signupUser(
            findViewById<EditText>(R.id.firstName).text.toString(),
            findViewById<EditText>(R.id.lastName).text.toString(),
            email(),
            mobile(),
            zip(),
            password(),
            object : ApiHandler(this) {

                // Any response that reaches this callback is treated as success, and the body is
                // not read.
                override fun response(response: Response, responseBody: String) {
                    onAccountCreated()
                }

                // Reverses the loading state set at the top of createAccount, bringing the form
                // and button back.
                override fun onFinished() {
                    findViewById<View>(R.id.scrollView).visibility = View.VISIBLE
                    findViewById<View>(R.id.progress).visibility = View.GONE
                    findViewById<Button>(R.id.createAccountButton).isEnabled = true
                }
            })
    }

    fun email(): String {
        return findViewById<EditText>(R.id.email).text.toString()
    }

    fun mobile(): String {
        return findViewById<EditText>(R.id.mobile).text.toString()
    }

    fun password(): String {
        return findViewById<EditText>(R.id.password).text.toString()
    }

    fun password2(): String {
        return findViewById<EditText>(R.id.repeatPassword).text.toString()
    }

    fun zip(): String {
        return findViewById<EditText>(R.id.zip).text.toString()
    }

    /**
     * Delegates to UiActivity's isValidForAllValidators, which checks the validators registered in
     * onCreate.
     */
    fun validate(): Boolean {
        return this.isValidForAllValidators()
    }

    /**
     * Open so subclasses can replace the step that follows sign-up. By default it reports
     * USER_CREATED_NEW_ACCOUNT to ProcessTracker.
     */
    protected open fun onAccountCreated() {
        ProcessTracker.nextStep(
            this,
            Events.USER_CREATED_NEW_ACCOUNT
        )
    }
}
