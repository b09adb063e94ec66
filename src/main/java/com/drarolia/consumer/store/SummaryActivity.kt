/*
 * Shows a store checkout summary and places the order. onResume refreshes the address, card and
 * contact text, then calls fetchPricing, which first registers the selected address as a shipping
 * address and then requests a checkout summary. The summary's cart hash, transaction eid, pricing
 * and modal texts are kept in StoreProcessTracker, alongside the new shipping address id. purchase
 * later reads those same tracker fields, so pricing must have loaded before an order sends
 * meaningful values. The companion's row builders render the pricing array into any container; the
 * instance builders always append to this screen's pricing container.
 */
package com.drarolia.consumer.store

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.github.florent37.viewtooltip.ViewTooltip
import com.google.common.base.Strings
import com.squareup.picasso.Picasso
import com.drarolia.api.Api
import com.drarolia.api.Api2
import com.drarolia.api.ApiHandler
import com.drarolia.api.Response
import com.drarolia.api.User
import com.drarolia.consumer.R
import com.drarolia.consumer.data.PriceComponent
import com.drarolia.consumer.data.ZeelAddress
import com.drarolia.consumer.data.ZeelCreditCard
import com.drarolia.consumer.membership.DialogContainerActivity
import com.drarolia.consumer.membership.EnterPromoCodeActivity
import com.drarolia.consumer.membership.ExplainerModalActivity
import com.drarolia.consumer.util.Cardutils
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields of its own; all checkout state lives in StoreProcessTracker, so it survives this
 * activity being finished and recreated.
 */
class SummaryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_summary_store)
        // The user's default card is used only when nothing is selected yet, so a card picked
        // earlier in the flow is not overwritten on recreation.
        if (StoreProcessTracker.selectedCard == null) {
            StoreProcessTracker.selectedCard = User.getUser().defaultCard
        }
        findViewById<RelativeLayout>(R.id.locationPanel).setOnClickListener {
            // The previous state is saved before the current one is replaced, so the tracker still
            // knows where the flow came from when the address picker returns.
            StoreProcessTracker.prevState = StoreProcessTracker.currentState
            StoreProcessTracker.currentState = State.SELECTING_ADDRESS_FROM_SUMMARY_ACTIVITY
            startActivity(
                Intent(
                    this,
                    ChooseLocationActivity::class.java,
                )
            )
        }
        findViewById<RelativeLayout>(R.id.promoCodeOrGiftCardPanel).setOnClickListener {
            val intent = Intent(
                this,
                EnterPromoCodeActivity::class.java,
            )
            // Marks the promo screen as opened from the booking flow; the flag is read by
            // EnterPromoCodeActivity.
            intent.putExtra(DialogContainerActivity.IS_BOOKING_FLOW, true)
            startActivity(intent)
        }
        findViewById<ImageView>(R.id.backButton).setOnClickListener { finish() }
        // The contact panel reuses a layout with an edit pencil; hiding it leaves the contact
        // details shown here read-only.
        findViewById<RelativeLayout>(R.id.contactInformationPanel).findViewById<View>(R.id.pencilIcon).visibility =
            View.GONE
    }

    /**
     * Wraps content in a bottom-aligned, full-width dialog with a title and a cancel icon. The
     * content view must not already have a parent, because addView throws in that case; the show
     * methods below inflate with a null root for this reason.
     */
    fun showPromoViewInDialog(content: View, title: String) {
        val contentView = layoutInflater.inflate(R.layout.dialog_custom_base_no_margins, null)
        val titleView = contentView.findViewById<TextView>(R.id.title)
        titleView.text = title
        contentView.findViewById<ViewGroup>(R.id.container).addView(content)
        val dialog = Dialog(this, R.style.CustomBottomAlignedFullWidthDialog)
        dialog.setContentView(contentView)
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        dialog.window?.setGravity(Gravity.BOTTOM)
        contentView.findViewById<View>(R.id.cancelIcon)
            .setOnClickListener { dialog.dismiss() }
        // An empty title hides the title view entirely, which is how the show methods below call
        // this.
        if (title.length == 0) {
            contentView.findViewById<TextView>(R.id.title).visibility = View.GONE
        }
        dialog.show()
    }

    /**
     * Returns a listener that shows a tooltip above the tapped view, aligned to its start. The
     * tooltip hides itself after 5000 ms or on tap. A null text falls back to the fixed repeated
     * text below.
     */
    fun buildTooltipOnClick(text: String?): View.OnClickListener {
        return View.OnClickListener { v ->
            ViewTooltip.on(this, v)
                .autoHide(true, 5000)
                .clickToHide(true)
                .align(ViewTooltip.ALIGN.START)
                .position(ViewTooltip.Position.TOP)
                .text(
                    text ?: ("lorem ipsum lorem ipsum lorem ipsum lorem ipsum lorem ipsum lorem ipsum "
                            + "lorem ipsum lorem ipsum lorem ipsum lorem ipsum lorem ipsum lorem ipsum "),
                )
                .color(Color.WHITE)
                .textColor(Color.BLACK)
                .corner(10)
                .arrowWidth(15)
                .arrowHeight(15)
                .distanceWithView(0)
                .show()
        }
    }

    /**
     * Appends a fixed set of rows with literal amounts, not values from the server. They add up:
     * 129 + 23.22 tip (18%) + 5.80 tax (4.5%, from 5.805) = 158.02, shown as the monthly charge.
     * Subtracting the 19.80 credit gives the 138.22 charged today.
     */
    fun addTempPricingRows() {
        addStandardPricingRow("Subtotal", "\$129")
        addStandardPricingRow("18% Tip", "\$23.22")
        addStandardPricingRow("4.5% Tax", "\$5.80")
        addHighlightedPricingRowWithQuestion(
            "Credit Applied",
            "\$19.80",
            buildTooltipOnClick(null),
            resources.getColor(R.color.lush),
        )
        addSeparatorAsPricingRow()
        addHighlightedPricingRow("Today's Charge", "\$138.22")
        addSeparatorAsPricingRow()
        addHighlightedPricingRowWithQuestion("Monthly Charge", "\$158.02", buildTooltipOnClick(null))
    }

    /**
     * Relabels the continue button and reveals the terms agreement panel whose checkbox
     * onActivityResult ticks.
     */
    fun changeButtonToPurchaseAndSubscribe() {
        findViewById<Button>(R.id.continueButton).text = "Purchase & Subscribe"
        findViewById<RelativeLayout>(R.id.membershipTermsAgreementPanel).visibility = View.VISIBLE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an accepted result for MEMBERSHIP_AGREEMENT_ACCEPT_CODE ticks the agreement box;
        // every other result or request code is ignored.
        if (resultCode == RESULT_OK && requestCode == MEMBERSHIP_AGREEMENT_ACCEPT_CODE) {
            findViewById<CheckBox>(R.id.membershipTermsAgreementCheckbox).isChecked = true

            // scroll to bottom
            findViewById<ScrollView>(R.id.scrollView).post {
                // Posting to the scroll view delays the scroll until after the pending layout
                // pass, so it reaches the real bottom.
                findViewById<ScrollView>(R.id.scrollView).fullScroll(ScrollView.FOCUS_DOWN)
            }
        }
    }

    /**
     * Builds the card label from the name, else the card type, else an empty string, then appends
     * the last four digits if present. For example, an empty name, type "Visa" and last_four
     * "4242" give "Visa ending in 4242". With no name and no type but digits present, the result
     * starts with a space: " ending in 4242".
     */
    fun formatCardName(card: ZeelCreditCard): String {
        var ret = if (Strings.isNullOrEmpty(card.name)) {
            if (Strings.isNullOrEmpty(card.card_type)) {
                ""
            } else {
                card.card_type
            }
        } else {
            card.name
        }
        if (!Strings.isNullOrEmpty(card.last_four)) {
            ret += " ending in ${card.last_four}"
        }
        return ret
    }

    override fun onResume() {
        super.onResume()
        // Pricing is fetched on every resume, so returning from the address, card or promo screens
        // reloads the rows and the tracker's cart hash and transaction eid.
        fetchPricing()
        StoreProcessTracker.selectedAddress?.let {
            findViewById<TextView>(R.id.locationValue).setText(it.shortAddress())
        }
        // The payment panel is shown only while a card is selected; with no card it is hidden and
        // the continue button sends the user to add one instead.
        StoreProcessTracker.selectedCard?.let {
            findViewById<RelativeLayout>(R.id.paymentPanel).visibility = View.VISIBLE
            findViewById<TextView>(R.id.paymentValue).text = formatCardName(it)
        } ?: run {
            findViewById<RelativeLayout>(R.id.paymentPanel).visibility = View.GONE
        }


        val user = User.getUser()
        findViewById<TextView>(R.id.contactInformationValue).text =
            user.fullName + "\n" + user.email
        // Listeners are set again on each resume. Reassigning replaces the earlier listener, so
        // taps do not stack.
        findViewById<RelativeLayout>(R.id.paymentPanel).setOnClickListener {
            // Unlike the location panel in onCreate, this goes through goToNextState rather than
            // setting prevState and currentState directly.
            StoreProcessTracker.goToNextState(State.RESELECTING_PAYMENT)
            startActivity(
                Intent(
                    this,
                    ChooseCardActivity::class.java,
                ),
            )
        }
        findViewById<Button>(R.id.continueButton).setOnClickListener {
            // The card is checked at tap time, not when the listener is attached, so a card chosen
            // after this resume is still honoured.
            if (StoreProcessTracker.selectedCard == null) {
                Cardutils.handleOnAddNewCard(this, AddCardActivity::class.java)
            } else {
                purchase()
            }
        }
        // The button label follows the same null check as the click handler, so the label and the
        // action always agree.
        if (StoreProcessTracker.selectedCard == null) {
            findViewById<Button>(R.id.continueButton).text = "Continue to Payment"
        } else {
            findViewById<Button>(R.id.continueButton).text = "Purchase"
        }
    }

    fun sendOrder() {
    }

    fun showCreditAdded() {
        val promoView = layoutInflater.inflate(R.layout.credit_added_layout, null)
        showPromoViewInDialog(promoView, "")
    }

    fun showAddGiftCardOrPromo() {
        val promoView = layoutInflater.inflate(R.layout.add_gift_card_or_promo, null)
        showPromoViewInDialog(promoView, "")
    }

    fun showGiftCardRedeemed() {
        val promoView = layoutInflater.inflate(R.layout.gift_card_redeemed, null)
        showPromoViewInDialog(promoView, "")
    }

    /**
     * Sends the order using tracker values set elsewhere: productId from earlier in the flow, and
     * shippingAddressId, transactionEid and cartHash from fetchPricing's responses. cardId is
     * forced non-null, which holds when this is reached through the continue button, since that
     * button calls purchase only when a card is selected.
     */
    private fun purchase() {
        showProgress(true)
        val subscriptionId: Int = StoreProcessTracker.productId
        val shippingAddressId: Int = StoreProcessTracker.shippingAddressId
        val cardId: Int? = StoreProcessTracker.selectedCard?.id
        Api2.storePurchase(
            subscriptionId, shippingAddressId, cardId!!, StoreProcessTracker.transactionEid, StoreProcessTracker.cartHash,
            object : ApiHandler(this) {
                public override fun response(r: Response, json: String) {
                    // The summary finishes before the confirmation opens, so going back from the
                    // confirmation does not return to this screen.
                    finish()
                    val responseJson = JSONObject(json).optJSONObject("response")
                    // If the reply has no "response" object, eid is set to null rather than
                    // throwing.
                    StoreProcessTracker.eid = responseJson?.optString("eid")
                    startActivity(Intent(this@SummaryActivity, OrderConfirmationActivity::class.java))
                }
                // Hides the progress bar shown at the start of purchase.
                public override fun onFinished() {
                    showProgress(false)
                }
            },)
    }

    /**
     * Runs two chained requests: it creates a shipping address from the selected address, then
     * requests the checkout summary for the current product and that address. The progress bar
     * shown here is hidden by the inner handler's onFinished.
     */
    private fun fetchPricing() {
        showProgress(true)

        // remove all children of pricing container
        findViewById<LinearLayout>(R.id.pricingRowsContainer).removeAllViews()


        // First fetch and store shipping address.
        val address = ZeelAddress()
        address.name = "test"
        address.address1 = "100 sample ave"
        address.zip = "12345"
        address.city = "Springfield"
        val productId = StoreProcessTracker.productId
        if (productId != 0) {
            StoreProcessTracker.productId
        }

        Api.createShippingAddress(
            StoreProcessTracker.selectedAddress,
            object : ApiHandler(this) {
                override fun isSimpleRequest(): Boolean {
                    return true
                }

                public override fun response(r: Response, json: String) {
                    val responseJson = JSONObject(json).optJSONObject("response")
                    // optInt yields 0 when the reply has no id, and that 0 is stored and sent as
                    // the shipping address id.
                    val shipping_address_id = responseJson.optInt("id")
                    StoreProcessTracker.shippingAddressId = shipping_address_id
                    // The two null arguments are passed in the same positions that purchase fills
                    // with the transaction eid and cart hash.
                    Api2.storeCheckoutSummary(
                        StoreProcessTracker.productId,
                        shipping_address_id,
                        null,
                        null,
                        object : ApiHandler(this@SummaryActivity) {
                            override fun isSimpleRequest(): Boolean {
                                return true
                            }

                            // Stores cart_hash and transaction_eid for purchase() before drawing
                            // rows, so the tracker holds them even if row drawing throws
                            // afterwards. Any exception, including a missing "response" object,
                            // shows an error and disables the continue button until a later load
                            // succeeds.
                            public override fun response(r: Response, json: String) {
                                try {
                                    val responseJson = JSONObject(json).optJSONObject("response")
                                    val pricingJson =
                                        JSONObject(json).optJSONObject("response").optJSONArray("pricing")
                                    StoreProcessTracker.cartHash = responseJson.optString("cart_hash")
                                    StoreProcessTracker.transactionEid =
                                        responseJson.optString("transaction_eid")
                                    StoreProcessTracker.pricing = pricingJson
                                    StoreProcessTracker.modal_text_obj =
                                        responseJson.optJSONObject("modal_text")
                                    addPricingRows(
                                        this@SummaryActivity,
                                        findViewById<LinearLayout>(R.id.pricingRowsContainer),
                                        pricingJson,
                                    )
                                    // Re-enables the button on success, undoing any disable left
                                    // by an earlier failed load.
                                    findViewById<Button>(R.id.continueButton).isEnabled = true
                                } catch (e: Exception) {
                                    findViewById<Button>(R.id.continueButton).isEnabled = false
                                    showDialog("Error", "Unable to load pricing. Please try again.")
                                }
                            }

                            // Runs for the summary request, ending the progress bar started in
                            // fetchPricing.
                            public override fun onFinished() {
                                showProgress(false)
                            }
                        },)
                }
            },)
    }

    /**
     * Appends a label and value row to this screen's pricing container; the companion has a
     * version of this that takes any activity and container.
     */
    fun addStandardPricingRow(t1: String, t2: String) {
        val contentView = layoutInflater.inflate(R.layout.membership_pricing_standard_row, null)
        (contentView.findViewById<View>(R.id.t1) as TextView).text = t1
        (contentView.findViewById<View>(R.id.t2) as TextView).text = t2
        findViewById<ViewGroup>(R.id.pricingRowsContainer).addView(contentView)
    }

    fun addHighlightedPricingRow(t1: String, t2: String) {
        val contentView = layoutInflater.inflate(R.layout.membership_pricing_highlighted_row, null)
        (contentView.findViewById<View>(R.id.t1) as TextView).text = t1
        (contentView.findViewById<View>(R.id.t2) as TextView).text = t2
        findViewById<ViewGroup>(R.id.pricingRowsContainer).addView(contentView)
    }

    /**
     * A color of -1 keeps the layout's text colors. As an ARGB int, -1 equals Color.WHITE, so
     * passing white also leaves the colors unchanged.
     */
    fun addHighlightedPricingRowWithQuestion(
        t1: String,
        t2: String,
        onClick: View.OnClickListener?,
        color: Int = -1,
    ): View {
        val contentView = layoutInflater.inflate(R.layout.membership_pricing_highlighted_row, null)
        (contentView.findViewById<View>(R.id.t1) as TextView).text = t1
        (contentView.findViewById<View>(R.id.t2) as TextView).text = t2
        (contentView.findViewById<View>(R.id.questionIcon) as ImageView).visibility = View.VISIBLE
        // A null listener leaves the row without a click handler, even though the question icon is
        // still shown.
        if (onClick != null) {
            contentView.setOnClickListener(onClick)
        }
        if (color != -1) {
            (contentView.findViewById<View>(R.id.t1) as TextView).setTextColor(color)
            (contentView.findViewById<View>(R.id.t2) as TextView).setTextColor(color)
        }
        findViewById<ViewGroup>(R.id.pricingRowsContainer).addView(contentView)
        // The row is returned so the caller can change it further after it has been added.
        return contentView
    }

    fun addSeparatorAsPricingRow() {
        val sep = layoutInflater.inflate(R.layout.membership_pricing_separator, null)
        findViewById<ViewGroup>(R.id.pricingRowsContainer).addView(sep)
    }

    /**
     * Only toggles visibility; input is not blocked while a request runs.
     */
    fun showProgress(enabled: Boolean) {
        findViewById<ProgressBar>(R.id.progressIndicator).visibility =
            if (enabled) View.VISIBLE else View.GONE
    }

    companion object {
        val SELECTING_PLAN = "selectingPlan"
        val SELECTING_ADDRESS = "selectingAddress"
        val SELECTING_PLAN_CODE: Int = 10001
        val SELECTING_ADDRESS_CODE: Int = 10002
        /**
         * The request code onActivityResult matches before ticking the terms agreement checkbox.
         */
        val MEMBERSHIP_AGREEMENT_ACCEPT_CODE: Int = 100

        /**
         * Opens DialogContainerActivity centered, with the given layout and call-to-action label
         * passed as extras.
         */
        fun showInDialogContainerActivity(
            activity: Activity,
            layoutId: Int,
            ctaLabel: String,
        ) {
            val intent = Intent(activity, DialogContainerActivity::class.java)
            intent.putExtra(DialogContainerActivity.USE_CENTERED, true)
            intent.putExtra(DialogContainerActivity.LAYOUT_ID, layoutId)
            intent.putExtra(DialogContainerActivity.CTA_LABEL, ctaLabel)
            activity.startActivity(intent)
        }

        /**
         * Shows the return texts from the modal_text object saved by fetchPricing. Before pricing
         * has loaded, that object is null and both extras are null.
         */
        fun onReturnsClicked(activity: Activity) {
            val intent = Intent(activity, ExplainerModalActivity::class.java)
            intent.putExtra(
                ExplainerModalActivity.KEY_TITLE,
                StoreProcessTracker.modal_text_obj?.optString("return_title"),
            )
            intent.putExtra(
                ExplainerModalActivity.KEY_MESSAGE, StoreProcessTracker.modal_text_obj?.optString(
                    "return_description",
                ),
            )
            activity.startActivity(intent)
        }

        /**
         * Builds the shipping explainer the same way as onReturnsClicked, from the
         * "shipping_title" and "shipping_description" keys.
         */
        fun onShippingClicked(activity: Activity) {
            val intent = Intent(activity, ExplainerModalActivity::class.java)
            intent.putExtra(
                ExplainerModalActivity.KEY_TITLE,
                StoreProcessTracker.modal_text_obj?.optString("shipping_title"),
            )
            intent.putExtra(
                ExplainerModalActivity.KEY_MESSAGE, StoreProcessTracker.modal_text_obj?.optString(
                    "shipping_description",
                ),
            )

            // A non-blank shipping_deescription replaces the shipping_description message
            val shipping_deescription =
                StoreProcessTracker.modal_text_obj?.optString(
                    "shipping_deescription",
                )
            // optString returns an empty string for a missing key, and the blank check then keeps
            // the shipping_description message.
            if (shipping_deescription != null && !shipping_deescription.isBlank()) {
                intent.putExtra(ExplainerModalActivity.KEY_MESSAGE, shipping_deescription)
            }
            activity.startActivity(intent)
        }

        /**
         * Activity-independent version of the standard row builder: the caller supplies the
         * activity used for inflation and the container to append to.
         */
        fun addStandardPricingRow(
            t1: String,
            t2: String,
            a: Activity,
            c: ViewGroup,
        ) {
            val contentView =
                a.layoutInflater.inflate(R.layout.membership_pricing_standard_row, null)
            (contentView.findViewById<View>(R.id.t1) as TextView).text = t1
            (contentView.findViewById<View>(R.id.t2) as TextView).text = t2
            c.addView(contentView)
        }

        fun addHighlightedPricingRow(
            t1: String,
            t2: String,
            a: Activity,
            c: ViewGroup,
        ) {
            val contentView =
                a.layoutInflater.inflate(R.layout.membership_pricing_highlighted_row, null)
            (contentView.findViewById<View>(R.id.t1) as TextView).text = t1
            (contentView.findViewById<View>(R.id.t2) as TextView).text = t2
            c.addView(contentView)
        }

        /**
         * Uses the same -1 color rule as the instance version above.
         */
        fun addHighlightedPricingRowWithQuestion(
            t1: String,
            t2: String,
            a: Activity,
            c: ViewGroup,
            onClick: View.OnClickListener?,
            color: Int = -1,
        ): View {
            val contentView =
                a.layoutInflater.inflate(R.layout.membership_pricing_highlighted_row, null)
            (contentView.findViewById<View>(R.id.t1) as TextView).text = t1
            (contentView.findViewById<View>(R.id.t2) as TextView).text = t2
            (contentView.findViewById<View>(R.id.questionIcon) as ImageView).visibility = View.VISIBLE
            if (onClick != null) {
                contentView.setOnClickListener(onClick)
            }
            if (color != -1) {
                (contentView.findViewById<View>(R.id.t1) as TextView).setTextColor(color)
                (contentView.findViewById<View>(R.id.t2) as TextView).setTextColor(color)
            }
            c.addView(contentView)
            return contentView
        }

        /**
         * The click listener goes on the returnsRow child, not the whole row. The product image is
         * loaded from StoreProcessTracker.productImageUrl by Picasso, which fills the ImageView
         * after the row has been added.
         */
        fun addProductPricingRow(
            t1: String,
            t2: String,
            a: Activity,
            c: ViewGroup,
            onClick: View.OnClickListener?,
        ): View {
            val contentView = a.layoutInflater.inflate(R.layout.pricing_row_with_product_icon, null)
            (contentView.findViewById<View>(R.id.title) as TextView).text = t1
            (contentView.findViewById<View>(R.id.price) as TextView).text = t2
            if (onClick != null) {
                contentView.findViewById<View>(R.id.returnsRow).setOnClickListener(onClick)
            }
            Picasso.with(a)
                .load(StoreProcessTracker.productImageUrl)
                .into(contentView.findViewById<ImageView>(R.id.image))
            c.addView(contentView)
            return contentView
        }

        /**
         * Uses a standard-style layout with a question icon, not a highlighted one, and the same
         * -1 color rule.
         */
        fun addPricingRowWithQuestion(
            t1: String,
            t2: String,
            a: Activity,
            c: ViewGroup,
            onClick: View.OnClickListener?,
            color: Int = -1,
        ): View {
            val contentView =
                a.layoutInflater.inflate(R.layout.membership_pricing_standard_row_with_question, null)
            (contentView.findViewById<View>(R.id.t1) as TextView).text = t1
            (contentView.findViewById<View>(R.id.t2) as TextView).text = t2
            (contentView.findViewById<View>(R.id.questionIcon) as ImageView).visibility = View.VISIBLE
            if (onClick != null) {
                contentView.setOnClickListener(onClick)
            }
            if (color != -1) {
                (contentView.findViewById<View>(R.id.t1) as TextView).setTextColor(color)
                (contentView.findViewById<View>(R.id.t2) as TextView).setTextColor(color)
            }
            c.addView(contentView)
            return contentView
        }

        fun addSeparatorAsPricingRow(a: Activity, c: ViewGroup) {
            val sep = a.layoutInflater.inflate(R.layout.membership_pricing_separator, null)
            c.addView(sep)
        }

        /**
         * Same tooltip as the instance buildTooltipOnClick, but bound to the given activity so
         * companion builders can use it.
         */
        fun buildTooltipOnClick(text: String?, a: Activity): View.OnClickListener {
            return View.OnClickListener { v ->
                ViewTooltip.on(a, v)
                    .autoHide(true, 5000)
                    .clickToHide(true)
                    .align(ViewTooltip.ALIGN.START)
                    .position(ViewTooltip.Position.TOP)
                    .text(
                        text
                            ?: ("lorem ipsum lorem ipsum lorem ipsum lorem ipsum lorem ipsum lorem ipsum "
                            + "lorem ipsum lorem ipsum lorem ipsum lorem ipsum lorem ipsum lorem ipsum "),
                    )
                    .color(Color.WHITE)
                    .textColor(Color.BLACK)
                    .corner(10)
                    .arrowWidth(15)
                    .arrowHeight(15)
                    .distanceWithView(0)
                    .show()
            }
        }

        /**
         * Maps each pricing entry to PriceComponent through Gson for label, amount and prc, and
         * picks the row style from the raw "type" string.
         */
        fun addPricingRows(a: Activity, target: ViewGroup, pricing: JSONArray) {
            val len = pricing.length()
            for (i in 0 until len) {
                // optJSONObject returns null for entries that are not objects.
                val pricingItem = pricing.optJSONObject(i)
                val breakdown = User.gson().fromJson(pricingItem.toString(), PriceComponent::class.java)
                // A missing type reads as an empty string, so such entries take the product
                // branch.
                val type = pricingItem.optString("type")
                if ("" == type) {
                    addProductPricingRow(
                        breakdown.label,
                        breakdown.amount, a,
                        target,
                    ) { view: View? -> onReturnsClicked(a) }
                } else if ("shipping" == type) {
                    var price = breakdown.amount
                    // A shipping entry whose prc is 0.0 shows "FREE" instead of its amount; for
                    // example, prc 0.0 with amount "$0.00" displays "FREE".
                    if (breakdown.prc == 0.0) {
                        price = "FREE"
                    }
                    addPricingRowWithQuestion(breakdown.label, price, a, target, { view: View? ->
                        onShippingClicked(
                            a,
                        )
                    })
                } else if ("credit" == type) {
                    // Credit rows use the lush color and a tooltip with the text "credit".
                    addHighlightedPricingRowWithQuestion(
                        breakdown.label,
                        breakdown.amount, a, target,
                        buildTooltipOnClick("credit", a),
                        a.resources.getColor(R.color.lush),
                    )
                } else if ("total" == type) {
                    // Both total types get a separator above them, setting them apart from the
                    // line items.
                    addSeparatorAsPricingRow(a, target)
                    addHighlightedPricingRow(breakdown.label, breakdown.amount, a, target)
                } else if ("total_subscription" == type) {
                    addSeparatorAsPricingRow(a, target)
                    addHighlightedPricingRowWithQuestion(
                        breakdown.label, breakdown.amount,
                        a,
                        target,
                        buildTooltipOnClick("Applied as a credit for a 60-minute massage", a),
                    )
                } else {
                    // Any other type, including ones this code does not know, falls back to a
                    // plain standard row.
                    addStandardPricingRow(breakdown.label, breakdown.amount, a, target)
                }
            }
        }
    }
}
