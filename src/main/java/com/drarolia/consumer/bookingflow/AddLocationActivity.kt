/*
 * Lets the user add, edit or delete an address in the booking flow and, after a successful save,
 * passes the saved address to BookingFlowProcessTracker and moves the flow on. The mode depends
 * only on which intent extras are present. With none of ENTER_MANUALLY, IS_EDIT or IS_DELETE, the
 * screen is the "simple" autocomplete form; otherwise it is the full manual form with city, state
 * and zip. Input comes from typed fields, from Places autocomplete through
 * processPlaceFromAutocomplete, and from the notes screen through onActivityResult. saveAddress
 * merges these into a ZeelAddress and calls delete, the parking-rules lookup or save, and when an
 * existing location is edited, Back compares the fields with a snapshot.
 */
package com.drarolia.consumer.bookingflow

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.common.base.Strings
import com.drarolia.api.Api
import com.drarolia.api.Api2
import com.drarolia.api.ApiHandler
import com.drarolia.api.Response
import com.drarolia.api.User
import com.drarolia.consumer.R
import com.drarolia.consumer.data.ZeelAddress
import com.drarolia.consumer.membership.GenericScreenActivity
import com.drarolia.consumer.membership.SegmentedControl
import com.drarolia.consumer.store.UiUtils

class AddLocationActivity: GenericScreenActivity() {

    /**
     * Extras are tested with hasExtra throughout, so a flag counts as set whenever its key is
     * present, whatever value it carries.
     */
    companion object {
        val ENTER_MANUALLY = "isManual"
        /**
         * Request codes tell apart the three results handled in onActivityResult; the two notes
         * codes store the returned notes the same way and differ only in which flow opened the
         * notes screen.
         */
        val AUTOCOMPLETE_REQUEST_CODE = 10001

        val ADD_LOCATION_NOTES_REQUEST_CODE = 10002
        val ADD_REQUIRED_LOCATION_NOTES_REQUEST_CODE = 10003
        val IS_DELETE = "isDelete"
        val IS_EDIT = "isEdit"
        val LOCATION = "location"
        val IS_MAILING_ADDRESS_SCREEN = "isShippingAddressScreen"
    }

    /**
     * Notes returned by the notes screen. When non-null, they take precedence over the passed-in
     * location's parking notes in onAddNotesClicked, onResume and saveAddress.
     */
    var locationNotesFromActivity: String? = null
    /**
     * Street line ("number route") built from the last autocomplete pick. When set, saveAddress
     * uses it as address1 instead of the address field's text, which also contains city and state.
     */
    var addressLineFromAutocomplete: String? = null
    /**
     * Snapshot of tracked field values keyed by view id, filled by addViewForTracking and compared
     * by hasFormDataChanged. It stays empty unless an existing location is shown in the manual
     * form.
     */
    val formData = mutableMapOf<Int, Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // In the simple view the address field cannot be typed into, because its key listener is
        // removed, and a tap opens Places autocomplete instead; the manual form hides the
        // autocomplete field.
        if (!isSimpleView()) {
            if (intent.hasExtra(ENTER_MANUALLY)) {
                findViewById<TextView>(R.id.doThis).text = "Enter Manually"
            }
            findViewById<View>(R.id.autocompleteAddressField).visibility = View.GONE
        } else {
            findViewById<View>(R.id.additionalAddressFields).visibility = View.GONE
            findViewById<EditText>(R.id.address).keyListener = null
            findViewById<View>(R.id.address).setOnClickListener { startAutocomplete() }

        }

        findViewById<LinearLayout>(R.id.cantFindAddress).setOnClickListener { onCantFindAddressClicked() }
        findViewById<RelativeLayout>(R.id.isHotelLayout).visibility = if (isSimpleView()) View.GONE else View.VISIBLE

        // The simple view validates only the address field; the manual form also requires city,
        // state and zip to be non-empty.
        validatorSetup()

        findViewById<LinearLayout>(R.id.addNotes).setOnClickListener { onAddNotesClicked() }
        // Editing or deleting an existing location fills the form from the passed ZeelAddress
        // before the back handler and table listener below are attached.
        if (intent.hasExtra(LOCATION)) {
            findViewById<View>(R.id.additionalAddressFields).visibility = View.VISIBLE
            setViewForData()
        }

        // Mailing addresses skip stairs, tables, hotel and notes; saveAddress skips floor and
        // table count for the same extra.
        if (intent.hasExtra(IS_MAILING_ADDRESS_SCREEN)) {
            findViewById<SegmentedControl>(R.id.numStairs).visibility = View.GONE
            findViewById<SegmentedControl>(R.id.numTables).visibility = View.GONE
            findViewById<CheckBox>(R.id.isHotel).visibility = View.GONE
            findViewById<TextView>(R.id.numTablesLabel).visibility = View.GONE
            findViewById<TextView>(R.id.numbStairsLabel).visibility = View.GONE
            findViewById<LinearLayout>(R.id.addNotes).visibility = View.GONE
            findViewById<TextView>(R.id.hoteLabel).visibility = View.GONE
        }

        UiUtils.addKeyboardHandler(this)
        // When an existing location is opened, the keyboard starts hidden.
        if (intent.hasExtra(LOCATION)) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        }

        // Only screens opened with an existing location intercept Back to offer saving; with no
        // snapshot, hasFormDataChanged is false and Back simply finishes.
        if (intent.hasExtra(LOCATION)) {
            findViewById<ImageView>(R.id.backButton).setOnClickListener {
                if (hasFormDataChanged()) {
                    showDataChangedDialog()
                    return@setOnClickListener
                } else {
                    finish()
                }
            }
        }

        // This is assigned after setViewForData has preselected the stored table count, so that
        // preselection happens before the callback is attached. Only a choice above zero opens the
        // drawer: index 1 reads "1 massage table" and any larger index reads "2 massage tables".
        findViewById<SegmentedControl>(R.id.numTables).onItemSelectedAfterInit = {
            if (it > 0) {
                val firstPart = "You have ${if (it == 1) "1 massage table" else "2 massage tables"}"
                val secondPart = "Great! Since you have ${if (it == 1) "1 massage table" else "2 massage tables"} at your location, ${
                    if (BookingFlowProcessTracker.bookingStretch) {
                        "the stretch pro will stretch you on a table instead of a mat."
                    } else {
                        "the therapist will not need to bring a table to your appointment."
                    }
                }"
                CustomDrawerUtils.showDrawerBottomAligned(this, R.drawable.therapistbringstable_3x, firstPart, secondPart, "Confirm", true)
            }
        }
    }

    /**
     * The current screen is stored so that, once the manual screen saves successfully, it can
     * close this one too. The mailing-address flag is carried over so the manual form hides the
     * same sections.
     */
    private fun onCantFindAddressClicked() {
        BookingFlowProcessTracker.prevAddLocationActivity = this
        val intent = Intent(this, AddLocationActivity::class.java).apply {
            putExtra(ENTER_MANUALLY, true)
            if (this@AddLocationActivity.intent.hasExtra(IS_MAILING_ADDRESS_SCREEN)) {
                putExtra(IS_MAILING_ADDRESS_SCREEN, true)
            }
        }
        startActivity(intent)
    }

    /**
     * The edited location's stored parking notes are put first and then overwritten by notes
     * already returned in this session, so the notes screen opens with the latest text.
     */
    private fun onAddNotesClicked() {
        val intent = Intent(this, AddLocationNotesActivity::class.java).apply {
            if (this@AddLocationActivity.intent.hasExtra(LOCATION)) {
                val address = this@AddLocationActivity.intent.getSerializableExtra(LOCATION) as ZeelAddress
                putExtra(AddLocationNotesActivity.NOTES_KEY, address.parking)
            }
            locationNotesFromActivity?.let {
                putExtra(AddLocationNotesActivity.NOTES_KEY, locationNotesFromActivity)
            }
        }
        startActivityForResult(intent, ADD_LOCATION_NOTES_REQUEST_CODE)
    }

    /**
     * A place picked on another screen is applied once and cleared, so a later resume does not
     * apply it again. The notes header then reflects either returned notes or the location's
     * stored parking notes. Hiding the progress bar here also clears it when the required-notes
     * screen returns during saveAddress.
     */
    override fun onResume() {
        super.onResume()
        BookingFlowProcessTracker.placeFromZipViewActivityAutocomplete?.let {
            processPlaceFromAutocomplete(it)
            BookingFlowProcessTracker.placeFromZipViewActivityAutocomplete = null
        }
        val address = intent.getSerializableExtra(LOCATION)?.run { this as ZeelAddress } ?: ZeelAddress()
        locationNotesFromActivity?.let { address.parking = locationNotesFromActivity }
        if (!Strings.isNullOrEmpty(address.parking)) {
            findViewById<TextView>(R.id.locationNotesHeader).text = "Edit Parking and Location Notes"
            findViewById<ImageView>(R.id.addNotesPlusIcon).visibility = View.GONE
            findViewById<ImageView>(R.id.editNotesPencilIcon).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.locationNotesHeader).text = "Any parking and location notes?"
            findViewById<ImageView>(R.id.addNotesPlusIcon).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.editNotesPencilIcon).visibility = View.GONE
        }

        findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
    }

    /**
     * "Yes" saves without the parking-rules lookup, since saveAddress defaults
     * checkForParkingRequired to false; "No" discards the changes by closing the screen.
     */
    fun showDataChangedDialog() {
        AlertDialog.Builder(this)
                .setTitle("Would you like to save your changes?")
                .setPositiveButton("Yes") { _, _ ->
                    saveAddress()
                }
                .setNegativeButton("No") { _, _ ->
                    finish()
                }.create().show()

    }

    override fun useCustomFooter(): Boolean {
        return !isSimpleView()
    }

    /**
     * ADDRESS_COMPONENTS is requested because processPlaceFromAutocomplete reads that field with a
     * non-null assertion.
     */
    private fun startAutocomplete() {
        val neededInfo = listOf(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS_COMPONENTS, Place.Field.LAT_LNG)
        val intent = Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, neededInfo).build(this)

        startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE)
    }

    /**
     * Only the first type of each address component is examined. "locality" always sets the city,
     * while "sublocality_level_1" sets it only when no city was found earlier in the list, so a
     * later locality replaces it. For components "12" (street_number) and "Main St" (route), the
     * street line is "12 Main St"; with only a route, it is just the route.
     */
    fun processPlaceFromAutocomplete(place: Place) {
        var streetNumber: String? = null
        var route: String? = null
        var city: String? = null
        var state: String? = null
        var zip: String? = null

        place.addressComponents!!.asList().forEach {
            val shortName = it.shortName
            if (it.types.size > 0) {
                val type = it.types[0]
                if (type == "street_number") {
                    streetNumber = shortName
                }
                if (type == "route") {
                    route = shortName
                }
                if (type == "locality") {
                    city = shortName
                }
                if (type == "sublocality_level_1" && city == null) {
                    city = shortName
                }
                if (type == "postal_code") {
                    zip = shortName
                }
                if (type == "administrative_area_level_1") {
                    state = shortName
                }

            }
        }

        var addressLine = ""

        streetNumber?.let { addressLine += it }
        route?.let {
            if (addressLine.isNotEmpty()) {
                addressLine += " "
            }
            addressLine += it
        }

        addressLineFromAutocomplete = addressLine

        // The address field shows street, city and state together, which is why saveAddress
        // prefers addressLineFromAutocomplete for address1.
        findViewById<EditText>(R.id.address).setText("$addressLine, $city, $state")
        findViewById<EditText>(R.id.state).setText(state)
        findViewById<EditText>(R.id.city).setText(city)
        findViewById<EditText>(R.id.zip).setText(zip)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ADD_LOCATION_NOTES_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            locationNotesFromActivity = data?.getStringExtra(AddLocationNotesActivity.NOTES_KEY)
        }

        // After required notes come back, nothing saves automatically; the next CTA press finds
        // non-empty parking notes and skips the parking lookup.
        if (requestCode == ADD_REQUIRED_LOCATION_NOTES_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            locationNotesFromActivity = data?.getStringExtra(AddLocationNotesActivity.NOTES_KEY)
        }

        if (requestCode == AUTOCOMPLETE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val place = Autocomplete.getPlaceFromIntent(data!!)
            processPlaceFromAutocomplete(place)
        }

    }
    /**
     * Delete takes precedence over edit when both extras are present.
     */
    override fun getCtaLabel(): String {
        return if (intent.hasExtra(IS_DELETE)) {
            "Delete"
        } else if (intent.hasExtra(IS_EDIT)) {
            "Update"
        } else {
            "Continue"
        }
    }

    override fun getHeaderText(): String {
        return if (intent.hasExtra(LOCATION)) {
            "Edit Location"
        } else {
            if (isSimpleView()) "Add Location" else "Enter Address Manually"
        }
    }

    override fun getSubtitleText(): String {
        return if (intent.hasExtra(IS_MAILING_ADDRESS_SCREEN)) {
            "Provide a mailing address to receive future membership perk items. Please ensure packages can " +
                    " be accepted at this location."
        } else {
            "Address where your massage will take place."
        }

    }

    /**
     * The simple view means none of the manual, edit or delete extras is present; the layout,
     * validators, footer and header text all depend on this.
     */
    private fun isSimpleView(): Boolean {
        return !(intent.hasExtra(ENTER_MANUALLY) || intent.hasExtra(IS_EDIT) || intent.hasExtra(IS_DELETE))
    }

    private fun validatorSetup() {
        applyValidator(R.id.address, R.id.addressLayout, NON_EMPTY_VALIDATOR)
        if (!isSimpleView()) {
            applyValidator(R.id.city, R.id.cityLayout, NON_EMPTY_VALIDATOR)
            applyValidator(R.id.state, R.id.stateLayout, NON_EMPTY_VALIDATOR)
            applyValidator(R.id.zip, R.id.zipLayout, NON_EMPTY_VALIDATOR)
        }
    }
    override fun getInnerLayoutID(): Int {
        return R.layout.add_location_activity
    }

    override fun getCtaId(): Int {
        return R.id.save
    }

    override fun onCtaClicked() {
        saveAddress(true)
    }

    /**
     * Called with true from the CTA, and with false from the change dialog and after the parking
     * lookup. Nothing is read or sent unless every applied validator passes. Form values are
     * written onto the passed-in location, or onto a new ZeelAddress named "Home", and then one
     * request follows: delete, the parking-rules lookup or save.
     */
    fun saveAddress(checkForParkingRequired: Boolean = false) {

        if (!isValidForAllValidators()) {
            return
        }

        val address = intent.getSerializableExtra(LOCATION)?.run { this as ZeelAddress } ?: ZeelAddress()
        if (intent.getSerializableExtra(LOCATION) == null) {
            address.name = "Home"
        }
        address.address1 = findViewById<EditText>(R.id.address).text.toString()
        addressLineFromAutocomplete?.let {
            address.address1 = addressLineFromAutocomplete
        }
        address.address2 = findViewById<EditText>(R.id.unitNumber).text.toString()
        address.city = findViewById<EditText>(R.id.city).text.toString()
        address.state = findViewById<EditText>(R.id.state).text.toString()
        address.zip = findViewById<EditText>(R.id.zip).text.toString()

        // A checked hotel box is stored as category id "1"; an unchecked box sets the category to
        // an empty string.
        if (findViewById<CheckBox>(R.id.isHotel).isChecked) {
            address.address_category_id = "1"
        } else {
            address.address_category_id = ""
        }
        if (!intent.hasExtra(IS_MAILING_ADDRESS_SCREEN)) {
            // Stair indexes 0 and 1 map directly and any other index maps to floor 2. Table count
            // is set only for indexes 0 to 2, so any other index keeps the address's existing
            // value.
            when (findViewById<SegmentedControl>(R.id.numStairs).getSelectedItemIndex()) {
                0 -> address.floor = 0
                1 -> address.floor = 1
                else -> address.floor = 2
            }

            when (findViewById<SegmentedControl>(R.id.numTables).getSelectedItemIndex()) {
                0 -> address.table_count = 0
                1 -> address.table_count = 1
                2 -> address.table_count = 2
            }
        }
        locationNotesFromActivity?.let { address.parking = locationNotesFromActivity }

        // The address list is taken before the request so the save response can tell which address
        // is new.
        val currentAddresses = User.getUser().getAllAddresses()
        findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE

        // Delete sends the address as built from the form and finishes without setting a result or
        // moving the flow on.
        if (intent.hasExtra(IS_DELETE)) {
            Api.deleteAddress(address, object : ApiHandler(this@AddLocationActivity) {

                override fun response(response: Response?, responseBody: String?) {

                }

                override fun onFinished() {
                    findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                    finish()
                }

                override fun isSimpleRequest(): Boolean {
                    return true
                }
            })
            return
        }

        // If there are no notes yet, the zip's parking rules decide. When notes are required, the
        // notes screen opens and saving waits for another CTA press; otherwise saveAddress runs
        // again with the check off and rereads the form.
        if (checkForParkingRequired && Strings.isNullOrEmpty(address.parking)) {
            Api2.getLocationParking(address.zip, object : ApiHandler(this@AddLocationActivity) {
                override fun response(response: Response?, responseBody: String?) {

                    if (response?.parking?.info_required == true) {
                        startActivityForResult(Intent(this@AddLocationActivity, AddLocationNotesActivity::class.java), ADD_REQUIRED_LOCATION_NOTES_REQUEST_CODE)
                    } else {
                        saveAddress(false)
                    }
                }
            })
            return
        }

        Api.saveAddress(address, object : ApiHandler(this@AddLocationActivity) {

            override fun response(response: Response, responseBody: String) {
                var updatedAddress: ZeelAddress? = null
                // the saved address is the first one that was not in the list before saving
                for (candidateAddress in User.getUser().getAllAddresses()) {
                    // An address counts as the saved one when its id was absent from the snapshot
                    // taken before the request; if ids did not change when editing, the edited
                    // address is taken from the refreshed list by its id instead.
                    if (currentAddresses.find { address -> address.id == candidateAddress.id } == null) {
                        updatedAddress = candidateAddress
                        break
                    }
                }
                // When editing produced no new id, the refreshed entry with the same id is used,
                // falling back to the locally built address. For a new address with no new id, the
                // tracker receives null.
                if (updatedAddress == null && this@AddLocationActivity.intent.hasExtra(LOCATION)) {
                    updatedAddress = User.getUser().getAllAddresses().find { it.id == address.id } ?: address
                }
                // The chosen address becomes both the tracker's selected address and the current
                // order's address, if an order exists.
                BookingFlowProcessTracker.selectedAddress = updatedAddress
                BookingFlowProcessTracker.getOrder()?.address = updatedAddress
                // Any exception from setting the result, closing the earlier screen or moving the
                // flow on is caught and ignored here.
                try {
                    setResult(Activity.RESULT_OK)
                    BookingFlowProcessTracker.prevAddLocationActivity?.finish()
                    BookingFlowProcessTracker.nextStep(this@AddLocationActivity, Events.NEW_ADDRESS_SUCCESSFULLY_SAVED)
                } catch (e: Exception) {

                }
            }

            override fun onFinished() {
                findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                finish()
            }

        })

    }

    /**
     * Records the current value by view kind: text for EditText, selected index for
     * SegmentedControl and checked state for CheckBox; other view kinds are not recorded.
     */
    fun addViewForTracking(id: Int) {
        val view = findViewById<View>(id)
        if (view is EditText) {
            formData[id] = view.text.toString()
        } else  if (view is SegmentedControl) {
            formData[id] = view.getSelectedItemIndex()
        } else if (view is CheckBox) {
            formData[id] = view.isChecked
        }
    }

    /**
     * Each snapshotted view is compared with its recorded value using the same kind checks, and
     * the method returns true at the first difference.
     */
    fun hasFormDataChanged(): Boolean {
        formData.keys.forEach { viewId ->
            val view = findViewById<View>(viewId)
            if (view is EditText) {
                val text = view.text.toString()
                if (text != formData[viewId] as String) {
                    return true
                }
            } else if (view is SegmentedControl) {
                val selectedItem = view.getSelectedItemIndex()
                if (selectedItem != formData[viewId] as Int) {
                    return true
                }
            } else if (view is CheckBox) {
                val isChecked = view.isChecked
                if (isChecked != formData[viewId] as Boolean) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * The LOCATION extra must be present, since it is cast without a null check. Delete mode
     * disables every input and the notes tap, so the form can only be viewed.
     */
    private fun setViewForData() {
        val address = intent.getSerializableExtra(LOCATION) as ZeelAddress
        val simpleView = isSimpleView()
        findViewById<View>(R.id.autocompleteAddressField).visibility = if (simpleView) View.VISIBLE else View.GONE
        findViewById<View>(R.id.additionalAddressFields).visibility =  if (!simpleView) View.VISIBLE else View.GONE

        if (intent.hasExtra(IS_DELETE)) {
            findViewById<EditText>(R.id.address).isEnabled = false
            findViewById<EditText>(R.id.unitNumber).isEnabled = false
            findViewById<EditText>(R.id.city).isEnabled = false
            findViewById<EditText>(R.id.state).isEnabled = false
            findViewById<EditText>(R.id.zip).isEnabled = false
            findViewById<CheckBox>(R.id.isHotel).isEnabled = false
            findViewById<SegmentedControl>(R.id.numTables).setIsControlEnabled(false)
            findViewById<SegmentedControl>(R.id.numStairs).setIsControlEnabled(false)

            findViewById<LinearLayout>(R.id.addNotes).setOnClickListener(null)
        }
        // The manual form receives the separate fields; the simple view shows the address's short
        // form in the autocomplete field, plus the unit.
        if (!simpleView) {
            findViewById<EditText>(R.id.address).setText(address.address1)
            findViewById<EditText>(R.id.unitNumber).setText(address.address2)
            findViewById<EditText>(R.id.city).setText(address.city)
            findViewById<EditText>(R.id.state).setText(address.state)
            findViewById<EditText>(R.id.zip).setText(address.zip)
            findViewById<CheckBox>(R.id.isHotel).isChecked = address.address_category_id == "1"
        } else {
            findViewById<EditText>(R.id.address).setText(address.shortAddress())
            findViewById<EditText>(R.id.unitNumber).setText(address.address2)
        }

        // Stored values 0 and 1 select the matching index, and any other value selects index 2;
        // for example, floor 4 selects index 2.
        when (address.floor) {
            0 -> findViewById<SegmentedControl>(R.id.numStairs).setSelectedIndexVal(0)
            1 -> findViewById<SegmentedControl>(R.id.numStairs).setSelectedIndexVal(1)
            else -> findViewById<SegmentedControl>(R.id.numStairs).setSelectedIndexVal(2)
        }

        when (address.table_count) {
            0 -> findViewById<SegmentedControl>(R.id.numTables).setSelectedIndexVal(0)
            1 -> findViewById<SegmentedControl>(R.id.numTables).setSelectedIndexVal(1)
            else -> findViewById<SegmentedControl>(R.id.numTables).setSelectedIndexVal(2)
        }

        // The snapshot is taken after all fields are filled, so Back reports only edits the user
        // makes afterwards; the simple view is not tracked.
        if (!simpleView) {
            addViewForTracking(R.id.address)
            addViewForTracking(R.id.unitNumber)
            addViewForTracking(R.id.city)
            addViewForTracking(R.id.state)
            addViewForTracking(R.id.zip)
            addViewForTracking(R.id.isHotel)
            addViewForTracking(R.id.numTables)
            addViewForTracking(R.id.numStairs)
        }

    }

}
