/*
 * Reuses the address editor for the checkout shipping address and reports results to
 * StoreProcessTracker. Tapping "can't find address" opens a second copy of this screen in
 * manual-entry mode, with the current copy stored in the tracker. When either copy saves, the
 * stored copy is closed, the result is set to OK, and the flow advances. The saved address reaches
 * the tracker through setAddressInProcessTracker.
 */
package com.drarolia.consumer.store

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.drarolia.consumer.R
import com.drarolia.consumer.data.ZeelAddress
import com.drarolia.consumer.membership.EditAddressActivity

public class AddLocationActivity : EditAddressActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.header).text = "Shipping Address"
        findViewById<TextView>(R.id.subheaderText).text = "This is the address where we’ll ship your order."
        findViewById<RelativeLayout>(R.id.toolbarContainer).findViewById<TextView>(R.id.title).text = "Checkout"
    }

    /**
     * The current screen is remembered before the manual-entry copy starts, so onAddressSaved in
     * that copy can close it and both screens leave together.
     */
    override fun onCantFindAddressClicked() {
        StoreProcessTracker.prevEditAddressActivity = this
        val intent = Intent(this, AddLocationActivity::class.java)
        intent.putExtra(EditAddressActivity.Companion.ENTER_MANUALLY, true)
        startActivity(intent)
    }

    override fun onAddressSaved() {
        try {
            // The reference is null when no manual-entry copy was opened. Any exception from
            // closing the earlier screen is swallowed so saving still advances.
            StoreProcessTracker.prevEditAddressActivity?.finish()
        } catch (e: Exception) {
            // ignore
        }
        setResult(Activity.RESULT_OK)
        StoreProcessTracker.nextStep(this, Events.NEW_ADDRESS_SUCCESSFULLY_SAVED)
    }

    override fun adjustCreateAccountButtonText() {
        // The button is relabelled only when the user had no saved addresses; other states keep
        // the parent's text.
        if (StoreProcessTracker.currentState == State.SELECTING_ADDRESS_WITH_EMPTY_ADDRESSES) {
            val btn = findViewById<Button>(R.id.createAccount)
            btn.text = "Save And Continue"
        }
    }

    override fun setPrevActivityInOnResume() {
        val hasEnterManually = this.intent.hasExtra(EditAddressActivity.Companion.ENTER_MANUALLY)

        // Only a copy started without the extra clears the stored screen, so a stale reference
        // from an earlier visit is never closed by a later save.
        if (!hasEnterManually) {
            //First time opening this screen
            StoreProcessTracker.prevEditAddressActivity = null
        }
    }

    override fun setAddressInProcessTracker(address: ZeelAddress?) {
        StoreProcessTracker.selectedAddress = address
    }
}
