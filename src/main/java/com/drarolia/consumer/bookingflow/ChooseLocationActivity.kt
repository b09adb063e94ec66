/*
 * Shows the user's saved addresses as tappable rows in a booking flow, where they pick one and can
 * also add, edit or delete addresses. Every onResume clears the list and reloads addresses from
 * the server. It uses getBookingsAndAddresses when the user has an email address and refreshData
 * otherwise. addAddressesFromResponseToListAndSelect then builds the rows and decides which row to
 * select. The choice lives in selectedAddress and is set only by row click listeners. The CTA
 * copies it into BookingFlowProcessTracker, as the mailing address or as the booking address
 * depending on the IS_MAILING_ADDRESS_SCREEN extra.
 */
package com.drarolia.consumer.bookingflow

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.google.common.base.Strings
import com.drarolia.api.Api
import com.drarolia.api.ApiHandler
import com.drarolia.api.Response
import com.drarolia.api.User
import com.drarolia.consumer.DeleteConfirmationFragment
import com.drarolia.consumer.R
import com.drarolia.consumer.data.ZeelAddress
import com.drarolia.consumer.membership.GenericScreenActivity

import java.io.Serializable

class ChooseLocationActivity : GenericScreenActivity() {

    /**
     * Set in onActivityResult, which Android calls before onResume, so the reload that follows can
     * read these flags; addAddressesFromResponseToListAndSelect resets both.
     */
    var addedNewAddress = false
    var editedExistingAddress = false
    /**
     * Position in addressRows of the row whose edit button was last tapped; after the edit returns
     * OK, the row at this position in the rebuilt list is clicked.
     */
    var editedExistingAddressRowId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<LinearLayout>(R.id.addNewAddressButton).setOnClickListener {
            val intent = Intent(this, AddLocationActivity::class.java)
            // Passes mailing mode on to the add screen, so the new address is created in the same
            // mode as this list.
            if (getIntent().hasExtra(AddLocationActivity.IS_MAILING_ADDRESS_SCREEN)) {
                intent.putExtra(AddLocationActivity.IS_MAILING_ADDRESS_SCREEN, true)
            }
            startActivityForResult(intent, ADD_NEW_ADDRESS_CODE)
        }

        if (getIntent().hasExtra(AddLocationActivity.IS_MAILING_ADDRESS_SCREEN)) {
            findViewById<TextView>(R.id.headerText).text = "Mailing Address"
            findViewById<TextView>(R.id.locationSubheaderLabel).text = "Provide a mailing address to receive future membership perk items. Please ensure packages can  be accepted at this location"
        }
    }

    override fun getCtaId(): Int {
        return R.id.ctaBtn
    }

    override fun getCtaLabel(): String {
        return "Continue"
    }

    /**
     * In mailing mode only BookingFlowProcessTracker.mailingAddress is written. Otherwise both the
     * tracker's selected address and the current order's address are set. A hotel address then
     * detours through room-number confirmation, and the flow advances only when that screen
     * returns RESULT_OK.
     */
    override fun onCtaClicked() {
        if (selectedAddress == null) {
            return
        }

        selectedAddress?.let {
            if (intent.hasExtra(AddLocationActivity.IS_MAILING_ADDRESS_SCREEN)) {
                BookingFlowProcessTracker.mailingAddress = selectedAddress
            } else {
                BookingFlowProcessTracker.selectedAddress = selectedAddress
                BookingFlowProcessTracker.order?.address = selectedAddress
            }
        }

        if (!intent.hasExtra(AddLocationActivity.IS_MAILING_ADDRESS_SCREEN) && BookingFlowProcessTracker.selectedAddress?.isHotel == true) {
            val intent = Intent(this@ChooseLocationActivity, HotelRoomNumberConfirmationActivity::class.java)
            intent.putExtra(HotelRoomNumberConfirmationActivity.ADDRESS, BookingFlowProcessTracker.selectedAddress as Serializable?)
            startActivityForResult(intent, CONFIRMING_HOTEL_ROOM_NUMBER_CODE)
        } else {
            BookingFlowProcessTracker.nextStep(this, Events.ADDRESS_SELECTED_FROM_LIST)
        }
    }

    override fun getHeaderText(): String {
        return if (!intent.hasExtra(AddLocationActivity.IS_MAILING_ADDRESS_SCREEN))
            "Choose Location"
        else "Mailing Address"
    }

    override fun getSubheaderLayoutId(): Int {
        return R.layout.choose_location_subheader
    }

    /**
     * The only rule is that some row is selected; showError is not used.
     */
    override fun isValidForAllValidators(showError: Boolean): Boolean {
        return selectedAddress != null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both flags are recomputed on every result, so a cancelled or unrelated result clears
        // them.
        addedNewAddress = resultCode == RESULT_OK && requestCode == ADD_NEW_ADDRESS_CODE
        editedExistingAddress = resultCode == RESULT_OK && requestCode == EDIT_ADDRESS_CODE

        if (requestCode == CONFIRMING_HOTEL_ROOM_NUMBER_CODE && resultCode == RESULT_OK) {
            BookingFlowProcessTracker.nextStep(this, Events.ADDRESS_SELECTED_FROM_LIST)
        }
    }

    /**
     * Selection order: a selection that survived the reload is kept. Otherwise the tracker's
     * address is used, then the last booked address. After that a new or edited address overrides
     * it by clicking its row. If nothing is selected yet, the first row is selected.
     */
    fun addAddressesFromResponseToListAndSelect(response: Response, lastBookedAddress: ZeelAddress? = null) {
        val addresses = response.addresses
        // Sorting by negative id puts ids 3, 7, 5 in the order 7, 5, 3; rows are added in that
        // order, so row index matches list index.
        if (addresses.size > 1) {
            // newest addresses first
            addresses.sortBy { -it.id }
        }
        for (address in addresses) {
            addAddressToList(address)
        }

        if (selectedAddress == null) {
            if (BookingFlowProcessTracker.selectedAddress != null) {
                preselectAddressFromProcessTracker(addresses)
            } else if (lastBookedAddress != null) {
                selectAddressFromList(lastBookedAddress, addresses)
            }
        } else {
            selectAddressFromList(selectedAddress!!, addresses)
        }
        // After a successful add, row 0 holds the address with the largest id.
        if (addedNewAddress && addressRows.size > 0) {
            addressRows[0].callOnClick()
        }
        if (editedExistingAddress) {
            addressRows[editedExistingAddressRowId].callOnClick()
        }
        addedNewAddress = false
        editedExistingAddress = false
        if (selectedAddress == null && addressRows.size > 0) {
            addressRows[0].callOnClick()
        }
    }

    override fun onResume() {
        super.onResume()
        // Needed because onResume runs on every return from add, edit or delete; without clearing,
        // rows would duplicate and indexes would no longer match the address list.
        addressRows.clear()
        findViewById<LinearLayout>(R.id.mainLayoutContainer).removeAllViews()
        findViewById<ViewGroup>(R.id.addressBookContainer).removeAllViews()
        layoutInflater.inflate(
            R.layout.vertical_spacer_16dp,
            findViewById(R.id.mainLayoutContainer)
        )
        showProgressIndicator(true)
        // Only this branch supplies a last booked address, taken from the location of the first
        // booking in the response.
        if (User.getUser().hasEmailAddress()) {
            Api.getBookingsAndAddresses(object : ApiHandler(this) {
                override fun response(response: Response?, responseBody: String?) {
                    response?.let {
                         val lastBookedAddress = if (it.bookings.size > 0) it.bookings[0].location else null
                        addAddressesFromResponseToListAndSelect(it, lastBookedAddress)
                    }
                }

                override fun onFinished() {
                    super.onFinished()
                    showProgressIndicator(false)
                }

                override fun isSimpleRequest(): Boolean {
                    return true
                }
            })
        } else {
            Api.refreshData(object : Api.Fn() {
                override fun onResponse(response: Response?) {
                    if (response != null) {
                        addAddressesFromResponseToListAndSelect(response)
                    }
                    // Here the progress indicator is hidden only after a response arrives, whereas
                    // the other branch hides it in onFinished.
                    showProgressIndicator(false)
                }
            }, ZeelAddress::class.java)
        }
    }

    /**
     * Entry i is the row for the i-th address in the sorted list; selectAddressFromList and the
     * edit index rely on that.
     */
    val addressRows = mutableListOf<View>()

    /**
     * Matches by id rather than by object, so an address held from before a reload still finds its
     * freshly loaded copy, and each matching row is clicked.
     */
    fun selectAddressFromList(address: ZeelAddress, addresses: List<ZeelAddress>) {
        addresses.forEachIndexed { index, it ->
            if (it.id == address.id) {
                addressRows[index].callOnClick()
            }
        }
    }

    fun preselectAddressFromProcessTracker(addresses: List<ZeelAddress>) {
        if (!intent.hasExtra(AddLocationActivity.IS_MAILING_ADDRESS_SCREEN)) {
            BookingFlowProcessTracker.selectedAddress?.let { preSelectedAddress ->
                selectAddressFromList(preSelectedAddress, addresses)
            }
        } else {
            BookingFlowProcessTracker.mailingAddress?.let { preSelectedMailingAddress ->
                selectAddressFromList(preSelectedMailingAddress, addresses)
            }
        }
    }

    /**
     * For address1 "12 Main St" and address2 "Apt 4" this gives "12 Main St Apt 4"; with address1
     * empty the result starts with a space.
     */
    fun getAddressLine1(address: ZeelAddress): String {
        var str = ""
        if (!Strings.isNullOrEmpty(address.address1)) {
            str += address.address1
        }
        if (!Strings.isNullOrEmpty(address.address2)) {
            str += " ${address.address2}"
        }
        return str
    }

    /**
     * City "Austin", state "TX" and zip "78701" give "Austin, TX 78701"; with no city the result
     * starts with ", TX".
     */
    fun getAddressLine2(address: ZeelAddress): String {
        var str = ""
        if (!Strings.isNullOrEmpty(address.city)) {
            str += address.city
        }
        if (!Strings.isNullOrEmpty(address.state)) {
            str += ", ${address.state}"
        }
        if (!Strings.isNullOrEmpty(address.zip)) {
            str += " ${address.zip}"
        }
        return str
    }

    /**
     * Not reset in onResume, so a selection survives the reload and is re-applied by id.
     */
    var selectedAddress: ZeelAddress? = null

    fun addAddressToList(address: ZeelAddress, select: Boolean = false) {
        val view = layoutInflater.inflate(R.layout.address_list_row, null)
        // Captured before this row is appended, so it equals the row's position in addressRows.
        val index = addressRows.size
        view.findViewById<TextView>(R.id.line1).text = getAddressLine1(address)
        view.findViewById<TextView>(R.id.line2).text = getAddressLine2(address)
        findViewById<ViewGroup>(R.id.addressBookContainer).addView(view)
        view.setOnClickListener {
            // Clicking a row resets every row's background and then highlights only this one, so
            // at most one row looks selected.
            addressRows.forEach {
                it.findViewById<View>(R.id.container)
                    .setBackgroundResource(R.drawable.round_background_2dp_corner)
            }
            view.findViewById<View>(R.id.container)
                .setBackgroundResource(R.drawable.round_background_2dp_corner_lush)
            setCtaEnabled(true)
            selectedAddress = address
        }
        if (select) {
            view.callOnClick()
        }
        view.findViewById<View>(R.id.editBtn).setOnClickListener {
            val intent = Intent(this, AddLocationActivity::class.java)
            intent.putExtra(AddLocationActivity.IS_EDIT, true)
            intent.putExtra(AddLocationActivity.LOCATION, address as Serializable)
            editedExistingAddressRowId = index
            startActivityForResult(intent, EDIT_ADDRESS_CODE)
        }
        // When the deleted address is the selected one, the selection and CTA are cleared first.
        // onResume is then called directly to rebuild the list without the deleted row.
        view.findViewById<View>(R.id.deleteBtn).setOnClickListener(View.OnClickListener {
            DeleteConfirmationFragment(address) {
                if (address == selectedAddress) {
                    setCtaEnabled(false)
                    selectedAddress = null
                }
                onResume()
            }.show(supportFragmentManager, "")
        })
        addressRows.add(view)
        // The spacer goes into mainLayoutContainer, not into the address container that holds the
        // rows.
        layoutInflater.inflate(
            R.layout.vertical_spacer_16dp,
            findViewById(R.id.mainLayoutContainer)
        )
    }

    /**
     * Request codes that tell onActivityResult which screen returned: add, edit, or hotel room
     * confirmation.
     */
    companion object {
        val ADD_NEW_ADDRESS_CODE = 100
        val EDIT_ADDRESS_CODE = 101
        val CONFIRMING_HOTEL_ROOM_NUMBER_CODE = 10001
    }
}
