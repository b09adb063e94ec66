/*
 * Shows the last review screen of a booking: the chosen services, address, time, therapist, card
 * and membership option are summarised here, priced by the server and submitted. Nearly all state
 * lives in the shared BookingFlowProcessTracker. Panel click handlers update the tracker before
 * opening the screen that edits one part, and onResume redraws every panel from it and fetches
 * pricing again, so returning from any editor refreshes the summary. Pricing comes from a services
 * lookup followed by a pricing request, and checkout stays blocked until that request finishes.
 * Checkout then runs sendBookingRequest, a chain of gates (mobile, profile, identity, terms). Each
 * gate either opens a screen whose OK result re-enters the chain through onActivityResult, or
 * makes an API call whose success calls the chain again, before the order is booked and the app
 * switches to the appointments list.
 */
package com.drarolia.consumer.bookingflow

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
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
import com.google.common.base.Joiner
import com.google.common.base.Strings
import com.squareup.picasso.Picasso
import com.drarolia.api.Api
import com.drarolia.api.Api2
import com.drarolia.api.ApiHandler
import com.drarolia.api.Message
import com.drarolia.api.Response
import com.drarolia.api.SimpleApiHandler
import com.drarolia.api.TimeSlot
import com.drarolia.api.User
import com.drarolia.api.ZeelMassageOrder
import com.drarolia.consumer.AppointmentUtils
import com.drarolia.consumer.MainActivity
import com.drarolia.consumer.R
import com.drarolia.consumer.data.GenderPreference
import com.drarolia.consumer.data.ZeelAppointmentOrder
import com.drarolia.consumer.data.ZeelBuildMode
import com.drarolia.consumer.data.ZeelOrderType
import com.drarolia.consumer.data.ZeelServiceType
import com.drarolia.consumer.membership.CardListActivity
import com.drarolia.consumer.membership.DialogContainerActivity
import com.drarolia.consumer.membership.EnterPromoCodeActivity
import com.drarolia.consumer.membership.MembershipAgreementActivity
import com.drarolia.consumer.membership.MembershipPlanSelectionActivity
import com.drarolia.consumer.membership.TimeDatePickerActivity
import com.drarolia.consumer.store.UiUtils
import com.drarolia.consumer.util.Cardutils
import com.drarolia.consumer.util.RoundedTransformation
import com.drarolia.preferences.Storage
import com.drarolia.preferences.ZeelPreferences

import org.joda.time.LocalDate
import org.json.JSONObject

import retrofit.RetrofitError

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * The continue button's look is set only through setCtaEnabled, while the checks that actually
 * stop checkout sit in its click handler, so a new checkout condition has to be added in both
 * places to keep the button's appearance truthful.
 */
class SummaryActivity : AppCompatActivity() {

    /**
     * Extra keys and request codes for the screens started from here; onActivityResult matches on
     * the codes, so each value must stay distinct from the others.
     */
    companion object {
        // --------- startActivityForResult intent extra keys
        val SELECTING_PLAN = "selectingPlan"
        val SELECTING_ADDRESS = "selectingAddress"

        // --------- startActivityForResult request codes
        val SELECTING_PLAN_CODE = 10001
        val SELECTING_ADDRESS_CODE = 10002

        // --------- onActivityResult codes
        val MEMBERSHIP_AGREEMENT_ACCEPT_CODE = 100
        val COMPLETE_PROFILE_REQUEST_CODE = 10004
        val VERIFY_MOBILE_REQUEST_CODE = 10003

        /**
         * Opens DialogContainerActivity centred on the given layout with a call-to-action label;
         * it uses startActivity, so no result ever comes back to this screen.
         */
        fun showInDialogContainerActivity(activity: Activity, layoutId: Int, ctaLabel: String) {
            val intent = Intent(activity, DialogContainerActivity::class.java)
            intent.putExtra(DialogContainerActivity.USE_CENTERED, true)
            intent.putExtra(DialogContainerActivity.LAYOUT_ID, layoutId)
            intent.putExtra(DialogContainerActivity.CTA_LABEL, ctaLabel)
            activity.startActivity(intent)
        }
    }

    /**
     * Set once in onCreate for a user who has a first name, is not joining any membership and has
     * not accepted the current terms; while true, both refreshCtaState and the continue handler
     * require the updated-terms checkbox to be ticked.
     */
    var needToReacceptTermsForPayGoExistingUser = false
    /**
     * Toggled by the upgrade panel in onResume; most checks of joinAsMemberPlus also test this
     * flag, so an upgraded pay-as-you-go order is priced, labelled, shown the membership terms and
     * booked as Member Plus.
     */
    var membershipUpgradeApplied = false

    /**
     * Wires the edit panels once; per-visit content and the remaining listeners are set in
     * onResume, which runs right after this.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_summary)

        // Falls back to the user's default card only when the flow has not already chosen one, so
        // a card picked earlier in the flow is kept.
        if (BookingFlowProcessTracker.selectedCard == null) {
            BookingFlowProcessTracker.selectedCard = User.getUser().defaultCard
        }

        // membership type panel
        run {
            findViewById<RelativeLayout>(R.id.membershipTypePanel).setOnClickListener {
                val intent = Intent(this, MembershipPlanSelectionActivity::class.java)
                intent.putExtra(SELECTING_PLAN, true)
                intent.putExtra(MembershipPlanSelectionActivity.IS_BOOKING_FLOW, true)
                this@SummaryActivity.startActivityForResult(intent, SELECTING_PLAN_CODE)
            }
        }

        // details panel
        run {
            findViewById<RelativeLayout>(R.id.detailsPanel).setOnClickListener {
                // Each editor panel saves the current tracker state as prevState and sets a
                // summary-specific state before starting its screen, so the tracker records where
                // the edit was opened from.
                BookingFlowProcessTracker.prevState = BookingFlowProcessTracker.currentState

                BookingFlowProcessTracker.currentState = State.RESELECTING_MASSAGE_DETAILS_FROM_SUMMARY_ACTIVITY
                // Resets the index so the details editor begins with the first appointment of a
                // multi-appointment order.
                BookingFlowProcessTracker.currentMassageIndex = 0
                startActivity(Intent(this, MassageDetailsActivity::class.java))
            }
        }

        // location panel
        run {
            findViewById<RelativeLayout>(R.id.locationPanel).setOnClickListener {
                BookingFlowProcessTracker.prevState = BookingFlowProcessTracker.currentState
                BookingFlowProcessTracker.currentState = State.SELECTING_ADDRESS_FROM_SUMMARY_ACTIVITY
                startActivity(Intent(this, ChooseLocationActivity::class.java))
            }
        }

        // time panel
        run {
            findViewById<RelativeLayout>(R.id.timePanel).setOnClickListener {
                BookingFlowProcessTracker.prevState = BookingFlowProcessTracker.currentState
                BookingFlowProcessTracker.currentState = State.RESELECTING_TIME_FROM_SUMMARY_ACTIVITY
                startActivity(Intent(this, TimeDatePickerActivity::class.java))
            }
        }

        // promoCode gift card panel
        run {
            findViewById<RelativeLayout>(R.id.promoCodeOrGiftCardPanel).setOnClickListener {
                val intent = Intent(this, EnterPromoCodeActivity::class.java)
                intent.putExtra(DialogContainerActivity.IS_BOOKING_FLOW, true)
                this@SummaryActivity.startActivity(intent)
            }
        }

        // back button
        run {
            findViewById<ImageView>(R.id.backButton).setOnClickListener {
                finish()
            }
        }

        // Only existing users (non-empty first name) who book pay-as-you-go and have not accepted
        // the current terms must re-accept through the checkbox; new users get the passive notice,
        // and joining members get a label beside the membership agreement instead.
        if (!Strings.isNullOrEmpty(User.getUser().fname)) {
            if (!BookingFlowProcessTracker.joinAsMember
                    && !BookingFlowProcessTracker.joinAsMemberPlus
                    && !User.getUser().currentTermsAcepted) {
                needToReacceptTermsForPayGoExistingUser = true
            }
        }

        // membershipUpgradeApplied is still false at this point, so the panel chosen depends only
        // on the join flags and the user's record, not on a later upgrade toggle.
        setTermsPanels()
    }

    /**
     * Puts the given view inside a full-width dialog anchored to the bottom of the screen, with a
     * cancel icon that dismisses it.
     */
    fun showPromoViewInDialog(content: View, title: String) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_custom_base_no_margins, null)
        val titleView = dialogView.findViewById<TextView>(R.id.title)
        titleView.text = title
        dialogView.findViewById<ViewGroup>(R.id.container).addView(content)

        val dialog = Dialog(this, R.style.CustomBottomAlignedFullWidthDialog)
        dialog.setContentView(dialogView)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setGravity(Gravity.BOTTOM)

        dialogView.findViewById<View>(R.id.cancelIcon).setOnClickListener {
            dialog.dismiss()
        }

        // An empty title hides the title view rather than leaving a blank row above the content.
        if (title.isEmpty()) {
            dialogView.findViewById<TextView>(R.id.title).visibility = View.GONE
        }

        dialog.show()
    }

    /**
     * Returns a listener that shows a white tooltip above the clicked view, aligned to its start
     * edge, hiding on tap or after 5000 ms; a null text falls back to a fixed string.
     */
    fun buildTooltipOnClick(text: String?): View.OnClickListener {
        return View.OnClickListener {
            ViewTooltip
                .on(this, it)
                .autoHide(true, 5000)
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
     * Appends a fixed sequence of rows with literal amounts, independent of server pricing; the
     * credit row uses the lush colour and the credit and monthly rows carry tooltips.
     */
    fun addTempPricingRows() {
        addStandardPricingRow("Subtotal", "$129")
        addStandardPricingRow("18% Tip", "$23.22")
        addStandardPricingRow("4.5% Tax", "$5.80")
        addHighlightedPricingRowWithQuestion("Credit Applied", "$19.80",
                buildTooltipOnClick(null), resources.getColor(R.color.lush))
        addSeparatorAsPricingRow()
        addHighlightedPricingRow("Today's Charge", "$138.22")
        addSeparatorAsPricingRow()
        addHighlightedPricingRowWithQuestion("Monthly Charge", "$158.02",
                buildTooltipOnClick(null))
    }

    /**
     * Changes only the button text and the terms panel; a later setCtaLabel call replaces the text
     * with its own choice.
     */
    fun changeButtonToPurchaseAndSubscribe() {
        findViewById<Button>(R.id.continueButton).setText("Purchase & Subscribe")
        findViewById<RelativeLayout>(R.id.membershipTermsAgreementPanel).visibility = View.VISIBLE
    }

    /**
     * False until the first pricing request reaches onFinished; after that it stays true for the
     * life of the activity, including during later refetches.
     */
    var pricingInitialized = false

    /**
     * For example, a duration of 60 gives "60 Minutes".
     */
    fun getAppointmentDuration(order: ZeelAppointmentOrder): String {
        return order.duration.toString() + " Minutes"
    }

    /**
     * Prices a sample single 60-minute Swedish appointment with no gender preference at the
     * selected address, to quote the monthly saving of the annual plan over the plan the user
     * already has.
     */
    fun loadUpgradePanelValuesAndShow() {
        val order = ZeelMassageOrder()
        val appointment = ZeelAppointmentOrder()
        order.appointments.add(appointment)
        appointment.duration = 60
        appointment.service = ZeelServiceType.Swedish
        appointment.genderPreference = GenderPreference.Both
        order.type = ZeelOrderType.SINGLE
        order.address = BookingFlowProcessTracker.selectedAddress

        Api2.booking_pricing(order, object : SimpleApiHandler(baseContext) {
            override fun response(response: Response, responseBody: String) {
                if (response.membership_pricing != null && response.annual_membership_plan != null) {
                    // Example: a membership monthly charge of 99.0 and an annual plan monthly
                    // charge of 79.0 give savings of 20.0, shown in a US locale as "Upgrade and
                    // Save $20.00 per month!".
                    val sixMonthPrice: Double = response.membership_pricing.monthly_charge
                    val annualPrice: Double = response.annual_membership_plan.monthly_charge
                    val savings = sixMonthPrice - annualPrice

                    val upgradeLabelView = findViewById<LinearLayout>(R.id.upgradePanel).findViewById<TextView>(R.id.line1)
                    upgradeLabelView.text = "Upgrade and Save " + NumberFormat.getCurrencyInstance().format(savings) + " per month!"
                } else {
                    val upgradeLabelView = findViewById<LinearLayout>(R.id.upgradePanel).findViewById<TextView>(R.id.line1)
                    upgradeLabelView.text = "Upgrade and Save!"
                }

                findViewById<LinearLayout>(R.id.upgradePanel).visibility = View.VISIBLE
            }

            override fun onFinished() {
                showProgress(false)
            }
        })
    }

    /**
     * Runs on every return from an editor screen, so it redraws all panels from the tracker and
     * starts a new price fetch; listeners set here replace those set on earlier visits, because
     * each view holds only one listener of a kind.
     */
    override fun onResume() {
        super.onResume()

        val storage = Storage.getInstance(this)
        // The upgrade offer shows only when storage records the monthly plan, a value written by
        // bookOrderAndLaunchApptsActivity after a member booking, and the user is not already
        // joining Member Plus.
        if (storage.getStr("membership_plan") == "month_to_month" && !BookingFlowProcessTracker.joinAsMemberPlus) {
            loadUpgradePanelValuesAndShow()
        } else {
            findViewById<LinearLayout>(R.id.upgradePanel).visibility = View.GONE
        }

        // Ticking the membership terms box only restyles the button; the continue handler reads
        // the checkbox again itself.
        findViewById<CheckBox>(R.id.membershipTermsAgreementCheckbox).setOnCheckedChangeListener { _, isChecked ->
            setCtaEnabled(isChecked)
        }

        // Each tap flips the upgrade on or off, swaps the icon and button text, shows or hides the
        // plan and terms panels, and then fetches pricing again for the new plan.
        findViewById<LinearLayout>(R.id.upgradePanel).setOnClickListener {
            membershipUpgradeApplied = !membershipUpgradeApplied
            // Dims the button when the upgrade is added, because the terms box is unticked just
            // below; ticking it, or a finished price fetch, restyles the button again.
            setCtaEnabled(!membershipUpgradeApplied)
            setCtaLabel()

            findViewById<LinearLayout>(R.id.upgradePanel).findViewById<ImageView>(R.id.image)
                    .setImageResource(if (membershipUpgradeApplied) R.drawable.minus_outline_3x else R.drawable.add_outline_3x)

            if (membershipUpgradeApplied) {
                findViewById<LinearLayout>(R.id.upgradePanel).findViewById<TextView>(R.id.upgradeButtonText).text = "Remove Member Plus upgrade"

                findViewById<RelativeLayout>(R.id.membershipTypePanel).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.membershipTermsAgreementPanel).visibility = View.VISIBLE
                // Adding the upgrade always clears the terms box, so the Member Plus agreement has
                // to be accepted afresh, either by ticking the box or through the agreement
                // screen.
                findViewById<CheckBox>(R.id.membershipTermsAgreementCheckbox).isChecked = false

                findViewById<TextView>(R.id.membershipTypeValue).text = "Member Plus"
            } else {
                findViewById<LinearLayout>(R.id.upgradePanel).findViewById<TextView>(R.id.upgradeButtonText).text = "Add Member Plus"

                findViewById<RelativeLayout>(R.id.membershipTypePanel).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.membershipTermsAgreementPanel).visibility = View.GONE
                findViewById<TextView>(R.id.membershipTypeValue).text = "Member Plus"
            }

            // The !! throws if the tracker holds no order, so this tap assumes the order was built
            // earlier in the flow.
            fetchPricing(BookingFlowProcessTracker.order!!)
        }

        if (BookingFlowProcessTracker.selectedAddress != null) {
            val address = BookingFlowProcessTracker.selectedAddress!!
            findViewById<TextView>(R.id.locationValue).text = address.shortAddress()

            // Example: table_count 1 gives "1 massage table at this location.", 3 gives "3 massage
            // tables at this location.", and 0 or less gives the no-tables text.
            if (address.table_count > 0) {
                val msg = "${address.table_count} massage table${if (address.table_count > 1) "s" else ""} at this location."
                findViewById<TextView>(R.id.locationNotes).setText(msg)
            } else {
                findViewById<TextView>(R.id.locationNotes).setText("No massage tables at this location.")
            }
        }

        // The mailing address row shows only for a membership booking whose mailing address is
        // already set; if none is set, the continue handler starts the address selection instead.
        if ((BookingFlowProcessTracker.joinAsMember || BookingFlowProcessTracker.joinAsMemberPlus || membershipUpgradeApplied)
            && BookingFlowProcessTracker.mailingAddress != null) {
            findViewById<RelativeLayout>(R.id.mailingAddressPanel).visibility = View.VISIBLE
            findViewById<TextView>(R.id.mailingAddressValue).text = BookingFlowProcessTracker.mailingAddress!!.shortAddress()

            findViewById<RelativeLayout>(R.id.mailingAddressPanel).setOnClickListener {
                startMailingAddressSelectionFlow()
            }
        } else {
            findViewById<RelativeLayout>(R.id.mailingAddressPanel).visibility = View.GONE
        }

        if (BookingFlowProcessTracker.order != null) {
            val order = BookingFlowProcessTracker.order!!
            if (order != null) {

                // Clearing first keeps repeated onResume calls from stacking duplicate appointment
                // rows.
                findViewById<RelativeLayout>(R.id.detailsPanel).findViewById<LinearLayout>(R.id.container).removeAllViews()

                var textView = layoutInflater.inflate(R.layout.summary_massage_info_row, null, false) as TextView
                textView.text = order.type.displayName
                for (appt in order.appointments) {
                    textView = layoutInflater.inflate(R.layout.summary_massage_info_row, null, false) as TextView
                    // One row per appointment: service name, gender preference (left out when
                    // booking a stretch), duration and the person's display name, joined with
                    // commas.
                    textView.text = appt.service.getName() + (if (BookingFlowProcessTracker.bookingStretch) "" else ", ${appt.genderPreference.getText()}") + ", " + getAppointmentDuration(appt) + ", " + appt.person.getDisplayName()

                    findViewById<RelativeLayout>(R.id.detailsPanel).findViewById<LinearLayout>(R.id.container).addView(textView)
                }

                // set time info
                if (!order!!.isRebookingFlow) {
                    findViewById<TextView>(R.id.timePanelLine1).setText(BookingFlowProcessTracker.bookingDateStr)
                    findViewById<TextView>(R.id.timePanelLine2).setText(BookingFlowProcessTracker.bookingTimeStr)
                } else {
                    // Example: slots on Monday at 10:00 and 14:00 and on Wednesday at 09:00 give
                    // two keys, Monday with two slots and Wednesday with one.
                    val dateToTimes = mutableMapOf<LocalDate, MutableList<TimeSlot>>()
                    BookingFlowProcessTracker.order!!.selectedRebookingTimeSlots.forEach {
                        val date = it.start.toLocalDate()
                        if (!dateToTimes.containsKey(date)) {
                            dateToTimes[date] = mutableListOf()
                        }
                        dateToTimes[date]!!.add(it)
                    }

                    val numDays = dateToTimes.keys.size
                    // Sorting the day keys makes the first line show the earliest day, whatever
                    // order the slots were selected in.
                    val firstDay = dateToTimes.keys.sorted().first()
                    val dateStr = AppointmentUtils.formatStartDate(firstDay)
                    val firstDaySelectedTimesTitle = RequestTimeWithActivity.getRequestTimesFormattedWithTimesOfDay(dateToTimes[firstDay]!!.map{it.start.toLocalTime()}.toList())

                    findViewById<TextView>(R.id.timePanelLine1).setText(dateStr)
                    if (numDays > 1) {
                        // Example: 2 days give "+1 more day" and 4 days give "+3 more days"; with
                        // a single day the second line is hidden.
                        findViewById<TextView>(R.id.timePanelLine2).setText("+${numDays - 1} more day${if (numDays <= 2) "" else "s"}")
                    } else {
                        findViewById<TextView>(R.id.timePanelLine2).visibility = View.GONE
                    }
                }

                run {
                    // The therapist row shows only when the order names a specific therapist, with
                    // photo, name, rating and, for rebookings, a note about alternatives.
                    if (BookingFlowProcessTracker.order?.specificTherapist != null) {
                        findViewById<View>(R.id.therapistRow).visibility = View.VISIBLE

                        val specificTherapist = BookingFlowProcessTracker.order?.specificTherapist!!
                        val photoUrl = specificTherapist.profile_pic
                        val rating = specificTherapist.rating
                        val firstName = specificTherapist.getFullName()

                        // Converts 45 dp to pixels for the rounded photo transform; on a screen of
                        // density 2.0 this gives 90 px.
                        val imageSizePx = TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 45f,
                                resources.displayMetrics)
                                .toInt()

                        if (!Strings.isNullOrEmpty(photoUrl)) {
                            Picasso.with(this)
                                    .load(photoUrl)
                                    .transform(RoundedTransformation(imageSizePx, 0))
                                    .into(findViewById<View>(R.id.therapistRow).findViewById<ImageView>(R.id.therapistImage))
                        }

                        if (firstName != null) {
                            findViewById<View>(R.id.therapistRow).findViewById<TextView>(R.id.therapistName).setText(firstName)
                        }

                        // A rating of -1 or less leaves the rating buttons in their layout state.
                        if (rating > -1) {
                            findViewById<View>(R.id.therapistRow).findViewById<View>(R.id.summary_rate_buttons).visibility = View.VISIBLE
                            AppointmentsActivity.setRating(findViewById<View>(R.id.therapistRow).findViewById<View>(R.id.summary_rate_buttons), rating)
                        }

                        if (BookingFlowProcessTracker.order!!.isRebookingFlow) {
                            val textView = findViewById<View>(R.id.therapistRow).findViewById<TextView>(R.id.rebookingExplainerText)
                            textView.visibility = View.VISIBLE
                            textView.text = "If ${specificTherapist.fname} isn’t available, we’ll let you know and reach out with alternatives."
                        }
                    } else {
                        findViewById<View>(R.id.therapistRow).visibility = View.GONE
                    }
                }

                // Copies the selected address into the order before pricing, so the request prices
                // the address shown in the location panel.
                order.address = BookingFlowProcessTracker.selectedAddress
                fetchPricing(order!!)
            }
        }

        // Exactly one of the two payment panels is visible: the chosen card's title, or an
        // add-payment prompt when no card is set.
        if (BookingFlowProcessTracker.selectedCard != null) {
            findViewById<TextView>(R.id.paymentValue).text = BookingFlowProcessTracker.selectedCard?.title
            findViewById<RelativeLayout>(R.id.addPaymentPanel).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.paymentPanel).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.addPaymentPanel).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.paymentPanel).visibility = View.GONE
        }

        // Runs before the Member Plus check below, so if both join flags are set the label ends as
        // "Member Plus".
        if (BookingFlowProcessTracker.joinAsMember) {
            findViewById<RelativeLayout>(R.id.membershipTypePanel).visibility = View.VISIBLE
            findViewById<TextView>(R.id.membershipTypeValue).text = "Member"
        }

        if (BookingFlowProcessTracker.joinAsMemberPlus || membershipUpgradeApplied) {
            findViewById<RelativeLayout>(R.id.membershipTypePanel).visibility = View.VISIBLE
            findViewById<TextView>(R.id.membershipTypeValue).text = "Member Plus"
        }

        // The membership terms panel shows for any membership booking, including a pay-as-you-go
        // booking upgraded through the panel.
        findViewById<RelativeLayout>(R.id.membershipTermsAgreementPanel).visibility =
                if (BookingFlowProcessTracker.joinAsMember
                        || BookingFlowProcessTracker.joinAsMemberPlus
                        || membershipUpgradeApplied) View.VISIBLE else View.GONE

        findViewById<RelativeLayout>(R.id.paymentPanel).setOnClickListener {
            val intent = Intent(this, ChooseCardActivity::class.java)
            // Both payment panels record RESELECTING_PAYMENT in the tracker before opening the
            // card chooser.
            BookingFlowProcessTracker.goToNextState(State.RESELECTING_PAYMENT)
            startActivity(intent)
        }

        findViewById<RelativeLayout>(R.id.addPaymentPanel).setOnClickListener {
            val intent = Intent(this, ChooseCardActivity::class.java)
            BookingFlowProcessTracker.goToNextState(State.RESELECTING_PAYMENT)
            startActivity(intent)
        }

        findViewById<RelativeLayout>(R.id.addPaymentPanel)
                .findViewById<LinearLayout>(R.id.addPaymentHeader)
                .findViewById<View>(R.id.hsaBadge)
                .setOnClickListener {
                    CustomDrawerUtils.showFSAModal(this)
                }

        // Tapping the agreement label fetches the contract text for the plan being bought
        // ("month_to_month" for Member, "has_table_zeelot" for Member Plus or an upgrade) and
        // opens it in the agreement screen.
        findViewById<TextView>(R.id.membershipTermsAgreementLabel).setOnClickListener {
            Api2.getMembershipContract(object : SimpleApiHandler(this) {
                override fun response(response: Response?, responseBody: String?) {
                    val json = JSONObject(responseBody)
                    val jsonResponse = json.optJSONObject("response")
                    val termsHtml = jsonResponse.optString("terms")

                    val intent = Intent(this@SummaryActivity, MembershipAgreementActivity::class.java)
                    intent.putExtra(MembershipAgreementActivity.TERMS, termsHtml)

                    // The accept button is offered only while the box is unticked; accepting
                    // returns RESULT_OK under MEMBERSHIP_AGREEMENT_ACCEPT_CODE, which ticks the
                    // box in onActivityResult.
                    if (!findViewById<CheckBox>(R.id.membershipTermsAgreementCheckbox).isChecked) {
                        intent.putExtra(MembershipAgreementActivity.SHOW_ACCEPT_BUTTON, true)
                    }

                    this@SummaryActivity.startActivityForResult(intent, MEMBERSHIP_AGREEMENT_ACCEPT_CODE)
                }
            }, if (!BookingFlowProcessTracker.joinAsMemberPlus && !membershipUpgradeApplied) "month_to_month" else "has_table_zeelot")
        }

        // Checks run in a fixed order: pricing loaded, updated terms ticked, upgrade terms ticked,
        // mailing address present, card present, membership agreement accepted, and only then is
        // the booking sent; each failed check returns without booking.
        findViewById<Button>(R.id.continueButton).setOnClickListener {
            if (!pricingInitialized) {
                return@setOnClickListener
            }

            if (needToReacceptTermsForPayGoExistingUser &&
                    !findViewById<CheckBox>(R.id.updatedTermsOfServiceAgreementCheckbox).isChecked) {
                return@setOnClickListener
            }

            if (membershipUpgradeApplied && !findViewById<CheckBox>(R.id.membershipTermsAgreementCheckbox).isChecked) {
                return@setOnClickListener
            }

            if (BookingFlowProcessTracker.joinAsMember
                    || BookingFlowProcessTracker.joinAsMemberPlus
                    || membershipUpgradeApplied) {
                // A membership booking without a mailing address opens the address flow; the
                // booking is not sent until a later tap after returning.
                if (BookingFlowProcessTracker.mailingAddress == null) {
                    startMailingAddressSelectionFlow()
                    return@setOnClickListener
                }
            }

            // Without a card the tap goes to adding one instead of booking.
            if (BookingFlowProcessTracker.selectedCard == null) {
                Cardutils.handleOnAddNewCard(this, AddCardActivity::class.java)
                return@setOnClickListener
            }

            if (BookingFlowProcessTracker.joinAsMember
                    || BookingFlowProcessTracker.joinAsMemberPlus
                    || membershipUpgradeApplied) {
                // An unticked agreement for a membership booking opens the contract with the
                // accept button forced on; accepting ticks the box but does not book, so the user
                // has to tap continue again.
                if (!findViewById<CheckBox>(R.id.membershipTermsAgreementCheckbox).isChecked) {
                    showProgress(true)
                    Api2.getMembershipContract(object : SimpleApiHandler(this) {
                        override fun response(response: Response?, responseBody: String?) {
                            val json = JSONObject(responseBody)
                            val jsonResponse = json.optJSONObject("response")
                            val termsHtml = jsonResponse.optString("terms")

                            val intent = Intent(this@SummaryActivity, MembershipAgreementActivity::class.java)
                            intent.putExtra(MembershipAgreementActivity.TERMS, termsHtml)
                            intent.putExtra(MembershipAgreementActivity.SHOW_ACCEPT_BUTTON, true)

                            this@SummaryActivity.startActivityForResult(intent, MEMBERSHIP_AGREEMENT_ACCEPT_CODE)
                        }

                        override fun onFinished() {
                            super.onFinished()
                            showProgress(false)
                        }
                    }, if (!BookingFlowProcessTracker.joinAsMemberPlus && !membershipUpgradeApplied) "month_to_month" else "has_table_zeelot")
                    return@setOnClickListener
                }
            }

            sendBookingRequest()
        }

        // Label first, then state, so the button text matches the current card and membership
        // choice before its style is set.
        setCtaLabel()
        refreshCtaState()
    }

    /**
     * Picks one of three labels: with no card the button asks to continue to payment, membership
     * bookings read "Purchase and Subscribe" and also show the terms panel, and everything else
     * reads "Checkout".
     */
    fun setCtaLabel() {
        if (BookingFlowProcessTracker.selectedCard == null) {
            findViewById<Button>(R.id.continueButton).setText("Continue to Payment")
            return
        }

        if (BookingFlowProcessTracker.joinAsMemberPlus
                || BookingFlowProcessTracker.joinAsMember
                || membershipUpgradeApplied) {
            findViewById<RelativeLayout>(R.id.membershipTermsAgreementPanel).visibility = View.VISIBLE
            findViewById<Button>(R.id.continueButton).setText("Purchase and Subscribe")
            return
        }

        findViewById<Button>(R.id.continueButton).setText("Checkout")
    }

    /**
     * Only restyles the button from the pricing and updated-terms conditions; the membership
     * agreement checkbox does not take part here.
     */
    fun refreshCtaState() {
        if (!pricingInitialized) {
            setCtaEnabled(false)
            return
        }

        if (needToReacceptTermsForPayGoExistingUser &&
                !findViewById<CheckBox>(R.id.updatedTermsOfServiceAgreementCheckbox).isChecked) {
            setCtaEnabled(false)
            return
        }

        setCtaEnabled(true)
    }

    /**
     * Does nothing when the user has accepted the current terms; otherwise it shows exactly one
     * notice: a passive notice for users with no first name, a checkbox for pay-as-you-go users,
     * or a label for membership bookings.
     */
    private fun setTermsPanels() {
        if (!User.getUser().currentTermsAcepted) {
            if (Strings.isNullOrEmpty(User.getUser().fname)) {
                showPassiveTosAcceptancePanel()
            } else if (!BookingFlowProcessTracker.joinAsMember
                    && !BookingFlowProcessTracker.joinAsMemberPlus
                    && !membershipUpgradeApplied) {
                showUdpdatedTermsPanel()
            } else {
                showUpdatedMembershipTermsLabel()
            }
        }
    }

    private fun showPassiveTosAcceptancePanel() {
        val spannableString = SpannableString("By continuing you agree to Kova's Terms of Use.")
        // Characters 27 to 46 are the possessive name plus "Terms of Use", so the underline stops
        // before the final period.
        spannableString.setSpan(UnderlineSpan(), 27, 46, 0)

        findViewById<RelativeLayout>(R.id.passiveTosAcceptancePanel).visibility =
                View.VISIBLE

        findViewById<TextView>(R.id.passiveTosAcceptanceLabel)
                .setText(spannableString)

        findViewById<RelativeLayout>(R.id.passiveTosAcceptancePanel).setOnClickListener {
            openTermsOfUseUrl()
        }
    }

    private fun showUdpdatedTermsPanel() {
        val spannableString = SpannableString(
                "Kova's Terms of Use have been updated. I've read and agree to the latest version.")
        // Offset 7 skips the possessive name and its space, and the 12 characters up to 19 are
        // "Terms of Use".
        spannableString.setSpan(UnderlineSpan(), 7, 19, 0)

        findViewById<RelativeLayout>(R.id.updatedTermsOfServiceAgreementPanel).visibility =
                View.VISIBLE

        findViewById<TextView>(R.id.updatedTermsOfServiceAgreementLabel)
                .setText(spannableString)

        findViewById<RelativeLayout>(R.id.updatedTermsOfServiceAgreementPanel).setOnClickListener {
            openTermsOfUseUrl()
        }

        // Any change to this box recomputes the button style, since
        // needToReacceptTermsForPayGoExistingUser makes it a condition for checkout.
        findViewById<CheckBox>(R.id.updatedTermsOfServiceAgreementCheckbox).setOnCheckedChangeListener { _, _ ->
            refreshCtaState()
        }
    }

    private fun showUpdatedMembershipTermsLabel() {
        val spannableString = SpannableString("Kova's Terms of Use have also been updated. I've read and agree to the latest version.")
        // The text begins with the same words as the updated-terms panel, so the same offsets 7 to
        // 19 underline "Terms of Use".
        spannableString.setSpan(UnderlineSpan(), 7, 19, 0)

        findViewById<TextView>(R.id.membershipTermsOfUseUpdatedLabel).visibility =
                View.VISIBLE

        findViewById<TextView>(R.id.membershipTermsOfUseUpdatedLabel).setText(spannableString)

        findViewById<TextView>(R.id.membershipTermsOfUseUpdatedLabel).setOnClickListener {
            openTermsOfUseUrl()
        }
    }

    /**
     * Opens the terms page with an ACTION_VIEW intent, leaving the choice of handling app to the
     * system.
     */
    private fun openTermsOfUseUrl() {
        val browserIntent = Intent(Intent.ACTION_VIEW)
        browserIntent.data = Uri.parse("https://www.kova.example/app/view/terms-of-use")
        startActivity(browserIntent)
    }

    /**
     * Reuses the location chooser with the mailing-address extra and the same tracker state as the
     * location panel.
     */
    private fun startMailingAddressSelectionFlow() {
        BookingFlowProcessTracker.prevState = BookingFlowProcessTracker.currentState
        BookingFlowProcessTracker.currentState = State.SELECTING_ADDRESS_FROM_SUMMARY_ACTIVITY
        val intent = Intent(this, ChooseLocationActivity::class.java)
        intent.putExtra(AddLocationActivity.IS_MAILING_ADDRESS_SCREEN, true)
        startActivity(intent)
    }

    /**
     * Fetches and redraws the pricing rows for the order. It first clears the container, then
     * looks up services for the selected address's zip code, and only on success requests booking
     * pricing. The request's onFinished sets pricingInitialized and restyles the button.
     */
    private fun fetchPricing(order: ZeelMassageOrder) {
        showProgress(true)

        // Restyles the button before the request starts, so while a refetch is running it reflects
        // the current pricing flag and terms checkbox.
        refreshCtaState()

        findViewById<LinearLayout>(R.id.pricingRowsContainer).removeAllViews()

        // Without an order or an address no request is made, so the rows stay cleared and
        // onFinished does not run.
        if (BookingFlowProcessTracker.order == null) {
            return
        }

        if (BookingFlowProcessTracker.selectedAddress == null) {
            return
        }

        Api.servicesGet(BookingFlowProcessTracker.selectedAddress?.zip, object : ApiHandler(this) {
            override fun response(responseBody: Response, rawResponse: String) {
                Api2.booking_pricing(order, object : SimpleApiHandler(baseContext) {
                    override fun response(response: Response, responseBody: String) {
                        // Starts from the standard pricing; Member switches to the membership
                        // pricing and Member Plus or the upgrade switches to the annual plan, so
                        // with both join flags set the annual plan wins because it is assigned
                        // last.
                        var pricing = response.pricing()
                        if (BookingFlowProcessTracker.joinAsMember 
                            && response.membership_pricing != null) {
                            pricing = response.membership_pricing
                        }

                        if ((BookingFlowProcessTracker.joinAsMemberPlus || membershipUpgradeApplied)
                            && response.annual_membership_plan != null) {
                            pricing = response.annual_membership_plan
                        }

                        // The agreement label quotes the monthly charge of the pricing chosen
                        // above, so it changes when the upgrade is toggled.
                        if (BookingFlowProcessTracker.joinAsMemberPlus || BookingFlowProcessTracker.joinAsMember || membershipUpgradeApplied) {
                            val agreementLabelSpannable = SpannableString(
                                    "I have read and accept Kova’s Member Agreement. " +
                                    "I agree to an automatic charge of ${pricing.monthly_charge}/month.")

                            // Characters 23 to 46 cover the possessive name plus "Member
                            // Agreement".
                            agreementLabelSpannable.setSpan(UnderlineSpan(), 23, 46, 0)

                            findViewById<TextView>(R.id.membershipTermsAgreementLabel).setText(agreementLabelSpannable)
                        }

                        for (label in pricing.list) {
                            // Formats in the device's default currency unless the row's symbol is
                            // "$", which forces US dollars.
                            val nf = NumberFormat.getCurrencyInstance()
                            if ("$" == label.sym) {
                                nf.currency = Currency.getInstance("USD")
                            }

                            var title = label.label
                            // A server-supplied text replaces the formatted price, for example a
                            // label row that has no amount.
                            val monetaryValueStr = if (label.text != null) label.text else nf.format(label.prc)

                            // The row labelled "total", in any letter case, gets a separator above
                            // it; for a membership booking a Monthly Charge row is inserted first
                            // and the total is retitled "Today's Charge".
                            if (label.label.lowercase(Locale.getDefault()) == "total") {
                                addSeparatorAsPricingRow()
                                if (BookingFlowProcessTracker.joinAsMember
                                        || BookingFlowProcessTracker.joinAsMemberPlus
                                        || membershipUpgradeApplied) {
                                    val monthlyPrice = "$" + pricing.monthly_charge
                                    addHighlightedPricingRow("Monthly Charge", monthlyPrice)
                                    title = "Today's Charge"
                                }
                            }

                            // Row style precedence: a footnote row wins, then credit rows (shown
                            // with a leading minus), then highlighted or total rows, then a
                            // standard row.
                            val descriptionView = if (!Strings.isNullOrEmpty(label.footnote)) {
                                addStandardPricingRowWithFootnote(
                                        title,
                                        monetaryValueStr,
                                        label.footnote_title,
                                        label.footnote)
                            } else if (label.classes != null && label.classes.credit) {
                                addCreditPricingRow(title, "-" + monetaryValueStr)
                            } else if ((label.classes != null && label.classes.highlight) || label.label.lowercase(Locale.getDefault()) == "total") {
                                addHighlightedPricingRow(title, monetaryValueStr)
                            } else {
                                addStandardPricingRow(title, monetaryValueStr)
                            }
                        }

                        // The pre-authorisation notice is appended after all price rows, inside
                        // the same container, so clearing the container removes it as well.
                        layoutInflater.inflate(R.layout.preauth_segment,
                                findViewById(R.id.pricingRowsContainer))

                        findViewById<TextView>(R.id.preauthText)
                                .setText(getString(R.string.preauth_text_more_7_days))
                    }

                    // Sets the pricing flag here rather than in response, so the button's
                    // appearance is updated once the request ends.
                    override fun onFinished() {
                        pricingInitialized = true
                        showProgress(false)
                        refreshCtaState()
                    }
                })
            }

            override fun isSimpleRequest(): Boolean {
                return true
            }

            override fun onApiCallFailure(t: Throwable?) {
                super.onApiCallFailure(t)
            }

            override fun onError(error: RetrofitError) {
                super.onError(error)
            }

            override fun apiError(message: Message, client: retrofit.client.Response) {
                super.apiError(message, client)
            }
        })
    }

    /**
     * Inflates one two-column row, label in t1 and amount in t2, and appends it to the pricing
     * container.
     */
    fun addStandardPricingRow(t1: String, t2: String) {
        val view = layoutInflater.inflate(R.layout.membership_pricing_standard_row, null)
        view.findViewById<TextView>(R.id.t1).setText(t1)
        view.findViewById<TextView>(R.id.t2).setText(t2)
        findViewById<ViewGroup>(R.id.pricingRowsContainer).addView(view)
    }

    /**
     * Like a standard row but shows the info icon, whose tap opens a bottom dialog with the
     * footnote body and title.
     */
    fun addStandardPricingRowWithFootnote(t1: String, t2: String,
                                          footnoteTitle: String, footnote: String) {
        val view = layoutInflater.inflate(R.layout.membership_pricing_standard_row, null)
        view.findViewById<TextView>(R.id.t1).setText(t1)
        view.findViewById<TextView>(R.id.t2).setText(t2)

        val infoIcon = view.findViewById<ImageView>(R.id.infoIcon)
        infoIcon.visibility = View.VISIBLE
        infoIcon.setOnClickListener {
            val view = layoutInflater.inflate(R.layout.pricing_footnote_modal, null)

            view.findViewById<TextView>(R.id.body).setText(footnote)

            UiUtils.showBottomDialogWithContent(
                    view, footnoteTitle, this, R.id.okButton)
        }
        findViewById<ViewGroup>(R.id.pricingRowsContainer).addView(view)
    }

    fun addHighlightedPricingRow(t1: String, t2: String) {
        val view = layoutInflater.inflate(R.layout.membership_pricing_highlighted_row, null)
        view.findViewById<TextView>(R.id.t1).setText(t1)
        view.findViewById<TextView>(R.id.t2).setText(t2)
        findViewById<ViewGroup>(R.id.pricingRowsContainer).addView(view)
    }

    fun addCreditPricingRow(t1: String, t2: String) {
        val view = layoutInflater.inflate(R.layout.membership_pricing_credit_row, null)
        view.findViewById<TextView>(R.id.t1).setText(t1)
        view.findViewById<TextView>(R.id.t2).setText(t2)
        findViewById<ViewGroup>(R.id.pricingRowsContainer).addView(view)
    }

    /**
     * A color of -1 keeps the layout's text colours; any other value recolours both columns. The
     * row is returned so callers can adjust it further.
     */
    fun addHighlightedPricingRowWithQuestion(t1: String, t2: String,
                                             onClick: View.OnClickListener?, color: Int = -1): View {
        val view = layoutInflater.inflate(R.layout.membership_pricing_highlighted_row, null)
        view.findViewById<TextView>(R.id.t1).setText(t1)
        view.findViewById<TextView>(R.id.t2).setText(t2)
        view.findViewById<ImageView>(R.id.questionIcon).visibility = View.VISIBLE

        if (onClick != null) {
            view.setOnClickListener(onClick)
        }

        if (color != -1) {
            view.findViewById<TextView>(R.id.t1).setTextColor(color)
            view.findViewById<TextView>(R.id.t2).setTextColor(color)
        }

        findViewById<ViewGroup>(R.id.pricingRowsContainer).addView(view)
        return view
    }

    fun addSeparatorAsPricingRow() {
        val view = layoutInflater.inflate(R.layout.membership_pricing_separator, null)
        findViewById<ViewGroup>(R.id.pricingRowsContainer).addView(view)
    }

    /**
     * Changes only the background and text colour; the button stays clickable, and the click
     * handler does the actual blocking.
     */
    fun setCtaEnabled(enabled: Boolean) {
        findViewById<View>(R.id.continueButton)
                .setBackgroundResource(if (enabled) R.drawable.round_button_background else R.drawable.round_button_background_disabled)

        findViewById<Button>(R.id.continueButton)
                .setTextColor(resources.getColor(if (enabled) R.color.cta_text_enabled else R.color.cta_text_disabled))
    }

    /**
     * One shared indicator serves the price, contract, identity and booking calls, so whichever
     * call finishes first hides it.
     */
    fun showProgress(enabled: Boolean) {
        findViewById<ProgressBar>(R.id.progressIndicator)
                .visibility = if (enabled) View.VISIBLE else View.GONE
    }

    /**
     * The agreement result ticks the membership box; a verified mobile number or a completed
     * profile re-enters sendBookingRequest so the next gate is checked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK && requestCode == MEMBERSHIP_AGREEMENT_ACCEPT_CODE) {
            findViewById<CheckBox>(R.id.membershipTermsAgreementCheckbox).isChecked = true

            // Posting delays the scroll until after layout, so it reaches the bottom including
            // content made visible by the tick.
            findViewById<ScrollView>(R.id.scrollView).post {
                findViewById<ScrollView>(R.id.scrollView).fullScroll(View.FOCUS_DOWN)
            }
        }

        if (requestCode == VERIFY_MOBILE_REQUEST_CODE && resultCode == RESULT_OK) {
            sendBookingRequest()
        }

        if (requestCode == COMPLETE_PROFILE_REQUEST_CODE && resultCode == RESULT_OK) {
            sendBookingRequest()
        }
    }

    /**
     * On success the booking chain continues; an error whose joined messages contain the identity
     * failure phrase marks the user as failed, saves the record and sends them to the appointments
     * screen without booking.
     */
    fun verifyIdentityWithEmailage() {
        showProgress(true)

        Api2.verifyIdentityWithEmailage(object : ApiHandler(this) {
            override fun response(response: Response, responseBody: String) {
                sendBookingRequest()
            }

            override fun apiError(error: Message?, responseInfo: retrofit.client.Response?) {
                // The error values are joined with spaces and lower-cased, so the phrase matches
                // whatever its case or whichever key holds it.
                val msg = Joiner.on(" ").join(error?.errors?.values).toLowerCase()
                if (msg.contains("failed to verify identity")) {
                    val user = User.getUser()
                    user.failedToVerifyIdentityForEmailage = true
                    user.save()
                    startPendingAppointmentActivityBlank()
                    return
                }

                super.apiError(error, responseInfo)
            }

            override fun onFinished() {
                showProgress(false)
            }
        })
    }

    /**
     * Appends a suffix for the build mode; for example, user id 42 gives "42" in LIVE and "42_s"
     * in STAGING, and any other mode gives null.
     */
    private fun getCustomerId(): String? {
        val sb = "" + User.getUser().id

        return when (ZeelPreferences.get().buildMode()) {
            ZeelBuildMode.LIVE -> sb
            ZeelBuildMode.STAGING -> sb + "_s"
            ZeelBuildMode.DEVELOPMENT -> sb + "_d"
            ZeelBuildMode.CUSTOM -> sb + "_c"
            else -> null
        }
    }

    /**
     * Each gate either starts a screen for a result or makes a call that calls this method again
     * on success, so the method runs until all user checks pass and the order is booked.
     */
    fun sendBookingRequest() {
        if (!User.getUser().isMobileVerified) {
            val intent = Intent(this, MobileVerificationStep1Activity::class.java)
            startActivityForResult(intent, VERIFY_MOBILE_REQUEST_CODE)
            return
        }

        if (Strings.isNullOrEmpty(User.getUser().fname)) {
            startActivityForResult(Intent(this, CompleteYourProfileActivity::class.java),
                    COMPLETE_PROFILE_REQUEST_CODE)
            return
        }

        if (!User.getUser().isIdentityVerified) {
            verifyIdentityWithEmailage()
            return
        }

        // Accepting the terms on the server and then recursing moves the chain on to booking once
        // the user record reports the terms as accepted.
        if (!User.getUser().currentTermsAcepted) {
            Api.acceptTerms(object : ApiHandler(this) {
                override fun response(response: Response?, responseBody: String?) {
                    sendBookingRequest()
                }
            })
            return
        }

        // Copies the final address and card into the order and clears failPreauth before booking,
        // along with the membership flags set just below.
        BookingFlowProcessTracker.order?.address = BookingFlowProcessTracker.selectedAddress
        BookingFlowProcessTracker.order?.creditCard = BookingFlowProcessTracker.selectedCard
        BookingFlowProcessTracker.order?.failPreauth = false

        if (BookingFlowProcessTracker.joinAsMember) {
            BookingFlowProcessTracker.order?.isMembershipOrder = true
        }

        if (BookingFlowProcessTracker.joinAsMemberPlus || membershipUpgradeApplied) {
            BookingFlowProcessTracker.order?.isMemberPlusOrder = true
        }

        // Stops quietly if the tracker holds no order, after the optional writes above have been
        // skipped.
        val order = BookingFlowProcessTracker.order ?: return

        // A membership booking with a mailing address first creates it as a shipping address and
        // books with the returned id; without one it books directly.
        if (BookingFlowProcessTracker.joinAsMemberPlus
                || BookingFlowProcessTracker.joinAsMember || membershipUpgradeApplied) {
            if (BookingFlowProcessTracker.mailingAddress != null) {
                Api.createShippingAddress(BookingFlowProcessTracker.mailingAddress, object : ApiHandler(this) {
                    override fun isSimpleRequest(): Boolean {
                        return true
                    }

                    override fun response(response: Response?, responseBody: String?) {
                        val json = JSONObject(responseBody)
                        val jsonResponse = json.optJSONObject("response")
                        // optInt gives 0 when the id is missing, and that value is still assigned
                        // to the order.
                        val id = jsonResponse.optInt("id")

                        order.shippingAddressId = id

                        bookOrderAndLaunchApptsActivity(order)
                    }
                })
            } else {
                bookOrderAndLaunchApptsActivity(order)
            }
        } else {
            bookOrderAndLaunchApptsActivity(order)
        }
    }

    /**
     * Reopens the card chooser in reselecting-payment state with a flag for the failed
     * pre-authorisation.
     */
    fun showCardChooserWithPreauthError() {
        BookingFlowProcessTracker.goToNextState(State.RESELECTING_PAYMENT)
        val intent = Intent(this, ChooseCardActivity::class.java)
        intent.putExtra(CardListActivity.KEY_PREAUTH_FAILED, true)
        startActivity(intent)
    }

    /**
     * Books the order; on success it records the membership plan in storage and restarts the app's
     * task on the appointments tab.
     */
    fun bookOrderAndLaunchApptsActivity(order: ZeelMassageOrder) {
        showProgress(true)
        order.book(object : ApiHandler(this) {
            override fun isSimpleRequest(): Boolean {
                return true
            }

            override fun updateBookingsFromResponse(): Boolean {
                return true
            }

            override fun response(response: Response, responseBody: String) {
                order.logBooked()

                if (BookingFlowProcessTracker.joinAsMember) {
                    BookingFlowProcessTracker.signedUpForMember = true
                    // This stored plan is read by onResume, so after a Member booking later visits
                    // offer the Member Plus upgrade.
                    Storage.getInstance(this@SummaryActivity).putStr("membership_plan", "month_to_month")
                }

                if (BookingFlowProcessTracker.joinAsMemberPlus || membershipUpgradeApplied) {
                    BookingFlowProcessTracker.signeUpForMemberPlus = true
                    Storage.getInstance(this@SummaryActivity).putStr("membership_plan", "has_table_zeelot")
                }

                val intent = Intent(this@SummaryActivity, MainActivity::class.java)
                intent.putExtra("launchExtra", MainActivity.LaunchExtra.APPOINTMENTS)
                // Clearing the task removes the whole booking flow from the back stack, so back
                // cannot return to this summary.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                CustomemLogger.logAppointmentsScreenShownAfterSuccessfullBookingCreation()
                startActivity(intent)
            }

            // A full-authorization card failure goes to the card chooser instead of the default
            // error handling.
            override fun apiError(error: Message, response: retrofit.client.Response) {
                if (handlePreauthError(error)) {
                    return
                }

                super.apiError(error, response)
            }

            // A network-level failure closes this screen.
            override fun onError(error: RetrofitError) {
                finish()
            }

            override fun onFinished() {
                super.onFinished()
                showProgress(false)
            }
        })
    }

    /**
     * Returns true only when the errors map has the full-authorization failure key, after opening
     * the card chooser.
     */
    protected fun handlePreauthError(message: Message): Boolean {
        if (message.errors != null &&
                message.errors.keys.contains("credit_card_full_authorization_failed")) {
            showCardChooserWithPreauthError()
            return true
        }
        return false
    }

    /**
     * Shows a one-button alert whose button runs the given listener.
     */
    protected fun showDialog(title: String?, message: String?, onClick: DialogInterface.OnClickListener?) {
        try {
            val dialog = AlertDialog.Builder(this)
            dialog.setTitle(title)
            dialog.setMessage(message)
            dialog.setPositiveButton("Dismiss", onClick)
            dialog.create().show()
        } catch (e: WindowManager.BadTokenException) {
            // The activity's window is no longer valid, so no dialog is shown.
        }
    }

    /**
     * Same launch as after a successful booking, but without logging the appointments screen
     * event.
     */
    private fun startPendingAppointmentActivityBlank() {
        // the member's appointments, as after a booking, with none made
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("launchExtra", MainActivity.LaunchExtra.APPOINTMENTS)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * Asks for a permission through the app's system settings page, opened for this package and
     * started for a result with the caller's request code.
     */
    fun showGoToSettingsDialog(msg: String?, requestCode: Int) {
        androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Permission needed")
                .setMessage(msg)
                .setPositiveButton("Go to settings") { _, _ -> // here go to settings
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.data = Uri.fromParts("package", packageName, null)
                    startActivityForResult(intent, requestCode)
                }
                .setNegativeButton("Cancel") { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
                .show()
    }
}
