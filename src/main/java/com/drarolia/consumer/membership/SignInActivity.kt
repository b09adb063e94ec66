/*
 * Signs a user in with email and password, and lets the backend endpoint be switched or a private
 * host added. onCreate wires the buttons and attaches validators, and the sign-in button only
 * calls signIn when all of them pass. signIn hides the form and shows progress while
 * Api.loginSimpleWithCards runs. The handler fills and saves the User, clears the remembered
 * email, records the login, passes profile attributes to the Marketing Cloud SDK and calls
 * onUserLoggedIn, while onFinished brings the form back. The endpoint dialogs store the chosen
 * index in ZeelPreferences, reset Api and ApiClient, and refresh the endpoint button label, which
 * onResume also refreshes.
 */
package com.drarolia.consumer.membership

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText

import com.google.android.material.textfield.TextInputLayout
import com.google.common.collect.Lists
import com.drarolia.api.Api
import com.drarolia.api.ApiClient
import com.drarolia.api.ApiHandler
import com.drarolia.api.User
import com.drarolia.consumer.R
import com.drarolia.consumer.store.UiUtils
import com.drarolia.preferences.Storage
import com.drarolia.preferences.ZeelEndpoint
import com.drarolia.preferences.ZeelPreferences

import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import com.drarolia.analytics.ZeelAnalytics
import com.drarolia.consumer.ZeelApplication
import com.drarolia.consumer.data.ZeelAddress
import com.drarolia.consumer.data.ZeelCreditCard
import com.drarolia.consumer.data.ZeelInvitation
import com.drarolia.consumer.data.ZeelPerson
import com.drarolia.consumer.util.CrashlyticsUpdater

/**
 * Sign in
 *
 */
open class SignInActivity : UiActivity() {
    /**
     * Reports the sign-in button's id as this screen's call-to-action id.
     */
    override fun getCtaId(): Int {
        return ID_SIGN_IN
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)


        // Opened on top, so pressing back from the reset screen returns here.
        findViewById<View>(ID_RESET_PASSWORD_BUTTON).setOnClickListener {
            startActivity(Intent(this, ForgotPasswordActivity::class.java))
        }

        findViewById<View>(ID_CREATE_ACCOUNT_LINK).setOnClickListener {
            // finish() is called first so this screen leaves the back stack; the new activity
            // still starts because finishing only takes effect after the click handler returns.
            finish()
            startActivity(Intent(this, CreateAccountAcitivity::class.java))
        }

        findViewById<View>(ID_SIGN_IN).setOnClickListener {
            // signIn runs only when every validator attached below passes; otherwise nothing is
            // sent.
            if (isValidForAllValidators()) {
                signIn()
            }
        }

        findViewById<View>(ID_BACK).setOnClickListener { finish() }

        // The email must match EMAIL_VALIDATOR, while the password only needs to be non-empty;
        // each field is paired with its TextInputLayout.
        applyValidator(ID_EMAIL, R.id.emailLayout, EMAIL_VALIDATOR)
        applyValidator(ID_PASSWORD, R.id.passwordLayout, NON_EMPTY_VALIDATOR)

        UiUtils.addKeyboardHandler(this)

        // Restore saved email
        Storage.getInstance(this).getStr(PREF_USER_EMAIL)?.let {
            // getStr yields null when nothing is stored, so the field is then left as the layout
            // defines it.
            findViewById<EditText>(ID_EMAIL).setText(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so an endpoint change made while away shows when the user returns.
        setEndpointSelectorLabel()
    }

    /*
     * Sign in
     */
    private fun signIn() {
        // Hiding the panel stops a second tap from sending another request while one is pending;
        // onFinished reverses both visibility changes.
        findViewById<View>(ID_SIGN_IN_PANEL).visibility = View.GONE
        findViewById<View>(ID_PROGRESS).visibility = View.VISIBLE
        // Email and password are read from the fields at the moment of the call, untrimmed.
        Api.loginSimpleWithCards(email(), password(), object : ApiHandler(this) {
            public override fun response(r: com.drarolia.api.Response, data: String) {
                // Clear saved email if sign-in attempt was successful
                Storage.getInstance(this@SignInActivity).putStr(PREF_USER_EMAIL, null)
                // A successful login clears the pending forced-logout flag kept on
                // ZeelApplication.
                ZeelApplication.FORCED_LOGOUT_PENDING = false
                CrashlyticsUpdater.updateCrashlyticsUserIdentifierOnResponse(r)

                ZeelAnalytics.log("Login Success")

                val user = User.getUser()

                // Attributes are only set when the user has an email; the numeric id is sent as a
                // string under "member_id".
                SFMCSdk.requestSdk { sfmcSdk ->
                    sfmcSdk.identity.also { identity ->
                        if (user.hasEmailAddress()) {
                            identity.setProfileAttribute("email", user.email)
                            identity.setProfileAttribute("member_id", user.id.toString())
                        }
                    }
                }

                // Called last, after storage, analytics and SDK updates, so overrides see the
                // logged-in state.
                onUserLoggedIn()
            }

            // Fills the shared User from the response using the app's person, invitation, address
            // and card classes and saves it before returning true to ApiHandler.
            override fun loadCustomData(user: User, r: com.drarolia.api.Response): Boolean {
                user.loadFromJson(r, ZeelPerson::class.java, ZeelInvitation::class.java, ZeelAddress::class.java, ZeelCreditCard::class.java)
                user.save()
                return true
            }

            public override fun onFinished() {
                // Restores the form that signIn hid.
                findViewById<View>(ID_PROGRESS).visibility = View.GONE
                findViewById<View>(ID_SIGN_IN_PANEL).visibility = View.VISIBLE
            }
        })
    }

    /**
     * Open so subclasses can send the user elsewhere; by default it advances ProcessTracker with
     * USER_LOGGED_IN.
     */
    open fun onUserLoggedIn() {
        ProcessTracker.nextStep(this, Events.USER_LOGGED_IN)
    }

    fun email(): String {
        return findViewById<EditText>(ID_EMAIL).text.toString()
    }

    fun password(): String {
        return findViewById<EditText>(ID_PASSWORD).text.toString()
    }

    /**
     * Clears both errors first so messages from an earlier pass disappear, then checks every field
     * in one pass so all errors show at once. Example: an empty email with password "x" sets "This
     * field is required" on the email and returns false.
     */
    fun validate(): Boolean {
        var isValid = true

        findViewById<TextInputLayout>(R.id.emailLayout).error = null
        findViewById<TextInputLayout>(R.id.passwordLayout).error = null

        if (email().isEmpty()) {
            findViewById<TextInputLayout>(R.id.emailLayout).error = "This field is required"
            isValid = false
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email()).matches()) {
            findViewById<TextInputLayout>(R.id.emailLayout).error = "Invalid email address"
            isValid = false
        }


        if (password().isEmpty()) {
            findViewById<TextInputLayout>(R.id.passwordLayout).error = "This field is required"
            isValid = false
        }

        return isValid
    }


    fun showEndpointChooser() {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle("Select Endpoint")

        // A copy is built so the extra "Add Private" entry never touches the stored list.
        val endpoints: MutableList<ZeelEndpoint> = Lists.newArrayList()

        val storedEndpoints = ZeelPreferences.getAllEndpoints()
        storedEndpoints.forEach {
            endpoints.add(it)
        }
        // An anonymous ZeelEndpoint with only a name set, used purely as the final menu item.
        val addEndpointOption = object : ZeelEndpoint() {
            init {
                name = "Add Private"
            }
        }
        endpoints.add(addEndpointOption)

        val endpointOptions = arrayOfNulls<String>(endpoints.size)

        for (i in endpointOptions.indices) {
            val endpoint = endpoints[i]
            endpointOptions[i] = if (endpoint.name != null) endpoint.name else if (endpoint.url != null) endpoint.url else "?"
        }

        alertDialog.setItems(endpointOptions) { dialog, index ->
            run {
                // The "Add Private" entry is always last: with three stored endpoints the list has
                // four items and index 3 opens the hostname dialog.
                if (index == endpoints.size - 1) {
                    showPrivateEndpointChooser()
                } else {
                    Api.reset();

                    // The index matches getAllEndpoints order because the items were copied in
                    // that order.
                    ZeelPreferences.get().currentEndpointIndex = index
                    setEndpointSelectorLabel()

                    Api.reset();
                    ApiClient.reset();
                    // Saved user data is cleared and a temporary user created on the newly
                    // selected endpoint.
                    User.getUser().clearSavedUserData();
                    Api.createTempUser(baseContext)
                }
            }
        }
        val alert = alertDialog.create()
        alert.show()
    }

    fun setEndpointSelectorLabel() {
        val currentEndpoint = ZeelPreferences.getCurrentEndpoint(true)
        // The name is preferred; the url is shown only when the name is null.
        val currentEndpointText = if (currentEndpoint.name != null) currentEndpoint.name else currentEndpoint.url
        findViewById<Button>(R.id.selectEndpointButton).text = currentEndpointText
    }

    @SuppressLint("SetTextI18n")
    fun showPrivateEndpointChooser() {
        val input = EditText(this)
        input.setHint("Entering \"test\" willl use test.dev.backend.example")
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Enter Hostname")
        builder.setView(input)
        builder.setOnCancelListener { dialog: DialogInterface? -> }
        builder.setNegativeButton("Cancel") { dialog: DialogInterface, which: Int -> }
        builder.setPositiveButton("OK") { dialog: DialogInterface, which: Int ->
            val inputValue = input.text.toString()
            val endpoint = ZeelEndpoint()
            endpoint.url = inputValue
            if (!inputValue.startsWith("http")) {
                endpoint.url = "https://$inputValue.dev.backend.example"
            }
            // Marked private with auth headers before it is stored.
            endpoint.isPrivate = true
            endpoint.addAuthHeaders = true
            ZeelPreferences.get().addApiEndpoint(endpoint);
            // Selects the endpoint just added: the last of the built-in plus stored endpoints.
            ZeelPreferences.get().currentEndpointIndex = ZeelPreferences.getAllEndpoints().size - 1;

            // Unlike the chooser above, this path resets the clients but keeps the saved user data
            // and creates no temporary user.
            Api.reset();
            ApiClient.reset();

            setEndpointSelectorLabel()
        }
        builder.show()
    }

    companion object {
        /**
         * Aliases for layout ids used in onCreate, signIn and the field readers.
         */
        private const val ID_RESET_PASSWORD_BUTTON = R.id.forgotPassword
        private const val ID_CREATE_ACCOUNT_LINK = R.id.createAccountLink
        private const val ID_SIGN_IN = R.id.signInButton
        private const val ID_BACK = R.id.backButton
        private const val ID_EMAIL = R.id.email
        private const val ID_PASSWORD = R.id.password
        private const val ID_PROGRESS = R.id.progress
        private const val ID_SIGN_IN_PANEL = R.id.signInPanel

        /**
         * Key of the remembered email: read in onCreate to prefill the field and set to null after
         * a successful sign-in.
         */
        private const val PREF_USER_EMAIL = "user_email"
    }
}
