/*
 * Lets the user choose when to book, on two tabs that are inflated once in onCreate and swapped
 * into listContainer. The first tab picks a start and end time on a range slider for one day. The
 * second tab lists previously seen therapists, each with tappable instant-book slot cells. State
 * is shared through the order held by BookingFlowProcessTracker. onCreate reads the appointment
 * durations and seeds gender and service filters from that order, and onResume starts the slot
 * request through LoadTimeSlotsHandler. The CTA writes the chosen slot ids and display strings
 * back to the tracker before proceedWithBookingFlow moves on, while sort and filter choices
 * round-trip through ListSettingsActivity and rebuild the rebooking rows.
 */
package com.drarolia.consumer.membership

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import com.squareup.picasso.Picasso
import com.drarolia.api.Api2
import com.drarolia.api.NewDateSlot
import com.drarolia.api.NewTimeSlot
import com.drarolia.api.Response
import com.drarolia.api.SimpleApiHandler
import com.drarolia.api.TimeSlot
import com.drarolia.api.User
import com.drarolia.api.ZeelMassageOrder
import com.drarolia.api.ZeelPriceModification
import com.drarolia.consumer.AvailabilityFragment
import com.drarolia.consumer.R
import com.drarolia.consumer.bookingflow.AppointmentsActivity
import com.drarolia.consumer.bookingflow.BookingFlowProcessTracker
import com.drarolia.consumer.bookingflow.ChooseYourPricing
import com.drarolia.consumer.bookingflow.CustomDrawerUtils
import com.drarolia.consumer.bookingflow.FilterType
import com.drarolia.consumer.bookingflow.ListSettingsActivity
import com.drarolia.consumer.bookingflow.RequestTimeWithActivity
import com.drarolia.consumer.bookingflow.SortType
import com.drarolia.consumer.bookingflow.State
import com.drarolia.consumer.bookingflow.TherapistDetailsActivity
import com.drarolia.consumer.components.CustomSlider2
import com.drarolia.consumer.components.CustomSliderWrapped
import com.drarolia.consumer.components.DaysSelector
import com.drarolia.consumer.components.SmallPill
import com.drarolia.consumer.data.GenderPreference
import com.drarolia.consumer.data.ZeelAddress
import com.drarolia.consumer.data.ZeelAppointmentOrder
import com.drarolia.consumer.data.ZeelOrderType
import com.drarolia.consumer.data.ZeelServiceType
import com.drarolia.consumer.data.ZeelTherapist
import com.drarolia.consumer.time.TimeFormat
import com.drarolia.consumer.util.RoundedTransformation
import com.drarolia.preferences.Storage
import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.joda.time.format.DateTimeFormat
import org.json.JSONArray
import org.json.JSONObject

/**
 * The overrides below supply the base screen's header, subtitle, CTA label and id, and the inner
 * layout that findViewById resolves against.
 */
class TimeDatePickerActivity : GenericScreenActivity() {
    /**
     * Lateinit: reading it before assignment throws UninitializedPropertyAccessException, and both
     * getMassageTime and getMassageDate read it, so it must be set before the first tab's CTA is
     * pressed.
     */
    lateinit var currentDateSlot: NewDateSlot

    /**
     * Both tab roots are inflated without a parent and kept for the activity's lifetime, so
     * lookups through them work even while the tab is detached from listContainer.
     */
    lateinit var bookyAnyTherapistTabView: ViewGroup
    lateinit var rebookTherapistTabView: ViewGroup

    /**
     * Holds at most one highlighted slot cell across all therapist rows; each new tap restyles
     * this one back to inactive before replacing it.
     */
    var currentlySelectedCalendarCell: View? = null
    /**
     * Together with directCalendarItemSelectedTime and directCalendarItemSelectedSlotId, this
     * gates the second tab's CTA: onCtaClicked proceeds only when all three are set, and the tab
     * listener shows the footer only when this is non-null.
     */
    var directCalendarItemSelectedTherapist: ZeelTherapist? = null
    var directCalendarItemSelectedTime: DateTime? = null

    /**
     * When true, onResume skips the slot reload.
     */
    var skipReloadOnResume: Boolean = false
    /**
     * Latch for the late-night explainer. It is set to true the first time the range start falls
     * on a late-night slot and is never reset here, so the explainer opens automatically at most
     * once per activity instance.
     */
    var wasLateNightSlotShown = false

    /**
     * Appointment length in minutes. It sizes the range slider's selection and feeds the "We'll
     * finish at" label; onCreate raises anything below 60 up to 60.
     */
    var appointmentLength = 60

    /**
     * -1 means no slot is selected; onCtaClicked requires a value above -1.
     */
    var directCalendarItemSelectedSlotId = -1

    /**
     * Ordered list of filters. checkForFilters requires every entry to match, and
     * refreshFilterPills draws one pill per entry in this order.
     */
    val activeFilters = mutableListOf<FilterType>()
    var currentSort = SortType.SMART_SORT

    /**
     * Source rows for the rebooking tab. refreshRebookingRows sorts and filters copies and never
     * mutates this list.
     */
    var rebookingData = mutableListOf<TherapistRowData>()

    /**
     * Constant switch. When false, onCreate clears the filters, checkForFilters lets every row
     * through and the filter bar is hidden.
     */
    val useFilters = true

    /**
     * Price modification id that isLateNightFeeSlot and setModificationsView treat as the
     * late-night fee.
     */
    val LATE_NIGHT_FEE_MODIFICATION_ID = 12

    /**
     * Registered as a property initializer so the launcher exists before the activity starts,
     * which the Activity Result API requires. Only a RESULT_OK result changes the sort and
     * filters.
     */
    val startFilterActivityForResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {

            val filters = result.data?.getStringArrayListExtra(ListSettingsActivity.KEY_FILTERS)
            // The cast is non-nullable, so a RESULT_OK result must carry KEY_SORT_TYPE or a
            // TypeCastException is thrown.
            val currentSort = result.data?.getSerializableExtra(ListSettingsActivity.KEY_SORT_TYPE) as SortType
            this.currentSort = currentSort

            // A missing filter list keeps the current filters; a present one, even an empty one,
            // replaces them.
            if (filters != null) {
                val list = filters.map {
                    // Names come from launchFiltersActivity as enum names; valueOf throws
                    // IllegalArgumentException for any name that is not a FilterType constant.
                    val ft = FilterType.valueOf(it)
                    ft
                }
                activeFilters.clear()
                activeFilters.addAll(list)
            }
            // Only the pill bar is rebuilt here.
            refreshFilterPills()

        }
    }

    override fun getSubtitleText(): String? {
        return null
    }

    override fun getHeaderText(): String {
        return "When would you like to book?"
    }

    override fun getCtaLabel(): String {
        return "Continue"
    }

    override fun getCtaId(): Int {
        return R.id.nextStep
    }

    override fun getInnerLayoutID(): Int {
        return R.layout.activity_time_date_picker
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflating with a null parent means the layouts' root layout params are not applied until
        // setCurrentTabView adds the view to listContainer.
        bookyAnyTherapistTabView =
            layoutInflater.inflate(R.layout.time_date_picker_book_any_therapist_tab_view, null) as ViewGroup

        rebookTherapistTabView =
            layoutInflater.inflate(R.layout.time_date_picker_rebook_tab_view, null) as ViewGroup

        var today = LocalDate.now()

        // Starts the day selector on the device's current local date.
        bookyAnyTherapistTabView.findViewById<DaysSelector>(R.id.daySelector).selectDate(today)

        var selectedDurationMins = 0

        val zeelMassageOrder = BookingFlowProcessTracker.getOrder()
        if (zeelMassageOrder != null) {
            // For couples, both appointments run in parallel, so only the first appointment's
            // duration counts. Other orders sum every appointment: 60 and 75 become 60 + 90 = 150.
            if (zeelMassageOrder.type == ZeelOrderType.COUPLES) {
                selectedDurationMins = zeelMassageOrder.appointments[0].duration
            } else {
                for (order in zeelMassageOrder.appointments) {
                    var origDuration = order.duration
                    if (origDuration == 75) {
                        origDuration = 90 // 75 min is counted as 90
                    }
                    selectedDurationMins += origDuration
                }
            }

        }
        // Index 0 always enables the CTA. Index 1 enables the CTA and shows the footer only once a
        // direct-calendar therapist is selected.
        findViewById<CustomTabs>(R.id.tabs).setOnItemSelectedListener {
            var index = it
            if (index == 0) {
                setCurrentTabView(bookyAnyTherapistTabView)
                setCtaEnabled(true)
                setFooterVisibility(true)
            } else {
                setCurrentTabView(rebookTherapistTabView)
                setFooterVisibility(directCalendarItemSelectedTherapist != null)
                setCtaEnabled(directCalendarItemSelectedTherapist != null)
            }
        }

        // Any non-null stored value preselects the rebooking tab; the value itself is not
        // inspected.
        var existing = Storage.getInstance(this).getStr("go_to_rebook")
        if (existing != null) {
            findViewById<CustomTabs>(R.id.tabs).preselectIndex = 1
        }

        // A rebooking order also preselects the rebooking tab, independently of the stored flag.
        if (BookingFlowProcessTracker.getOrder()?.isRebookingFlow == true) {
            findViewById<CustomTabs>(R.id.tabs).preselectIndex = 1
        }

        appointmentLength = selectedDurationMins
        // Clamp to a one-hour minimum. A missing order leaves selectedDurationMins at 0, so the
        // slider still gets a 60-minute selection.
        if(appointmentLength<60) {
            appointmentLength = 60
        }
        bookyAnyTherapistTabView.findViewById<CustomSlider2>(R.id.timeSelectorMultiple).setSelectionLength(appointmentLength)

        bookyAnyTherapistTabView.findViewById<CustomSliderWrapped>(R.id.timeSelector).setOnSliderValueChangedListener {
            setTimeStr()
        }

        // The start slot is read from the slider before selectedTime1/selectedTime2 are written.
        // wasPreviousShown snapshots the latch, so the explainer opens only on the first move into
        // late-night slots; later late-night selections just refresh the labels.
        bookyAnyTherapistTabView.findViewById<CustomSlider2>(R.id.timeSelectorMultiple).mTimeSelectionChanged = {
                left, right ->


            var selectedSlot = bookyAnyTherapistTabView.findViewById<CustomSlider2>(R.id.timeSelectorMultiple).getStartTimeSlot()
            var wasPreviousShown  = wasLateNightSlotShown
            var isLateNightSlotNow = isLateNightFeeSlot(selectedSlot)

            bookyAnyTherapistTabView.findViewById<CustomSlider2>(R.id.timeSelectorMultiple).selectedTime1 = left
            bookyAnyTherapistTabView.findViewById<CustomSlider2>(R.id.timeSelectorMultiple).selectedTime2 = right

            if(isLateNightSlotNow && !wasPreviousShown) {
                wasLateNightSlotShown = true
                // Passes the same check again, which is true on this path, so this call only ever
                // shows the explainer.
                showLateNightFeeExplainer(isLateNightFeeSlot(selectedSlot))
            }

            setTimeStr()
        }

        // The main layout stays hidden until the slot response arrives; loadTimeSlots hides it
        // again on each reload.
        showMainLayout(false)

        // The range slider is the one shown, which matches isFlexibleChecked returning true.
        bookyAnyTherapistTabView.findViewById<CustomSliderWrapped>(R.id.timeSelector).visibility = View.GONE
        bookyAnyTherapistTabView.findViewById<CustomSlider2>(R.id.timeSelectorMultiple).visibility = View.VISIBLE


        // Opens plan selection with IS_FROM_REBOOK_TAB set so that screen can tell the rebooking
        // tab launched it.
        rebookTherapistTabView.findViewById<View>(R.id.preview_banner).findViewById<Button>(R.id.upgradeNow).setOnClickListener {
            var intent = Intent(this, MembershipPlanSelectionActivity::class.java)
            intent.putExtra(MembershipPlanSelectionActivity.IS_FROM_REBOOK_TAB, true)
            startActivity(intent)
        }

        removePaddingFromMainContainer()

        if (useFilters) {
            // Seeds filters from the first appointment's gender and service. Both companion
            // helpers use !!, so an order with at least one appointment must exist here or
            // onCreate throws.
            var genderFilter = getFilterForCurrentlySelectedGenderInOrder()
            if (genderFilter != null) {
                activeFilters.add(genderFilter)
            }

            var serviceFilter = getFilterForCurrentlySelectedServiceInOrder()
            if (serviceFilter != null) {
                activeFilters.add(serviceFilter)
            }
        } else {
            activeFilters.clear()
        }

        if(intent.hasExtra("preselect_rebooking_tab")) {

        }

    }

    /**
     * Fills the time labels from whichever slider is active. In single mode the end is the start
     * plus appointmentLength: 9:30 am with 90 minutes gives "We'll finish at 11:00 am.". In range
     * mode both ends use "h:mma" without a space, giving "9:30am".
     */
    fun setTimeStr() {
        if (!isFlexibleChecked()) {
            bookyAnyTherapistTabView.findViewById<RelativeLayout>(R.id.timeLabelsSingle).visibility = View.VISIBLE
            bookyAnyTherapistTabView.findViewById<RelativeLayout>(R.id.timeLabelsMultiple).visibility = View.GONE
            bookyAnyTherapistTabView.findViewById<TextView>(R.id.timeStartSingle).text =
                bookyAnyTherapistTabView!!
                    .findViewById<CustomSliderWrapped>(R.id.timeSelector)._selectedTime.toString("h:mm a").toLowerCase()
            bookyAnyTherapistTabView.findViewById<TextView>(R.id.timeEndSingle).text =
                "We'll finish at " +
                        bookyAnyTherapistTabView!!
                            .findViewById<CustomSliderWrapped>(R.id.timeSelector)._selectedTime.plusMinutes(appointmentLength).toString("h:mm a")
                            .toLowerCase() + "."


        } else {

            bookyAnyTherapistTabView.findViewById<RelativeLayout>(R.id.timeLabelsSingle).visibility = View.GONE
            bookyAnyTherapistTabView.findViewById<RelativeLayout>(R.id.timeLabelsMultiple).visibility = View.VISIBLE

            bookyAnyTherapistTabView.findViewById<TextView>(R.id.timeStart).text =
                bookyAnyTherapistTabView!!
                    .findViewById<CustomSlider2>(R.id.timeSelectorMultiple).selectedTime1.toString("h:mma").toLowerCase()


            bookyAnyTherapistTabView.findViewById<TextView>(R.id.timeEnd).text =
                bookyAnyTherapistTabView!!
                    .findViewById<CustomSlider2>(R.id.timeSelectorMultiple).selectedTime2.toString("h:mma").toLowerCase()



        }
    }

    /**
     * Toggles the progress bar that loadTimeSlots shows while slots load.
     */
    fun showProgress(show: Boolean) {
        findViewById<ProgressBar>(R.id.progress).visibility = if (show) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Prices a fixed single 60-minute appointment at the selected address. The banner then shows
     * the difference between the regular total and the annual membership total, formatted to two
     * decimals: 120.00 and 99.50 give "20.50". When the stored plan id equals one specific value,
     * no request is made and the banner is hidden.
     */
    fun setMembershipPreviewBanner() {
        var order = ZeelMassageOrder()
        // basic, we'll just compute off of a single 60 with swedish
        var appt = ZeelAppointmentOrder()
        appt.duration = 60
        appt.service = ZeelServiceType.Swedish
        order.type = ZeelOrderType.SINGLE
        order.address = BookingFlowProcessTracker.getSelectedAddress()
        order.appointments = listOf(appt)

        var planId = Storage.getInstance(this).getStr("membership_plan")
        if (planId != "has_table_zeelot") {
            // The response handler gets the base context rather than the activity.
            val baseContext = getBaseContext()
            Api2.booking_pricing(order, object : SimpleApiHandler(baseContext) {
                override fun response(r: Response, responseBodyStr: String) {
                    val costAsIndie = r.pricing()
                    val costAsMember = r.annual_membership_plan
                    val diff = costAsIndie.getTotal() - costAsMember.getTotal()
                    rebookTherapistTabView.findViewById<View>(R.id.preview_banner).findViewById<TextView>(R.id.text).text =
                        "For a limited time, book directly with your favorite therapists. Upgrade to Member Plus to lock in this feature and save \$" + String.format(
                            "%.2f",
                            diff
                        ) + " on every appointment you book."

                    rebookTherapistTabView.findViewById<View>(R.id.preview_banner).visibility =
                        View.VISIBLE
                }

                // Runs after the request ends, using the base screen's progress indicator rather
                // than showProgress.
                override fun onFinished() {
                    showProgressIndicator(false)
                }
            })
        } else {
            rebookTherapistTabView.findViewById<View>(R.id.preview_banner).visibility =
                View.GONE
        }
    }


    /**
     * The explainer is looked up inside additional_content_container and null-checked. That
     * container only holds it after addLateNightFeeExplainerContainer has run, and
     * setModificationsView clears it on each call.
     */
    fun showLateNightFeeExplainer(show: Boolean) {
        var el: View? =
            bookyAnyTherapistTabView.findViewById<LinearLayout>(R.id.additional_content_container)
                .findViewById<View>(R.id.lateNightFeeMainExplainer)
        if (el != null) {
            el.visibility = if (show) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    /**
     * Rebuilds the additional-content area. If the header is non-empty, a header row with a
     * graphic comes first; the explainer view is then always appended hidden with the given header
     * and body, and the container is made visible.
     */
    fun addLateNightFeeExplainerContainer(header: String = "", body: String = "") {
        bookyAnyTherapistTabView.findViewById<LinearLayout>(R.id.additional_content_container)
            .removeAllViews()

        if (header.isNotEmpty()) {
            var p: View = layoutInflater.inflate(
                R.layout.explainer_row_with_gfx, null
            )
            bookyAnyTherapistTabView.findViewById<LinearLayout>(R.id.additional_content_container)
                .addView(p)
            p.findViewById<TextView>(R.id.label).text = header
        }

        var view: View = layoutInflater.inflate(
            R.layout.late_night_fee_explainer_container,
            null
        )
        // Starts hidden; showLateNightFeeExplainer reveals it when the range start first lands on
        // a late-night slot.
        view.visibility = View.GONE
        view.findViewById<TextView>(R.id.header).text = header
        view.findViewById<TextView>(R.id.body).text = body
        bookyAnyTherapistTabView.findViewById<LinearLayout>(R.id.additional_content_container)
            .addView(view)



        bookyAnyTherapistTabView.findViewById<LinearLayout>(R.id.additional_content_container)
            .visibility = View.VISIBLE

    }

    /**
     * Reloads slots on every resume, including the first one after onCreate, unless
     * skipReloadOnResume is set. The zip falls back to a fixed default when no address is
     * selected.
     */
    override fun onResume() {
        super.onResume()
        if (!skipReloadOnResume) {
            var zip = "93003"
            if (BookingFlowProcessTracker.getSelectedAddress() != null) {
                zip = BookingFlowProcessTracker.getSelectedAddress()!!.zip
            }
            loadTimeSlots(zip)
            skipReloadOnResume = false
        }
    }

    fun setCurrentTabView(v: View) {
        // A view can have only one parent, so the previous tab is detached first; this lets the
        // same two inflated roots be swapped in and out repeatedly.
        findViewById<LinearLayout>(R.id.listContainer).removeAllViews()
        findViewById<LinearLayout>(R.id.listContainer).addView(v)
    }

    /**
     * Shows or hides the main content container; onCreate and loadTimeSlots hide it while slots
     * are loading.
     */
    fun showMainLayout(enabled: Boolean) {
        findViewById<LinearLayout>(R.id.mainLayoutContainer).visibility =
            if (enabled) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    /**
     * Replaces the tracker's order with a fixed single 60-minute Sports order with no gender
     * preference (Both) and a fixed address id and zip.
     */
    fun setTestOrder() {
        // test
        BookingFlowProcessTracker.setOrder(ZeelMassageOrder())
        BookingFlowProcessTracker.getOrder()!!.appointments = listOf(
            ZeelAppointmentOrder().also {
                it.genderPreference = GenderPreference.Both
                it.duration = 60
                it.service = ZeelServiceType.Sports
            }
        )
        BookingFlowProcessTracker.getOrder()!!.type = ZeelOrderType.SINGLE
        BookingFlowProcessTracker.getOrder()!!.address = ZeelAddress().also {
            it.id = 1172627
            it.zip = "10036"
        }

    }


    /**
     * One rebooking row. data is a JSON array of slot objects with "id" and "start_local" fields,
     * and services holds service ids matched by checkForFilters. As a data class it compares by
     * value, which the contains checks in applySmartSort rely on.
     */
    data class TherapistRowData(
        val therapist: ZeelTherapist,
        val data: JSONArray,
        val isInstantBooked: Boolean = false,
        val isFavorite: Boolean = false,
        val services: List<Int> = mutableListOf()
    )

    val fix1 = true

    /**
     * Slots without modification ids count as not late-night.
     */
    fun isLateNightFeeSlot(slot: NewTimeSlot): Boolean {
        return slot.price_modification_ids?.contains(LATE_NIGHT_FEE_MODIFICATION_ID) == true
    }

    /**
     * Prepares the late-night presentation for one day. It adds the fee explainer when any slot
     * references the late-night modification and sets the range slider's late-night bar offsets.
     * Any exception, such as a null footnote field hitting !!, is swallowed, and the slider keeps
     * whatever was already set.
     */
    fun setModificationsView(dateSlot: NewDateSlot, modifications: List<ZeelPriceModification>) {
        bookyAnyTherapistTabView.findViewById<LinearLayout>(R.id.additional_content_container)
            .removeAllViews()

        try {
            val slots = dateSlot.times
            // Distinct modification ids across all slots of the day; slots with null ids are
            // skipped.
            val allIds=  (slots.filter { it.price_modification_ids != null }.map { it.price_modification_ids!! }.flatten()).toSet()
            // Ids missing from the modifications list are dropped.
            val allMods = allIds.mapNotNull { id ->  modifications.firstOrNull { it.id == id }   }
            val TheLateNightFeeMod = allMods.firstOrNull { it.id == LATE_NIGHT_FEE_MODIFICATION_ID }
            if(TheLateNightFeeMod != null) {
                addLateNightFeeExplainerContainer(TheLateNightFeeMod.pricing.footnote_title!!, TheLateNightFeeMod.pricing.footnote!!)
            }


            val filteredSlots = dateSlot.times.filter { isLateNightFeeSlot(it) }


            if (filteredSlots.isNotEmpty()) {
                bookyAnyTherapistTabView.findViewById<CustomSlider2>(R.id.timeSelectorMultiple)
                    .renderLateNightFeeBar = true


                // Earliest late-night start in minutes. The bar ends 30 minutes after the latest
                // late-night start. Offsets are relative to 30 minutes before the day's earliest
                // slot. If inMinutes gives 540 for the first slot and 1260 and 1290 for the
                // late-night slots, the bar spans 1260 - 510 = 750 to 1320 - 510 = 810.
                val lateNightMin =
                    filteredSlots.reduce { acc, newTimeSlot -> if (acc.start() > newTimeSlot.start()) newTimeSlot else acc }
                        .inMinutes()
                val minEnd = filteredSlots.reduce { acc, newTimeSlot ->
                    if (acc.start() < newTimeSlot.start()) {
                        newTimeSlot
                    } else acc
                }
                val lateNightMax = minEnd.inMinutes() + 30

                val dayMin = dateSlot.times.minOf { it.inMinutes() } - 30

                bookyAnyTherapistTabView.findViewById<CustomSlider2>(R.id.timeSelectorMultiple)
                    .isLastSlotLateNight = isLateNightFeeSlot(dateSlot.times.last())

                bookyAnyTherapistTabView.findViewById<CustomSlider2>(R.id.timeSelectorMultiple)
                    .lateNightFeeStartMinutes = lateNightMin - dayMin.toDouble()
                bookyAnyTherapistTabView.findViewById<CustomSlider2>(R.id.timeSelectorMultiple)
                    .lateNightFeeEndMinutes = lateNightMax - dayMin.toDouble()


            } else {
                bookyAnyTherapistTabView.findViewById<CustomSlider2>(R.id.timeSelectorMultiple)
                    .renderLateNightFeeBar = false
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Produces times like "9:30am": "hh:mma" gives "09:30AM", which is lowercased and stripped of
     * a single leading zero, while "12:00pm" keeps both digits.
     */
    fun formatSlotTime(t: LocalDateTime): String {
        var s = t.toString("hh:mma")
        s = s.lowercase()
        if (s.startsWith("0")) {
            s = s.substring(1)
        }
        return s
    }

    /**
     * Hides content and shows progress, then requests the condensed booking times for the
     * tracker's current order. LoadTimeSlotsHandler receives the response.
     */
    fun loadTimeSlots(zip: String) {


        showMainLayout(false)
        showProgress(true)

        Api2.getBookingTimesCondensed(
            BookingFlowProcessTracker.getOrder(),
            LoadTimeSlotsHandler(this)
        )

    }

    /**
     * AND semantics: a row passes only if it satisfies every active filter. The loop stops at the
     * first failure, and an empty filter list passes every row. A female therapist whose services
     * lack the Sports id fails FEMALE_ONLY plus SPORTS, and filter types not listed here never
     * exclude a row.
     */
    fun checkForFilters(row: TherapistRowData): Boolean {


        if (!useFilters) {
            return true
        }

        var matchesFilters: Boolean = true
        filter_loop@ for (filter in activeFilters) {
            when (filter) {
                FilterType.INSTANT_BOOK_ONLY -> if (!row.isInstantBooked) {
                    matchesFilters = false
                    break@filter_loop
                }



                FilterType.FAVORITES_ONLY -> if (!row.isFavorite) {
                    matchesFilters = false
                    break@filter_loop
                }
                // Gender filters compare the therapist's sex field to the exact strings "f" and
                // "m".
                FilterType.FEMALE_ONLY -> if (row.therapist.sex != "f") {
                    matchesFilters = false
                    break@filter_loop
                }
                FilterType.MALE_ONLY -> if (row.therapist.sex != "m") {
                    matchesFilters = false
                    break@filter_loop
                }
                FilterType.SPORTS ->
                    if (!row.services.contains(ZeelServiceType.Sports.id)) {
                        matchesFilters = false
                        break@filter_loop
                    }
                FilterType.DEEP_TISSUE -> if (!row.services.contains(ZeelServiceType.DeepTissue.id)) {
                    matchesFilters = false
                    break@filter_loop
                }
                FilterType.PRENATAL -> if (!row.services.contains(ZeelServiceType.Prenatal.id)) {
                    matchesFilters = false
                    break@filter_loop
                }
                FilterType.SWEDISH -> if (!row.services.contains(ZeelServiceType.Swedish.id)) {
                    matchesFilters = false
                    break@filter_loop
                }
                FilterType.SLEEP -> if (!row.services.contains(ZeelServiceType.Sleep.id)) {
                    matchesFilters = false
                    break@filter_loop
                }
                else -> {}
            }
        }

        return matchesFilters
    }

    /**
     * For SMART_SORT, regroups rows into four buckets: favorite and instant-book, other
     * instant-book, other favorites, then the rest. Input order is kept within each bucket, so
     * rows given as plain, favorite, instant, favorite+instant come out reversed. Any other sort
     * returns the input unchanged.
     */
    fun applySmartSort(src: List<TherapistRowData>): List<TherapistRowData> {
        if (currentSort == SortType.SMART_SORT) {
            val sorted = mutableListOf<TherapistRowData>()

            // favorites with instant book go first
            sorted.addAll(
                src.filter { it.isFavorite && it.isInstantBooked }
            )
            // other instant books
            sorted.addAll(
                src.filter { it.isInstantBooked && !sorted.contains(it) }
            )
            // other favorites
            sorted.addAll(
                src.filter { it.isFavorite && !sorted.contains(it) }
            )
            // others
            sorted.addAll(
                src.filter { !sorted.contains(it) }
            )

            return sorted
        }
        return src
    }

    /**
     * Rebuilds the rebooking list. The rows are sorted by currentSort, regrouped by
     * applySmartSort, filtered with checkForFilters, and then drawn. The heading counts all rows
     * before filtering and adds the plural "s" only above one.
     */
    fun refreshRebookingRows() {
        rebookTherapistTabView.findViewById<TextView>(R.id.numTherapistsAvailable).visibility =
            View.VISIBLE
        rebookTherapistTabView.findViewById<TextView>(R.id.numTherapistsAvailable).text = "" +
                rebookingData.size + " Previously Seen Therapist" + (if (rebookingData.size > 1) "s" else "")
        rebookTherapistTabView.findViewById<LinearLayout>(R.id.rowsContainer).removeAllViews()

        val data = rebookingData.sortedWith { a, b ->
            var diff = 1

            // Sorts not handled below leave diff at 1 for every pair.
            when (currentSort) {
                SortType.ALPHABETICAL -> {
                    diff = a.therapist.fname.compareTo(b.therapist.fname)
                }
                SortType.LAST_BOOKED ->  {
                    var tA = a.therapist.last_booked_date
                    var tB= b.therapist.last_booked_date

                    if(tA!=null && tB != null) {
                        // LAST_BOOKED puts the newest dates first, and rows with a date before
                        // rows without one.
                        diff = -tA.compareTo(tB)
                    } else if(tA != null) {
                        diff = -1
                    } else {
                        diff = 1
                    }
                }
                SortType.RATING ->  {
                    // Highest rating first; ALPHABETICAL compares first names with case-sensitive
                    // String.compareTo.
                    diff = -a.therapist.rating.compareTo(b.therapist.rating)
                }
                else -> {}
            }

            diff
        }
        val withSorting = applySmartSort(data)
        var filteredData = withSorting.filter { checkForFilters(it) }
        for (row in filteredData) {
            addRebookingSectionForTherapist(
                rebookTherapistTabView.findViewById<LinearLayout>(R.id.rowsContainer),
                row
            )
        }

        // Rows removed by filters. Two give "2 more providers hidden by" followed by the filters
        // link; one gives the singular form.
        val numHidden = rebookingData.size - filteredData.size

        if (numHidden > 0) {
            rebookTherapistTabView.findViewById<RelativeLayout>(R.id.providerHiddenContainer).visibility =
                View.VISIBLE
            rebookTherapistTabView.findViewById<RelativeLayout>(R.id.providerHiddenContainer)
                .findViewById<TextView>(R.id.numHidden).text =
                "" + numHidden + " more provider" + (if (numHidden == 1) "" else "s") + " hidden by"

            rebookTherapistTabView.findViewById<RelativeLayout>(R.id.providerHiddenContainer)
                .findViewById<TextView>(R.id.filtersLink).setOnClickListener {
                    launchFiltersActivity()
                }
        } else {
            rebookTherapistTabView.findViewById<RelativeLayout>(R.id.providerHiddenContainer).visibility =
                View.GONE
        }
    }


    /**
     * Rebuilds the pill bar. A sort pill comes first, then one pill per active filter, each
     * followed by an 8dp spacer. Tapping a pill body opens the filter screen. Tapping a pill's
     * image opens a change dialog for treatment and gender filters and removes any other filter,
     * then rebuilds rows and pills.
     */
    fun refreshFilterPills() {
        rebookTherapistTabView.findViewById<LinearLayout>(R.id.filterPillsContainer).removeAllViews()

        if (useFilters) {

            val sortLabel = when (currentSort) {
                SortType.ALPHABETICAL -> "Alphabetical"
                SortType.RATING -> "Rating"
                SortType.LAST_BOOKED -> "Last Booked"
                SortType.SMART_SORT -> "Smart Sort"
                else -> "Sort"
            }


            var sortPill = SmallPill(this, sortLabel, R.drawable.down_arow_green_3x)
            rebookTherapistTabView.findViewById<LinearLayout>(R.id.filterPillsContainer).addView(
                sortPill
            )
            // Passing a root makes inflate attach the spacer straight into the pill container.
            layoutInflater.inflate(
                R.layout.horizontal_spacer_8dp,
                rebookTherapistTabView.findViewById<LinearLayout>(R.id.filterPillsContainer)
            )
            sortPill.setOnClickListener {
                launchFiltersActivity()
            }



            val specializationFilterTypes = listOf(
                FilterType.SPORTS,
                FilterType.SLEEP,
                FilterType.SWEDISH,
                FilterType.PRENATAL,
                FilterType.DEEP_TISSUE,
            )

            val genderSelectedFilterTypes = listOf(
                FilterType.MALE_ONLY,
                FilterType.FEMALE_ONLY,
            )

            for (filter in activeFilters) {
                var label = when (filter) {
                    FilterType.INSTANT_BOOK_ONLY -> "Instant Book Only"
                    FilterType.FAVORITES_ONLY -> "Favorites Only"
                    FilterType.FEMALE_ONLY -> "Female Only"
                    FilterType.MALE_ONLY -> "Male Only"
                    FilterType.SPORTS -> "Sports"
                    FilterType.DEEP_TISSUE -> "Deep Tissue"
                    FilterType.PRENATAL -> "Prenatal"
                    FilterType.SWEDISH -> "Swedish"
                    FilterType.SLEEP -> "Sleep"
                    else -> "Default"
                }

                var pill = SmallPill(this, label)
                rebookTherapistTabView.findViewById<LinearLayout>(R.id.filterPillsContainer)
                    .addView(pill)

                pill.findViewById<ImageView>(R.id.image).setOnClickListener {
                    if (specializationFilterTypes.contains(filter)) {
                        ListSettingsActivity.showDialogToChangeTreatmentType(this)
                    } else if (genderSelectedFilterTypes.contains(filter)) {
                        ListSettingsActivity.showDialogToChangeProviderGender(this)
                    } else {
                        // Rows are refreshed before pills so the hidden-count message and the
                        // pills match the new filter list.
                        activeFilters.remove(filter)
                        refreshRebookingRows()
                        refreshFilterPills()
                    }
                }
                pill.setOnClickListener {
                    launchFiltersActivity()
                }

                layoutInflater.inflate(
                    R.layout.horizontal_spacer_8dp,
                    rebookTherapistTabView.findViewById<LinearLayout>(R.id.filterPillsContainer)
                )
            }


            // The badge counts only favorites and instant-book filters, so seeded gender or
            // service filters leave the plain filter icon showing.
            if (getNumActiveFilters() > 0) {
                rebookTherapistTabView.findViewById<LinearLayout>(R.id.filtersMainContainer)
                    .findViewById<FrameLayout>(R.id.filterIconWithBadge).visibility = View.VISIBLE
                rebookTherapistTabView.findViewById<LinearLayout>(R.id.filtersMainContainer)
                    .findViewById<ImageView>(R.id.filterIconWithoutBadge).visibility = View.GONE

                rebookTherapistTabView.findViewById<LinearLayout>(R.id.filtersMainContainer)
                    .findViewById<FrameLayout>(R.id.filterIconWithBadge)
                    .findViewById<TextView>(R.id.filtersCountBadge).setText(
                        getNumActiveFilters().toString()
                    )

            } else {
                rebookTherapistTabView.findViewById<LinearLayout>(R.id.filtersMainContainer)
                    .findViewById<FrameLayout>(R.id.filterIconWithBadge).visibility = View.GONE
                rebookTherapistTabView.findViewById<LinearLayout>(R.id.filtersMainContainer)
                    .findViewById<ImageView>(R.id.filterIconWithoutBadge).visibility = View.VISIBLE
            }

            rebookTherapistTabView.findViewById<FrameLayout>(R.id.filterIconWithBadge).setOnClickListener {
                launchFiltersActivity()
            }
            rebookTherapistTabView.findViewById<ImageView>(R.id.filterIconWithoutBadge)
                .setOnClickListener {
                    launchFiltersActivity()
                }
        } else {
            rebookTherapistTabView.findViewById<LinearLayout>(R.id.filtersMainContainer).visibility =
                View.GONE
        }
    }

    /**
     * Counts only FAVORITES_ONLY and INSTANT_BOOK_ONLY entries, each occurrence separately.
     * FEMALE_ONLY, SPORTS and FAVORITES_ONLY together count as 1.
     */
    fun getNumActiveFilters(): Int {
        var numActiveFilters = 0
        for (filter in activeFilters) {
            if (listOf(FilterType.FAVORITES_ONLY, FilterType.INSTANT_BOOK_ONLY)
                    .contains(filter)
            ) {
                numActiveFilters++
            }
        }
        return numActiveFilters
    }

    /**
     * Sends the sort and filter names to ListSettingsActivity; startFilterActivityForResult maps
     * the returned names back with valueOf.
     */
    fun launchFiltersActivity() {
        var filtersArray = arrayListOf<String>()
        for(ft in activeFilters) {
            filtersArray.add(ft.name)
        }

        var intent = Intent(this, ListSettingsActivity::class.java)
        intent.putExtra(ListSettingsActivity.KEY_SORT_TYPE, currentSort)
        intent.putStringArrayListExtra(ListSettingsActivity.KEY_FILTERS, filtersArray)

        startFilterActivityForResult.launch(intent)
    }

    /**
     * Builds a therapist object and two day objects, each with "day" and a "times" array of "id"
     * and "time" entries, but returns only the days array.
     */
    fun getRebookingTestData(): JSONArray {
        var arr = JSONArray()

        var therapistInfo = JSONObject()

        // therapist details
        var therapist = JSONObject()
        therapist.put("sex", "f")
        therapist.put(
            "profile_pic_small_path",
            "https://cdn.example/profile_pic_sm.jpg"
        )
        therapist.put("rating", 4)
        therapist.put("fname", "joe")
        therapist.put("lname", "tester")
        therapist.put("last_booked", "10-10/2020")

        var dates = JSONArray()

        var date1 = JSONObject()
        date1.put("day", "2023-01-09")
        var slots = JSONArray()
        var timeSlotSection1 = JSONObject()
        timeSlotSection1.put("id", "1")
        timeSlotSection1.put("time", "10:00am")
        slots.put(timeSlotSection1)

        var timeSlotSection2 = JSONObject()
        timeSlotSection2.put("id", "2")
        timeSlotSection2.put("time", "3:00pm")

        slots.put(timeSlotSection2)

        date1.put("times", slots)
        dates.put(date1)


        var date2 = JSONObject()
        date2.put("day", "2023-01-10")
        var timeSlotSection2Slots = JSONArray()
        var timeSlotSection2Slot1 = JSONObject()
        timeSlotSection2Slot1.put("id", "1")
        timeSlotSection2Slot1.put("time", "10:00am")
        timeSlotSection2Slots.put(timeSlotSection2Slot1)
        date2.put("times", timeSlotSection2Slots)
        dates.put(date2)


        therapistInfo.put("therapist", therapist)
        therapistInfo.put("dates", dates)

        return dates
    }


    /**
     * Same shape as getRebookingTestData, but the day objects are never added to dates, so the
     * returned array is empty.
     */
    fun getRebookingTestDataEmptyDates(): JSONArray {
        var arr = JSONArray()

        var therapistInfo = JSONObject()

        // therapist details
        var therapist = JSONObject()
        therapist.put("sex", "f")
        therapist.put(
            "profile_pic_small_path",
            "https://cdn.example/profile_pic_sm.jpg"
        )
        therapist.put("rating", 4)
        therapist.put("fname", "joe")
        therapist.put("lname", "tester")
        therapist.put("last_booked", "10-10/2020")

        var dates = JSONArray()

        var date1 = JSONObject()
        date1.put("day", "2023-01-09")
        var slots = JSONArray()
        var timeSlotSection1 = JSONObject()
        timeSlotSection1.put("id", "1")
        timeSlotSection1.put("time", "10am")
        slots.put(timeSlotSection1)

        var timeSlotSection2 = JSONObject()
        timeSlotSection2.put("id", "2")
        timeSlotSection2.put("time", "3pm")

        slots.put(timeSlotSection2)

        date1.put("times", slots)



        var date2 = JSONObject()
        date2.put("day", "2023-01-10")
        var timeSlotSection2Slots = JSONArray()
        var timeSlotSection2Slot1 = JSONObject()
        timeSlotSection2Slot1.put("id", "1")
        timeSlotSection2Slot1.put("time", "10am")
        timeSlotSection2Slots.put(timeSlotSection2Slot1)
        date2.put("times", timeSlotSection2Slots)


        therapistInfo.put("therapist", therapist)
        therapistInfo.put("dates", dates)

        return dates
    }

    /**
     * DateTime overload with the same formatting as the LocalDateTime version: "09:30AM" becomes
     * "9:30am".
     */
    fun formatSlotTime(time: DateTime): String {
        var s = time.toString("hh:mma")
        s = s.lowercase()
        if(s.startsWith("0")) {
            s = s.substring(1)
        }
        return s
    }

    /**
     * Adds two siblings to container: the therapist info row, then a section of instant-book slots
     * grouped by day. The first three days show at once and later days appear after the "see more"
     * row. A request-a-time link is always wired, and its empty-state text is used when the
     * therapist has no slots.
     */
    fun addRebookingSectionForTherapist(
        container: ViewGroup,
        data: TherapistRowData
    ) {
        var view: View =
            layoutInflater.inflate(R.layout.rebooking_therapist_row_section, null)

        // Density-independent sizes converted to pixels: at density 2.0, 16dp is 32px and the 90dp
        // avatar is 180px square.
        val px16 = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            16f,
            resources.displayMetrics
        ).toInt()
        val avatarWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            90f,
            resources.displayMetrics
        ).toInt()


        var therapistRow = layoutInflater.inflate(R.layout.therapist_info_row, null)
        therapistRow.findViewById<ImageView>(R.id.iconFlash).visibility = View.VISIBLE
        therapistRow.findViewById<ImageView>(R.id.iconMessage).visibility = View.GONE
        therapistRow.findViewById<ImageView>(R.id.avatarImage).layoutParams =
            RelativeLayout.LayoutParams(avatarWidth, avatarWidth)
        therapistRow.findViewById<RelativeLayout>(R.id.avatarContainer)
            .setPadding(0, 0, px16, 0)
        val p =
            data.therapist
        val url2 = p.profile_pic_small_path
        // The avatar is loaded only for a non-empty path; otherwise the layout's default image
        // stays.
        if (!com.google.common.base.Strings.isNullOrEmpty(url2)) {
            Picasso.with(this).load(url2).transform(
                RoundedTransformation(
                    avatarWidth,
                    0
                )
            ).into(therapistRow.findViewById<View>(
                com.drarolia.consumer.R.id.avatarImage
            ) as ImageView)
        }
        var line1 = therapistRow.findViewById<TextView>(R.id.line1)
        var fullName = p.fullName

        line1.text = fullName
        // Names over 20 characters are split onto two lines, first name above last name.
        if (fullName.length > 20) {
            line1.text = p.fname + "\n" + p.lname
        }


        var lbd = p.last_booked_date
        // The last-booked line is hidden when there is no date, and otherwise formatted
        // "MM/dd/yy".
        if (lbd == null) {
            therapistRow.findViewById<TextView>(R.id.line2).visibility = View.GONE
        } else {
            therapistRow.findViewById<TextView>(R.id.line2).visibility = View.VISIBLE
            therapistRow.findViewById<TextView>(R.id.line2).text =
                "Last Booked " + lbd.toString("MM/dd/yy")
        }

        // Stars are shown only for a positive rating; otherwise the view keeps its layout
        // visibility.
        if (p.rating > 0) {
            therapistRow.findViewById<View>(R.id.rate_buttons).visibility = View.VISIBLE
            AppointmentsActivity.setRating(
                therapistRow.findViewById(R.id.rate_buttons),
                p.rating
            )
        }

        therapistRow.findViewById<ImageView>(R.id.iconInfo).setOnClickListener {
            var intent = Intent(this,TherapistDetailsActivity::class.java)
            intent.putExtra(TherapistDetailsActivity.KEY_THERAPIST, p)
            startActivity(intent)
        }

        // The flash icon stays visible, and opens the instant-book explainer drawer, only for
        // instant-book rows.
        if(data.isInstantBooked) {
            therapistRow.findViewById<ImageView>(R.id.iconFlash).visibility = View.VISIBLE
            therapistRow.findViewById<ImageView>(R.id.iconFlash).setOnClickListener {
                CustomDrawerUtils.showDrawerBottomAlignedSingleButton(
                    this,
                    "Instantly Book a Time",
                    p.fname + " has available times on their calendar so that you can instantly book and confirm your appointment with them.",
                    R.drawable.flash_3x,
                    "OK",
                    RebookingEmptyAction
                )
            }
        } else {
            therapistRow.findViewById<ImageView>(R.id.iconFlash).visibility = View.GONE

        }
        container.addView(therapistRow)


        // process data for the therapist
        var instantBookedDates = data.data

        // parse blocks, each entry has an "id" and a "start_local" time, grouped by day
        var blocks = mutableMapOf<LocalDate, MutableList<TimeSlot>>()


        // Each entry's "start_local" is parsed as "yyyy-MM-dd HH:mm:ss" in the default time zone
        // and grouped by local date. mutableMapOf keeps insertion order, so days appear in the
        // order they first occur in the JSON, not sorted by date.
        for (i in 0..instantBookedDates.length() - 1) {
            val json = instantBookedDates.optJSONObject(i)

            val id = json.optInt("id")
            val start_local = json.optString("start_local")

            val dtf = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
            val dateTime: DateTime = dtf.parseDateTime(start_local)

            val dt = dateTime.toLocalDate()
            if (blocks[dt] == null) {
                blocks[dt] = mutableListOf<TimeSlot>()
            }
            var ts = TimeSlot()
            ts.id = id
            ts.start = dateTime

            blocks[dt]!!.add(ts)
        }

        val allDateContainers = mutableListOf<View>()
        for (block in blocks.entries) {
            // Key
            var dateSection = block.key

            // Value
            var slotData = block.value
            var blockSection = layoutInflater.inflate(R.layout.rebooking_row, null)

            // The label is the full weekday name, or "Today"/"Tomorrow" for the device's current
            // and next date, followed by a comma, the abbreviated month and the day number.
            var dayLabel = dateSection.toString("EEEE")
            if (dateSection == LocalDate.now()) {
                dayLabel = "Today"
            } else if (dateSection == LocalDate.now().plusDays(1)) {
                dayLabel = "Tomorrow"
            }

            dayLabel = dayLabel + "" + dateSection.toString(", MMM d")

            blockSection.findViewById<TextView>(R.id.dateLabel).text =
                dayLabel


            for (slot in slotData) {
                // 14dp in pixels, passed to setCellStyle as the cell's right padding.
                val px = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    14f,
                    resources.displayMetrics
                )

                var s = formatSlotTime(slot.start)


                var timeSlotView =
                    layoutInflater.inflate(R.layout.rebooking_slot_cell, null)


                timeSlotView.findViewById<TextView>(R.id.label).text = s

                // A tap restyles the previously selected cell and highlights this one. It then
                // writes the slot, the therapist and the rebooking flag into the tracker's order,
                // which must exist because of the !!, and opens a drawer whose button runs
                // BookRebookingAction. The directCalendarItem* fields are not set by this handler.
                timeSlotView.setOnClickListener {


                    // default the previous one
                    if (currentlySelectedCalendarCell != null) {
                        setCellStyle(this@TimeDatePickerActivity, px, currentlySelectedCalendarCell!!, false)
                    }

                    currentlySelectedCalendarCell = timeSlotView
                    setCellStyle(this@TimeDatePickerActivity, px, timeSlotView, true)

                    BookingFlowProcessTracker.getOrder()!!.selectedRebookingTimeSlots =
                        listOf(slot)
                    BookingFlowProcessTracker.getOrder()!!.specificTherapist = p
                    BookingFlowProcessTracker.getOrder()!!.isRebookingFlow = true

                    var rebookBookingAction = BookRebookingAction(this@TimeDatePickerActivity)


                    CustomDrawerUtils.showDrawerBottomAlignedSingleButton(
                        this,
                        "Instantly Book a Time",
                        p.fname + " has made " + s + " available on their calendar so that you can instantly book and confirm your appointment with them.",
                        R.drawable.flash_3x,
                        "Book " + s + " with " + p.fname,
                        rebookBookingAction
                    )


                }
                blockSection!!.findViewById<LinearLayout>(R.id.timeSlotsContainer)
                    .addView(timeSlotView)
                layoutInflater.inflate(
                    R.layout.horizontal_spacer_8dp,
                    blockSection!!.findViewById<LinearLayout>(R.id.timeSlotsContainer)
                )
            }


            // Dates cells
            // stack one after the other


            allDateContainers.add(blockSection)
        }


        // Day blocks at indexes 0 to 2 go to zone 1. Reaching index 2 adds the "see more" row and
        // the fade even when there are exactly three days. Blocks from index 3 on wait in inZone2:
        // with five days, days four and five are appended to zone 1 when "see more" is tapped.
        val zone1Container = view.findViewById<LinearLayout>(R.id.rowsContainer)
        val zone2Container = view.findViewById<LinearLayout>(R.id.container2)

        // the first three days are shown, the rest behind "see more"
        var inZone2 = mutableListOf<View>()
        for (a in allDateContainers.withIndex()) {
            if (a.index <= 2) {
                zone1Container.addView(a.value)
            }
            if (a.index == 2) {
                var rowHolder =
                    layoutInflater.inflate(R.layout.see_more_instant_book_times, null)


                zone2Container.addView(rowHolder)
                view!!.findViewById<FrameLayout>(R.id.topRowsContainer).findViewById<ImageView>(
                        R.id.fadeContainer
                    ).visibility = View.VISIBLE

                rowHolder.setOnClickListener {
                    rowHolder.visibility = View.GONE
                    view!!.findViewById<FrameLayout>(R.id.topRowsContainer)
                        .findViewById<ImageView>(
                            R.id.fadeContainer
                        ).visibility = View.GONE

                    // add all to zone 1 container
                    for (extra in inZone2) {
                        zone1Container.addView(extra)
                    }
                    // show rest of calendars
                }
            }
            if (a.index >= 3) {
                inZone2.add(a.value)
            }
        }


        // empty state
        view.findViewById<LinearLayout>(R.id.requestDifferentTime).setOnClickListener{
            BookingFlowProcessTracker.getOrder()!!.specificTherapist = p
            var i = Intent(this, RequestTimeWithActivity::class.java)
            i.putExtra(RequestTimeWithActivity.KEY_THERAPIST, p)
            startActivity(i)
        }
        // Empty state: with no slot entries, the link label changes to "Request a Time" and the
        // explainer names the therapist.
        if(instantBookedDates.length()==0) {
            view.findViewById<LinearLayout>(R.id.requestDifferentTime).findViewById<TextView>(R.id.label).text = "Request a Time"
            view.findViewById<TextView>(R.id.noDatesAvailableExplainer).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.noDatesAvailableExplainer).text = p.fname + " doesn\u2019t have any instant book times, but may be available by request:"
        }

        container.addView(view)
    }

    /**
     * Switches a slot cell between the selected and default background, text colour and flash
     * icon. The padding is reset to px on the right only.
     */
    private fun setCellStyle(
        activity: TimeDatePickerActivity,
        px: Float,
        v: View,
        active: Boolean
    ) {
        v.setBackgroundResource(
            if (active) R.drawable.altbids_slot_cell_background_selected else R.drawable.availability_slot_cell_background
        )
        v.findViewById<TextView>(R.id.label)
            .setTextColor(if (active) Color.WHITE else activity.resources.getColor(R.color.midnight))
        v.findViewById<ImageView>(R.id.image).setImageResource(if (active) R.drawable.altbids_flash_white else R.drawable.altbids_flash_green)


        v.setPadding(0, 0, px.toInt(), 0)
    }

    /**
     * In single mode this gives "Booking at 9:30 AM". In range mode it gives "Booking within "
     * plus TimeFormat's rendering of the start slot's time and the end value. Reading
     * currentDateSlot first throws if it was never assigned.
     */
    fun getMassageTime(): String {
        var date = currentDateSlot

        if (!isFlexibleChecked()) {
            return "Booking at " + bookyAnyTherapistTabView!!.findViewById<CustomSliderWrapped>(R.id.timeSelector).startTimeSlot.start().toString(
                DateTimeFormat.forPattern("h:mm a")
            )
        }

        var start = bookyAnyTherapistTabView!!.findViewById<CustomSlider2>(R.id.timeSelectorMultiple).getStartTimeSlot().start()
        var end = bookyAnyTherapistTabView!!.findViewById<CustomSlider2>(R.id.timeSelectorMultiple).getEndTimeValue()
        return "Booking within " + TimeFormat.formatTimeRange(start.toLocalTime(), end.toLocalTime())
    }

    /**
     * Formats currentDateSlot's date with the friendly-prefix formatter used by the availability
     * screen.
     */
    fun getMassageDate(): String {
        var date = currentDateSlot

        val formatter = AvailabilityFragment.FriendlyPrefixLocalDateFormatter()
        var dateStr = formatter.format(date.localDate)
        return dateStr
    }

    /**
     * Coming back from the summary screen just finishes, returning to it with the tracker already
     * updated. A user with an email triggers a membership status request handled by
     * ProceedBookingFlowHandler; anyone else goes to ChooseYourPricing.
     */
    fun proceedWithBookingFlow() {
        if (BookingFlowProcessTracker.getCurrentState() == State.RESELECTING_TIME_FROM_SUMMARY_ACTIVITY) {
            // if we came from summary, no need to setup a new activity, just finish
            finish()
        } else if (!com.google.common.base.Strings.isNullOrEmpty(User.getUser().email)) {
            Api2.getMembershipStatus(ProceedBookingFlowHandler(this))
        } else {
            startActivity(
                Intent(
                    this,
                    ChooseYourPricing::class.java
                )
            )
        }
    }

    override fun onCtaClicked() {


        // First tab: clears any specific therapist so any therapist can take the booking, stores
        // the time and date strings, then records the slot ids.
        if (findViewById<CustomTabs>(R.id.tabs).getSelectedItemIndex() == 0) {
            // User wants to book with any therapist, cool

            // remove any selected therapist
            var order = BookingFlowProcessTracker.getOrder()
            if (order != null) {
                order.specificTherapist = null
            }

            BookingFlowProcessTracker.setBookingTimeStr(getMassageTime())
            BookingFlowProcessTracker.setBookingDateStr(getMassageDate())
            if (!isFlexibleChecked()) {
                val order = BookingFlowProcessTracker.getOrder()
                // In single mode, the start slot id is used for both the start and the end.
                order?.startTimeId = bookyAnyTherapistTabView.findViewById<CustomSliderWrapped>(R.id.timeSelector).startTimeSlot.id
                order?.endTimeId = bookyAnyTherapistTabView.findViewById<CustomSliderWrapped>(R.id.timeSelector).startTimeSlot.id
            } else {
                val order = BookingFlowProcessTracker.getOrder()
                order?.startTimeId = bookyAnyTherapistTabView!!.findViewById<CustomSlider2>(R.id.timeSelectorMultiple).getStartTimeSlot().id
                order?.endTimeId = bookyAnyTherapistTabView!!.findViewById<CustomSlider2>(R.id.timeSelectorMultiple).getEndTimeSlot().id
            }

            // The !! requires an order here, although the lines above tolerate a null one.
            BookingFlowProcessTracker.getOrder()!!.isRebookingFlow = false
            proceedWithBookingFlow()
        }


        // Second tab: proceeds only when a slot id, time and therapist have all been chosen;
        // otherwise pressing the CTA does nothing.
        if (findViewById<CustomTabs>(R.id.tabs).getSelectedItemIndex() == 1) {

            if (directCalendarItemSelectedSlotId > -1 && directCalendarItemSelectedTime != null && directCalendarItemSelectedTherapist != null) {
                BookingFlowProcessTracker.getOrder()?.startTimeId =
                    directCalendarItemSelectedSlotId
                BookingFlowProcessTracker.getOrder()?.endTimeId =
                    directCalendarItemSelectedSlotId
                BookingFlowProcessTracker.getOrder()?.specificTherapist = directCalendarItemSelectedTherapist
                BookingFlowProcessTracker.setBookingTimeStr("Booking at " + directCalendarItemSelectedTime!!.toString("h:mm a"))

                val formatter = AvailabilityFragment.FriendlyPrefixLocalDateFormatter()

                var dateStr = formatter.format(directCalendarItemSelectedTime!!.toLocalDate())
                BookingFlowProcessTracker.setBookingDateStr(dateStr)


                proceedWithBookingFlow()
            }
        }
    }

    /**
     * Appends three rows. The first is instant-book; the third is a favorite with an empty slot
     * array. Ratings are 5, 3 and 4, so RATING orders them first, third, second.
     */
    fun initTestRebookingData() {
        rebookingData.add(
            TherapistRowData(
                createTestTherapist("joe", "tester", 5, LocalDate.now().minusDays(1)),
                getRebookingTestData(), isInstantBooked = true,
            )
        )
        rebookingData.add(
            TherapistRowData(
                createTestTherapist("amamda", "tester", 3, LocalDate.now().minusDays(10)),
                getRebookingTestData(), isInstantBooked = false,
            )
        )
        rebookingData.add(
            TherapistRowData(
                createTestTherapist("george", "washington", 4, LocalDate.now().minusDays(2)),
                getRebookingTestDataEmptyDates(),
                isInstantBooked = false,
                isFavorite = true,
            )
        )
    }

    /**
     * Sets both the LocalDate used for sorting and display and its "yyyy-MM-dd" string form.
     */
    private fun createTestTherapist(fname: String, lname: String, rating: Int, last_booked_date: LocalDate): ZeelTherapist {
        var therapist = ZeelTherapist()
        therapist.fname = fname
        therapist.lname = lname
        therapist.rating = rating
        therapist.last_booked_date = last_booked_date
        therapist.last_booked = last_booked_date.toString("yyyy-MM-dd")
        therapist.profile_pic_small_path =
            "https://cdn.example/profile_pic_sm.jpg"
        return therapist
    }

    /**
     * Always true, so setTimeStr, getMassageTime and onCtaClicked always take the range-slider
     * path.
     */
    fun isFlexibleChecked(): Boolean {
        return true
    }

    companion object {
        /**
         * Shared across instances through the companion and starts empty.
         */
        var availabilitySlots: List<NewDateSlot> = ArrayList()

        /**
         * The tap on a rebooking slot cell, for SlotClickListener: label is the slot's time text and
         * amount the cell's right padding in px.
         */
        fun onSlotClick(activity: TimeDatePickerActivity, slotView: View, slot: TimeSlot, therapist: ZeelTherapist, label: String, amount: Float, v: View?) {
            // Does the same as the inline tap handler in addRebookingSectionForTherapist: restyle
            // the previous cell, highlight this one, write the slot, therapist and rebooking flag
            // into the tracker's order, then open the booking drawer.
            if (activity.currentlySelectedCalendarCell != null) {
                activity.setCellStyle(activity, amount, activity.currentlySelectedCalendarCell!!, false)
            }
            activity.currentlySelectedCalendarCell = slotView
            activity.setCellStyle(activity, amount, slotView, true)
            BookingFlowProcessTracker.getOrder()!!.selectedRebookingTimeSlots = listOf(slot)
            BookingFlowProcessTracker.getOrder()!!.specificTherapist = therapist
            BookingFlowProcessTracker.getOrder()!!.isRebookingFlow = true
            CustomDrawerUtils.showDrawerBottomAlignedSingleButton(
                activity,
                "Instantly Book a Time",
                therapist.fname + " has made " + label + " available on their calendar so that you can instantly book and confirm your appointment with them.",
                R.drawable.flash_3x,
                "Book " + label + " with " + therapist.fname,
                BookRebookingAction(activity)
            )
        }

        /**
         * Maps the first appointment's service to its specialization filter, or null for any other
         * service. The order and at least one appointment must exist because of the !! and the [0]
         * index.
         */
        fun getFilterForCurrentlySelectedServiceInOrder(): FilterType? {
            return when (BookingFlowProcessTracker.getOrder()!!.appointments[0]!!.service) {
                ZeelServiceType.Sleep -> FilterType.SLEEP
                ZeelServiceType.Swedish -> FilterType.SWEDISH
                ZeelServiceType.Prenatal -> FilterType.PRENATAL
                ZeelServiceType.DeepTissue -> FilterType.DEEP_TISSUE
                ZeelServiceType.Sports -> FilterType.SPORTS
                else -> null
            }
        }

        /**
         * Maps a Female or Male preference to the matching filter; Both or any other value gives
         * null, so no gender filter is seeded.
         */
        fun getFilterForCurrentlySelectedGenderInOrder(): FilterType? {
            return when (BookingFlowProcessTracker.getOrder()!!.appointments[0]!!.genderPreference) {
                GenderPreference.Female -> FilterType.FEMALE_ONLY
                GenderPreference.Male -> FilterType.MALE_ONLY
                else -> null
            }
        }
    }

}
