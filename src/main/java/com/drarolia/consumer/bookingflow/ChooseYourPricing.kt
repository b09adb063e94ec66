/*
 * Shows two pricing cards for the current booking order, fills them from two chained API calls,
 * and routes the user according to the selected card. onCreate registers card1 and card2 in the
 * cards list, hides them, and wires each click to make it the only selected card and to enable the
 * CTA. Each onResume takes the order from the "order" intent extra or from
 * BookingFlowProcessTracker, clears the tracker's membership flags and calls fetchPricing.
 * fetchPricing calls servicesGet for the order's zip, and only inside its response does it request
 * booking pricing; it then writes prices into the cards, shows them and hides the progress
 * indicator.
 */
package com.drarolia.consumer.bookingflow

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.drarolia.api.Message
import com.drarolia.api.SimpleApiHandler
import com.drarolia.api.ZeelMassageOrder
import com.drarolia.api.ZeelPriceItem
import com.drarolia.consumer.R
import com.drarolia.consumer.components.SimpleHalfCardGeneric
import com.drarolia.consumer.data.NewZeelPricing
import com.drarolia.consumer.data.ZeelAddress
import com.drarolia.consumer.data.ZeelPriceItems
import com.drarolia.consumer.membership.GenericScreenActivity
import kotlinx.android.synthetic.main.activity_choose_your_pricing.*
import retrofit.RetrofitError
import java.text.NumberFormat
import java.util.Locale

class ChooseYourPricing : GenericScreenActivity() {

    companion object {
        /**
         * Base price: base.prc is used when base is non-null; otherwise the prc of each non-null
         * base0 to base6 is summed. Example: base null, base0 40.0 and base2 15.5 with the rest
         * null gives 55.5; if all are null the result is 0.0.
         */
        fun getBasePriceFromPricingObj(pricing: NewZeelPricing): Double {
            // use pricing.base if it is present, otherwise sum the components base0 through base6
            if (pricing.base != null) {
                return pricing.base.prc
            } else {
                var accum: Double = 0.0
                if (pricing.base0 != null) {
                    accum += pricing.base0.prc
                }
                if (pricing.base1 != null) {
                    accum += pricing.base1.prc
                }
                if (pricing.base2 != null) {
                    accum += pricing.base2.prc
                }
                if (pricing.base3 != null) {
                    accum += pricing.base3.prc
                }
                if (pricing.base4 != null) {
                    accum += pricing.base4.prc
                }
                if (pricing.base5 != null) {
                    accum += pricing.base5.prc
                }
                if (pricing.base6 != null) {
                    accum += pricing.base6.prc
                }
                return accum
            }
        }
    }

    override fun getCtaId() = R.id.ctaButton

    override fun getHeaderText() = "Choose Your Pricing"
    override fun getInnerLayoutID() = R.layout.activity_choose_your_pricing
    override fun getCtaLabel() = "Continue"

    override fun isValidForAllValidators(showError: Boolean): Boolean {
        return false
    }

    /**
     * The CTA is enabled when any registered card is selected; it is false while the list is
     * empty, which is the case before onCreate adds the cards.
     */
    override fun isCtaEnabled(): Boolean {
        for (card in cards) {
            if (card.cardSelected) {
                return true
            }
        }
        return false
    }

    /**
     * card1 leads to membership type selection and card2 to the summary; this activity is not
     * finished, so going back returns here. With no card selected nothing happens.
     */
    override fun onCtaClicked() {
        if (card1.cardSelected) {
            startActivity(Intent(this, SelectMembershipTypeActivity::class.java))
        }

        if (card2.cardSelected) {
            startActivity(Intent(this, SummaryActivity::class.java))
        }
    }

    /**
     * Filled in onCreate with card1 and card2; it drives exclusive selection and the CTA state.
     */
    val cards: MutableList<SimpleHalfCardGeneric> = ArrayList()

    /**
     * Pricing is fetched again on every resume; an order in the intent takes precedence over the
     * tracker's order.
     */
    override fun onResume() {
        super.onResume()

        if (intent.hasExtra("order")) {
            val order = intent.getSerializableExtra("order") as ZeelMassageOrder
            fetchPricing(order)
        } else {
            fetchPricing(BookingFlowProcessTracker.order)
        }

        // reset the membership selection
        BookingFlowProcessTracker.joinAsMember = false
        // Both membership flags return to false every time this screen resumes, including when the
        // user comes back from a later screen.
        BookingFlowProcessTracker.joinAsMemberPlus = false
    }

    /**
     * A null order returns before the progress indicator appears, so the cards stay hidden.
     */
    private fun fetchPricing(order: ZeelMassageOrder?) {
        if (order == null) {
            return
        }

        showProgressIndicator(true)

        // A missing address is replaced on the passed order with a new ZeelAddress that has a
        // fixed zip, so servicesGet always gets a zip.
        if (order.address == null){
            order.address = ZeelAddress()
            order.address.zip = "93003"
        }

        // This changes the tracker's order, which is not necessarily the order passed in;
        // servicesGet still reads its zip from order.address.
        if (BookingFlowProcessTracker.selectedAddress != null) {
            // change the tracked order's address if necessary
            BookingFlowProcessTracker.order?.address = BookingFlowProcessTracker.selectedAddress
        }
        // booking_pricing is requested only from inside the servicesGet success response, so
        // pricing is fetched only after the services call succeeds.
        com.drarolia.api.Api.servicesGet(
            order.address.zip,
            object : com.drarolia.api.ApiHandler(this) {
                override fun response(response: com.drarolia.api.Response, responseBody: String) {
                    com.drarolia.api.Api2.booking_pricing(
                        order,
                        object : SimpleApiHandler(baseContext) {
                            override fun response(
                                response: com.drarolia.api.Response,
                                responseBody: String
                            ) {
                                val prcItem = ZeelPriceItems()
                                for (prcItemName: Int in response.items as List<Int>) {
                                    prcItem.add(ZeelPriceItem())
                                }

                                // Both cards are shown for any pricing response; when no
                                // membership plan arrives, card1's text lines are not set here.
                                card1.visibility = View.VISIBLE
                                card2.visibility = View.VISIBLE

                                // line1: title, line2: base price, line3: total with taxes and fees
                                // set pricing
                                var pricing = response.pricing()
                                var priceWithMembership =
                                    response.annual_membership_plan
                                card2.findViewById<TextView>(R.id.line1).text =
                                    pricing.price_card.title
                                // Prices are formatted as US currency; for example a base of 55.5
                                // appears as $55.50, and line3 adds the prefix to
                                // pricing.getTotal() formatted the same way.
                                card2.findViewById<TextView>(R.id.line2).text =
                                    NumberFormat.getCurrencyInstance(Locale.US)
                                        .format(getBasePriceFromPricingObj(pricing))
                                card2.findViewById<TextView>(R.id.line3).text =
                                    "+ tax, tip, and fees = " + NumberFormat.getCurrencyInstance(
                                        Locale.US
                                    ).format(pricing.getTotal())

                                // if the pricing response returns pricing for membership plan, then
                                // set those prices:
                                if (priceWithMembership != null) {
                                    card1.findViewById<TextView>(R.id.line1).text =
                                        "Subscribe and Save"
                                    card1.findViewById<TextView>(R.id.line2).text =
                                        NumberFormat.getCurrencyInstance(Locale.US).format(
                                            getBasePriceFromPricingObj(priceWithMembership)
                                        )
                                    card1.findViewById<TextView>(R.id.line3).text =
                                        "Membership Starting Rate"
                                }
                            }

                            // The progress indicator shown in fetchPricing is hidden here, when
                            // the pricing call finishes.
                            override fun onFinished() {
                                showProgressIndicator(false)
                            }
                        })
                }

                override fun onError(error: RetrofitError) {
                    super.onError(error)
                }

                override fun isSimpleRequest(): Boolean {
                    return true
                }

                override fun apiError(message: Message, response: retrofit.client.Response) {
                    super.apiError(message, response)
                }
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The local helper deselects every registered card and then selects the given one, so at
        // most one card is selected at a time.
        fun selectCard(card: SimpleHalfCardGeneric) {
            for (b in cards) {
                b.select(false)
            }
            card.select(true)
        }

        cards.add(card1)
        cards.add(card2)

        // Each card stays hidden until a pricing response shows it; a click enables the CTA and
        // then selects that card.
        for (btn in cards) {
            btn.setOnClickListener {
                // enable the cta and select this card
                setCtaEnabled(true)
                selectCard(btn)
            }
            btn.visibility = View.GONE
        }

        // no card is selected when the activity launches

        hsaBadge.setOnClickListener {
            // Tapping the badge opens the FSA modal.
            CustomDrawerUtils.showFSAModal(this)
        }
    }
}
