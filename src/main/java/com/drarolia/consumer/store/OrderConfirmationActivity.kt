/*
 * Shows the closing receipt of a store purchase by reading the current user and the address, card,
 * order id and pricing held in StoreProcessTracker, then writing them into the confirmation
 * layout. Those tracker fields must be set before this screen opens. Pricing is read with a
 * non-null assertion, so a null value fails in onCreate. The call to action returns to
 * MainActivity and clears the activities above it.
 */
package com.drarolia.consumer.store

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.drarolia.api.User
import com.drarolia.consumer.MainActivity
import com.drarolia.consumer.R
import com.drarolia.consumer.data.ZeelAddress
import com.drarolia.consumer.membership.GenericScreenActivity

class OrderConfirmationActivity : GenericScreenActivity() {

    override fun getInnerLayoutID(): Int = R.layout.activity_order_confirmation

    override fun getScreenTitle(): String? = "Thank You"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        removePaddingFromMainContainer()
        // The back button is hidden, which leaves the Home action as the on-screen way out of this
        // screen.
        findViewById<ImageView>(R.id.backButton).setVisibility(View.GONE)
        val user: User = User.getUser()

        findViewById<TextView>(R.id.contactDetailsValue).setText(user.fullName + "\n" + user.email)

        if (StoreProcessTracker.selectedAddress != null) {
            val selectedAddress = StoreProcessTracker.selectedAddress
            val shortenedAddress = shortAddress(selectedAddress!!)
            findViewById<TextView>(R.id.shippingAddressValue).setText(shortenedAddress)
        }
        if (StoreProcessTracker.selectedCard != null) {
            findViewById<TextView>(R.id.paymentInfoValue).setText(StoreProcessTracker.selectedCard?.getTitle())
        }
        findViewById<TextView>(R.id.orderId).setText("Order Confirmation #" + StoreProcessTracker.eid)

        SummaryActivity.addPricingRows(this, findViewById<LinearLayout>(R.id.pricingRowsContainer), StoreProcessTracker.pricing!!)
    }

    /**
     * Joins the non-empty address1, city and state with newlines and skips null or empty parts.
     * For example, address1 "1 Main St", a null city and state "NY" give "1 Main St\nNY". If
     * address1 is empty, the result starts with a newline, because city and state always carry
     * their own prefix.
     */
    fun shortAddress(address: ZeelAddress): String {
        val builder = StringBuilder()

        val address1: String? = address.address1
        if (address1 != null && address1.isNotEmpty()) {
            builder.append(address1)
        }
        val city: String? = address.city
        if (city != null && city.isNotEmpty()) {
            builder.append("\n" + city)
        }
        val state: String? = address.state
        if (state != null && state.isNotEmpty()) {
            builder.append("\n" + state)
        }
        return builder.toString()
    }

    override fun getCtaLabel(): String? = "Home"

    override fun onCtaClicked() {
        val intent: Intent = Intent(applicationContext, MainActivity::class.java)
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity in the task is brought forward
        // and every activity above it is finished, so the store screens leave the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    companion object {
        val ORDER: String = "order"
    }
}
