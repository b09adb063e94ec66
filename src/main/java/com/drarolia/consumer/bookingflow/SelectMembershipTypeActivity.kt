/*
 * Shows two membership plans as selectable cards, fills them from two chained network requests,
 * and passes the chosen plan on to the address step. On each resume, loadPlansData fetches plan
 * descriptions by postal code, then requests booking pricing for the current order, and only after
 * both succeed fills card1 and card2 through setCardWithObj. A card click clears the other card's
 * selection and enables the call-to-action. The action writes two flags to
 * BookingFlowProcessTracker and opens ChooseLocationActivity. The cards list is the selection
 * state that isCtaEnabled and onCtaClicked scan.
 */
package com.drarolia.consumer.bookingflow

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.drarolia.api.Api2
import com.drarolia.api.ApiHandler
import com.drarolia.api.Message
import com.drarolia.api.Response
import com.drarolia.api.SimpleApiHandler
import com.drarolia.consumer.R
import com.drarolia.consumer.components.SimpleHalfCardGeneric2
import com.drarolia.consumer.data.NewZeelPricing
import com.drarolia.consumer.membership.GenericScreenActivity
import com.google.common.base.Joiner
import org.json.JSONObject
import java.text.NumberFormat
import java.util.Locale

class SelectMembershipTypeActivity : GenericScreenActivity() {
    /**
     * Holds card1 then card2; selection lives in each card's cardSelected, and this list is how
     * the screen finds the selected one.
     */
    val cards = mutableListOf<SimpleHalfCardGeneric2>()
    override fun getHeaderText(): String = "Subscribe and Save"

    override fun isValidForAllValidators(showError: Boolean): Boolean {
        return false
    }

    override fun getInnerLayoutID(): Int = R.layout.activity_select_membership_type

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val card1 = findViewById<SimpleHalfCardGeneric2>(R.id.card1)
        cards.add(card1)

        val card2 = findViewById<SimpleHalfCardGeneric2>(R.id.card2)
        cards.add(card2)

        // Both cards start hidden and only become visible in setCardWithObj, so a plan cannot be
        // picked before its data is shown.
        findViewById<SimpleHalfCardGeneric2>(R.id.card1).visibility = View.GONE
        findViewById<SimpleHalfCardGeneric2>(R.id.card2).visibility = View.GONE

        for (c in cards) {
            // A click enables the call-to-action directly, then makes this card the only selected
            // one.
            c.setOnClickListener {
                setCtaEnabled(true)
                selectCard(c)
            }
        }
    }

    /**
     * Clears every card, then selects the given one, so at most one card is selected; the loop
     * variable hides the parameter only inside the loop, and the last call uses the parameter.
     */
    private fun selectCard(c: SimpleHalfCardGeneric2) {
        for (c in cards) {
            c.select(false)
        }
        c.select(true)
    }

    /**
     * False on first display, because no card has been clicked yet.
     */
    override fun isCtaEnabled(): Boolean = cards.any{ it.cardSelected }

    override fun getCtaId(): Int = R.id.selectCta

    override fun getCtaLabel(): String = "Select"

    override fun onCtaClicked() {
        // Without a selection nothing is recorded and no screen opens.
        if (cards.none {it.cardSelected}) {
            return
        }
        // card1 sets the plus flag and card2 the plain flag; since selectCard leaves one card
        // selected, exactly one flag ends up true.
        BookingFlowProcessTracker.joinAsMemberPlus = findViewById<SimpleHalfCardGeneric2>(R.id.card1).cardSelected
        BookingFlowProcessTracker.joinAsMember = findViewById<SimpleHalfCardGeneric2>(R.id.card2).cardSelected
        val intent = Intent(this, ChooseLocationActivity::class.java)
        // The extra tells the location screen to act as the mailing-address screen.
        intent.putExtra(AddLocationActivity.IS_MAILING_ADDRESS_SCREEN, true)
        startActivity(intent)
    }

    fun setPricingCardsWithTestData() {
        findViewById<SimpleHalfCardGeneric2>(R.id.card1).visibility = View.VISIBLE
        findViewById<SimpleHalfCardGeneric2>(R.id.card2).visibility = View.VISIBLE

        findViewById<SimpleHalfCardGeneric2>(R.id.card1).findViewById<TextView>(R.id.line1).text = "Member Plus"
        findViewById<SimpleHalfCardGeneric2>(R.id.card1).findViewById<TextView>(R.id.line2).text = "$79/month"
        findViewById<SimpleHalfCardGeneric2>(R.id.card1).findViewById<TextView>(R.id.line2_right).text = "$79.00"

        findViewById<SimpleHalfCardGeneric2>(R.id.card2).findViewById<TextView>(R.id.line1).text = "Member"
        findViewById<SimpleHalfCardGeneric2>(R.id.card2).findViewById<TextView>(R.id.line2).text = "$99/month"
        findViewById<SimpleHalfCardGeneric2>(R.id.card2).findViewById<TextView>(R.id.line2_right).text = "$99.00"

        findViewById<SimpleHalfCardGeneric2>(R.id.card1).findViewById<TextView>(R.id.line3).text = "60-min monthly massage\nFree massage table\n12-month commitment,\nthen Month-to-Month"
    }

    /**
     * Plans are fetched again on every resume, so the postal code is re-read from the tracker each
     * time the screen returns.
     */
    override fun onResume() {
        super.onResume()
        loadPlansData()
    }

    override fun onRightActionClicked() {
        startActivity(Intent(this, SummaryActivity::class.java))
    }

    /**
     * Inflates the square or round-topped base layout, sets its title, places content in the inner
     * container and shows it full width with wrapped height; alignBottom pins it to the screen
     * bottom, showKeyboard asks for the soft keyboard, and the cancel icon dismisses it.
     */
    fun showViewInDialog(
        content: View,
        title: String,
        alignBottom: Boolean,
        showKeyboard: Boolean = false,
        useRoundTop: Boolean = false,
    ) {
        val dialogView = layoutInflater.inflate(
            if (useRoundTop) R.layout.dialog_custom_base_round else R.layout.dialog_custom_base, null
        ) as ViewGroup
        (dialogView.findViewById<View>(R.id.title) as TextView).text = title
        dialogView.findViewById<ViewGroup>(R.id.dialog_inner_container).addView(content)
        val dialog = Dialog(
            this,
            R.style.CustomBottomAlignedFullWidthDialog
        )
        dialog.setContentView(dialogView)
        val window: Window? = dialog.window
        window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        if (alignBottom) {
            dialog.window?.setGravity(Gravity.BOTTOM);
        }

        val cancelIcon = dialogView.findViewById<View>(R.id.cancelIcon)
        cancelIcon.setOnClickListener {
            dialog.dismiss()
        }
        if (showKeyboard) {
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }
        dialog.show()
    }

    /**
     * Fills one card from a plan object: title, monthly price from "item_price" (e.g. "79" gives
     * "$79/month") and bookingPrice on the right, then makes the card visible.
     */
    fun setCardWithObj(c: SimpleHalfCardGeneric2, obj: JSONObject, bookingPrice: String, pricing: NewZeelPricing?) {
        c.findViewById<TextView>(R.id.line1).text = obj.optString("title")
        c.findViewById<TextView>(R.id.line2).text = "${'$'}${obj.optString("item_price")}/month"
        c.findViewById<TextView>(R.id.line3).text = "${obj.optJSONObject("savings").optInt("percentage")}% savings off normal rate"
        c.findViewById<TextView>(R.id.line2_right).text = bookingPrice
        c.visibility = View.VISIBLE

        val featuresArr = obj.optJSONArray("features_short")
        val n = featuresArr.length()
        // For features ["A", "B"] the text becomes "Monthly 60-min massage\nA\nB"; the j > 0 check
        // avoids a second newline after the fixed first line.
        var finalStr = "Monthly 60-min massage\n"
        for (j in 0..<n) {
            finalStr += (if (j > 0) "\n" else "") + featuresArr.getString(j)
        }
        c.findViewById<TextView>(R.id.line3).text = finalStr

        // Opens a bottom drawer listing the pricing rows; with null pricing the drawer opens with
        // no rows.
        c.findViewById<LinearLayout>(R.id.questionIcon).setOnClickListener {
            val v = layoutInflater.inflate(R.layout.pricing_details_container, null)
            if (pricing != null) {
                val rows = pricing.list
                for (r in rows) {
                    // Matching ignores case and a null label matches neither; "monthly" rows go to
                    // the total area, while "due today" rows stay in the list area but use the
                    // total layout.
                    val isTotal = r.label?.contains("monthly", true) ?: false
                    val isDetail = r.label?.contains("due today", true) ?: false
                    addRow(v, r, null, isTotal, isTotal || isDetail)
                }
            }
            val title = "Pricing Details"
            CustomDrawerUtils.showDrawerBottomAligned(
                this@SelectMembershipTypeActivity,
                title,
                v,
                "",
                false,
                true,
                true,
                true
            )
        }
        // Builds a vertical list with one inflated row per entry in "features" and shows it in a
        // bottom-aligned dialog titled with the plan title.
        c.findViewById<LinearLayout>(R.id.learnMoreButton).setOnClickListener {
            val v = LinearLayout(this).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                orientation = LinearLayout.VERTICAL
            }
            val featuresArr = obj.optJSONArray("features")
            val n = featuresArr.length()
            for (j in 0..<n) {
                val featureObj = featuresArr.optJSONObject(j)
                val title = featureObj.optString("title")
                val description = featureObj.optString("description")
                val theme = featureObj.optString("type")
                val view = layoutInflater.inflate(R.layout.custom_row, null)
                view.findViewById<TextView>(R.id.title).text = title
                view.findViewById<TextView>(R.id.description).text = description
                // A missing "type" reads as an empty string, which matches no case below and keeps
                // this default icon, as does any unlisted type.
                var imgId = R.drawable.membership_row_2
                if (theme != null) {
                    when (theme) {
                        "same_rate" -> {
                            imgId = R.drawable.membership_row_4
                        }
                        "flexibility" -> {
                            imgId = R.drawable.membership_row_10
                        }
                        "savings" -> {
                            imgId = R.drawable.membership_row_1
                        }
                        "billing" -> {
                            imgId = R.drawable.membership_row_3
                        }
                        "provider_table" -> {
                            imgId = R.drawable.membership_row_1
                        }
                        "extra" -> {
                            imgId = R.drawable.membership_row_6
                        }
                    }
                }
                // When the description contains this price phrase, only that phrase is wrapped in
                // an HTML link and rendered with Html.fromHtml; LinkMovementMethod is what makes
                // the link respond to taps.
                if (description.contains("$249 value")) {
                    val linkified = description.replace("$249 value", "<a href=\"https://www.amazon.com/ZEEL-Portable-Massage-Table-Carrying/dp/B073FTL4M5\">$249 value</a>")
                    view.findViewById<TextView>(R.id.description).text = Html.fromHtml(linkified)
                    view.findViewById<TextView>(R.id.description).movementMethod = LinkMovementMethod.getInstance()

                }
                view.findViewById<ImageView>(R.id.icon).setImageResource(imgId)
                v.addView(view)
            }
            val title = obj.optString("title")
            showViewInDialog(v, title, true)
        }
    }
    /**
     * Adds one price row: the label is replaceLabel if given, else row.label, and the amount is
     * formatted as US currency (e.g. 79.0 gives "$79.00").
     */
    private fun addRow(
        container: View,
        row: NewZeelPricing.NewPriceComponent,
        replaceLabel: String? = null,
        isTotal: Boolean = false,
        whiteBackground: Boolean = false,
    ) {
        // The plain row layout is used only when the row is neither a total nor white-background;
        // otherwise the total layout is used.
        val priceRow = layoutInflater.inflate(if (!isTotal && !whiteBackground) R.layout.pricing_modal_row else R.layout.pricing_modal_row_total, null)
        val text1 = priceRow.findViewById<TextView>(R.id.text1)
        text1.setText(if (replaceLabel == null) row.label else replaceLabel)
        val text2 = priceRow.findViewById<TextView>(R.id.text2)
        text2.setText(NumberFormat.getCurrencyInstance(Locale.US).format(row.prc))
        // Totals go to totalContainer and every other row to rowsContainer, whatever layout was
        // chosen.
        if (!isTotal) {
            (container.findViewById<View>(R.id.rowsContainer) as LinearLayout).addView(priceRow)
        } else {
            (container.findViewById<View>(R.id.totalContainer) as LinearLayout).addView(priceRow)
        }
    }

    /**
     * Starts the progress indicator, which stays on until the pricing request finishes or either
     * request fails.
     */
    fun loadPlansData() {
        showProgressIndicator(true)
        var postalCode: String? = null
        // With no selected address the plans request is sent with a null postal code.
        val add = BookingFlowProcessTracker.selectedAddress
        if (add != null) {
            postalCode = add.zip
        }
        // This handler's onFinished does nothing, so the indicator stays on while the pricing
        // request runs.
        val handler: ApiHandler = object : ApiHandler(this@SelectMembershipTypeActivity) {
            override fun response(rawResp: Response?, resp: String?) {
                // The body must hold response.plans with both plan objects; the first goes to
                // card1 and "month_to_month" to card2.
                val plans = JSONObject(resp).optJSONObject("response").optJSONObject("plans")
                val hasTableZeelotObj = plans.optJSONObject("has_table_zeelot")
                val noTableObj = plans.optJSONObject("month_to_month")
                val order = BookingFlowProcessTracker.order
                // The pricing request is sent only after the plans arrive, so the cards are filled
                // once both responses are in hand.
                Api2.booking_pricing(order, object : SimpleApiHandler(baseContext) {
                    override fun response(response: Response, responseBody: String) {
                        response.pricing()

                        val mPricingObj = response.membership_pricing
                        val mFlexiPricingObj = response.annual_membership_plan

                        // card1 pairs the first plan with the annual membership pricing and card2
                        // pairs the month-to-month plan with the membership pricing; the
                        // right-hand price is each pricing object's base price as US currency.
                        val card1 = findViewById<SimpleHalfCardGeneric2>(R.id.card1)
                        val price = NumberFormat.getCurrencyInstance(Locale.US)
                            .format(ChooseYourPricing.getBasePriceFromPricingObj(mFlexiPricingObj))
                        setCardWithObj(
                            card1,
                            hasTableZeelotObj,
                            price,
                            mFlexiPricingObj)

                        val card2 = findViewById<SimpleHalfCardGeneric2>(R.id.card2)
                        setCardWithObj(
                            card2, noTableObj, NumberFormat.getCurrencyInstance(Locale.US)
                                .format(ChooseYourPricing.getBasePriceFromPricingObj(mPricingObj)), mPricingObj
                        )
                    }

                    // Ends the indicator started in loadPlansData on the path where the plans
                    // request succeeded.
                    override fun onFinished() {
                        showProgressIndicator(false)
                    }
                })
            }

            override fun isSimpleRequest(): Boolean {
                return true
            }

            override fun onFinished() {
            }

            // Hides the indicator before the default error handling runs, since no pricing request
            // will follow.
            override fun apiError(resp: Message?, rawResp: retrofit.client.Response?) {
                showProgressIndicator(false)
                super.apiError(resp, rawResp)
                if (resp != null) {
                    val allMessages = Joiner.on(" ").join(resp.errors.values)
                    if (allMessages.lowercase(Locale.getDefault()).contains("unavailable")) {

                    }
                }
            }

            // Hides the indicator after the default failure handling.
            override fun onApiCallFailure(t: Throwable?) {
                super.onApiCallFailure(t)
                showProgressIndicator(false)
            }

            // Runs this handler's own onFinished, which does nothing, then hides the indicator
            // since no pricing request will follow.
            override fun onExceptionInOnResponse(resp: String?, e: Exception?) {
                onFinished()
                showProgressIndicator(false)
            }
        }
        Api2.getPlans(handler, postalCode)
    }
}
