/*
 * Lets the user add, edit or delete a saved address, either by picking a place from the Google
 * Places autocomplete overlay or by typing street, unit, city, state and zip by hand. Intent
 * extras choose the mode: with none of ENTER_MANUALLY, IS_EDIT or IS_DELETE the screen runs in
 * simple view, and onCreate uses the extras to set up fields, labels and validators. The CTA
 * button calls saveAddress or deleteAddress, which send the request through Api with an ApiHandler
 * callback. After a new address is saved, it is found by comparing the user's address lists,
 * stored in ProcessTracker, and ProcessTracker.nextStep moves the flow on.
 * ProcessTracker.prevEditAddressActivity is shared between screens: a simple-view screen registers
 * itself before opening a manual-entry copy, and that copy finishes it after a successful save.
 */
package com.drarolia.consumer.membership

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.android.material.textfield.TextInputLayout
import com.drarolia.api.Api
import com.drarolia.api.ApiHandler
import com.drarolia.api.Response
import com.drarolia.api.User
import com.drarolia.consumer.R
import com.drarolia.consumer.data.ZeelAddress
import com.drarolia.consumer.store.AddLocationActivity
import com.drarolia.consumer.store.UiUtils

/**
 * The open methods are hooks a subclass can override, and onCreate skips the mailing-address
 * checkbox setup when the instance is an AddLocationActivity.
 */
open class EditAddressActivity: UiActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address)
        // In simple view the address field has no key listener, so it cannot be typed into, and
        // tapping it or its layout opens the Places overlay instead. The city, state and zip block
        // is hidden, so only the address and unit fields show.
        if(isSimpleView()) {
            findViewById<View>(R.id.additionalAddressFields).visibility = View.GONE

            findViewById<EditText>(R.id.address).keyListener = null
            findViewById<View>(R.id.addressLayout).setOnClickListener { startAutocomplete() }
            findViewById<View>(R.id.address).setOnClickListener { startAutocomplete() }

            // Unit number is the last visible field in simple view, so its IME action is Done. In
            // manual view it is Next, so the keyboard moves on to city.
            findViewById<EditText>(R.id.unitNumber).setSingleLine()
            findViewById<EditText>(R.id.unitNumber).imeOptions = EditorInfo.IME_ACTION_DONE

        } else {
            val enterManually = intent.hasExtra(ENTER_MANUALLY)
            // The "can't find address" link is hidden in manual modes because the user is already
            // typing the address.
            findViewById<View>(R.id.cantFindAddress).visibility = View.GONE
            findViewById<EditText>(R.id.unitNumber).setSingleLine()
            findViewById<EditText>(R.id.unitNumber).imeOptions = EditorInfo.IME_ACTION_NEXT
        }
        findViewById<View>(R.id.cantFindAddress).setOnClickListener {
            onCantFindAddressClicked()
        }

        if(intent.hasExtra(AddressListActivity.IS_MAILING_ADDRESS)) {
            findViewById<TextView>(R.id.title).text = "Mailing Address"
            findViewById<TextView>(R.id.subtitle).text = "Provide a mailing address to receive future membership perk items. Please ensure packages can  be accepted at this location"
        }

        if(intent.hasExtra(IS_EDIT)) {
            findViewById<Button>(R.id.ctaButton).text = "Save"
        }
        // Delete mode also hides the link, since the fields only display the address being
        // removed.
        if(intent.hasExtra(IS_DELETE)) {
            findViewById<Button>(R.id.ctaButton).text = "Delete"
            findViewById<View>(R.id.cantFindAddress).visibility = View.GONE
        }

        // The request is asynchronous, so the shipping flag below is set as soon as the request is
        // sent, not after it succeeds. For a new non-mailing address, an unchecked box sets
        // askForShippingAddress to true.
        findViewById<Button>(R.id.ctaButton).setOnClickListener {
            if(intent.hasExtra(IS_EDIT)) {
                saveAddress()
            } else if(intent.hasExtra(IS_DELETE)) {
                deleteAddress()
            } else {
                saveAddress()
            }
            if(!intent.hasExtra(AddressListActivity.IS_MAILING_ADDRESS) && !intent.hasExtra(IS_EDIT)) {
                ProcessTracker.askForShippingAddress = !findViewById<CheckBox>(R.id.mailingAddressCheckbox).isChecked
            }
        }

        findViewById<View>(R.id.cancelButton).setOnClickListener { finish() }

        // An ADDRESS extra means an existing address is being edited or deleted. The heading is
        // hidden and the full field block is shown, and mAddress holds the passed object, which
        // saveAddress later mutates and sends. The cast throws if the extra is not a ZeelAddress.
        if (intent.hasExtra(ADDRESS)) {
            findViewById<View>(R.id.title).visibility = View.GONE
            findViewById<View>(R.id.subtitleLayout).visibility = View.GONE
            findViewById<View>(R.id.additionalAddressFields).visibility = View.VISIBLE
            mAddress = intent.getSerializableExtra(ADDRESS) as ZeelAddress
        } else {
            mAddress = null
        }
        // mAddress must be set before setViewForData, which returns early when it is null.
        // Validators are attached after the fields are filled.
        setViewForData()
        adjustCreateAccountButtonText()

        validatorSetup()

        UiUtils.addKeyboardHandler(this)

        if(this !is AddLocationActivity) {
            if(intent.hasExtra(AddressListActivity.IS_MAILING_ADDRESS)) {
                findViewById<TextView>(R.id.title).text = "Mailing Address"
                findViewById<TextView>(R.id.subtitle).text = "Provide a mailing address to receive future membership perk items. Please ensure packages can  be accepted at this location"
            }

            // The checkbox is offered only when adding an ordinary address without the checkbox
            // being disabled. It starts checked, and unchecking it relabels createAccountButton to
            // "Continue to Mailing Address".
            if(!intent.hasExtra(AddressListActivity.IS_MAILING_ADDRESS) && !intent.hasExtra(DISABLE_BOTTOM_CHECKBOX) && !intent.hasExtra(IS_EDIT) && !intent.hasExtra(IS_DELETE)) {
                findViewById<View>(R.id.mailingAddressCheckboxLayout).visibility = View.VISIBLE
                findViewById<Button>(R.id.createAccountButton).text = "Continue"
                findViewById<CheckBox>(R.id.mailingAddressCheckbox).isChecked = true
                findViewById<CheckBox>(R.id.mailingAddressCheckbox).setOnCheckedChangeListener { compoundButton, checked ->
                    findViewById<Button>(R.id.createAccountButton).text = if(!checked) "Continue to Mailing Address" else "Continue"
                }
            }
        }
    }

    /**
     * Runs after the extras-based labels are set, so in the SELECTING_ADDRESS_WITH_EMPTY_ADDRESSES
     * state "Save And Continue" replaces "Save" or "Delete".
     */
    open fun adjustCreateAccountButtonText() {
        if(ProcessTracker.currentState == State.SELECTING_ADDRESS_WITH_EMPTY_ADDRESSES) {
            findViewById<Button>(R.id.ctaButton).text = "Save And Continue"
        }
    }

    /**
     * Registers this screen so that onAddressSaved on the manual screen can finish it. The mailing
     * and checkbox extras are forwarded so the manual screen keeps the same mode.
     */
    open fun onCantFindAddressClicked() {
        ProcessTracker.prevEditAddressActivity = this
        val intent = Intent(this, EditAddressActivity::class.java)
        intent.putExtra(ENTER_MANUALLY, true)
        if(getIntent().hasExtra(AddressListActivity.IS_MAILING_ADDRESS)) {
            intent.putExtra(AddressListActivity.IS_MAILING_ADDRESS, true)
        }
        if(getIntent().hasExtra(DISABLE_BOTTOM_CHECKBOX)) {
            intent.putExtra(DISABLE_BOTTOM_CHECKBOX, true)
        }
        startActivity(intent)
    }

    /**
     * City, state and zip are checked only in manual modes, because simple view hides them and
     * would otherwise always fail validation.
     */
    private fun validatorSetup() {
        applyValidator(R.id.address, R.id.addressLayout, NON_EMPTY_VALIDATOR)
        if(!isSimpleView()) {
            applyValidator(R.id.city, R.id.cityLayout, NON_EMPTY_VALIDATOR)
            applyValidator(R.id.state, R.id.stateLayout, NON_EMPTY_VALIDATOR)
            applyValidator(R.id.zip, R.id.zipLayout, NON_EMPTY_VALIDATOR)
        }
    }

    /**
     * Example: an intent carrying only IS_MAILING_ADDRESS gives simple view, while adding
     * ENTER_MANUALLY gives the full form.
     */
    private fun isSimpleView(): Boolean {
        return !intent.hasExtra(ENTER_MANUALLY) && !intent.hasExtra(IS_EDIT) && !intent.hasExtra(IS_DELETE)
    }

    /**
     * Runs on every resume. A simple-view screen clears the shared reference when it returns to
     * the front, for example after the manual screen is cancelled, so a later save does not finish
     * it. Manual screens leave the reference in place so their launcher is still closed after a
     * save.
     */
    open fun setPrevActivityInOnResume() {
        if(!intent.hasExtra(ENTER_MANUALLY)) {
            ProcessTracker.prevEditAddressActivity = null
        }
    }

    override fun onResume() {
        super.onResume()
        setPrevActivityInOnResume()
    }

    companion object {
        /**
         * Matched in onActivityResult to recognise the Places result.
         */
        val AUTOCOMPLETE_REQUEST_CODE = 10001
        val ENTER_MANUALLY = "enterManually"
        val IS_EDIT = "is_edit"
        val IS_DELETE = "is_delete"
        val DISABLE_BOTTOM_CHECKBOX = "disableBottomCheckbox"
        val ADDRESS = "address"

        /**
         * Copies only address1, address2, city, zip and state into a fresh ZeelAddress, so name,
         * id and any other fields keep their defaults.
         */
        fun cloneAddress(address: ZeelAddress): ZeelAddress {
            val clonedAddress = ZeelAddress()
            clonedAddress.address1 = address.address1
            clonedAddress.address2 = address.address2
            clonedAddress.city = address.city
            clonedAddress.zip = address.zip
            clonedAddress.state = address.state
            return clonedAddress
        }
    }


    /**
     * Address passed in the ADDRESS extra, or null when a new one is being added.
     */
    var mAddress: ZeelAddress? = null

    fun address(): String {
        return findViewById<EditText>(R.id.address).text.toString()
    }
    fun unitNumber(): String {
        return findViewById<EditText>(R.id.unitNumber).text.toString()
    }
    fun city(): String {
        return findViewById<EditText>(R.id.city).text.toString()
    }
    fun state(): String {
        return findViewById<EditText>(R.id.state).text.toString()
    }
    fun zip(): String {
        return findViewById<EditText>(R.id.zip).text.toString()
    }

    /**
     * Nothing is filled when adding. Simple view shows shortAddress() plus the unit, manual view
     * fills each field, and delete mode disables every input so the address is shown read-only.
     */
    private fun setViewForData() {
        val model = mAddress ?: return
        val simpleView = isSimpleView()
        findViewById<View>(R.id.cantFindAddress).visibility = if(simpleView) View.VISIBLE else View.GONE
        findViewById<View>(R.id.additionalAddressFields).visibility = if(!simpleView) View.VISIBLE else View.GONE

        if(intent.hasExtra(IS_DELETE)) {
            findViewById<EditText>(R.id.address).isEnabled = false
            findViewById<EditText>(R.id.unitNumber).isEnabled = false
            findViewById<EditText>(R.id.city).isEnabled = false
            findViewById<EditText>(R.id.state).isEnabled = false
            findViewById<EditText>(R.id.zip).isEnabled = false
        }

        if(!simpleView) {
            findViewById<EditText>(R.id.address).setText(model.address1)
            findViewById<EditText>(R.id.unitNumber).setText(model.address2)
            findViewById<EditText>(R.id.city).setText(model.city)
            findViewById<EditText>(R.id.state).setText(model.state)
            findViewById<EditText>(R.id.zip).setText(model.zip)
        } else {
            findViewById<EditText>(R.id.address).setText(model.shortAddress())
            findViewById<EditText>(R.id.unitNumber).setText(model.address2)
        }
    }

    /**
     * Clears the old error first so a field that is now filled loses its message. Only zero-length
     * text counts as empty, so a single space passes.
     */
    fun validateField(fieldId: Int, containerLayout: Int) {
        findViewById<TextInputLayout>(containerLayout).error = null
        val text = findViewById<EditText>(fieldId).text.toString()
        if (text.isEmpty()) {
            findViewById<TextInputLayout>(containerLayout).error =
                "This field is required"
        }
    }

    fun validate(): Boolean {
        return isValidForAllValidators()
    }

    override fun getCtaId(): Int {
        return R.id.ctaButton
    }

    /**
     * When editing, mAddress is reused so the same object, with its existing data, is sent back.
     * New addresses are named "Home".
     */
    private fun saveAddress() {
        if (!validate()) return
        val address = mAddress ?: ZeelAddress()
        if(mAddress == null) {
            address.name = "Home"
        }

        address.address1 = address()
        // The field shows "street, city, state" after autocomplete, so the stored street-only line
        // replaces it. Example: the field reads "12 Main St, Springfield, IL", and address1
        // becomes "12 Main St".
        addressLineFromAutocomplete?.let {
            address.address1 = it
        }
        address.address2 = unitNumber()
        address.city = city()
        address.state = state()
        address.zip = zip()

        // Snapshot taken before the request so the response handler can spot which entry is new.
        val oldAddresses = User.getUser().allAddresses

        findViewById<ProgressBar>(R.id.progressIndicator).visibility = View.VISIBLE
        Api.saveAddress(address, object : ApiHandler(this) {
            override fun response(response: Response, responseBody: String) {
                // Only when adding: the new address is the first entry in the user's current list
                // whose id was absent from the snapshot, or null if every id was already there.
                // Edits leave the current selection unchanged.
                if(!intent.hasExtra(ADDRESS)) {
                    val newAddress = User.getUser().allAddresses.firstOrNull { u ->
                        oldAddresses.none { o -> u.id == o.id }
                    }
                    setAddressInProcessTracker(newAddress)
                }
                onAddressSaved()
            }

            override fun onFinished() {
                findViewById<ProgressBar>(R.id.progressIndicator).visibility = View.GONE
        }})
    }

    /**
     * In mailing mode the address becomes the shipping address. Otherwise it becomes the selected
     * address and also fills the shipping slot when that slot is still empty, so one address can
     * cover both.
     */
    open fun setAddressInProcessTracker(newAddress: ZeelAddress?) {
        if(intent.hasExtra(AddressListActivity.IS_MAILING_ADDRESS)) {
            ProcessTracker.selectedShippingAddress = newAddress
        } else {
            ProcessTracker.selectedAddress = newAddress
            if(ProcessTracker.selectedShippingAddress == null) {
                ProcessTracker.selectedShippingAddress = newAddress
            }
        }
    }

    /**
     * Finishes the simple-view screen registered by onCantFindAddressClicked and ignores any
     * exception from doing so. The result is then set to RESULT_OK and ProcessTracker picks the
     * next screen.
     */
    open fun onAddressSaved() {
        ProcessTracker.prevEditAddressActivity?.let {
            try { it.finish() } catch (e: Exception) { }
        }
        setResult(RESULT_OK)
        ProcessTracker.nextStep(this, Events.NEW_ADDRESS_SUCCESSFULLY_SAVED)
    }

    /**
     * Deletes the object read straight from the ADDRESS extra, not mAddress, and closes the screen
     * when a response arrives.
     */
    private fun deleteAddress() {
        val address = intent.getSerializableExtra(ADDRESS) as ZeelAddress

        findViewById<ProgressBar>(R.id.progressIndicator).visibility = View.VISIBLE
        Api.deleteAddress(address, object : ApiHandler(this) {
            override fun response(response: Response, responseBody: String) {
                finish()
            }

            override fun onFinished() {
                findViewById<ProgressBar>(R.id.progressIndicator).visibility = View.GONE
        }

            override fun isSimpleRequest(): Boolean {
                return true
            }
        })
    }

    /**
     * Street-only line built from the last Places result, or null until a place has been picked.
     */
    var addressLineFromAutocomplete: String? = null

    /**
     * Only the autocomplete request code is handled, and a non-OK result leaves the fields as they
     * were.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {

            AUTOCOMPLETE_REQUEST_CODE -> {
                if (resultCode == RESULT_OK) {
                    val place = Autocomplete.getPlaceFromIntent(data!!)
                    var streetNumber: String? = null
                    var streetName: String? = null
                    var city: String? = null
                    var state: String? = null
                    var zip: String? = null
                    // Each component is classified by its first type only. Locality always sets
                    // city, while sublocality_level_1 sets it only while city is still null, so
                    // locality wins whichever comes first.
                    for (addressComponent in place.getAddressComponents()!!.asList()) {
                        val component = addressComponent.shortName
                        if(addressComponent.types.size > 0) {
                            val addressComponentType = addressComponent.types[0]
                            if (addressComponentType == "street_number") {
                                streetNumber = component
                            }
                            if (addressComponentType == "route") {
                                streetName = component
                            }
                            if (addressComponentType == "locality") {
                                city = component
                            }
                            if (addressComponentType == "sublocality_level_1" && city == null) {
                                city = component
                            }
                            if (addressComponentType == "postal_code") {
                                zip = component
                            }
                            if (addressComponentType == "administrative_area_level_1") {
                                state = component
                            }
                        }
                    }

                    // Example: number "12" and route "Main St" give "12 Main St". Either part
                    // alone is used as is, and neither gives an empty string.
                    var addressString = ""
                    if (streetNumber != null) {
                        addressString += streetNumber
                    }
                    if (streetName != null) {
                        if (addressString.isNotEmpty()) addressString += " "
                        addressString += streetName
                    }

                    addressLineFromAutocomplete = addressString

                    findViewById<EditText>(R.id.address).setText("$addressString, $city, $state")
                    findViewById<EditText>(R.id.state).setText(state)
                    findViewById<EditText>(R.id.city).setText(city)
                    findViewById<EditText>(R.id.zip).setText(zip)
                }
            }
        }
    }

    /**
     * Opens the overlay. The chosen place comes back to onActivityResult under
     * AUTOCOMPLETE_REQUEST_CODE, and ADDRESS_COMPONENTS must stay in the field list because that
     * handler reads the components.
     */
    private fun startAutocomplete() {
        // Set the fields to specify which types of place data to return.
        val fields = listOf(
            Place.Field.ID,
            Place.Field.NAME,
            Place.Field.ADDRESS_COMPONENTS,
        )

        startActivityForResult(
            Autocomplete.IntentBuilder(
                AutocompleteActivityMode.OVERLAY, fields)
                .build(this),
            AUTOCOMPLETE_REQUEST_CODE
        )
    }
}
