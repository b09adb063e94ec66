/*
 * Reuses the saved-address list as the checkout shipping-address step, with store wording in the
 * header and toolbar. Continue copies any highlighted address into StoreProcessTracker before
 * advancing. Adding or editing an address opens AddLocationActivity, so that flow also reports
 * back to the tracker.
 */
package com.drarolia.consumer.store

import android.app.Activity
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import com.drarolia.consumer.R
import com.drarolia.consumer.data.ZeelAddress
import com.drarolia.consumer.membership.AddressListActivity

public class ChooseLocationActivity : AddressListActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.header).text = "Shipping Address"
        findViewById<TextView>(R.id.subheaderText).text = "This is the address where we’ll ship your order."
        findViewById<RelativeLayout>(R.id.toolbarContainer).findViewById<TextView>(R.id.title).text = "Checkout"
    }


    override fun onContinueSelected() {
        // If no address is highlighted, nextStep still runs, and the tracker keeps whatever
        // selectedAddress it already held.
        if (selectedAddress != null) {
            onAddressSelected(selectedAddress!!)
        }
        StoreProcessTracker.nextStep(this, Events.ADDRESS_SELECTED_FROM_LIST);
    }

    override fun onAddressSelected(address: ZeelAddress) {
        StoreProcessTracker.selectedAddress = address
    }

    override fun  getEditAddressActivityClass(): Class<out Activity> {
        return AddLocationActivity::class.java
    }
}
