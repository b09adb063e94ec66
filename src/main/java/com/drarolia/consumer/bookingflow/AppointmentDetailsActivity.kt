/*
 * Builds the detail screen for one booking that arrives as a serialized ZeelBooking in the
 * launching intent, and returns that booking, possibly with updated ratings, to the caller when
 * the screen finishes. onCreate only reads the booking and sets its flags. onResume builds the
 * body once: it calls setViewForBooking directly, or, for requests, first asks Api2 for alternate
 * bids. setViewForBooking appends rows to the mainContainer layout in a fixed order through many
 * small add* helpers: timeline, provider rows, alternate bids, location, time, pricing, tips,
 * cancel row and footer CTA. Time-slot selection, rebooking flags and the map of rating containers
 * are activity-level state shared across those helpers and the result callbacks.
 */
package com.drarolia.consumer.bookingflow

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.common.base.Strings
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import com.drarolia.api.Api2
import com.drarolia.consumer.AppointmentMessagingUtils
import com.drarolia.consumer.CustomCirclePageIndicator
import com.drarolia.consumer.HelpDialogFragment
import com.drarolia.consumer.R
import com.drarolia.consumer.components.ExpandableAddressComponent
import com.drarolia.consumer.data.GenderPreference
import com.drarolia.consumer.data.ZeelAppointment
import com.drarolia.consumer.data.ZeelBooking
import com.drarolia.consumer.data.ZeelTherapist
import com.drarolia.consumer.membership.Events
import com.drarolia.consumer.membership.ProcessTracker
import com.drarolia.consumer.membership.UiActivity
import com.drarolia.consumer.util.RoundedTransformation
import java.io.Serializable
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.joda.time.format.DateTimeFormat
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every screen row is appended to mainContainer in call order, so the order of add* calls inside
 * setViewForBooking is the order the user sees top to bottom.
 */
class AppointmentDetailsActivity : UiActivity() {
    /**
     * Set once in onCreate from the KEY_BOOKING intent extra and read by nearly every builder
     * method; it must be assigned before onResume runs setViewForBooking.
     */
    lateinit var booking: ZeelBooking
    /**
     * Copied from booking.isAvailable, so a booking still waiting for a provider counts as a
     * request; it selects the pending timeline, the requested-therapist display and the
     * alternate-bids fetch in onResume.
     */
    var isRequest = false
    var isCompleted = false
    var isConfirmed = false
    /**
     * Guards onResume so the view is built only on the first resume; without it, returning from
     * rating or cancel screens would append a second copy of every row.
     */
    var initialized = false
    /**
     * Set by addAltBidsTimesSection when it adds its own cancel action for a rebooking therapist,
     * so setViewForBooking does not add a second cancel row below.
     */
    var addedCancelButtonForRebooking = false
    /**
     * Set together with addedCancelButtonForRebooking; it stops setViewForBooking from adding the
     * standalone expand-to-all-therapists row when the alternate-bids box already offers that
     * action.
     */
    var addedExpandToAllButtonForRebooking = false
    /**
     * Maps appointment id to the ViewGroup that holds its rating bar or review prompt, so
     * setRatingLayoutWhenAppointmentRated can clear and refill the same container after a rating;
     * adding another row for the same id replaces the earlier entry.
     */
    val ratingContainer: MutableMap<Long, ViewGroup> = LinkedHashMap()

    override fun getCtaId(): Int {
        return -1
    }

    /**
     * Reads the booking and its derived flags but builds no booking rows; all content is built
     * later by onResume, so anything needing the booking in the body must go through
     * setViewForBooking.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appointment_details)
        (findViewById<View>(R.id.toolbarContainer).findViewById(R.id.backButton) as ImageView).setOnClickListener {
            // finish() runs before the tracker step, so the result intent is set before
            // ProcessTracker is told about the back event.
            finish()
            ProcessTracker.nextStep(
                this,
                Events.BACK
            )
        }
        // The extra must be present and hold a ZeelBooking; a missing extra or another type makes
        // this cast throw and the activity fails during creation.
        booking = intent.getSerializableExtra(KEY_BOOKING) as ZeelBooking
        isRequest = booking.isAvailable
        isCompleted = booking.isCompleted
        // Confirmation is decided by AppointmentsActivity.isConfirmed rather than by a field here,
        // and the same check is used again for the request label and gender text.
        isConfirmed = AppointmentsActivity.isConfirmed(booking)

        (findViewById<View>(R.id.toolbarContainer)
            .findViewById(R.id.title) as TextView).visibility = GONE

        // replace title with zeel logo
        (findViewById<View>(R.id.toolbarContainer).findViewById(R.id.zeel_logo) as ImageView)
            .visibility = VISIBLE

        (
                findViewById<View>(R.id.toolbarContainer).findViewById(R.id.helpButton) as ImageView
                )
            .visibility = VISIBLE

        (
                findViewById<View>(R.id.toolbarContainer).findViewById(R.id.helpButton) as ImageView
                )
            .setOnClickListener {
                // Each tap creates a new dialog fragment tagged "help" on the support fragment
                // manager.
                HelpDialogFragment().show(
                    supportFragmentManager,
                    "help"
                )
            }
    }

    /**
     * Falls back to the last name when the first name is null or empty, and to an empty string
     * when both are missing, so template strings such as "Reaching out\nto …" never print the word
     * null.
     */
    private val ZeelTherapist.firstName: String
        get() = if (!Strings.isNullOrEmpty(fname)) fname else Strings.nullToEmpty(
            lname
        )

    /**
     * Builds the whole body in one pass and must be called only once per activity, because every
     * helper appends rather than replaces views. When isAltBidsAvailable is true, data must be the
     * non-null alternate-bids array. The timeline and header are shown only for bookings that are
     * not completed, the provider section depends on the booking kind, and pricing versus prep
     * tips depends on completion.
     */
    @SuppressLint("NonConstantResourceId")
    fun setViewForBooking(isAltBidsAvailable: Boolean = false, data: JSONArray? = null) {
        // The requested therapist is read from booking.appointment() only; for couples this
        // chooses the specific-therapist or network wording for the whole timeline.
        val hasRequestedTherapist = booking.appointment().requested_therapist != null

        // show request timeline
        if (!this.isCompleted) {
            // The timeline is inflated before its header, and both are appended to mainContainer;
            // the setRequestTimeline* methods look them up by id afterwards, so those calls only
            // work after these inflations.
            layoutInflater.inflate(
                R.layout.request_timeline,
                findViewById(R.id.mainContainer)
            )

            layoutInflater.inflate(
                R.layout.request_timeline_header,
                findViewById(R.id.mainContainer)
            )

            // For a request, the header text and timeline state depend on two inputs: whether
            // alternate bids came back and whether a specific therapist was requested, which gives
            // four header variants.
            if (this.isRequest) {
                if (isAltBidsAvailable) {
                    // With alternate bids and a named therapist, the header names that therapist
                    // and the timeline's last step becomes "Choose from Alternate Times".
                    if (hasRequestedTherapist) {
                        findViewById<LinearLayout>(R.id.requestTimelineHeader).findViewById<TextView>(R.id.title)
                            .text = "${booking.appointment().requested_therapist.firstName} has offered alternate times."
                        findViewById<LinearLayout>(R.id.requestTimelineHeader).findViewById<TextView>(R.id.subtitle)
                            .text = "${booking.appointment().requested_therapist.firstName} isn\u2019t available for your requested times, but has offered the below " +
                                "alternatives for you to choose from."
                        setRequestTimelineToChooseAlttimesSpecificTherapist(booking.appointment().requested_therapist)
                    } else {
                        findViewById<LinearLayout>(R.id.requestTimelineHeader).findViewById<TextView>(R.id.title)
                            .text = "We\u2019re searching for providers."
                        findViewById<LinearLayout>(R.id.requestTimelineHeader).findViewById<TextView>(R.id.subtitle)
                            .text = "Skip the wait by choosing another time below."
                        setRequestTimelineToChooseAlttimesMultipleTherapists()
                    }
                }
                // Without alternate bids, the request is still pending. The header reads as
                // waiting for the named therapist or for the network, and the timeline marks step
                // two as current with step three greyed.
                if (!isAltBidsAvailable) {
                    if (hasRequestedTherapist) {
                        findViewById<LinearLayout>(R.id.requestTimelineHeader).findViewById<TextView>(R.id.title)
                            .text =
                            "We've reached out to ${booking.appointment().requested_therapist.firstName} for your request. This may take some time."
                        findViewById<LinearLayout>(R.id.requestTimelineHeader).findViewById<TextView>(R.id.subtitle)
                            .text =
                            "If ${booking.appointment().requested_therapist.firstName} is available, we'll automatically confirm your appointment. If not, we'll text you if ${booking.appointment().requested_therapist.firstName} offers alternate times."
                    } else {
                        findViewById<LinearLayout>(R.id.requestTimelineHeader).findViewById<TextView>(R.id.title)
                            .text = "We\u2019re searching for providers."
                        findViewById<LinearLayout>(R.id.requestTimelineHeader).findViewById<TextView>(R.id.subtitle)
                            .text = "We'll keep you updated about the status of your request via text message."
                    }
                    if (hasRequestedTherapist) {
                        setRequestTimelineNormalPendingSpecifiTherapist(
                            booking.appointment().requested_therapist
                        )
                    } else {
                        setRequestTimelineNormalPendingMultipleTherapist()
                    }
                }
            }
            // Runs after the request branch, so a booking that is both a request and confirmed
            // ends with the confirmed timeline and header; canceled bookings keep whatever the
            // earlier branch set.
            if (isConfirmed && !booking.status.canceled) {
                if (hasRequestedTherapist) {
                    setRequestTimelineNormalConfirmedSpecificTherapist(
                        booking.appointment().requested_therapist
                    )
                } else {
                    setRequestTimelineNormalConfirmedMultipleTherapist()
                }
            }
        }

        // SHOW PROVIDER INFO ROW -------------------
        if (booking.isSingleMassage || booking.isBackToBackBooking) {
            // For completed single and back-to-back bookings, the rating row goes above everything
            // else in this section, with no container given, so addRatingLayout appends its own
            // container to mainContainer.
            if (booking.isCompleted) {
                addRatingLayout(
                    booking.appointment(),
                    left = false,
                    couples = false,
                    index = 0,
                    rowContainer = null
                )
            }
            if (isAltBidsAvailable) {
                // Alternate bids are added before the request label and the cancel row section
                // below; this order lets addAltBidsTimesSection set the rebooking flags before
                // they are checked.
                addAltBids(data!!)
            }
            // The label reads "Your Original … Request" when alternate bids exist, which marks the
            // therapist row below as the user's first request rather than an offer.
            addYourRequestLabel(isAltBidsAvailable)
            // addBookingInfo makes the row list service, recipient and length; for back-to-back
            // bookings, that text covers every appointment, not just the one passed in.
            addTherapistInfoRow(
                findViewById(R.id.mainContainer),
                booking.appointment(),
                isRequest = isRequest,
                isCompleted = booking.isCompleted,
                small = true,
                hideMessageIcon = false,
                addBookingInfo = true
            )

            addBookingLocationRowNew(booking)
            addAppointmentTimeRowNew(booking.appointment())
        } else if (booking.isCouplesBooking) {
            // The couples branch reads appointments[0] and appointments[1] directly, so a couples
            // booking needs at least two appointments; the time row uses the first appointment's
            // start.
            layoutInflater.inflate(
                R.layout.vertical_spacer_16dp,
                findViewById(R.id.mainContainer)
            )
            addYourRequestLabel(isAltBidsAvailable)
            addTherapistInfoRow(
                findViewById(R.id.mainContainer),
                booking.appointments[0],
                isRequest = isRequest,
                isCompleted = booking.isCompleted,
                small = true,
                hideMessageIcon = false,
                addBookingInfo = true
            )
            layoutInflater.inflate(
                R.layout.vertical_spacer_8dp,
                findViewById(R.id.mainContainer)
            )
            addTherapistInfoRow(
                findViewById(R.id.mainContainer),
                booking.appointments[1],
                isRequest = isRequest,
                isCompleted = booking.isCompleted,
                small = true,
                hideMessageIcon = false,
                addBookingInfo = true
            )
            layoutInflater.inflate(
                R.layout.vertical_spacer_8dp,
                findViewById(R.id.mainContainer)
            )
            addBookingLocationRowNew(booking)
            layoutInflater.inflate(
                R.layout.vertical_spacer_8dp,
                findViewById(R.id.mainContainer)
            )
            addAppointmentTimeRowNew(booking.appointments.first())
        }
        // Pricing appears only for completed bookings, after a separator, and is written into
        // pricingRowsContainer rather than mainContainer.
        if (booking.isCompleted) {
            addSeparator()
            addPricingInfo(booking)
        }
        if (!booking.isCompleted) {
            // prep tips pager
            val tips: Array<String> = this.resources.getStringArray(R.array.tips)
            // Each tip gets the same label "Prep Tip", so the pager adapter gets two lists of
            // equal length, one of labels and one of tip bodies.
            val tipLabels = ArrayList<String>()
            for (i in tips.indices) tipLabels.add("Prep Tip")
            val prepTips = ArrayList(listOf(*tips))
            val circlePageIndicator = findViewById<CustomCirclePageIndicator>(R.id.circles)
            val pager = findViewById<ViewPager>(R.id.viewPager)
            pager.adapter = PrepTipsPagerAdapter(
                supportFragmentManager, tipLabels,
                prepTips
            )
            // The indicator is bound only after the adapter is set, so it can read the page count
            // from the pager.
            circlePageIndicator.setViewPager(findViewById(R.id.viewPager))
        } else {
            // Completed bookings hide the whole tips pager area instead of leaving an empty pager.
            findViewById<RelativeLayout>(R.id.viewpagerContainer).visibility = GONE
        }

        if (!booking.isCompleted) {
            AppointmentsActivity.isRequest(booking)
        }

        // CANCEL APPOINTMENT ROW ------------------
        if (!booking.isCompleted) {
            if (isRequest) {
                // The standalone expand row appears only for rebooking requests with a named
                // therapist, and only if addAltBidsTimesSection has not already shown the same
                // action inside the bids box.
                if (!addedExpandToAllButtonForRebooking && booking.status.rebooking_flow && booking.appointment().requested_therapist != null) {
                    layoutInflater.inflate(
                        R.layout.expand_to_all_therapists_row,
                        (findViewById(R.id.mainContainer))
                    )
                    findViewById<RelativeLayout>(R.id.expandToAllTherapistsRowButton)
                        .setOnClickListener(
                            View.OnClickListener {
                                val therapist = booking.appointment().requested_therapist
                                showExpandRequestModal(therapist)
                            })
                }
            }

            // Any booking that is not completed gets a cancel row unless the alternate-bids box
            // already includes one; for requests, its text changes to "Cancel This Request".
            if (!addedCancelButtonForRebooking) {
                val cancelRowContainer: LinearLayout =
                    findViewById(R.id.mainContainer)
                val cancelRow =
                    layoutInflater.inflate(R.layout.cancel_appointment_row, cancelRowContainer)
                if (isRequest) {
                    (cancelRow.findViewById<View>(R.id.cancelText) as TextView).text = "Cancel This Request"
                }
                findViewById<RelativeLayout>(R.id.cancelAppointmentRowButton).setOnClickListener {
                    goToCancelActivity()
                }
            }
        }
        // The footer starts hidden and is shown only for completed, unrated, non-couples bookings;
        // couples bookings get their review prompts from rating rows instead.
        val footer = findViewById<LinearLayout>(R.id.footer)
        footer.visibility = GONE
        // CTA AT BOTTOM FOOTER ---------------------
        if (!booking.isCouplesBooking && booking.isCompleted && !booking.appointment().therapist_rated) {
            footer.visibility = VISIBLE
            val cta = findViewById<Button>(R.id.singleCtaButton)
            cta.text = "Review This Appointment"
            cta.setOnClickListener { }
            // The CTA button and the separate review text both open the rating screen for
            // booking.appointment(); the result comes back through onActivityResult under
            // RATE_APPOINTMENT_REQUEST_CODE.
            cta.setOnClickListener { v: View? ->
                rateAppointment(
                    booking.appointment()
                )
            }
            val review = findViewById<TextView>(R.id.reviewButton)
            review.setOnClickListener { v: View? ->
                rateAppointment(
                    booking.appointment()
                )
            }
        }
        // The two info bars are independent status flags, so both can be visible at once; neither
        // is hidden again here, so their default visibility comes from the layout.
        if (booking.status.paused_for_overnight) {
            findViewById<RelativeLayout>(R.id.pendingOverNightInfoBar).visibility =
                VISIBLE
        }
        if (booking.status.reaching_prioritized_therapist) {
            findViewById<RelativeLayout>(R.id.reachingOutToPrioritizedInfoBar).visibility =
                VISIBLE
        }
    }

    /**
     * Builds the screen on the first resume only. For non-requests, it builds directly without
     * alternate bids.
     */
    override fun onResume() {
        super.onResume()
        if (initialized) return
        initialized = true
        // For requests the screen is not built here. AppointmentDetailsResumeHandler receives the alternate
        // bids first and is expected to call setViewForBooking with them.
        if (isRequest) {
            // fetch alternate bids before building the view
            Api2.getAltBidsForBooking(
                booking,
                AppointmentDetailsResumeHandler(this)
            )
        } else {
            setViewForBooking(false, null)
        }
    }

    /**
     * Turns one alternate-bids entry, with a "therapist" object and a "dates" array, into a
     * ZeelTherapist and adds two blocks: the therapist header row and that therapist's time-slot
     * box. The entry must contain "therapist", or the non-null assertion throws.
     */
    @SuppressLint("NonConstantResourceId")
    fun addAlBidsSectionForTherapistRow(row: JSONObject) {
        val t = row.optJSONObject("therapist")
        // optString and optInt return empty or zero defaults for missing keys, so a partial
        // therapist object still builds. An empty profile_pic_sm then makes the therapist count as
        // generic.
        val fname = t!!.optString("fname")
        val lname = t.optString("lname")
        val rating = t.optDouble("rating")
        val id = t.optInt("id")
        val sex = t.optString("sex")
        val profile_pic = t.optString("profile_pic")
        val profile_pic_small = t.optString("profile_pic_sm")
        val dates = row.optJSONArray("dates")
        val zeelTherapist = ZeelTherapist()
        zeelTherapist.fname = fname
        zeelTherapist.lname = lname
        // The rating is rounded to the nearest whole star: 4.5 becomes 5 and 4.4 becomes 4. A
        // missing rating gives NaN from optDouble, and Math.round turns that into 0.
        zeelTherapist.rating = Math.round(rating).toInt()
        zeelTherapist.id = id
        zeelTherapist.sex = sex
        zeelTherapist.profile_pic = profile_pic
        zeelTherapist.profile_pic_small_path = profile_pic_small
        // add alt bids header row
        this.addTherapistInfoRowForAltBidsSection(
            findViewById(R.id.mainContainer),
            zeelTherapist
        )
        // add time selection section
        this.addAltBidsTimesSection(
            findViewById(R.id.mainContainer),
            dates,
            zeelTherapist
        )
    }

    /**
     * Draws the instantly-book block: a separator and a label, then one section per therapist with
     * separators only between sections (for three entries: section, separator, section, separator,
     * section), then a closing separator.
     */
    @SuppressLint("NonConstantResourceId")
    fun addAltBids(altbids: JSONArray) {
        // alt bids
        addSeparator()
        addInstantlyBookLabel()

        val len = altbids.length()
        for (i in 0 until len) {
            if (i > 0) {
                this.addSeparator()
            }
            val obj = altbids.getJSONObject(i)
            this.addAlBidsSectionForTherapistRow(obj)
        }
        this.addSeparator()
    }

    /**
     * Sets one of the three timeline steps. Index 0 and 1 pick item1 and item2, and any other
     * value picks item3. The step's label text and font, its checkmark, its circle style and its
     * icon are all set from the arguments.
     */
    fun setRequestTimeLineItem(
        index: Int,
        text: String,
        boldText: Boolean = false,
        checked: Boolean = false,
        ovalFull: Boolean = false,
        res: Int,
        ovalGrey: Boolean = false
    ) {
        val ITEM1 = 0
        val ITEM2 = 1
        val ITEM3 = 2
        val item: View
        // Step views and their label views are looked up separately under requestTimeline2, so the
        // layout must keep matching ids item1..3 and label_item1..3.
        when (index) {
            ITEM1 -> item =
                findViewById<LinearLayout>(R.id.requestTimeline2).findViewById<View>(R.id.item1)
            ITEM2 -> item =
                findViewById<LinearLayout>(R.id.requestTimeline2).findViewById<View>(R.id.item2)
            else -> item =
                findViewById<LinearLayout>(R.id.requestTimeline2).findViewById<View>(R.id.item3)
        }
        val label: TextView
        when (index) {
            ITEM1 -> label =
                findViewById<LinearLayout>(R.id.requestTimeline2).findViewById<View>(R.id.label_item1)
                    .findViewById(R.id.text)
            ITEM2 -> label =
                findViewById<LinearLayout>(R.id.requestTimeline2).findViewById<View>(R.id.label_item2)
                    .findViewById(R.id.text)
            else -> label =
                findViewById<LinearLayout>(R.id.requestTimeline2).findViewById<View>(R.id.label_item3)
                    .findViewById(R.id.text)
        }
        label.text = text
        val checkMark = item.findViewById<ImageView>(R.id.checkmark)
        if (checked) {
            checkMark.visibility = VISIBLE
        } else {
            checkMark.visibility = GONE
        }
        // The bold flag chooses between two font assets; a new Typeface is loaded from assets on
        // every call, and one of the asset paths must exist or createFromAsset throws.
        val rubik = "fonts/hkgrotesk_regular.otf"
        val hhgrotesk = "fonts/hhgrotesk_bold.otf"
        val font: String
        font = if (boldText) {
            hhgrotesk
        } else {
            rubik
        }
        val tf = Typeface.createFromAsset(
            application.assets,
            font
        )
        label.typeface = tf

        //add circle
        val oval = item.findViewById<ImageView>(R.id.oval)
        if (ovalFull) {
            oval.setImageResource(R.drawable.request_timeline_oval_full)
        } else {
            oval.setImageResource(R.drawable.request_timeline_oval_empty)
        }
        // A grey circle replaces the full or empty circle chosen just above, so ovalGrey wins
        // whatever ovalFull says.
        if (ovalGrey) {
            oval.setImageResource(R.drawable.request_timeline_oval_grey_empty)
        }

        //add icon
        val icon = item.findViewById<ImageView>(R.id.iconImage)
        // res is any drawable id; the callers pass white-background icons for current steps and
        // plain icons for the others.
        icon.setImageResource(res)
    }

    /**
     * Makes the connector before the last step grey; only the pending specific-therapist state
     * calls it, to show that step three is not reached yet.
     */
    fun setRequestTimelineRightArrowGrey() {
        findViewById<LinearLayout>(R.id.requestTimeline2).findViewById<ImageView>(R.id.arrow2)
            .setImageResource(R.drawable.request_timeline_line_grey)
    }

    /**
     * Alternate-times state for a named therapist: steps one and two checked, step three current,
     * in bold with a full circle. The header text is set by the caller.
     */
    fun setRequestTimelineToChooseAlttimesSpecificTherapist(requestedTherapist: ZeelTherapist) {
        setRequestTimeLineItem(
            0,
            "Request Submitted",
            false,
            true,
            false,
            R.drawable.request_timeline_clipboard,
            false
        )
        setRequestTimeLineItem(
            1,
            "Reaching out\nto ${requestedTherapist.firstName}",
            false,
            true,
            false,
            R.drawable.request_timeline_mask,
            false
        )
        setRequestTimeLineItem(
            2,
            "Choose from\nAlternate Times",
            true,
            false,
            true,
            R.drawable.request_timeline_checklist_white,
            false
        )
    }

    /**
     * Same alternate-times state as for a named therapist, but step two reads "Reaching out to
     * Network" with the group icon.
     */
    fun setRequestTimelineToChooseAlttimesMultipleTherapists() {
        setRequestTimeLineItem(
            0,
            "Request Submitted",
            false,
            true,
            false,
            R.drawable.request_timeline_clipboard,
            false
        )
        setRequestTimeLineItem(
            1,
            "Reaching out\nto Network",
            false,
            true,
            false,
            R.drawable.request_timeline_users_white_background,
            false
        )
        setRequestTimeLineItem(
            2,
            "Choose from\nAlternate Times",
            true,
            false,
            true,
            R.drawable.request_timeline_checklist_white,
            false
        )
    }

    /**
     * Pending network state: step one checked, step two current with the blue group icon, step
     * three grey. It also rewrites the header to the same text setViewForBooking already set.
     */
    fun setRequestTimelineNormalPendingMultipleTherapist() {
        setRequestTimeLineItem(
            0,
            "Request Submitted",
            false,
            true,
            false,
            R.drawable.request_timeline_clipboard,
            false
        )
        setRequestTimeLineItem(
            1,
            "Reaching out\nto Network",
            true,
            false,
            true,
            R.drawable.request_timeline_users_blue_background,
            false
        )
        setRequestTimeLineItem(
            2,
            "Appointment\nConfirmed",
            false,
            false,
            false,
            R.drawable.request_timeline_checkmark,
            true
        )
        // Writing the header here means the method can be called on its own with a correct header,
        // even though setViewForBooking sets the same strings first.
        findViewById<LinearLayout>(R.id.requestTimelineHeader).findViewById<TextView>(R.id.title)
            .text = "We\u2019re searching for providers."
        findViewById<LinearLayout>(R.id.requestTimelineHeader).findViewById<TextView>(R.id.subtitle)
            .text = "We'll keep you updated about the status of your request via text message."
    }

    /**
     * Confirmed state: steps one and two checked, step three current with the white checkmark, and
     * the header changed to the confirmed message.
     */
    fun setRequestTimelineNormalConfirmedMultipleTherapist() {
        setRequestTimeLineItem(
            0,
            "Request Submitted",
            false,
            true,
            false,
            R.drawable.request_timeline_clipboard,
            false
        )
        setRequestTimeLineItem(
            1,
            "Reaching out\nto Network",
            false,
            true,
            false,
            R.drawable.request_timeline_users_white_background,
            false
        )
        setRequestTimeLineItem(
            2,
            "Appointment\nConfirmed",
            true,
            false,
            true,
            R.drawable.request_timeline_checkmark_white_3x,
            false
        )
        findViewById<LinearLayout>(R.id.requestTimelineHeader).findViewById<TextView>(R.id.title)
            .text = "You\u2019re confirmed!"
        findViewById<LinearLayout>(R.id.requestTimelineHeader).findViewById<TextView>(R.id.subtitle)
            .text = "To ensure you don\u2019t miss your appointment, we\u2019ll send you " +
                "text message reminders."
    }

    /**
     * Same confirmed state as the network version, but step two names the requested therapist
     * through firstName.
     */
    fun setRequestTimelineNormalConfirmedSpecificTherapist(requestedTherapist: ZeelTherapist) {
        setRequestTimeLineItem(
            0,
            "Request Submitted",
            false,
            true,
            false,
            R.drawable.request_timeline_clipboard,
            false
        )
        setRequestTimeLineItem(
            1,
            "Reaching out\nto ${requestedTherapist.firstName}",
            false,
            true,
            false,
            R.drawable.request_timeline_users_white_background,
            false
        )
        setRequestTimeLineItem(
            2,
            "Appointment\nConfirmed",
            true,
            false,
            true,
            R.drawable.request_timeline_checkmark_white_3x,
            false
        )
        findViewById<LinearLayout>(R.id.requestTimelineHeader).findViewById<TextView>(R.id.title)
            .text = "You\u2019re confirmed!"
        findViewById<LinearLayout>(R.id.requestTimelineHeader).findViewById<TextView>(R.id.subtitle)
            .text = "To ensure you don\u2019t miss your appointment, we\u2019ll send you " +
                "text message reminders."
    }

    /**
     * Pending state for a named therapist: step two current and naming them, step three grey, plus
     * the greyed connector. The header is left to the caller.
     */
    fun setRequestTimelineNormalPendingSpecifiTherapist(requestedTherapist: ZeelTherapist) {
        setRequestTimeLineItem(
            0,
            "Request Submitted",
            false,
            true,
            false,
            R.drawable.request_timeline_clipboard,
            false
        )
        setRequestTimeLineItem(
            1,
            "Reaching out\nto ${requestedTherapist.firstName}",
            true,
            false,
            true,
            R.drawable.request_timeline_users_blue_background,
            false
        )
        setRequestTimeLineItem(
            2,
            "Appointment\nConfirmed",
            false,
            false,
            false,
            R.drawable.request_timeline_checkmark,
            true
        )
        setRequestTimelineRightArrowGrey()
    }

    /**
     * Returns the booking from the launching intent, not the booking field, as the result;
     * onActivityResult writes rating updates into that intent extra, so the caller gets the
     * updated copy.
     */
    override fun finish() {
        val intent = Intent()
        intent.putExtra(
            KEY_BOOKING,
            getIntent().getSerializableExtra(KEY_BOOKING)
        )
        // Always reports RESULT_OK, including for the back button, so the caller cannot tell back
        // from a normal exit by the result code.
        setResult(RESULT_OK, intent)
        super.finish()
    }

    /**
     * Handles the rating screen's result. It redraws the rating container for the rated
     * appointment, then replaces the matching appointment, by id, inside the intent's booking
     * extra so finish() returns it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RATE_APPOINTMENT_REQUEST_CODE) {
            // Cancelled rating screens or results without an appointment change nothing.
            if (resultCode == RESULT_OK && data != null && data.hasExtra(RateTherapistActivityNew.KEY_APPOINTMENT)) {
                val updated = data.getSerializableExtra(RateTherapistActivityNew.KEY_APPOINTMENT) as ZeelAppointment

                // update rating viewgroup
                setRatingLayoutWhenAppointmentRated(updated)
                // Only the intent copy is changed; the booking field used to build the screen
                // keeps its old appointment objects.
                if (getIntent().hasExtra(KEY_BOOKING)) {
                    val booking = getIntent().getSerializableExtra(KEY_BOOKING) as ZeelBooking
                    val n = booking.appointments.size
                    for (i in 0 until n) {
                        if (booking.appointments[i].id == updated.id
                        ) {
                            booking.appointments[i] = updated
                        }
                    }
                    // The booking read from the extra may be a separate object, so it is put back
                    // into the intent for the change to reach finish().
                    getIntent().putExtra(KEY_BOOKING, booking as Serializable)
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Opens the rating screen for one appointment. The request code lets onActivityResult pick out
     * its result from others.
     */
    fun rateAppointment(appointment: ZeelAppointment) {
        val intent = Intent(
            this,
            RateTherapistActivityNew::class.java
        )
        intent.putExtra(
            RateTherapistActivityNew.KEY_APPOINTMENT,
            appointment as Serializable
        )
        startActivityForResult(
            intent,
            RATE_APPOINTMENT_REQUEST_CODE
        )
    }

    /**
     * Couples bookings open the contact screen for the whole booking; other bookings attach the
     * messaging listener to the button for booking.appointment() only.
     */
    fun setContactCtaButton(booking: ZeelBooking, button: Button) {
        if (booking.isCouplesBooking) {
            button.text = "Contact Providers"
            button.setOnClickListener { v: View? -> contactProviders(booking) }
        } else {
            button.text = "Contact Provider"
            AppointmentMessagingUtils.setMessageButtonListenerUsingTwilioApi(
                this,
                button,
                booking.appointment()
            )
        }
    }

    /**
     * Opens the cancel screen with the current booking field. Nothing waits for a result, so the
     * screen here stays as drawn unless it is rebuilt elsewhere.
     */
    fun goToCancelActivity() {
        val intent = Intent(this, AppointmentCancelActivity::class.java)
        intent.putExtra(
            AppointmentCancelActivity.KEY_BOOKING,
            booking as Serializable
        )
        startActivity(intent)
    }

    /**
     * Does the same as goToCancelActivity, but captures the booking passed in rather than the
     * field.
     */
    fun setCancelCtaButton(booking: ZeelBooking, button: Button) {
        button.text = "Cancel"
        button.setOnClickListener { v: View? ->
            val intent = Intent(this, AppointmentCancelActivity::class.java)
            intent.putExtra(
                AppointmentCancelActivity.KEY_BOOKING,
                booking as Serializable
            )
            startActivity(intent)
        }
    }

    fun contactProviders(b: ZeelBooking) {
        val intent = Intent(this, ContactProviderActivity::class.java)
        intent.putExtra(
            ContactProviderActivity.BOOKING,
            b as Serializable
        )
        startActivity(intent)
    }

    /**
     * Redraws the rating area in place for an appointment that has a container in ratingContainer;
     * ids that were never drawn are ignored. The couples flag is passed as both left alignment and
     * couples wording, with index 0.
     */
    fun setRatingLayoutWhenAppointmentRated(appointment: ZeelAppointment) {
        if (ratingContainer.containsKey(appointment.id)) {
            val orig = ratingContainer[appointment.id]
            orig?.removeAllViews()
            // The couples flag comes from the intent's booking, which matches the booking field
            // for this check because only appointments are replaced there.
            val couples = (getIntent().getSerializableExtra(KEY_BOOKING) as ZeelBooking).isCouplesBooking
            addRatingLayout(
                appointment,
                couples,
                couples,
                0,
                orig
            )
        }
    }

    /**
     * Adds either the star rating (when a review exists; returns true) or a tappable review prompt
     * (returns false). With no rowContainer, it creates a vertical full-width LinearLayout; that
     * new container is added to mainContainer in both cases, while a reused container stays where
     * it already is.
     */
    fun addRatingLayout(
        appointment: ZeelAppointment,
        left: Boolean = false,
        couples: Boolean = false,
        index: Int = 0,
        rowContainer: ViewGroup? = null
    ): Boolean {
        // Reusing the given container keeps its place in the layout, which is how a post-rating
        // redraw stays in the same spot.
        val rateAppointmentRow: ViewGroup = rowContainer ?: LinearLayout(this)

        // keep reference to this rating container
        ratingContainer[appointment.id] = rateAppointmentRow
        if (rowContainer == null) {
            rateAppointmentRow.setLayoutParams(
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            (rateAppointmentRow as LinearLayout).orientation = LinearLayout.VERTICAL
        }
        // Left alignment also shows the spacing view, which pads the stars from the left edge.
        val ratingBar = layoutInflater.inflate(R.layout.rate_buttons_new, null)
        if (left) {
            (ratingBar as LinearLayout).gravity = Gravity.LEFT
            val spacer = ratingBar.findViewById<View>(R.id.spacing)
            spacer.visibility = VISIBLE
        }
        if (appointment.therapist_review != null) {
            rateAppointmentRow.addView(ratingBar)
            AppointmentsActivity.Companion.setRating(
                ratingBar,
                appointment.therapist_review.rating
            )
            // A reused container already sits in mainContainer, so only a fresh one is attached
            // here.
            if (rowContainer == null) {
                findViewById<LinearLayout>(R.id.mainContainer).addView(rateAppointmentRow)
            }
            return true
        } else {
            // The prompt opens the rating screen for this appointment; the non-null assertion on
            // therapist means unrated appointments must have an assigned therapist.
            val review = layoutInflater.inflate(
                R.layout.review_your_massage,
                null
            )
            review.setOnClickListener { v: View? -> rateAppointment(appointment) }
            val text = review.findViewById<TextView>(R.id.reviewLabel)
            if (!couples) {
                val sb = StringBuilder()
                sb.append("Review your massage with ")
                sb.append(appointment.therapist!!.fname)
                text.text = sb.toString()
            } else {
                // Couples wording includes the index, for example index 0 with a therapist named
                // Ann gives "Review massage 0 with Ann".
                val sb = StringBuilder()
                sb.append(
                    "Review massage " + index.toString()
                )
                sb.append(" with ")
                sb.append(appointment.therapist!!.fname)
                text.text = sb.toString()
            }
            rateAppointmentRow.addView(review)
            findViewById<LinearLayout>(R.id.mainContainer).addView(rateAppointmentRow)
            return false
        }
    }

    /**
     * Prefixes the date with "Today, ", "Tomorrow, " or "Yesterday, " relative to the device's
     * current date, or with the weekday name and a comma for any other day, then adds the month
     * name, day and four-digit year.
     */
    fun formatStartDate(start: DateTime): String {
        val day = start.toLocalDate()
        var dayPrefix = ""
        val today = LocalDate()
        // LocalDate() uses the device's default time zone, while day comes from the DateTime's own
        // zone, so near midnight the relative word depends on both zones.
        if (today == day) {
            dayPrefix = "Today, "
        } else if (today.plusDays(1) == day) {
            dayPrefix = "Tomorrow, "
        } else if (today.minusDays(1) == day) {
            dayPrefix = "Yesterday, "
        } else {
            val fmt = DateTimeFormat.forPattern("EEEE, ")
            dayPrefix = day.toString(fmt)
        }
        val fmt2 = DateTimeFormat.forPattern("MMMM d, yyyy")
        return dayPrefix + day
            .toString(fmt2)
    }

    /**
     * Formats as hour and minute with an AM/PM marker in lower case, so 2:30 PM becomes "2:30pm"
     * and 9 AM becomes "9:00am".
     */
    fun formatStartTime(startDate: DateTime): String {
        return startDate.toString("h:mma").lowercase()
    }

    fun formatStartTime(startDate: LocalDateTime): String {
        return startDate.toString("h:mma").lowercase()
    }

    /**
     * Builds the two-line date and time text. The first line is the appointment's start date. For
     * requests, the second line is a range from the first requested start to the last requested
     * start plus the service length; otherwise it is the appointment's own start time.
     */
    @SuppressLint("NonConstantResourceId")
    private fun getAppointmentStartDateAndTime(appointment: ZeelAppointment): String {
        if (isRequest) {
            var uidValue = 0
            // Couples use the first appointment's length alone, while other bookings add up all
            // lengths. For example, a back-to-back booking of 60 and 90 minutes gives 150.
            if (booking.isCouplesBooking) {
                uidValue = booking.appointments.first().length
            } else {
                for (a in booking.appointments) {
                    uidValue += a.length
                }
            }
            // Each requested start is converted into the booking's time zone before it loses its
            // zone, so the shown times are local to the booking, not to the device.
            val starts: MutableList<LocalDateTime> = ArrayList()
            for (s in booking.requested) {
                val tz = booking.time.timeZone
                starts.add(s.start.toDateTime(tz).toLocalDateTime())
            }
            val sb = StringBuilder()
            // A single requested start is shown alone, without any end time.
            if (starts.size == 1) {
                sb.append(formatStartTime(starts.first()))
            } else {
                sb.append(formatStartTime(starts.first()))
                // Example: requested starts 2:00pm and 4:00pm with a summed length of 150 minutes
                // give "2:00pm-6:30pm". An empty requested list makes first() throw.
                val lastStartTimePlusDuration = starts.last().plusMinutes(uidValue)
                sb.append("-")
                sb.append(formatStartTime(lastStartTimePlusDuration))
            }
            val zt = appointment.startDate()
            return formatStartDate(zt) + "\n" + sb.toString()
        }
        val zt = appointment.startDate()
        return formatStartDate(zt) + "\n" + formatStartTime(appointment.startDate())
    }

    /**
     * The appointment's own customer takes precedence over the booking's customer; when both are
     * null, the text is "for Myself", otherwise "for " plus that person's display name.
     */
    fun getForWhomText(appointment: ZeelAppointment, booking: ZeelBooking): String {
        if (appointment.customer == null && booking.customer == null) {
            return "for Myself"
        }
        val c =
            (if (appointment.customer != null) appointment.customer else booking.customer)!!.toPerson()
        return "for " + c.displayName
    }

    /**
     * Same rule as getForWhomText, but it adds an info row and uses capitalised "For" wording.
     */
    fun addForWhomRow(appointment: ZeelAppointment, booking: ZeelBooking) {
        if (appointment.customer == null && booking.customer == null) {
            addMassageInfoRow(R.drawable.user_3x, "For myself")
            return
        }
        val c =
            (if (appointment.customer != null) appointment.customer else booking.customer)!!.toPerson()
        addMassageInfoRow(R.drawable.user_3x, "For " + c.displayName)
    }

    /**
     * Appends line on a new line, skipping nulls and never starting with a newline. For example,
     * joining "A", null and "B" to an empty start gives "A\nB".
     */
    fun addToText(src: String, line: String?): String {
        if (line == null) return src
        val separator = if (src.isEmpty()) "" else "\n"
        return "$src$separator$line"
    }

    /**
     * Fills the expandable address component with the short address as its header and the notes,
     * building notes and parking joined line by line as its details.
     */
    fun addBookingLocationRow(booking: ZeelBooking) {
        val address = ExpandableAddressComponent(this)
        address.findViewById<TextView>(R.id.header).text = booking.location.shortAddress()
        val l: String = addToText("", booking.location.notes)
        var ln: String = addToText(l, booking.location.building_notes)
        ln = addToText(ln, booking.location.parking)

        address.findViewById<TextView>(R.id.detailsText).text = ln
        findViewById<LinearLayout>(R.id.mainContainer).addView(address)
    }

    /**
     * Newer location row: a two-line short address next to the location icon, followed by the
     * standard spacer.
     */
    fun addBookingLocationRowNew(booking: ZeelBooking) {
        val address = booking.location.shortAddress2Line()
        addMassageInfoRowNew(R.drawable.details_location_icon, address)
    }

    fun addAppointmentTimeRow(appointment: ZeelAppointment) {
        addMassageInfoRow(
            R.drawable.calendar_row_3x,
            getAppointmentStartDateAndTime(appointment)
        )
    }

    /**
     * Outside a rebooking request, this is a single time row. For a rebooking request, it groups
     * the requested slots by day, shows the first two day rows with a fade and a "see all"
     * control, and adds the remaining days only when that control is tapped.
     */
    @SuppressLint("NonConstantResourceId")
    fun addAppointmentTimeRowNew(appointment: ZeelAppointment) {
        if (!booking.status.rebooking_flow || !isRequest) {
            addMassageInfoRowNew(R.drawable.details_time_icon, getAppointmentStartDateAndTime(appointment))
            return
        }

        // show first two rows like normal
        val rows: MutableList<View> = ArrayList()
        // Day grouping and the per-day time text both come from RequestTimeWithActivity; iteration
        // follows the map's order, so the first two rows shown depend on that order.
        val datesWithTimeSlots = RequestTimeWithActivity.getDatesWithTimeSlots(booking)
        for ((key, daySlots) in datesWithTimeSlots) {
            // Only today and tomorrow get relative words here; every other day shows its weekday
            // name, and the date line is added after it.
            val dayPrefix =
                if (key == LocalDate.now()) "Today, " else if (key == LocalDate.now()
                        .plusDays(1)
                ) "Tomorrow, " else key.toString("EEEE") + ", "
            val row = layoutInflater.inflate(
                R.layout.massage_details_date_row,
                null
            )
            (row.findViewById<View>(R.id.text) as TextView)
                .setText(dayPrefix + key.toString("MMMM d, yyyy\n") + RequestTimeWithActivity.getRequestTimesFormattedWithTimesOfDay(daySlots))
            rows.add(row)
        }
        // The wrapper and its spacer are attached before any day rows are put into it, so the time
        // block keeps its place in mainContainer whatever the number of days.
        val wrap = layoutInflater.inflate(
            R.layout.massage_details_info_row_new_with_container,
            null
        )
        val imageView = wrap.findViewById<ImageView>(R.id.image)
        imageView.setImageResource(R.drawable.details_time_icon)
        findViewById<LinearLayout>(R.id.mainContainer).addView(wrap)
        layoutInflater.inflate(
            R.layout.vertical_spacer_16dp,
            findViewById(R.id.mainContainer)
        )

        // add top 2 dates here
        val hiddenRows: MutableList<View> = ArrayList()
        // Rows at index 0 and 1 are shown at once. The "see all" control and the fade are added
        // only when a second row exists, so with one day no control appears.
        for (i in rows.indices) {
            val row = rows[i]
            if (i <= 1) {
                wrap.findViewById<LinearLayout>(R.id.rowsContainer).addView(row)
            }
            if (i == 1) {
                val addViewHere: View = layoutInflater.inflate(
                    R.layout.see_all_times,
                    null
                )
                wrap.findViewById<LinearLayout>(R.id.container2).addView(addViewHere)
                (((wrap.findViewById<View>(R.id.topRowsContainer)
                ) as FrameLayout).findViewById<View>(R.id.fadeContainer) as ImageView).visibility =
                    VISIBLE
                // hiddenRows is still empty when this listener is created; it is read only on tap,
                // after the loop has filled it with every row from index 2 on.
                addViewHere.setOnClickListener { v: View? ->
                    addViewHere.visibility = GONE
                    (((wrap.findViewById<View>(R.id.topRowsContainer)
                    ) as FrameLayout).findViewById<View>(R.id.fadeContainer) as ImageView).visibility =
                        GONE
                    // The control hides itself on tap, so the hidden rows are added only once.
                    for (missingRow in hiddenRows) {
                        wrap.findViewById<LinearLayout>(R.id.rowsContainer).addView(missingRow)
                    }
                }
            }
            if (i >= 2) {
                hiddenRows.add(row)
            }
        }
    }

    /**
     * Adds a notes row only when the appointment has non-empty notes.
     */
    fun addAppointmentNotesRow(appointment: ZeelAppointment) {
        if (!Strings.isNullOrEmpty(appointment.notes)) {
            addMassageInfoRow(
                R.drawable.massage_3x,
                appointment.notes
            )
        }
    }

    /**
     * Older type row, for example a 60-minute service gives "60-Minute <service> Massage".
     */
    fun addAppointmentTypeRow(appointment: ZeelAppointment) {
        val sb = StringBuilder()
        sb.append(appointment.length)
        sb.append("-Minute ")
        sb.append(appointment.serviceName)
        sb.append(" Massage")
        addMassageInfoRow(R.drawable.massage_3x, sb.toString())
    }

    /**
     * Two-line type row: the service name with " Massage", then the length in minutes, followed by
     * ", Female Therapist" or similar when getGenderDescriptionForAppointment returns text.
     */
    fun addAppointmentTypeRowNew(
        booking: ZeelBooking,
        appointment: ZeelAppointment
    ) {
        val genderStr = getGenderDescriptionForAppointment(booking, appointment)
        val sb = StringBuilder()
        sb.append(appointment.serviceName)
        sb.append(" Massage")
        sb.append("\n")
        sb.append(appointment.length)
        sb.append(" minutes")
        sb.append(if (!Strings.isNullOrEmpty(genderStr)) ", $genderStr" else "")
        addMassageInfoRowNew(R.drawable.details_table_icon, sb.toString())
    }

    /**
     * The booking kind comes from the single and couples flags, and any other booking counts as
     * back-to-back. A confirmed booking always reads "Your Appointment", whatever the bids.
     */
    @SuppressLint("NonConstantResourceId")
    fun addYourRequestLabel(isAltBidsAvailable: Boolean) {
        val type: String
        if (booking.single) {
            type = "Single"
        } else if (booking.couples) {
            type = "Couples"
        } else {
            type = "Back-to-Back"
        }

        // only show original request title if isAltBidsAvailable
        val requestLabel = if (AppointmentsActivity.Companion.isConfirmed(
                booking
            )
        ) "Your Appointment" else if (isAltBidsAvailable) "Your Original $type Request" else "Your $type Request"
        // Inflating with a root attaches the label to mainContainer, and the returned view is that
        // container, so the header lookup searches the whole container and finds the first view
        // with that id.
        val v = layoutInflater.inflate(
            R.layout.your_request_label,
            findViewById(R.id.mainContainer)
        )
        (v.findViewById<View>(R.id.your_request_header) as TextView).setText(requestLabel)
    }

    /**
     * Adds the instantly-book heading that addAltBids places above the therapist sections.
     */
    fun addInstantlyBookLabel() {
        layoutInflater.inflate(
            R.layout.instantly_book_label,
            findViewById(R.id.mainContainer)
        )
    }

    /**
     * Returns the separator so a caller could adjust it; it is always appended to mainContainer.
     */
    fun addSeparator(): View {
        val v = layoutInflater.inflate(R.layout.massage_details_separator, null)
        findViewById<LinearLayout>(R.id.mainContainer).addView(v)
        return v
    }

    fun addAppointmentHeader(text: String) {
        val v = layoutInflater.inflate(R.layout.appointment_header_row, null)
        (v.findViewById<View>(R.id.text) as TextView).text = text
        findViewById<LinearLayout>(R.id.mainContainer).addView(v)
    }

    /**
     * Older info row with icon and text, always followed by a 16dp spacer, so consecutive rows
     * keep even gaps.
     */
    @SuppressLint("NonConstantResourceId")
    fun addMassageInfoRow(res: Int, text: String) {
        val row = layoutInflater.inflate(R.layout.massage_details_info_row, null)
        (row.findViewById<View>(R.id.image) as ImageView).setImageResource(res)
        (row.findViewById<View>(R.id.text) as TextView).text = text
        findViewById<LinearLayout>(R.id.mainContainer).addView(row)
        layoutInflater.inflate(
            R.layout.vertical_spacer_16dp,
            findViewById<LinearLayout>(R.id.mainContainer)
        )
    }

    /**
     * Same layout rule as addMassageInfoRow, but with the newer row layout.
     */
    @SuppressLint("NonConstantResourceId")
    fun addMassageInfoRowNew(res: Int, text: String) {
        val row: View = layoutInflater.inflate(
            R.layout.massage_details_info_row_new,
            null
        )
        (row.findViewById<View>(R.id.image) as ImageView).setImageResource(res)
        (row.findViewById<View>(R.id.text) as TextView).text = text
        findViewById<LinearLayout>(R.id.mainContainer).addView(row)
        layoutInflater.inflate(
            R.layout.vertical_spacer_16dp,
            findViewById<LinearLayout>(R.id.mainContainer)
        )
    }

    /**
     * Payment rows, like the pricing rows below, go into pricingRowsContainer in call order;
     * addPricingInfo makes that container visible first.
     */
    fun addPaymentDetailsRow(s1: String, s2: String) {
        val row: View = layoutInflater.inflate(
            R.layout.payment_details_row,
            null
        )
        (row.findViewById<View>(R.id.line1) as TextView).text = s1
        (row.findViewById<View>(R.id.line2) as TextView).text = s2
        findViewById<LinearLayout>(R.id.pricingRowsContainer).addView(row)
    }

    fun addStandardPricingRow(t1: String, t2: String) {
        val v = layoutInflater.inflate(
            R.layout.membership_pricing_standard_row,
            null
        )
        (v.findViewById<View>(R.id.row_text1) as TextView).text = t1
        (v.findViewById<View>(R.id.row_text2) as TextView).text = t2
        findViewById<ViewGroup>(R.id.pricingRowsContainer).addView(v)
    }

    fun addHighlightedPricingRow(t1: String, t2: String) {
        val v = layoutInflater.inflate(
            R.layout.membership_pricing_highlighted_row,
            null
        )
        (v.findViewById<View>(R.id.row_text1) as TextView).text = t1
        (v.findViewById<View>(R.id.row_text2) as TextView).text = t2
        findViewById<ViewGroup>(R.id.pricingRowsContainer).addView(v)
    }

    fun addSeparatorAsPricingRow() {
        val v = layoutInflater.inflate(R.layout.membership_pricing_separator, null)
        findViewById<ViewGroup>(R.id.pricingRowsContainer).addView(v)
    }

    /**
     * Lists each pricing line, puts a separator just before any line labelled "total" in any
     * letter case, then adds a separator, the payment type when the card has one, and the order
     * number when uid is non-empty.
     */
    fun addPricingInfo(booking: ZeelBooking) {
        findViewById<LinearLayout>(R.id.pricingRowsContainer).visibility = VISIBLE
        for (line in booking.pricing.list) {
            // A new currency formatter per line uses the device locale; only lines whose symbol is
            // "$" are forced to US dollars, so with a US locale a price of 120.0 shows as
            // "$120.00".
            val format = NumberFormat.getCurrencyInstance()
            if ("$" == line.sym) {
                format.currency = Currency.getInstance("USD")
            }
            val label = line.label
            var amount = format.format(line.prc)
            // A line with its own text shows that text instead of the formatted price, even though
            // the price was already formatted.
            if (line.text != null) {
                amount = line.text
            }
            if (line.label.lowercase(Locale.getDefault()) == "total") {
                addSeparatorAsPricingRow()
            }
            addStandardPricingRow(label, amount)
        }

        // add payment method and uid
        addSeparatorAsPricingRow()
        // get payment from card
        if (booking.card != null) {
            // The card is turned into JSON with Gson only to read an optional payment_type field;
            // any failure skips the payment row.
            try {
                val obj = JSONObject(Gson().toJson(booking.card))
                if (obj.has("payment_type")) {
                    val pmt = obj.optString("payment_type")
                    addPaymentDetailsRow("Payment", pmt)
                }
            } catch (e: Exception) {
            }
        }
        if (!Strings.isNullOrEmpty(booking.uid)) {
            addPaymentDetailsRow("Order Number", booking.uid)
        }
    }

    /**
     * Builds one therapist's slot box from dates, whose entries have a "day" as yyyy-MM-dd and a
     * "times" array of {id, time}. Tapping a slot shows that day's confirm button, bound to that
     * slot's bid id, and deselects the slot chosen before it.
     */
    fun addAltBidsTimesSection(container: ViewGroup, dates: JSONArray, therapist: ZeelTherapist) {
        // A generic provider, one without a small profile picture path, is booked with therapist
        // id -1 and gets no rebooking options.
        val isGenericProvider = isGenericProvider(therapist)
        val v =
            layoutInflater.inflate(R.layout.alt_bids_bottom_section, null) // contains entire outer box

        // For a named therapist in a rebooking flow, the box adds messaging, an expand-request
        // link and a cancel link, and sets both flags that stop setViewForBooking from adding the
        // same actions again.
        if (!isGenericProvider && booking.status.rebooking_flow) {
            addedCancelButtonForRebooking = true //so we dont add a duplicate cancel button at the bottom
            addedExpandToAllButtonForRebooking = true
            (v.findViewById<View>(R.id.altBidsOptionsRows) as LinearLayout).visibility =
                VISIBLE
            AppointmentMessagingUtils.setMessageButtonListenerUsingTwilioApi(
                this,
                v.findViewById(R.id.rowP2),
                booking.appointment(),
                true
            )
            (v.findViewById<View>(R.id.chatWithLink) as TextView)
                .setText("Chat with " + therapist.firstName + " to Find Another Time")
            v.findViewById<View>(R.id.line3).setOnClickListener {
                showExpandRequestModal(therapist)
            }
            v.findViewById<View>(R.id.line4).setOnClickListener {
                goToCancelActivity()
            }
        } else {
            (v.findViewById<View>(R.id.altBidsOptionsRows) as LinearLayout).visibility =
                GONE
        }
        // Day rows are added to the box in the order of the dates array.
        val rows = v.findViewById<View>(R.id.rowsContainer) as LinearLayout
        val n = dates.length()
        for (i in 0 until n) {
            val item = dates.optJSONObject(i)
            val daystring = item.optString("day")
            val times = item.optJSONArray("times")
            val row = layoutInflater.inflate(R.layout.altbids_row, null)

            //add day label
            val day = DateTimeFormat.forPattern("yyyy-MM-dd").parseDateTime(daystring).toLocalDate()
            // The label is the weekday name, or "Today" or "Tomorrow" by the device date, followed
            // by ", " with the month name and day.
            var dayPrefix = day.toString("EEEE")
            if (day == LocalDate.now()) dayPrefix = "Today"
            if (day == LocalDate.now().plusDays(1)) dayPrefix = "Tomorrow"
            (row.findViewById<View>(R.id.dateLabel) as TextView).text = dayPrefix + day
                .toString(", MMMM d")

            // Each slot cell is followed by an 8dp horizontal spacer in the row's slot container.
            val n2 = times.length()
            for (j in 0 until n2) {
                val timeItem = times.optJSONObject(j)
                val bidId = timeItem.optInt("id")
                val timeStr = timeItem.optString("time")
                // 14dp is converted to pixels once per slot and reused by setCellStyle as the
                // cell's right padding.
                val padding =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, resources.displayMetrics)
                val timeView: View = layoutInflater.inflate(R.layout.altbids_slot_cell, null)

                // set listener to show confirmation button
                val finalRow = row
                (timeView.findViewById<View>(R.id.label) as TextView).text = timeStr
                // The confirm listener is replaced on every tap, so the button always books the
                // most recently tapped slot of its row.
                timeView.setOnClickListener { v1: View? ->
                    (finalRow.findViewById<View>(R.id.confirmCta) as Button).visibility = VISIBLE
                    (finalRow.findViewById<View>(R.id.confirmCta) as Button).setOnClickListener { v12: View? ->
                        showProgressIndicator(true)
                        // The progress bar is shown before the request; AltBidsTimesSectionHandler
                        // gets the result.
                        Api2.bookAlternateBid(
                            bidId,
                            if (isGenericProvider) -1 else therapist.id,
                            AltBidsTimesSectionHandler(this)
                        )
                    }
                    // The button text names the time, and the therapist too when one is known, so
                    // the user sees what will be booked.
                    if (!isGenericProvider) {
                        (finalRow.findViewById<View>(R.id.confirmCta) as Button)
                            .setText("Confirm " + timeStr + " with " + therapist.firstName)
                    } else {
                        (finalRow.findViewById<View>(R.id.confirmCta) as Button).setText("Confirm $timeStr")
                    }

                    //reset so only one time selected per day
                    if (currentlySelectedCell != null && currentlySelectedCell !== timeView) {
                        // The selection fields are shared across every day row and every therapist
                        // box, so one tapped slot anywhere clears the earlier selection and hides
                        // that row's button.
                        setCellStyle(padding, currentlySelectedCell, false)
                        if (currentlySelectedRowCta != null) {
                            currentlySelectedRowCta!!.visibility = GONE
                        }
                    }
                    // The tapped cell becomes the current selection, and its row's button is shown
                    // again even when it is the same button just hidden above.
                    currentlySelectedCell = timeView
                    currentlySelectedRowCta = finalRow.findViewById(R.id.confirmCta)
                    currentlySelectedRowCta?.visibility = VISIBLE
                    setCellStyle(padding, timeView, true)
                }
                (row.findViewById<View>(R.id.timeSlotsContainer) as LinearLayout).addView(timeView)
                layoutInflater.inflate(
                    R.layout.horizontal_spacer_8dp,
                    row.findViewById(R.id.timeSlotsContainer)
                )
            }
            rows.addView(row)
        }
        container.addView(v)
    }

    /**
     * Holds the single selected slot cell on the whole screen, or null before the first tap.
     */
    var currentlySelectedCell: View? = null
    /**
     * Holds the confirm button of the row with the selected slot, so it can be hidden when another
     * slot is picked.
     */
    var currentlySelectedRowCta: View? = null

    /**
     * Switches a cell between selected (white text and icon on the selected background) and normal
     * (midnight text with the green icon); cell must not be null.
     */
    @SuppressLint("NonConstantResourceId")
    private fun setCellStyle(padding: Float, cell: View?, selected: Boolean) {
        cell!!.setBackgroundResource(if (selected) R.drawable.altbids_slot_cell_background_selected else R.drawable.availability_slot_cell_background)
        (cell.findViewById<View>(R.id.label) as TextView).setTextColor(if (selected) Color.WHITE else resources.getColor(R.color.midnight))
        (cell.findViewById<View>(R.id.image) as ImageView).setImageResource(if (selected) R.drawable.altbids_flash_white else R.drawable.altbids_flash_green)
        // Only the right padding is set, and the other three sides are set to zero.
        cell.setPadding(0, 0, padding.toInt(), 0)
    }

    /**
     * Shows a bottom drawer asking whether to widen the request to all therapists. The confirming
     * action starts the expand call, and the other action does nothing.
     */
    fun showExpandRequestModal(therapist: ZeelTherapist) {
        CustomDrawerUtils.showDrawerBottomAligned2ButtonsVertical(
            this,
            "Expand this Request to All Therapists?",
            -1,
            "Yes, Expand Request",
            "No, Pick a Time with " + therapist.firstName,
            {
                findViewById<ProgressBar>(R.id.progressIndicator).visibility = VISIBLE
                // Shows the progress bar before the call. ExpandRequestModalHandler receives the
                // result.
                Api2.expandRequestToAll(booking, ExpandRequestModalHandler(this@AppointmentDetailsActivity))
            },
            {},
            "Increase your chances of getting your original requested time booked " +
                    "by expanding your request beyond " + therapist.firstName + " to all therapists."
        )
    }

    /**
     * Header row for one alternate-bids therapist: 90dp avatar, flash icon instead of message
     * icon, 16dp padding. A named therapist shows photo, name, optional last-booked line and
     * rating; a generic one shows a gender avatar and text.
     */
    @SuppressLint("NonConstantResourceId")
    fun addTherapistInfoRowForAltBidsSection(
        container: ViewGroup,
        therapist: ZeelTherapist
    ) {
        val smallMargin =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics)
                .toInt()
        val smallAvatarSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            90f,
            resources.displayMetrics
        ).toInt()
        val row: View = layoutInflater.inflate(R.layout.therapist_info_row, null)
        (row.findViewById<View>(R.id.iconFlash) as ImageView).visibility = VISIBLE
        (row.findViewById<View>(R.id.iconMessage) as ImageView).visibility = GONE
        (row.findViewById<View>(R.id.avatarImage) as ImageView).layoutParams =
            RelativeLayout.LayoutParams(smallAvatarSize, smallAvatarSize)
        (row.findViewById<View>(R.id.avatarContainer) as RelativeLayout).setPadding(
            0,
            0,
            smallMargin,
            0
        )
        // The photo load is skipped without a small picture path; isGenericProvider checks that
        // same condition, so in this branch the path is always non-empty.
        if (!isGenericProvider(therapist)) {
            if (!Strings.isNullOrEmpty(therapist.profile_pic_small_path)) {
                Picasso.with(this).load(therapist.profile_pic_small_path)
                    .transform(RoundedTransformation(smallAvatarSize, 0)) // 0 = border
                    .into(
                        row.findViewById<View>(R.id.avatarImage) as ImageView
                    )
            }
            (row.findViewById<View>(R.id.line1) as TextView).text = therapist.fullName

            if (!Strings.isNullOrEmpty(therapist.last_booked)) {
                (row.findViewById<View>(R.id.line2) as TextView).visibility = VISIBLE
                (row.findViewById<View>(R.id.line2) as TextView).text = "Last Booked " + therapist.last_booked
            } else {
                (row.findViewById<View>(R.id.line2) as TextView).visibility = GONE
            }
            // A rating above -1 shows the stars; a rating of 0 passes the test and shows empty
            // stars.
            if (therapist.rating > -1) {
                row.findViewById<View>(R.id.rate_buttons).visibility = VISIBLE
                AppointmentsActivity.Companion.setRating(row.findViewById(R.id.rate_buttons), therapist.rating)
            }
        }
        if (isGenericProvider(therapist)) {
            AppointmentsActivity.Companion.setAvatarBasedOnGender(
                row.findViewById<View>(R.id.avatarImage) as ImageView,
                therapist
            )
            (row.findViewById<View>(R.id.line1) as TextView).text = getGenderDescriptionText(therapist)
            (row.findViewById<View>(R.id.line2) as TextView).visibility = GONE
        }
        (row.findViewById<View>(R.id.iconInfo) as ImageView).setOnClickListener { v: View? ->
            Intent(this, TherapistDetailsActivity::class.java).apply {
                putExtra(
                    TherapistDetailsActivity.Companion.KEY_THERAPIST,
                    therapist as Serializable?
                )
            }.also { i ->
                startActivity(i)
            }
        }
        container.addView(row)
    }


    /**
     * Standard therapist row for an appointment: a 48dp avatar when small and 90dp otherwise, the
     * name or a gender placeholder, rating stars, the message icon only for upcoming non-request
     * bookings, and booking details when addBookingInfo is set. The row is appended to container.
     */
    @SuppressLint("NonConstantResourceId")
    fun addTherapistInfoRow(
        container: ViewGroup,
        appointment: ZeelAppointment,
        isRequest: Boolean = false,
        isCompleted: Boolean = false,
        small: Boolean = false,
        hideMessageIcon: Boolean = false,
        addBookingInfo: Boolean = false
    ) {
        // The avatar padding is 8dp for small rows and 16dp otherwise, converted to pixels for the
        // current screen.
        val smallMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            if (small) 8f else 16f,
            resources.displayMetrics
        ).toInt()
        val avatarSizeSmall = 48
        val avatarSizeLarge = 90
        val smallAvatarSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (if (small) avatarSizeSmall else avatarSizeLarge).toFloat(),
            resources.displayMetrics
        ).toInt()
        val row: View = layoutInflater.inflate(R.layout.therapist_info_row, null)
        // For requests, the therapist asked for is shown; otherwise the assigned therapist is
        // shown. When a request has no requested therapist, this falls back to the assigned one,
        // which may be null.
        val therapist = if (isRequest && appointment.requested_therapist != null) appointment.requested_therapist else appointment.therapist
        (row.findViewById<View>(R.id.avatarImage) as ImageView).layoutParams =
            RelativeLayout.LayoutParams(smallAvatarSize, smallAvatarSize)
        (row.findViewById<View>(R.id.avatarContainer) as RelativeLayout).setPadding(
            0,
            0,
            smallMargin,
            0
        )
        (row.findViewById<View>(R.id.line1) as TextView).setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            16f
        )
        // A real name and photo are shown unless this is a request with no requested therapist; in
        // that case the row shows the gender preference as "Female", "Male" or "Any Therapist" and
        // hides the info and message icons.
        if (!isRequest || appointment.requested_therapist != null) {
            // real therapist
            (row.findViewById<View>(R.id.line1) as TextView).text = therapist.fullName
            val avatarPath = therapist.avatar
            if (!Strings.isNullOrEmpty(avatarPath)) {
                Picasso.with(this).load(avatarPath)
                    .transform(RoundedTransformation(smallAvatarSize, 0)) // 0 = border
                    .into(
                        row.findViewById<View>(R.id.avatarImage) as ImageView
                    )
            }
        } else if (isRequest) {
            AppointmentsActivity.Companion.setAvatarBasedOnGender(
                row.findViewById<View>(R.id.avatarImage) as ImageView,
                appointment
            )
            if (appointment.genderPreference == GenderPreference.Female) {
                (row.findViewById<View>(R.id.line1) as TextView).text = "Female Therapist"
            } else if (appointment.genderPreference == GenderPreference.Male) {
                (row.findViewById<View>(R.id.line1) as TextView).text = "Male Therapist"
            } else {
                (row.findViewById<View>(R.id.line1) as TextView).text = "Any Therapist"
            }
            (row.findViewById<View>(R.id.iconInfo) as ImageView).visibility = GONE
            (row.findViewById<View>(R.id.iconMessage) as ImageView).visibility = GONE
        }
        (row.findViewById<View>(R.id.line2) as TextView).visibility = GONE

        // info icon opens the therapist's details
        val therapist_ = therapist
        (row.findViewById<View>(R.id.iconInfo) as ImageView).setOnClickListener { v: View? ->
            Intent(this, TherapistDetailsActivity::class.java).apply {
                putExtra(
                    TherapistDetailsActivity.Companion.KEY_THERAPIST,
                    therapist_ as Serializable?
                )
            }.also { i ->
                startActivity(i)
            }
        }
        // Stars are shown only for a known therapist with a rating above -1.
        if (therapist != null && therapist.rating > -1) {
            row.findViewById<View>(R.id.rate_buttons).visibility = VISIBLE
            AppointmentsActivity.Companion.setRating(row.findViewById(R.id.rate_buttons), therapist.rating)
        }
        if (isCompleted) {
            (row.findViewById<View>(R.id.iconMessage) as ImageView).visibility = GONE
        }
        // This rule runs last and decides the message icon's final visibility, overriding the
        // choices made above, so the icon shows only when the booking is neither completed nor a
        // request.
        if (!isCompleted && !isRequest) {
            (row.findViewById<View>(R.id.iconMessage) as ImageView).visibility = VISIBLE
        } else {
            (row.findViewById<View>(R.id.iconMessage) as ImageView).visibility = GONE
        }
        // The messaging listener is attached whether or not the icon is visible, so hidden icons
        // just never receive taps.
        AppointmentMessagingUtils.setMessageButtonListenerUsingTwilioApi(
            this,
            row.findViewById(R.id.iconMessage),
            appointment
        )
        // Back-to-back bookings list every appointment's service, recipient and length, separated
        // by blank lines, whichever appointment the row is for; other bookings describe only the
        // given appointment.
        if (addBookingInfo) {
            val bookingInfo =
                row.findViewById<View>(R.id.additionalInfo) as TextView
            bookingInfo.visibility = VISIBLE
            if (booking.isBackToBackBooking) {
                var text = ""
                for (appt in booking.appointments) {
                    if (text.isNotEmpty()) text += "\n\n"
                    val service = appt.serviceName
                    text += "$service Massage " + getForWhomText(
                        appt,
                        booking
                    ) + "\n" + appt.length + " minutes"
                    bookingInfo.text = text
                }
            } else {
                bookingInfo.text =
                    appointment.serviceName + " Massage " + getForWhomText(
                        appointment,
                        booking
                    ) + "\n" + appointment.length + " minutes"
            }
        }
        container.addView(row)
    }

    /**
     * Shows or hides the screen-wide progress bar; the alternate-bid booking turns it on before
     * its API call.
     */
    fun showProgressIndicator(show: Boolean) {
        if (show) {
            findViewById<ProgressBar>(R.id.progressIndicator).visibility = VISIBLE
        } else {
            findViewById<ProgressBar>(R.id.progressIndicator).visibility = GONE
        }
    }

    /**
     * Fetches the booking again by its appointment_id; RefreshBookingHandler, which holds this
     * activity, receives the result.
     */
    fun refreshWithUpdatedBooking() {
        Api2.getBooking(
            booking.appointment_id.toString(),
            RefreshBookingHandler(this)
        )
    }

    /**
     * Keys and helpers shared with other screens; KEY_BOOKING names both the incoming booking
     * extra and the extra returned by finish().
     */
    companion object {
        val KEY_BOOKING = "booking"
        /**
         * Must stay distinct from other request codes this activity uses so onActivityResult only
         * treats rating results as ratings.
         */
        val RATE_APPOINTMENT_REQUEST_CODE = 10004

        /**
         * A therapist with no small profile picture path counts as generic; the alt-bids code then
         * shows gender text and books with id -1.
         */
        fun isGenericProvider(therapist: ZeelTherapist): Boolean {
            return Strings.isNullOrEmpty(therapist.profile_pic_small_path)
        }

        /**
         * Maps sex "f" to "Female Therapist" and "m" to "Male Therapist"; any other value,
         * including null, gives "Any Therapist".
         */
        fun getGenderDescriptionText(therapist: ZeelTherapist): String {
            val sex = therapist.sex
            var gender = "Any Therapist"
            if (sex == "f") {
                gender = "Female Therapist"
            } else if (sex == "m") {
                gender = "Male Therapist"
            }
            return gender
        }

        /**
         * Returns gender text only for unconfirmed appointments without a requested therapist, and
         * not for back-to-back bookings whose first appointment has one. In every other case it
         * returns an empty string, which addAppointmentTypeRowNew leaves out.
         */
        fun getGenderDescriptionForAppointment(
            booking: ZeelBooking,
            appointment: ZeelAppointment
        ): String {
            if (AppointmentsActivity.isConfirmed(booking)) return ""
            if (booking.isBackToBackBooking && booking.appointment().requested_therapist != null) return ""
            if (appointment.requested_therapist != null) return ""
            val gender: String
            gender = when (appointment.genderPreference) {
                GenderPreference.Female -> "Female Therapist"
                GenderPreference.Male -> "Male Therapist"
                else -> "Any Therapist"
            }
            return gender
        }
    }
}
