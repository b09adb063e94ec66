/*
 * Lets the user request booking times across one or more days. Dates with availability come from
 * TimeDatePickerActivity.availabilitySlots and are shown in a week selector or a month grid.
 * Tapping a day with slots adds a section for that day, where the user picks broad times of day or
 * specific 30-minute slots. Each section view is the key into selectedTimes, which holds its
 * TimeOfDaySelection, while selectTimesViews keeps the sections in display order. The
 * add-another-day state both returns the sections to the calendar and gates the continue button.
 * On continue the chosen slots are written into BookingFlowProcessTracker.order and the summary
 * screen opens, while the companion functions turn requested times back into counts and labels.
 */
package com.drarolia.consumer.bookingflow

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.drarolia.api.TimeSlot
import com.drarolia.consumer.DynamicHeightViewPager
import com.drarolia.consumer.R
import com.drarolia.consumer.components.CustomHorizontalScrollView
import com.drarolia.consumer.components.WeekDaySelector
import com.drarolia.consumer.data.NewZeelPricing
import com.drarolia.consumer.data.ZeelBooking
import com.drarolia.consumer.data.ZeelTherapist
import com.drarolia.consumer.membership.GenericScreenActivity
import com.drarolia.consumer.membership.TimeDatePickerActivity
import org.joda.time.Days
import org.joda.time.LocalDate
import org.joda.time.LocalTime

/**
 * Screen built on GenericScreenActivity, which receives its title, CTA label and id, inner layout
 * and CTA action through the overrides below.
 */
class RequestTimeWithActivity : GenericScreenActivity() {
    /**
     * Per-day state for one section. selectedTimeOfDay picks the active mode: true uses
     * selectedTimesOfDay (bucket indexes 0-2), false uses selectedSpecificTimes with
     * selectedTimeSlots kept in step with it. selectedCells records highlighted pills by the
     * presence of their key, and selectedTimeOfDayIndex holds the last tapped bucket. Picks in the
     * inactive mode are kept but are ignored by the summary, the enable check and the continue
     * action.
     */
    data class TimeOfDaySelection(
            var selectedDate: LocalDate,
            var selectedSpecificTimes: MutableList<LocalTime>,
            var selectedTimesOfDay: MutableList<Int>,
            var selectedTimeOfDayIndex: Int = -1,
            var selectedCells: MutableMap<View, Boolean> = mutableMapOf(),
            var selectedTimeOfDay: Boolean = true,
            var selectedTimeSlots: MutableList<TimeSlot> = mutableListOf()
    )

    /**
     * Maps each date to its 30-minute slots and is filled by initDatesWithSlots. Its keys decide
     * which days can be picked and which months the arrows can reach.
     */
    var datesWithTimeSlots: MutableMap<LocalDate, MutableList<TimeSlot>> = mutableMapOf()
    /**
     * Day sections in the order they were added. The last one collapses when a new day is added,
     * and the first one hides its separator.
     */
    var selectTimesViews = mutableListOf<View>()
    /**
     * Maps each section view to its selection. Continue iterates this map, and setWeekView reads
     * its dates to mark them in the week selector.
     */
    val selectedTimes = mutableMapOf<View, TimeOfDaySelection>()
    /**
     * Mirrors the add-another-day control and also guards onCtaClicked, so continue does nothing
     * while the current section has no pick.
     */
    var addAnotherDayCtaEnabled = true
    /**
     * Month shown by the grid, starting at the first of the current month; the arrow handlers step
     * it one month at a time.
     */
    var currentMonth = LocalDate.now().withDayOfMonth(1)
    /**
     * Month label reported by the week selector, preferred over currentMonth when week view is
     * shown again.
     */
    var currentWeekViewMonthLabel: String? = null
    var monthViewSelected = false
    /**
     * When true, month view uses the pager in tempMonthViewContainer instead of the grid built by
     * refreshMonthlyView.
     */
    var useSwipableMonthView = false

    /**
     * setupDaysSelector must run before setCorrectCalendarView, because it fills
     * datesWithTimeSlots, which the month grid and arrows read. The toggle flips monthViewSelected
     * and redraws. Add-another-day starts disabled, which also keeps continue off because no
     * sections exist yet.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        removePaddingFromMainContainer()
        findViewById<RelativeLayout>(R.id.month_week_toggle).setOnClickListener {
            monthViewSelected = !monthViewSelected
            setCorrectCalendarView()
        }
        setupDaysSelector()
        setCorrectCalendarView()
        setAddAnotherDayEnabled(false)
    }

    fun setCorrectCalendarView() {
        if (monthViewSelected) {
            setMonthView()
        } else {
            setWeekView()
        }
    }

    /**
     * Uses the therapist's first name when the intent carries KEY_THERAPIST. The extra is cast to
     * ZeelTherapist, so a value of any other type there throws.
     */
    override fun getScreenTitle(): String {
        if (intent.hasExtra(KEY_THERAPIST)) {
            val therapist = intent.getSerializableExtra(KEY_THERAPIST) as ZeelTherapist
            return "Request a Time with ${therapist.fname}"
        }
        return "request time"
    }

    override fun getCtaLabel(): String {
        return "Continue with Request"
    }

    override fun getCtaId(): Int {
        return R.id.continueRequest
    }

    /**
     * Rebuilds the order's rebooking slot list from every section in selectedTimes iteration
     * order, then closes this screen and opens the summary.
     */
    override fun onCtaClicked() {
        // Does nothing while add-another-day is disabled, which is also when the continue CTA is
        // turned off.
        if (!addAnotherDayCtaEnabled) return
        // Clears any earlier slots on the shared order so only this screen's picks remain. The
        // order must already be set, or !! throws.
        BookingFlowProcessTracker.order!!.isRebookingFlow = true
        BookingFlowProcessTracker.order!!.selectedRebookingTimeSlots.clear()
        for ((view, selection) in selectedTimes) {
            // Time-of-day mode: for each chosen bucket, keep the date's slots whose start time is
            // one of that bucket's half-hour marks. Example: Morning (index 0) matches starts from
            // 08:00 through 12:00, so a 08:30 slot is included and a 13:00 slot is not.
            if (selection.selectedTimeOfDay) {
                for (timeOfDay in selection.selectedTimesOfDay) {
                    // !! throws if the section's date has no slot list.
                    val timeSlots = datesWithTimeSlots.get(selection.selectedDate)!!
                    val timesForTimeOfDay = getLocalTimesForTimeOfDay(timeOfDay)
                    val selectedSlots = mutableListOf<TimeSlot>()
                    for (slot in timeSlots) {
                        if (timesForTimeOfDay.contains(slot.start.toLocalTime())) {
                            selectedSlots.add(slot)
                        }
                    }
                    BookingFlowProcessTracker.order!!.selectedRebookingTimeSlots.addAll(selectedSlots)
                }
            } else {
                // Specific mode: the slots tapped in this section are added as they are.
                BookingFlowProcessTracker.order!!.selectedRebookingTimeSlots.addAll(selection.selectedTimeSlots)
            }
        }

        finish()
        startActivity(Intent(this, SummaryActivity::class.java))
    }

    override fun getInnerLayoutID(): Int {
        return R.layout.request_time_with
    }

    /**
     * Each availability entry with at least one time becomes a date key. Its slots keep the source
     * id and start, and the end is set 30 minutes later. Dates with no times get no key, so they
     * show as unavailable. A repeated date replaces the earlier list.
     */
    fun initDatesWithSlots() {
        for (availabilitySlot in TimeDatePickerActivity.availabilitySlots) {
            if (availabilitySlot.times.size > 0) {
                datesWithTimeSlots.put(availabilitySlot.date, availabilitySlot.times.map {
                    TimeSlot().apply {
                        id = it.id
                        start = it.start()
                        end = it.start().plusMinutes(30)
                    }
                }.toMutableList())
            }
        }
    }

    /**
     * Loads the slot data first, then gives the week selector the available dates and wires its
     * callbacks. A reported month label updates the header, and a picked date opens a new day
     * section.
     */
    fun setupDaysSelector() {
        initDatesWithSlots()
        findViewById<WeekDaySelector>(R.id.weekDaySelector).addDays(datesWithTimeSlots.keys.toList())
        findViewById<WeekDaySelector>(R.id.weekDaySelector).setMonthLabel = ({
            currentWeekViewMonthLabel = it
            findViewById<TextView>(R.id.month).text = currentWeekViewMonthLabel!!
        })
        findViewById<WeekDaySelector>(R.id.weekDaySelector).onDateSelected = ({
            onCalendarDayAdded(it)
        })
    }

    /**
     * Rebuilds the Sunday-first month grid from scratch: a header row, then one row per week. The
     * rows run from the Sunday on or before the first of the month to a Saturday after the month's
     * last day.
     */
    fun refreshMonthlyView() {
        findViewById<TextView>(R.id.month).text = currentMonth.toString("MMMM")
        val headersRow = layoutInflater.inflate(R.layout.month_calendar_header_row, null)
        headersRow.findViewById<View>(R.id.day0).findViewById<TextView>(R.id.dayLabel).text = "Sun"
        headersRow.findViewById<View>(R.id.day1).findViewById<TextView>(R.id.dayLabel).text = "Mon"
        headersRow.findViewById<View>(R.id.day2).findViewById<TextView>(R.id.dayLabel).text = "Tue"
        headersRow.findViewById<View>(R.id.day3).findViewById<TextView>(R.id.dayLabel).text = "Wed"
        headersRow.findViewById<View>(R.id.day4).findViewById<TextView>(R.id.dayLabel).text = "Thu"
        headersRow.findViewById<View>(R.id.day5).findViewById<TextView>(R.id.dayLabel).text = "Fri"
        headersRow.findViewById<View>(R.id.day6).findViewById<TextView>(R.id.dayLabel).text = "Sat"
        findViewById<RelativeLayout>(R.id.monthViewContainer).findViewById<LinearLayout>(R.id.rowsContainer).removeAllViews()
        findViewById<RelativeLayout>(R.id.monthViewContainer).findViewById<LinearLayout>(R.id.rowsContainer).addView(headersRow)
        // Month length is the number of days from the first of this month to the first of the
        // next, for example 28 or 29 for February.
        val firstOfMonth = currentMonth.withDayOfMonth(1)
        val firstOfNextMonth = currentMonth.plusMonths(1).withDayOfMonth(1)
        val daysInThisMonth = Days.daysBetween(firstOfMonth, firstOfNextMonth).days
        val startOfFirstWeek = currentMonth.withDayOfMonth(1)
        val endOfLastWeek = currentMonth.withDayOfMonth(daysInThisMonth)
        // Joda numbers Monday 1 through Sunday 7, so dayOfWeek % 7 is the number of days since
        // Sunday. Example: if the first falls on a Wednesday (3), the grid starts three days
        // earlier on a Sunday; a Sunday first gives 0.
        val displayedStartDate = startOfFirstWeek.minusDays(startOfFirstWeek.dayOfWeek % 7)
        // Steps forward to a Saturday. Example: a last day on Wednesday (3) adds 7 - 4 = 3 days,
        // and one on Sunday (7) adds 7 - 1 = 6. One on Saturday (6) adds 7 - 0 = 7, so a full week
        // of the next month is shown.
        val displayedEndDate = endOfLastWeek.plusDays(7 - ((endOfLastWeek.dayOfWeek + 1) % 7))
        val datesWithAvailability = datesWithTimeSlots.keys.toList()
        // Index of the last row inflated. It starts at -1 so that day 0 creates the first row.
        var lastExistingWeekIndex = -1
        var currentWeek: ViewGroup? = null
        // One cell per day from the displayed start date, a new row every 7 days, until the displayed end date
        var i = 0
        while (true) {
            val thisDate = displayedStartDate.plusDays(i)
            val thisWeekIndex = i / 7
            val hasAvailability = datesWithAvailability.contains(thisDate)
            // A new row is inflated and attached each time i reaches a multiple of 7.
            if (thisWeekIndex > lastExistingWeekIndex) {
                lastExistingWeekIndex++
                currentWeek = layoutInflater.inflate(R.layout.month_calendar_row, null) as ViewGroup?
                findViewById<RelativeLayout>(R.id.monthViewContainer).findViewById<LinearLayout>(R.id.rowsContainer).addView(currentWeek)
            }
            // The column comes from i % 7, matching the Sun to Sat headers.
            var dayView = when (i % 7) {
                0 -> currentWeek!!.findViewById<View>(R.id.day0)
                1 -> currentWeek!!.findViewById<View>(R.id.day1)
                2 -> currentWeek!!.findViewById<View>(R.id.day2)
                3 -> currentWeek!!.findViewById<View>(R.id.day3)
                4 -> currentWeek!!.findViewById<View>(R.id.day4)
                5 -> currentWeek!!.findViewById<View>(R.id.day5)
                else -> currentWeek!!.findViewById<View>(R.id.day6)
            }
            // Days without slots still get a listener, but it does nothing.
            dayView.setOnClickListener {
                if (hasAvailability) {
                    onCalendarDayAdded(thisDate)
                }
            }
            dayView.findViewById<TextView>(R.id.dayValue).text = thisDate.dayOfMonth().asText
            // These label checks run in order, so a later match overwrites an earlier one on the
            // same cell.
            if (thisDate == LocalDate.now()) {
                dayView.findViewById<TextView>(R.id.dayLabel).visibility = View.VISIBLE
                dayView.findViewById<TextView>(R.id.dayLabel).text = "Today"
            }
            if (thisDate == LocalDate.now().plusDays(1)) {
                dayView.findViewById<TextView>(R.id.dayLabel).visibility = View.VISIBLE
                dayView.findViewById<TextView>(R.id.dayLabel).text = "Tomorrow"
            }
            // The first day after the month and the last day before it show the neighbouring
            // month's short name.
            if (thisDate == endOfLastWeek.plusDays(1)) {
                dayView.findViewById<TextView>(R.id.dayLabel).visibility = View.VISIBLE
                dayView.findViewById<TextView>(R.id.dayLabel).text = thisDate.toString("MMM")
            }
            if (thisDate == startOfFirstWeek.minusDays(1)) {
                dayView.findViewById<TextView>(R.id.dayLabel).visibility = View.VISIBLE
                dayView.findViewById<TextView>(R.id.dayLabel).text = thisDate.toString("MMM")
            }
            // Days without slots are drawn grey. Cells are newly inflated on each refresh, so no
            // earlier colouring carries over.
            if (!hasAvailability) {
                dayView.findViewById<TextView>(R.id.dayValue).setTextColor(resources.getColor(R.color.gray_1))
                dayView.findViewById<TextView>(R.id.dayLabel).setTextColor(resources.getColor(R.color.gray_1))
            }
            // The end check comes after the cell is filled, so the displayed end date gets its
            // cell before the loop stops.
            i++
            if (thisDate == displayedEndDate) {
                break
            }
        }
    }

    /**
     * Adds one toggle pill to a day section. A time-of-day pill passes timeOfDayIndex 0-2 and goes
     * into pillsContainer1. A specific-time pill passes -1 with specificTime and specificSlot and
     * goes into pillsContainer2. Each pill is followed by a 6dp spacer.
     */
    fun addPill(label: String, container: View, timeOfDayIndex: Int = -1, specificTime: LocalTime? = null, specificSlot: TimeSlot? = null) {
        val rightPadding = 14f
        // Converts 14dp to pixels for the current screen density, for example 28px at density 2.0.
        val rightPaddingDp =  TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                rightPadding,
                resources.displayMetrics
        )
        val pillView = layoutInflater.inflate(R.layout.altbids_slot_cell, null)
        pillView.findViewById<ImageView>(R.id.image).visibility = View.GONE
        pillView.findViewById<TextView>(R.id.label).text = label
        pillView.setOnClickListener {
            val pillViewsContainer = container
            // The section must already be registered in selectedTimes under container, or !!
            // throws. addSelectTimeOfDayLayout registers it right after adding the pills, before
            // any tap can arrive.
            val selectedTimes = selectedTimes[pillViewsContainer]!!
            if (timeOfDayIndex > -1) {
                selectedTimes.selectedTimeOfDayIndex = timeOfDayIndex
            }
            val selectedStates = selectedTimes.selectedCells
            // Selection toggles on whether this pill is recorded in selectedCells: if it is
            // absent, this tap selects it.
            val isSelected = !selectedStates.containsKey(pillView)
            // The specific time and its slot are added or removed together so the two lists stay
            // parallel. specificSlot must be non-null whenever specificTime is.
            if (specificTime != null) {
                if (isSelected) {
                    selectedTimes.selectedSpecificTimes.add(specificTime)
                    selectedTimes.selectedTimeSlots.add(specificSlot!!)
                } else {
                    selectedTimes.selectedSpecificTimes.remove(specificTime)
                    selectedTimes.selectedTimeSlots.remove(specificSlot!!)
                }
            }
            if (timeOfDayIndex > -1) {
                if (isSelected) {
                    selectedTimes.selectedTimesOfDay.add(timeOfDayIndex)
                } else {
                    selectedTimes.selectedTimesOfDay.remove(timeOfDayIndex)
                }
            }
            if (!selectedStates.containsKey(pillView)) {
                selectedStates.put(pillView, true)
            } else {
                selectedStates.remove(pillView)
            }

            // Updates add-another-day and continue from the new picks before the pill is restyled.
            adjustAddAnotherDayVisibility(selectedTimes)
            pillView.setBackgroundResource(if (isSelected) R.drawable.time_of_day_cell_selected else R.drawable.availability_slot_cell_background)
            pillView.findViewById<TextView>(R.id.label).setTextColor(if (isSelected) Color.WHITE else resources.getColor(R.color.midnight))
            // Setting a background drawable can replace the view's padding, so the right padding
            // is applied again afterwards.
            pillView.setPadding(0, 0, rightPaddingDp.toInt(), 0)

        }
        if (timeOfDayIndex > -1) {
            container.findViewById<LinearLayout>(R.id.pillsContainer1).addView(pillView)
            layoutInflater.inflate(R.layout.horizontal_spacer_6dp, container.findViewById(R.id.pillsContainer1))
        } else {
            container.findViewById<LinearLayout>(R.id.pillsContainer2).addView(pillView)
            layoutInflater.inflate(R.layout.horizontal_spacer_6dp, container.findViewById(R.id.pillsContainer2))
        }
        // Every call binds the same activity-level listener again. Tapping add-another-day
        // collapses all sections to their summaries, disables the control until a new day is
        // chosen, and shows the calendar.
        findViewById<RelativeLayout>(R.id.addAnotherDayLayout).setOnClickListener({
            for ((view, _) in selectedTimes) {
                setSectionEditingState(view, false)
            }
            setAddAnotherDayEnabled(false)
            setCorrectCalendarView()
        })
    }

    /**
     * Enabled only when the active mode has at least one pick; picks in the other mode do not
     * count.
     */
    private fun adjustAddAnotherDayVisibility(timeOfDaySelection: TimeOfDaySelection) {
        if ((timeOfDaySelection.selectedTimeOfDay && timeOfDaySelection.selectedTimesOfDay.isEmpty()) ||
                (!timeOfDaySelection.selectedTimeOfDay && timeOfDaySelection.selectedSpecificTimes.isEmpty())) {
            setAddAnotherDayEnabled(false)
        } else {
            setAddAnotherDayEnabled(true)
        }
    }

    /**
     * For today, Morning is offered only before 12:00 and Afternoon only before 17:00, while
     * Evening is always offered. Other dates get all three. Example: at 13:00 today shows
     * Afternoon and Evening.
     */
    fun addTimeOfDayPills(container: View, date: LocalDate) {
        val slotHours = datesWithTimeSlots[date]?.map { it.start.hourOfDay().get() }
        if (date != LocalDate.now() || LocalTime.now().hourOfDay < 12) {
            addPill(getTimeOfDayLabel(0), container, 0)
        }

        if (date != LocalDate.now() || LocalTime.now().hourOfDay < 17) {
            addPill(getTimeOfDayLabel(1), container, 1)

        }
        addPill(getTimeOfDayLabel(2), container, 2)
    }

    /**
     * Adds one pill per slot of the date, in list order, labelled like 02:30pm. A date with no
     * slot list adds nothing.
     */
    fun addSpecificTimesPills(container: View, date: LocalDate) {
        val beginTime = LocalTime.now().withHourOfDay(9).withMinuteOfHour(0)
        val timeSlots = datesWithTimeSlots[date]
        if (timeSlots != null) {
            for (slot in timeSlots) {
                val label = slot.start.toString("hh:mma").lowercase()
                addPill(label, container, -1, slot.start.toLocalTime(), slot)
            }
        }
    }

    /**
     * The toggle label names the mode that is not shown, while header1 names the active one.
     */
    fun setTimeSelectionLabel(v: View, selectedTimeOfDay: Boolean = true) {
        v.findViewById<TextView>(R.id.timeSelectionLabel).text = if (selectedTimeOfDay) "Choose Specific Times" else "Choose a Time of Day"
        v.findViewById<TextView>(R.id.header1).text = if (selectedTimeOfDay)  "Select a Time of Day" else "Specific Times (Select All That Apply)"

    }

    /**
     * Besides restyling the add-another-day control, this sets the continue CTA, which needs both
     * this flag and at least one section.
     */
    fun setAddAnotherDayEnabled(enabled: Boolean) {
        addAnotherDayCtaEnabled = enabled
        findViewById<ImageView>(R.id.addAnotherDayIcon).setImageResource(if (enabled) R.drawable.plus_3x_enabled else R.drawable.plus_3x_disabled)
        findViewById<TextView>(R.id.addAnotherDayLabel).setTextColor(getColor(if (enabled) R.color.green_link else R.color.gray2))
        setCtaEnabled(enabled && selectedTimes.keys.isNotEmpty())
    }

    /**
     * Hides every calendar container and opens a section for the chosen date.
     */
    fun onCalendarDayAdded(date: LocalDate) {
        findViewById<RelativeLayout>(R.id.dayChooserContainer).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.monthHeaderContainer).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.selectDayContainer).visibility = View.GONE
        if (useSwipableMonthView) {
            findViewById<RelativeLayout>(R.id.tempMonthViewContainer).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.monthViewContainer).visibility = View.GONE
        }
        findViewById<RelativeLayout>(R.id.weekViewContainer).visibility = View.GONE
        addSelectTimeOfDayLayout(date)
    }

    /**
     * Editing shows the pill picker. Otherwise the section collapses to a comma-separated summary
     * of the active mode's picks in the order they were tapped, and the edit icon reopens it. The
     * section must be in selectedTimes, or !! throws.
     */
    fun setSectionEditingState(section: View, editing: Boolean) {
        if (editing) { // Show time of day selection
            section.findViewById<RelativeLayout>(R.id.selectTimeOfDayContainer).visibility = View.VISIBLE
            section.findViewById<TextView>(R.id.completedTimesText).visibility = View.GONE
            section.findViewById<ImageView>(R.id.editIcon).visibility = View.GONE
        } else {
            section.findViewById<RelativeLayout>(R.id.selectTimeOfDayContainer).visibility = View.GONE
            section.findViewById<TextView>(R.id.completedTimesText).visibility = View.VISIBLE
            val selection = selectedTimes[section]
            val selectedSpecificTimes = selectedTimes[section]!!.selectedSpecificTimes
            if (selection!!.selectedTimeOfDay) {
                var labelTextRequestedTimes = ""
                // Example: picking Morning then Evening gives "Morning (8am - noon), Evening (5pm
                // - 10:30pm)".
                for ((index, timeOfDay) in selection.selectedTimesOfDay.withIndex()) {
                    if (index > 0) {
                        labelTextRequestedTimes += ", "
                    }
                    labelTextRequestedTimes += getTimeOfDayLabel(timeOfDay)
                }
                section.findViewById<TextView>(R.id.completedTimesText).text = labelTextRequestedTimes
            } else {
                var labelTextRequestedTimes = ""
                for ((index, specificTime) in selectedSpecificTimes.withIndex()) {
                    if (index > 0) {
                        labelTextRequestedTimes += ", "
                    }
                    // Times use h:mma, for example 9:30am, unlike the zero-padded labels on the
                    // pills.
                    labelTextRequestedTimes += specificTime.toString("h:mma").lowercase()
                }
                section.findViewById<TextView>(R.id.completedTimesText).text = labelTextRequestedTimes
            }
            section.findViewById<ImageView>(R.id.editIcon).visibility = View.VISIBLE
            section.findViewById<ImageView>(R.id.editIcon).setOnClickListener({ setSectionEditingState(section, true) })
        }
    }

    /**
     * Collapses the previous last section, then inflates a new one for the date, prefixed "Today,
     * " or "Tomorrow, " when one applies. The section starts in time-of-day mode with its pills
     * built. Add-another-day stays disabled until a pick is made.
     */
    fun addSelectTimeOfDayLayout(date: LocalDate) {
        if (selectTimesViews.isNotEmpty()) {
            val lastSelectionView = selectTimesViews.last()
            setSectionEditingState(lastSelectionView, false)
        }
        setAddAnotherDayEnabled(false)
        val view = layoutInflater.inflate(R.layout.select_time_of_day, null)
        var datePrefix = ""
        if (date == LocalDate.now()) datePrefix = "Today, "
        else if (date == LocalDate.now().plusDays(1)) datePrefix = "Tomorrow, "
        view.findViewById<TextView>(R.id.dateValue).text = datePrefix + date.toString("EEEE MMM d")
        findViewById<LinearLayout>(R.id.selectTimeContainer).addView(view)
        addTimeOfDayPills(view, date)
        // Registered under the section view, which is the key addPill's listeners look up.
        val timeSelection = TimeOfDaySelection(date, mutableListOf(), mutableListOf<Int>())
        selectedTimes.put(view, timeSelection)
        setTimeSelectionLabel(view)

        // Switching mode re-checks the enable state for the new mode. It builds that mode's pills
        // only the first time the mode is shown.
        view.findViewById<TextView>(R.id.timeSelectionLabel).setOnClickListener {
            timeSelection.selectedTimeOfDay = !timeSelection.selectedTimeOfDay
            setTimeSelectionLabel(view, timeSelection.selectedTimeOfDay)
            adjustAddAnotherDayVisibility(timeSelection)

            // Show the matching scroll view, fill it with pills if it is empty, and hide the other one
            if (timeSelection.selectedTimeOfDay) {
                view.findViewById<CustomHorizontalScrollView>(R.id.horizontalScrollView1).visibility = View.VISIBLE
                view.findViewById<CustomHorizontalScrollView>(R.id.horizontalScrollView2).visibility = View.GONE
                if (view.findViewById<LinearLayout>(R.id.pillsContainer1).childCount == 0) {
                    addTimeOfDayPills(view, date)
                }
            } else {
                view.findViewById<CustomHorizontalScrollView>(R.id.horizontalScrollView1).visibility = View.GONE
                view.findViewById<CustomHorizontalScrollView>(R.id.horizontalScrollView2).visibility = View.VISIBLE
                if (view.findViewById<LinearLayout>(R.id.pillsContainer2).childCount == 0) {
                    addSpecificTimesPills(view, date)
                }
            }
        }

        view.findViewById<ImageView>(R.id.editIcon).visibility = View.GONE
        view.findViewById<ImageView>(R.id.editIcon).setOnClickListener {

        }

        // Deleting removes the section from the layout, the ordered list and the selection map,
        // then enables add-another-day again. If no sections are left, the control is disabled and
        // the calendar comes back.
        view.findViewById<ImageView>(R.id.deleteIcon).setOnClickListener {
            findViewById<LinearLayout>(R.id.selectTimeContainer).removeView(view)
            selectTimesViews.remove(view)
            selectedTimes.remove(view)
            refreshListSeparators()
            setAddAnotherDayEnabled(true)
            if (selectedTimes.isEmpty()) {
                setAddAnotherDayEnabled(false)
                setCorrectCalendarView()
            }
        }
        selectTimesViews.add(view)
        refreshListSeparators()
    }

    /**
     * Only the first section hides its separator. This runs after every add and delete so the new
     * first section is handled.
     */
    fun refreshListSeparators() {
        for ((index, view) in selectTimesViews.withIndex()) {
            view.findViewById<View>(R.id.separator).visibility = if (index == 0) View.GONE else View.VISIBLE
        }
    }

    /**
     * Shows the week selector with days that already have sections marked. The toggle label names
     * the view it switches to.
     */
    fun setWeekView() {
        findViewById<ImageView>(R.id.prevMonth).visibility = View.GONE
        findViewById<ImageView>(R.id.nextMonth).visibility = View.GONE

        findViewById<RelativeLayout>(R.id.weekViewContainer).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.dayChooserContainer).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.selectDayContainer).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.monthHeaderContainer).visibility = View.VISIBLE
        if (useSwipableMonthView) {
            findViewById<RelativeLayout>(R.id.tempMonthViewContainer).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.monthViewContainer).visibility = View.GONE
        }
        findViewById<WeekDaySelector>(R.id.weekDaySelector).selectedDays = selectedTimes.values.map { it.selectedDate }.toMutableList()
        findViewById<WeekDaySelector>(R.id.weekDaySelector).refresh()
        findViewById<TextView>(R.id.viewTypeLabel).text = "Month View"
        // Prefers the month label reported by the selector over currentMonth.
        findViewById<TextView>(R.id.month).text = if (currentWeekViewMonthLabel == null) currentMonth.toString("MMMM") else currentWeekViewMonthLabel!!
    }

    /**
     * Used only with the swipable month view. The page count is the number of distinct
     * month-of-year values among available dates, so the year is not part of the count. Page n
     * shows the month n months after the current one.
     */
    fun initMonthViewPager() {
        if (!useSwipableMonthView) return
        findViewById<RelativeLayout>(R.id.tempMonthViewContainer).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.tempMonthViewContainer).findViewById<DynamicHeightViewPager>(R.id.viewPager).adapter = object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int {
                return datesWithTimeSlots.keys.map { it.monthOfYear }.distinct().size
            }

            override fun getItem(position: Int): Fragment {
                val firstDayOfMonth = LocalDate.now().withDayOfMonth(1).plusMonths(position)
                return RequestTimePageFragment(firstDayOfMonth)
            }
        }
        findViewById<RelativeLayout>(R.id.tempMonthViewContainer).findViewById<DynamicHeightViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener(){
            override fun onPageSelected(position: Int) {
                // Page position n maps to today plus n months, which then sets the header and the
                // arrow states.
                currentMonth = LocalDate.now().plusMonths(position)
                findViewById<TextView>(R.id.month).text = currentMonth.toString("MMMM")
                setMoveToNextPrevMonthIcons()
            }
        })
        val headersRow = layoutInflater.inflate(R.layout.month_calendar_header_row, null)
        headersRow.findViewById<View>(R.id.day0).findViewById<TextView>(R.id.dayLabel).text = "Sun"
        headersRow.findViewById<View>(R.id.day1).findViewById<TextView>(R.id.dayLabel).text = "Mon"
        headersRow.findViewById<View>(R.id.day2).findViewById<TextView>(R.id.dayLabel).text = "Tue"
        headersRow.findViewById<View>(R.id.day3).findViewById<TextView>(R.id.dayLabel).text = "Wed"
        headersRow.findViewById<View>(R.id.day4).findViewById<TextView>(R.id.dayLabel).text = "Thu"
        headersRow.findViewById<View>(R.id.day5).findViewById<TextView>(R.id.dayLabel).text = "Fri"
        headersRow.findViewById<View>(R.id.day6).findViewById<TextView>(R.id.dayLabel).text = "Sat"
        findViewById<RelativeLayout>(R.id.tempMonthViewContainer).findViewById<LinearLayout>(R.id.dayHeadersContainer).removeAllViews()
        findViewById<RelativeLayout>(R.id.tempMonthViewContainer).findViewById<LinearLayout>(R.id.dayHeadersContainer).addView(headersRow)

    }

    /**
     * Shows the month grid (or pager) with arrows. Each arrow moves currentMonth only when
     * canMoveToMonth allows it, keeps the pager in step and redraws the grid. The arrow icons are
     * refreshed after every tap.
     */
    fun setMonthView() {
        findViewById<ImageView>(R.id.prevMonth).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.nextMonth).visibility = View.VISIBLE

        findViewById<RelativeLayout>(R.id.dayChooserContainer).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.weekViewContainer).visibility = View.GONE
        if (useSwipableMonthView) {
            findViewById<RelativeLayout>(R.id.tempMonthViewContainer).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.monthViewContainer).visibility = View.VISIBLE
        }
        findViewById<RelativeLayout>(R.id.selectDayContainer).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.monthHeaderContainer).visibility = View.VISIBLE
        findViewById<TextView>(R.id.viewTypeLabel).text = "Week View"
        refreshMonthlyView()
        setMoveToNextPrevMonthIcons()
        findViewById<ImageView>(R.id.prevMonth).setOnClickListener {
            if (canMoveToMonth(-1)) {
                currentMonth = currentMonth.plusMonths(-1)
                moveInMonthlyView(-1)
                refreshMonthlyView()
            }
            setMoveToNextPrevMonthIcons()

        }
        findViewById<ImageView>(R.id.nextMonth).setOnClickListener {
            if (canMoveToMonth(1)) {
                currentMonth = currentMonth.plusMonths(1)
                moveInMonthlyView(1)
                refreshMonthlyView()
            }
            setMoveToNextPrevMonthIcons()
        }
        initMonthViewPager()
    }

    fun setMoveToNextPrevMonthIcons() {
        findViewById<ImageView>(R.id.prevMonth).setImageResource(if (canMoveToMonth(-1)) R.drawable.left_3x else R.drawable.left_3x_disabled)
        findViewById<ImageView>(R.id.nextMonth).setImageResource(if (canMoveToMonth(1)) R.drawable.right_3x else R.drawable.right_3x_disabled)
    }

    /**
     * Compares month-of-year only. Example: with currentMonth in March and dx 1 it checks April,
     * and it returns true if any available date falls in an April of any year.
     */
    fun canMoveToMonth(dx: Int): Boolean {
        val dateToCheck = currentMonth.plusMonths(dx)
        return datesWithTimeSlots.keys.map { it.monthOfYear }.contains(dateToCheck.monthOfYear)
    }

    /**
     * Moves the pager by dx pages, only in swipable mode.
     */
    fun moveInMonthlyView(dx: Int) {
        if (useSwipableMonthView && canMoveToMonth(dx)) {
            val pager = findViewById<RelativeLayout>(R.id.tempMonthViewContainer).findViewById<DynamicHeightViewPager>(R.id.viewPager)
            pager.setCurrentItem(pager.currentItem + dx, true)
        }
    }

    companion object {
        /**
         * Intent extra key for a serialized ZeelTherapist, read by getScreenTitle.
         */
        val KEY_THERAPIST = "therapist"

        /**
         * A present base price is returned as it is. Otherwise the prices of whichever of base0 to
         * base6 are present are added together, giving 0.0 when none are present.
         */
        fun getBasePriceFromPricingObj(pricing: NewZeelPricing): Double {
            if (pricing.base != null) return pricing.base.prc
            var price = 0.0
            if (pricing.base0 != null) {
                price += pricing.base0.prc
            }
            if (pricing.base1 != null) {
                price += pricing.base1.prc
            }
            if (pricing.base2 != null) {
                price += pricing.base2.prc
            }
            if (pricing.base3 != null) {
                price += pricing.base3.prc
            }
            if (pricing.base4 != null) {
                price += pricing.base4.prc
            }
            if (pricing.base5 != null) {
                price += pricing.base5.prc
            }
            if (pricing.base6 != null) {
                price += pricing.base6.prc
            }
            return price
        }

        /**
         * Indexes 0, 1 and 2 match the buckets in getLocalTimesForTimeOfDay; any other index gives
         * an empty label.
         */
        fun getTimeOfDayLabel(index: Int): String {
            return when (index) {
                0 -> "Morning (8am - noon)"
                1 -> "Afternoon (noon - 5pm)"
                2 -> "Evening (5pm - 10:30pm)"
                else -> ""
            }
        }

        /**
         * Half-hour marks for each bucket. Morning is steps 16..24 of 30 minutes from midnight,
         * 08:00 to 12:00, nine marks.
         */
        fun getLocalTimesForTimeOfDay(timeOfDayIndex: Int): List<LocalTime> {
            when (timeOfDayIndex) {
                0 -> {
                    return (16..24).map { LocalTime.MIDNIGHT.plusMinutes(it * 30) }
                }
                1 -> {
                    // The base becomes midnight because withMillisOfDay(0) resets the hour set
                    // before it. So 25..34 gives 12:30 to 17:00, ten marks.
                    return (25..34).map { LocalTime.now().withHourOfDay(8).withMinuteOfHour(0).withMillisOfDay(0).withSecondOfMinute(0).plusMinutes(it * 30) }
                }
                else -> {
                    // Any index other than 0 or 1 gives 35..45 from midnight, 17:30 to 22:30,
                    // eleven marks.
                    return (35..45).map { LocalTime.now().withHourOfDay(8).withMinuteOfHour(0).withMillisOfDay(0).withSecondOfMinute(0).plusMinutes(it * 30) }
                }
            }
        }

        /**
         * Each bucket whose marks are all present shows its label on its own line, and its times
         * are removed. The remaining times follow, comma-separated. Example: all Morning marks
         * plus 14:00 gives the Morning label, a newline, then 02:00pm. 09:00 and 14:00 alone give
         * "09:00am, 02:00pm".
         */
        fun getRequestTimesFormattedWithTimesOfDay(times: List<LocalTime>): String {
            val sortedTimesCopy = mutableListOf<LocalTime>()
            sortedTimesCopy.addAll(times)
            var labelTextRequestedTimes = ""
            // Buckets are checked in order, and removeAll also drops duplicate copies of a mark.
            for (i in 0..2) {
                val timesForTimeOfDay = getLocalTimesForTimeOfDay(i)
                if (sortedTimesCopy.containsAll(timesForTimeOfDay)) {
                    if (labelTextRequestedTimes.isNotEmpty()) {
                        // A new line
                        labelTextRequestedTimes += "\n"
                    }
                    labelTextRequestedTimes += getTimeOfDayLabel(i)
                    sortedTimesCopy.removeAll(timesForTimeOfDay)
                }
            }
            if (labelTextRequestedTimes.isNotEmpty()) labelTextRequestedTimes += "\n"
            for ((index, specificTime) in sortedTimesCopy.withIndex()) {
                // No comma is added at the start or right after a newline.
                if (labelTextRequestedTimes.isNotEmpty() && labelTextRequestedTimes.last() != '\n') {
                    labelTextRequestedTimes += ", "
                }
                labelTextRequestedTimes += specificTime.toString("hh:mma").lowercase()
            }
            return labelTextRequestedTimes
        }

        /**
         * Counts each complete bucket as one and each remaining time as one. Example: all nine
         * Morning marks plus 14:00 and 15:00 gives 3.
         */
        fun getNumTimesRequested(times: List<LocalTime>): Int {
            val sortedTimesCopy = mutableListOf<LocalTime>()
            sortedTimesCopy.addAll(times)
            var count = 0
            for (i in 0..2) {
                val timesForTimeOfDay = getLocalTimesForTimeOfDay(i)
                if (sortedTimesCopy.containsAll(timesForTimeOfDay)) {
                    count++
                    sortedTimesCopy.removeAll(timesForTimeOfDay)
                }
            }
            count += sortedTimesCopy.size
            return count
        }

        /**
         * Adds up getNumTimesRequested over the booking's requested times grouped by date.
         */
        fun getTotalNumTimesRequestedForRebooking(booking: ZeelBooking): Int {
            var count = 0
            for ((_, timeSlots) in getDatesWithTimeSlots(booking)) {
                count += getNumTimesRequested(timeSlots)
            }
            return count
        }

        /**
         * Returns the label of the first complete bucket in Morning, Afternoon, Evening order.
         * Failing that, it returns the first time in input order, and null for an empty list.
         */
        fun getFirstRequestTimeFormattedWithTimesOfDay(times: List<LocalTime>): String? {
            val sortedTimesCopy = mutableListOf<LocalTime>()
            sortedTimesCopy.addAll(times)
            for (i in 0..2) {
                val timesForTimeOfDay = getLocalTimesForTimeOfDay(i)
                if (sortedTimesCopy.containsAll(timesForTimeOfDay)) {
                    return getTimeOfDayLabel(i)
                }
            }
            for (time in sortedTimesCopy) {
                return time.toString("hh:mma").lowercase()
            }
            return null
        }

        /**
         * Uses the first date group, which is the date of the first requested time because the map
         * keeps insertion order.
         */
        fun getFirstTimeRequestedForRebooking(booking: ZeelBooking): String? {
            for ((_, timeSlots) in getDatesWithTimeSlots(booking)) {
                return getFirstRequestTimeFormattedWithTimesOfDay(timeSlots)
            }
            return null
        }

        /**
         * Each requested start is converted with the booking's time zone and then grouped by local
         * date, keeping times in request order. mutableMapOf keeps the dates in the order they are
         * first seen.
         */
        fun getDatesWithTimeSlots(booking: ZeelBooking): Map<LocalDate, MutableList<LocalTime>> {
            val requestedTimes = booking.requested.map { it.start.toDateTime(booking.time.timeZone).toLocalDateTime() }
            val datesWithTimeSlots = mutableMapOf<LocalDate, MutableList<LocalTime>>()
            for (requestedTime in requestedTimes) {
                val date = requestedTime.toLocalDate()
                if (!datesWithTimeSlots.containsKey(date)) {
                    datesWithTimeSlots.put(date, mutableListOf())
                }
                datesWithTimeSlots[date]!!.add(requestedTime.toLocalTime())
            }
            return datesWithTimeSlots
        }
    }
}
