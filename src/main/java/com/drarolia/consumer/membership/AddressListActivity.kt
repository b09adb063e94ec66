/*
 * Shows the user's saved addresses as tappable rows, lets one be picked, and passes the pick to
 * ProcessTracker to move the flow on. Each onResume rebuilds the list from
 * Api.getBookingsAndAddresses, sorts rows by descending id and pre-selects one, while each row's
 * click handler updates selectedAddress and the highlight. Continue copies selectedAddress into
 * ProcessTracker fields, chosen by the IS_MAILING_ADDRESS extra, then calls
 * ProcessTracker.nextStep. Adding an address starts the edit screen for a result, and
 * onActivityResult sets addedNewAddress before onResume runs again. Subclasses can override
 * onContinueSelected, onAddressSelected and getEditAddressActivityClass.
 */
package com.drarolia.consumer.membership

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.common.base.Strings
import com.drarolia.api.Api
import com.drarolia.api.ApiHandler
import com.drarolia.api.Response
import com.drarolia.consumer.DeleteConfirmationFragment
import com.drarolia.consumer.R
import com.drarolia.consumer.data.ZeelAddress
import com.drarolia.consumer.store.ChooseLocationActivity
import java.io.Serializable

open class AddressListActivity : AppCompatActivity() {
    /**
     * Rows in the same order as the sorted address list they were built from, so responseSelect
     * can use an address index as a row index.
     */
    val addressRows = mutableListOf<View>()
    var selectedAddress: ZeelAddress? = null
    /**
     * When true, onResume selects row 0, the highest id, instead of the most recent booking's
     * address.
     */
    var addedNewAddress: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_address_list2)
        // ChooseLocationActivity skips the mailing text, the checkbox setup and the ProcessTracker
        // registration.
        if (this !is ChooseLocationActivity) {
            if (intent.hasExtra(IS_MAILING_ADDRESS)) {
                findViewById<TextView>(R.id.mainText).text = "Mailing Address"
                findViewById<TextView>(R.id.subText).text = "Provide a mailing address to receive future membership perk items. Please ensure packages can  be accepted at this location"
            }
            // The checkbox only appears in the plain flow; checked keeps "Continue", unchecked
            // says another mailing address step follows.
            if (!intent.hasExtra(IS_MAILING_ADDRESS) && !intent.hasExtra(MembershipSummaryActivity.SELECTING_ADDRESS)) {
                findViewById<View>(R.id.mailingAddressCheckboxLayout).visibility = View.VISIBLE
                findViewById<Button>(R.id.continueButton).text = "Continue"
                findViewById<CheckBox>(R.id.mailingAddressCheckbox).isChecked = true
                findViewById<CheckBox>(R.id.mailingAddressCheckbox).setOnCheckedChangeListener { _, isChecked ->
                    findViewById<Button>(R.id.continueButton).text = if (isChecked) "Continue" else "Continue to Mailing Address"
                }
            }
            ProcessTracker.prevAddressListActivity = this
        }

        if (intent.hasExtra(MembershipPlanSelectionActivity.IS_FROM_REBOOK_TAB)) {
            layoutInflater.inflate(R.layout.progress_has_been_saved_banner,findViewById(R.id.topBannerContainer))
        }

        findViewById<View>(R.id.addNewPaymentMethodButton).setOnClickListener {
            val intent = Intent(this, getEditAddressActivityClass())
            if (getIntent().hasExtra(IS_MAILING_ADDRESS)) {
                intent.putExtra(IS_MAILING_ADDRESS, true)
            }
            // The add screen opened from here always gets DISABLE_BOTTOM_CHECKBOX.
            intent.putExtra(EditAddressActivity.Companion.DISABLE_BOTTOM_CHECKBOX, true)
            startActivityForResult(intent, ADD_NEW_ADDRESS_CODE)
        }

        findViewById<View>(R.id.backButton).setOnClickListener {
            finish()
            ProcessTracker.nextStep(this@AddressListActivity, Events.BACK)
        }

        findViewById<View>(R.id.continueButton).setOnClickListener {
            onContinueSelected()
        }
    }

    /**
     * With nothing selected, no tracker address is written, but the checkbox flag is still saved
     * and nextStep still fires.
     */
    open fun onContinueSelected() {
        if (selectedAddress != null) {
            onAddressSelected(selectedAddress!!)
        }
        if (!intent.hasExtra(IS_MAILING_ADDRESS)) {
            // An unchecked box makes askForShippingAddress true, so the tracker can ask for a
            // separate mailing address.
            ProcessTracker.askForShippingAddress = !findViewById<CheckBox>(R.id.mailingAddressCheckbox).isChecked
        }
        ProcessTracker.nextStep(this, Events.ADDRESS_SELECTED_FROM_LIST)
    }

    /**
     * In mailing mode only the shipping address is set; otherwise the shipping address defaults to
     * this one only if none was chosen yet.
     */
    open fun onAddressSelected(address: ZeelAddress) {
        if (getIntent().hasExtra(IS_MAILING_ADDRESS)) {
            ProcessTracker.selectedShippingAddress = address
        } else {
            if (ProcessTracker.selectedShippingAddress == null) {
                ProcessTracker.selectedShippingAddress = address
            }
            ProcessTracker.selectedAddress = address
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result, such as a cancelled add, resets the flag to false.
        addedNewAddress = resultCode == RESULT_OK && requestCode == ADD_NEW_ADDRESS_CODE
    }

    override fun onResume() {
        super.onResume()
        // Clearing first keeps the rows of an earlier resume, or of a deleted address, from
        // staying on screen beside the new ones.
        addressRows.clear()
        findViewById<LinearLayout>(R.id.rowsContainer).removeAllViews()
        findViewById<ProgressBar>(R.id.progressIndicator).visibility = View.VISIBLE
        Api.getBookingsAndAddresses(object : ApiHandler(this) {
            override fun response(response: Response?, responseBody: String?) {
                response?.let {
                    // Address of the most recent booking is pre-selected
                    var lastUsedAddressId =
                        if (response.bookings.isNotEmpty() && !intent.hasExtra(
                                IS_MAILING_ADDRESS
                            )
                        ) response.bookings[0].location.id else -1
                    // Descending id order, e.g. ids 3, 7, 5 become 7, 5, 3, so row 0 holds the
                    // highest id.
                    if (response.addresses.size > 1) {
                        response.addresses.sortBy { -it.id }
                    }
                    // After a new address is added, no row is pre-selected here; the step below
                    // picks row 0 instead.
                    response.addresses.forEach {
                        addAddressToList(
                            it,
                            it.id == lastUsedAddressId && !addedNewAddress
                        )
                    }
                    // With no bookings or in mailing mode the id is -1, so the first row is
                    // clicked. A booking id that matches no address leaves nothing selected.
                    if ((lastUsedAddressId == -1 || addedNewAddress) && addressRows.size>0) {
                        addressRows[0].callOnClick()
                    }
                    // A matching address already stored in ProcessTracker is clicked last, so it
                    // wins over any earlier pre-selection.
                    if (this@AddressListActivity !is ChooseLocationActivity) {
                        if (!intent.hasExtra(IS_MAILING_ADDRESS)) {
                            ProcessTracker.selectedAddress?.let {
                                responseSelect(
                                    response,
                                    this@AddressListActivity, it
                                )
                            }
                        } else {
                            ProcessTracker.selectedShippingAddress?.let {
                                responseSelect(
                                    response,
                                    this@AddressListActivity,
                                    it
                                )
                            }

                        }
                    }
                }
            }

            private fun responseSelect(
                response: Response,
                addressListActivity: AddressListActivity,
                selectedAddress: ZeelAddress
            ) {
                // Relies on addressRows being built from this same sorted list in this same pass.
                response.addresses.withIndex().forEach { (i, a) ->
                    if(a.id == selectedAddress.id) {
                        addressListActivity.addressRows[i].callOnClick()
                    }
                }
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
     * E.g. "12 Main St" and "Apt 4" give "12 Main St Apt 4"; an empty address1 leaves a leading
     * space before address2.
     */
    fun getAddressLine1(address: ZeelAddress): String {
        var addressName = ""
        if (!Strings.isNullOrEmpty(address.address1)) {
            addressName += address.address1
        }
        if (!Strings.isNullOrEmpty(address.address2)) {
            addressName += " " + address.address2
        }
        return addressName
    }

    /**
     * E.g. "Austin", "TX", "78701" give "Austin, TX 78701"; an empty city leaves the text starting
     * with ", ".
     */
    fun getAddressLine2(address: ZeelAddress): String {
        var city: String = ""

        if (!Strings.isNullOrEmpty(address.city)) {
            city += address.city;
        }
        if (!Strings.isNullOrEmpty(address.state)) {
            city += ", " + address.state;
        }
        if (!Strings.isNullOrEmpty(address.zip)) {
            city += " " + address.zip;
        }
        return city.toString()
    }

    /**
     * The row is shown at once but joins addressRows only at the end, so a pre-selecting click
     * resets the highlight of earlier rows only.
     */
    fun addAddressToList(address: ZeelAddress, select: Boolean = false) {
        val row = layoutInflater.inflate(R.layout.address_list_row, null);
        row.findViewById<TextView>(R.id.line1).text = getAddressLine1(address)
        row.findViewById<TextView>(R.id.line2).text = getAddressLine2(address)
        findViewById<ViewGroup>(R.id.rowsContainer).addView(row)
        // Resets every row to the plain background, highlights this one, reveals the button
        // container and records the address for Continue.
        row.setOnClickListener {
            addressRows.forEach {
                it.findViewById<View>(R.id.container)
                    .setBackgroundResource(R.drawable.round_background_2dp_corner)
            }
            row.findViewById<View>(R.id.container)
                .setBackgroundResource(R.drawable.round_background_2dp_corner_lush)
            findViewById<ViewGroup>(R.id.buttonContainer).visibility = View.VISIBLE
            selectedAddress = address
        }
        if (select) {
            row.callOnClick()
        }
        row.findViewById<View>(R.id.editButton).setOnClickListener {
            val editIntent = Intent(this, getEditAddressActivityClass())
            editIntent.putExtra(EditAddressActivity.Companion.IS_EDIT, true)
            editIntent.putExtra(EditAddressActivity.Companion.ADDRESS, address as Serializable)
            startActivity(editIntent)
        }
        row.findViewById<View>(R.id.deleteButton).setOnClickListener {
            // After the dialog's callback, onResume runs again to reload and rebuild the list.
            DeleteConfirmationFragment(address) { this.onResume() }.show(supportFragmentManager, "")
        }
        val divider = View(this)
        // A 1 by 24 pixel spacer view between rows; it is not stored in addressRows.
        divider.layoutParams = ViewGroup.LayoutParams(1, 24)
        addressRows.add(row)
        findViewById<ViewGroup>(R.id.rowsContainer).addView(divider)
    }

    /**
     * Subclasses can return a different edit screen for both adding and editing.
     */
    open fun getEditAddressActivityClass(): Class<out Activity> {
        return EditAddressActivity::class.java
    }

    companion object {
        /**
         * Request code used when starting the add screen, checked in onActivityResult.
         */
        val ADD_NEW_ADDRESS_CODE = 100
        val IS_MAILING_ADDRESS = "isMailingAddress"
    }
}
