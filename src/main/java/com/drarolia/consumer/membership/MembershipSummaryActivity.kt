/*
 * Drives the membership checkout summary screen, with ProcessTracker as shared state: its selected
 * plan, addresses, card and current State are read on every resume and written by the panels that
 * open child screens. onResume refreshes the labels, panel visibility and price rows (via
 * fetchPricing) after each child screen returns. When the tracker is in
 * SUMMARY_AFTER_PAYMENT_SELECTED, the continue button first makes the user accept the membership
 * agreement. It then creates a shipping address, then purchases or upgrades the membership, and
 * finally stores the plan and moves on to the welcome screen. Price rows are inflated views added
 * in order to one container, so their call order decides the on-screen order.
 */
package com.drarolia.consumer.membership

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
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
import com.drarolia.api.Api
import com.drarolia.api.Api2
import com.drarolia.api.ApiHandler
import com.drarolia.api.Response
import com.drarolia.api.User
import com.drarolia.consumer.R
import com.drarolia.consumer.ZeelApplication
import com.drarolia.consumer.data.PriceComponent
import com.drarolia.preferences.Storage

import org.json.JSONArray
import org.json.JSONObject

class MembershipSummaryActivity : AppCompatActivity() {

    /**
     * Request codes route onActivityResult; only MEMBERSHIP_AGREEMENT_ACCEPT_CODE is acted on in
     * this class, while the string keys are extras read by the plan and address list screens.
     */
    companion object {
        val SELECTING_PLAN = "selectingPlan"
        val SELECTING_ADDRESS = "selectingAddress"

        val SELECTING_PLAN_CODE = 10001
        val SELECTING_ADDRESS_CODE = 10002
        val MEMBERSHIP_AGREEMENT_ACCEPT_CODE = 100

        /**
         * Starts DialogContainerActivity with the given layout and call-to-action label, always
         * centred; the booking-flow extra is added only when the flag is true, so the receiver
         * sees it as absent rather than false otherwise.
         */
        fun showInDialogContainerActivity(
            activity: Activity,
            layoutId: Int,
            ctaLabel: String,
            isInBookingFlow: Boolean = false
        ) {
            val intent = Intent(activity, DialogContainerActivity::class.java)

            intent.putExtra(DialogContainerActivity.USE_CENTERED, true)
            intent.putExtra(DialogContainerActivity.LAYOUT_ID, layoutId)
            intent.putExtra(DialogContainerActivity.CTA_LABEL, ctaLabel)
            if (isInBookingFlow) {
                intent.putExtra(DialogContainerActivity.IS_BOOKING_FLOW, true)
            }

            activity.startActivity(intent)

        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_membership_summary)

        findViewById<RelativeLayout>(R.id.membershipTypePanel).setOnClickListener {
            val intent = Intent(this, MembershipPlanSelectionActivity::class.java)
            intent.putExtra(SELECTING_PLAN, true)
            startActivityForResult(intent, SELECTING_PLAN_CODE)
        }
        // Both address panels set SELECTING_ADDRESS_FROM_SUMMARY_ACTIVITY in the tracker and keep
        // the previous state, so the address list can tell it was opened from here and where to
        // return.
        findViewById<RelativeLayout>(R.id.homeAddressPanel).setOnClickListener {
            ProcessTracker.prevState = ProcessTracker.currentState
            ProcessTracker.currentState = State.SELECTING_ADDRESS_FROM_SUMMARY_ACTIVITY

            val intent = Intent(this, AddressListActivity::class.java)
            intent.putExtra(SELECTING_ADDRESS, true)
            startActivityForResult(intent, SELECTING_ADDRESS_CODE)
        }
        findViewById<RelativeLayout>(R.id.shippingAddressPanel).setOnClickListener {
            ProcessTracker.prevState = ProcessTracker.currentState
            ProcessTracker.currentState = State.SELECTING_ADDRESS_FROM_SUMMARY_ACTIVITY

            val intent = Intent(this, AddressListActivity::class.java)
            // The mailing-address extra is what separates this shipping-address pick from the
            // home-address pick above; both use the same request code.
            intent.putExtra(AddressListActivity.IS_MAILING_ADDRESS, true)
            intent.putExtra(SELECTING_ADDRESS, true)
            startActivityForResult(intent, SELECTING_ADDRESS_CODE)
        }
        // This listener lasts only until the first onResume, which replaces it with one that also
        // moves the tracker to RESELECTING_PAYMENT.
        findViewById<RelativeLayout>(R.id.membershipPaymentPanel).setOnClickListener {
            startActivity(Intent(this, CardListActivity::class.java))

        }

        findViewById<View>(R.id.toolbarContainer).findViewById<ImageView>(R.id.backButton)
            .setOnClickListener {
                finish()
            }

        findViewById<Button>(R.id.continueButton).setOnClickListener {

            // Only after a payment method has been chosen does continue mean purchase; in any
            // other state the click falls straight through to nextStep below.
            if (ProcessTracker.currentState == State.SUMMARY_AFTER_PAYMENT_SELECTED) {

                // An unchecked agreement box fetches the contract for the selected plan and opens
                // the agreement with an accept button; accepting returns RESULT_OK with code 100,
                // which ticks the box in onActivityResult, so the user must press continue again.
                if (!findViewById<CheckBox>(R.id.membershipTermsAgreementCheckbox).isChecked) {
                    showProgress(true)
                    Api2.getMembershipContract(object: ApiHandler(this) {
                        override fun response(response: Response?, json: String?) {
                            val terms = JSONObject(json).optJSONObject("response").optString("terms")
                            val intent = Intent(this@MembershipSummaryActivity, MembershipAgreementActivity::class.java)
                            intent.putExtra(MembershipAgreementActivity.TERMS, terms)
                            intent.putExtra(MembershipAgreementActivity.SHOW_ACCEPT_BUTTON, true)
                            startActivityForResult(intent, MEMBERSHIP_AGREEMENT_ACCEPT_CODE)
                        }

                        override fun isSimpleRequest(): Boolean {
                            return true
                        }

                        override fun onFinished() {
                            super.onFinished()
                            showProgress(false)
                        }
                    },
                        if (ProcessTracker.memberPlusSelected) "has_table_zeelot" else "month_to_month"
                    )
                    // the agreement has to be accepted before continuing
                    return@setOnClickListener
                } else {

                    // Missing card or billing address ids become -1 rather than null, and that
                    // value is passed to the purchase call unchanged.
                    var membershipType = if (ProcessTracker.memberPlusSelected) "has_table_zeelot" else "month_to_month"
                    val paymentMethodId = ProcessTracker.selectedCard?.id ?: -1
                    val billingAddressId = ProcessTracker.selectedAddress?.id ?: -1
                    showProgress(true)

                    // Sends the shipping address, or the billing address when none was chosen, and
                    // feeds the id from the response into the purchase, so the address request
                    // always comes first.
                    Api.createShippingAddress(ProcessTracker.selectedShippingAddress ?: ProcessTracker.selectedAddress, object : ApiHandler(this) {
                        override fun response(response: Response?, json: String?) {
                            val shippingAddressId =  JSONObject(json).optJSONObject("response").optInt("id")
                            createOrUpdateMembership(paymentMethodId, billingAddressId, membershipType, this@MembershipSummaryActivity, shippingAddressId)
                        }
                        override fun isSimpleRequest(): Boolean {
                            return true
                        }
                    })
                }
            }
            // Runs on every click that does not return early, including the checked-agreement
            // path, right after the asynchronous purchase request has been started.
            ProcessTracker.nextStep(this, Events.CONTINUE_FROM_SUMMARY)

        }

        findViewById<RelativeLayout>(R.id.promoCodeOrGiftCardPanel).setOnClickListener {
            startActivity(Intent(this, EnterPromoCodeActivity::class.java))
        }

        // Falls back to the user's default card only when none has been chosen, so a card picked
        // earlier in the flow is kept across recreation.
        if (ProcessTracker.selectedCard == null) {
            ProcessTracker.selectedCard = User.getUser().defaultCard
        }

    }

    /**
     * Runs after a successful purchase or upgrade: it records the plan string in Storage and
     * finishes the plan-selection activity held by the application. Failures in that part are
     * swallowed, so this screen still finishes and the welcome screen still opens.
     */
    private fun onPurchase(activity: MembershipSummaryActivity) {
        try {
            Storage.getInstance(activity).putStr(
                "membership_plan",
                if (ProcessTracker.memberPlusSelected) "has_table_zeelot" else "month_to_month"
            )
            val membershipSelectionActivity = ZeelApplication.currentPlanSelectionActivity
            membershipSelectionActivity?.finish()
        } catch (e: Exception) {
        }
        activity.finish()
        activity.startActivity(
            ProcessTracker.IntentCopy(
                activity,
                WelcomeMemberActivity::class.java
            )
        )

    }

    /**
     * Chooses the upgrade call when the tracker says the user is upgrading from month-to-month,
     * which sends no membership type, and the purchase call otherwise. Both hide the progress bar
     * in onFinished and only call onPurchase from response.
     */
    private fun createOrUpdateMembership(paymentMethodId: Int, billingAddressId: Int, membershipType: String, activity: MembershipSummaryActivity, shippingAddressId: Int = -1) {
        if (ProcessTracker.upgradingFromMonthToMonth) {
            Api2.membershipUpgrade(paymentMethodId, billingAddressId, shippingAddressId, object: ApiHandler(activity) {
                override fun response(response: Response?, json: String?) {
                    onPurchase(activity)
                }

                override fun onFinished() {
                    super.onFinished()
                    activity.showProgress(false)
                }

                override fun isSimpleRequest(): Boolean {
                    return true
                }
            })
        } else {
            Api2.purchaseMembership(paymentMethodId, billingAddressId, membershipType, shippingAddressId, object: ApiHandler(activity) {
                override fun response(response: Response?, json: String?) {
                    onPurchase(activity)
                }

                override fun onFinished() {
                    super.onFinished()
                    activity.showProgress(false)
                }

                override fun isSimpleRequest(): Boolean {
                    return true
                }
            })
        }

    }

    /**
     * Wraps content in a bottom-aligned, full-width dialog with a close icon; an empty title hides
     * the title view entirely, which is how the three show methods below use it.
     */
    fun showPromoViewInDialog(content: View, title: String) {
        val root = layoutInflater.inflate(R.layout.dialog_custom_base_no_margins, null)
        val titleTextView = root.findViewById<TextView>(R.id.titleTextView)
        titleTextView.text = title

        root.findViewById<ViewGroup>(R.id.customContainer).addView(content)
        // create a new Dialog
        val myDialog: Dialog
        myDialog = Dialog(this, R.style.CustomBottomAlignedFullWidthDialog)

        myDialog.setContentView(root)
        myDialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        myDialog.window?.setGravity(Gravity.BOTTOM)

        root.findViewById<View>(R.id.cancelIcon).setOnClickListener(View.OnClickListener {
            myDialog.dismiss()
        })

        if (title.length == 0) {
            root.findViewById<TextView>(R.id.titleTextView).visibility = View.GONE
        }
        myDialog.show()
    }

    /**
     * Builds a listener that anchors a white tooltip above the clicked view; it hides on tap or
     * after 5,000 ms, and a null text falls back to a fixed long string.
     */
    fun buildTooltipOnClick(text: String?): View.OnClickListener {

        return View.OnClickListener { v ->
            ViewTooltip
                .on(this, v)
                .autoHide(true, 5_000)
                .clickToHide(true)
                .align(ViewTooltip.ALIGN.START)
                .position(ViewTooltip.Position.TOP)
                .text(text ?: "lorem ipsum lorem ipsum lorem ipsum lorem ipsum lorem ipsum lorem ipsum lorem ipsum lorem ipsum lorem ipsum lorem ipsum lorem ipsum lorem ipsum ")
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
     * Adds fixed rows whose numbers are consistent with each other: 18% of 129 is 23.22, 4.5% is
     * 5.805 shown as 5.80. Their sum is 158.02, the monthly charge, and 158.02 minus the 19.80
     * credit gives 138.22 for today's charge.
     */
    fun addTempPricingRows() {
        addStandardPricingRow("Subtotal", "$129")
        addStandardPricingRow("18% Tip", "$23.22")
        addStandardPricingRow("4.5% Tax", "$5.80")

        addHighlightedPricingRowWithQuestion(
            "Credit Applied", "$19.80",
            buildTooltipOnClick(null), resources.getColor(R.color.lush)
        )
        addSeparatorAsPricingRow()
        addHighlightedPricingRow("Today's Charge", "$138.22")
        addSeparatorAsPricingRow()
        addHighlightedPricingRowWithQuestion(
            "Monthly Charge", "$158.02",
            buildTooltipOnClick(null)
        )
    }

    /**
     * Shows the agreement panel and a purchase label. Screens opened from the rebook tab get an
     * upgrade or subscribe label instead, chosen by the tracker's upgrade flag.
     */
    fun changeButtonToPurchaseAndSubscribe() {
        findViewById<Button>(R.id.continueButton).text = "Purchase & Subscribe"
        findViewById<RelativeLayout>(R.id.membershipTermsAgreementPanel).visibility = View.VISIBLE

        if (intent.hasExtra(MembershipPlanSelectionActivity.IS_FROM_REBOOK_TAB)) {
            findViewById<Button>(R.id.continueButton).text =if (ProcessTracker.upgradingFromMonthToMonth) "Upgrade & Continue" else "Subscribe & Continue"
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK && requestCode == MEMBERSHIP_AGREEMENT_ACCEPT_CODE) {
            findViewById<CheckBox>(R.id.membershipTermsAgreementCheckbox).isChecked = true

            // The scroll is posted so it runs after the checkbox change has been laid out, letting
            // fullScroll reach the real bottom where the button sits.
            findViewById<ScrollView>(R.id.scrollView).post {
                findViewById<ScrollView>(R.id.scrollView).fullScroll(View.FOCUS_DOWN);
            }
        }
    }

    /**
     * Everything here is re-read from ProcessTracker on each resume, because the plan, address and
     * card screens change that state while this one is paused.
     */
    override fun onResume() {
        super.onResume()

        var text = if (ProcessTracker.memberPlusSelected) "Member Plus" else "Member"

        findViewById<TextView>(R.id.membershipTypeValue).setText(text)

        if (ProcessTracker.selectedAddress != null) {
            val address = ProcessTracker.selectedAddress
            // The null check just above guards this, but the property is read again here, hence
            // the non-null assertion.
            findViewById<TextView>(R.id.addressValue).text = address!!.shortAddress()
        }

        findViewById<RelativeLayout>(R.id.membershipPaymentPanel).visibility =
            if (ProcessTracker.currentState == State.SUMMARY_AFTER_PAYMENT_SELECTED) View.VISIBLE else View.GONE

        findViewById<RelativeLayout>(R.id.shippingAddressPanel).visibility =
            if (ProcessTracker.selectedShippingAddress == null) View.GONE else View.VISIBLE

        if (ProcessTracker.selectedShippingAddress != null) {
            findViewById<TextView>(R.id.shippingAddressValue).text = ProcessTracker.selectedShippingAddress?.shortAddress()
        }

        // Tapping the agreement text opens the terms without requiring acceptance; the accept
        // button is offered only while the box is still unchecked, so reading it again after
        // accepting cannot send another accept.
        findViewById<TextView>(R.id.membershipTermsAgreementLabel).setOnClickListener {
                Api2.getMembershipContract(object: ApiHandler(this) {
                    override fun response(response: Response?, json: String?) {
                        val terms = JSONObject(json).optJSONObject("response").optString("terms")
                        val intent = Intent(this@MembershipSummaryActivity, MembershipAgreementActivity::class.java)
                        intent.putExtra(MembershipAgreementActivity.TERMS, terms)
                        if (!findViewById<CheckBox>(R.id.membershipTermsAgreementCheckbox).isChecked) {
                            intent.putExtra(MembershipAgreementActivity.SHOW_ACCEPT_BUTTON, true)
                        }
                        startActivityForResult(intent, MEMBERSHIP_AGREEMENT_ACCEPT_CODE)
                    }

                    override fun isSimpleRequest(): Boolean {
                        return true
                    }
                },
                    if (ProcessTracker.memberPlusSelected) "has_table_zeelot" else "month_to_month"
                )
            }

        findViewById<TextView>(R.id.membershipPaymentValue).text = ProcessTracker.selectedCard?.title

        // Replaces the listener set in onCreate, so from the first resume on, a payment change
        // also records RESELECTING_PAYMENT before opening the card list.
        findViewById<RelativeLayout>(R.id.membershipPaymentPanel).setOnClickListener {
            ProcessTracker.goToNextState(State.RESELECTING_PAYMENT)
            startActivity(Intent(this, CardListActivity::class.java))
        }

        if (ProcessTracker.currentState == State.SUMMARY_AFTER_PAYMENT_SELECTED) {
            changeButtonToPurchaseAndSubscribe()
        }
        // Refetched on each resume so the totals follow a changed plan, address zip or promo code.
        fetchPricing()
    }


    fun showCreditAdded() {

        val layout = layoutInflater.inflate(R.layout.credit_added_layout, null)
        showPromoViewInDialog(layout, "")
    }

    fun showAddGiftCardOrPromo() {

        val layout = layoutInflater.inflate(R.layout.add_gift_card_or_promo, null)
        showPromoViewInDialog(layout, "")
    }

    fun showGiftCardRedeemed() {

        val layout = layoutInflater.inflate(R.layout.gift_card_redeemed, null)
        showPromoViewInDialog(layout, "")
    }

    /**
     * Prices by the selected address's zip, or by a fixed zip when no address is chosen, together
     * with the plan string the tracker selects.
     */
    fun fetchPricing() {
        val zip: String?
        if (ProcessTracker.selectedAddress != null) {
            zip = ProcessTracker.selectedAddress?.zip
        } else {
            zip = "93003"
        }
        Api2.getMembershipCheckoutSummary(object : ApiHandler(this) {
            override fun response(response: Response?, json: String?) {

                // A null response leaves the existing rows untouched; otherwise the container is
                // emptied first, because this runs on each resume and would otherwise stack
                // duplicates.
                if (response != null) {

                    val summary =
                        JSONObject(json).optJSONObject("response").opt("summary")

                    //is only displaying what's in here, removing from container because it just adds more every time
                    findViewById<LinearLayout>(R.id.pricingRowsContainer).removeAllViews()
                    // Reads at most eight items, either as keys "0" to "7" of an object or as
                    // indices of an array. Missing object keys give null and are skipped, so an
                    // object with keys 0, 1 and 3 yields three rows.
                    for (i in 0 until 8) {
                        var itemObj: JSONObject? = null
                        //json object
                        if (summary is JSONObject) {
                            itemObj =
                                summary.optJSONObject(i.toString())
                        }
                        //or array
                        if (summary is JSONArray) {
                            itemObj = summary.getJSONObject(i)
                        }
                        if (itemObj != null) {
                            val pc = User.gson()
                                .fromJson(itemObj.toString(), PriceComponent::class.java)
                            val type = itemObj.optString("type")

                            // The item's type picks the row style, and unknown types become
                            // standard rows, so the order of items in the response is the order on
                            // screen.
                            if ("credit" == type) {

                                addHighlightedPricingRowWithQuestion(
                                    pc.label, pc.amount,
                                    buildTooltipOnClick("credit"), resources.getColor(R.color.lush)
                                )

                            } else if ("total_charge" == type) {
                                addSeparatorAsPricingRow()
                                addHighlightedPricingRow(pc.label, pc.amount)

                            } else if ("total_subscription" == type) {
                                addSeparatorAsPricingRow()
                                addHighlightedPricingRowWithQuestion(
                                    pc.label,
                                    pc.amount,
                                    buildTooltipOnClick("Applied as a credit for a 60-minute massage")
                                )
                                // The subscription amount is written into the agreement label, so
                                // that label always shows the monthly charge of the latest pricing
                                // response.
                                var ss =
                                    SpannableString("I have read and accept Acme\u2019s Member Agreement. I agree to an automatic charge of " + pc.amount + "/month.")

                                ss.setSpan(UnderlineSpan(), 23, 46, 0)

                                findViewById<TextView>(R.id.membershipTermsAgreementLabel).text = ss
                            } else {
                                addStandardPricingRow(pc.label, pc.amount)
                            }

                        }
                    }
                }

            }

            override fun isSimpleRequest(): Boolean {
                return true
            }

        }, zip, if (ProcessTracker.memberPlusSelected) "has_table_zeelot" else "month_to_month")

    }

    /**
     * Inflates with a null parent, so the row gets default layout params from the container when
     * it is added.
     */
    fun addStandardPricingRow(t1: String, t2: String) {
        val v = layoutInflater.inflate(R.layout.membership_pricing_standard_row, null)
        v.findViewById<TextView>(R.id.t1).text = t1
        v.findViewById<TextView>(R.id.t2).text = t2

        findViewById<ViewGroup>(R.id.pricingRowsContainer).addView(v)
    }

    fun addHighlightedPricingRow(t1: String, t2: String) {
        val v = layoutInflater.inflate(R.layout.membership_pricing_highlighted_row, null)
        v.findViewById<TextView>(R.id.t1).text = t1
        v.findViewById<TextView>(R.id.t2).text = t2

        findViewById<ViewGroup>(R.id.pricingRowsContainer).addView(v)
    }

    /**
     * White is the default and means no colour override, so passing Color.WHITE leaves the
     * layout's own text colours. The whole row, not just the question icon, receives the click
     * listener, and the row is returned so callers can change it further.
     */
    fun addHighlightedPricingRowWithQuestion(
        t1: String,
        t2: String,
        onClick: View.OnClickListener?,
        color: Int = Color.WHITE
    ): View {
        val v = layoutInflater.inflate(R.layout.membership_pricing_highlighted_row, null)
        v.findViewById<TextView>(R.id.t1).text = t1
        v.findViewById<TextView>(R.id.t2).text = t2
        v.findViewById<ImageView>(R.id.questionIcon).visibility = View.VISIBLE
        if (onClick != null) {
            v.setOnClickListener(onClick)
        }
        if (color != Color.WHITE) {
            v.findViewById<TextView>(R.id.t1).setTextColor(color)
            v.findViewById<TextView>(R.id.t2).setTextColor(color)
        }

        findViewById<ViewGroup>(R.id.pricingRowsContainer).addView(v)
        return v
    }

    /**
     * A separator is only a row in the same container, so it must be added between the rows it
     * divides.
     */
    fun addSeparatorAsPricingRow() {
        val v = layoutInflater.inflate(R.layout.membership_pricing_separator, null)

        findViewById<ViewGroup>(R.id.pricingRowsContainer).addView(v)
    }

    /**
     * Called with true before each network request and with false from the request handlers'
     * onFinished.
     */
    fun showProgress(enabled: Boolean) {
        findViewById<ProgressBar>(R.id.progressIndicator).visibility = if (enabled) View.VISIBLE else View.GONE

    }
}
