/*
 * Builds one month of the booking calendar as a grid of week rows running Sunday to Saturday,
 * padded with days from the neighbouring months. The month comes from the fragment arguments, and
 * the selectable days are the keys of the host activity's datesWithTimeSlots. Tapping one of those
 * days calls the host's onCalendarDayAdded. Other days are greyed out, and today, tomorrow and the
 * two days just outside the month get a small label.
 */
package com.drarolia.consumer.bookingflow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.drarolia.consumer.R
import org.joda.time.Days
import org.joda.time.LocalDate

class RequestTimePageFragment() : Fragment() {
    // The month travels in the arguments and the parent is the host activity, so the framework can
    // re-create the page after a rotation or a restore.
    constructor(currentMonth: LocalDate) : this() {
        arguments = Bundle().apply { putSerializable(KEY_MONTH, currentMonth) }
    }

    /**
     * The cast throws ClassCastException if the host is any other activity; it is evaluated on
     * each read, so it only works while the fragment is attached.
     */
    val parent get() = requireActivity() as RequestTimeWithActivity
    /**
     * requireArguments throws if the fragment was made with the no-argument constructor and no
     * arguments were set.
     */
    val currentMonth get() = requireArguments().getSerializable(KEY_MONTH) as LocalDate

    companion object {
        val KEY_THERAPIST = "therapist"
        val KEY_MONTH = "month"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val mainView = inflater.inflate(R.layout.month_view_fragment, null)
        // 1. Number of days in the displayed month
        val monthStart = currentMonth.withDayOfMonth(1)
        val nextMonthStart = currentMonth.plusMonths(1).withDayOfMonth(1)
        // Counting from the first of this month to the first of the next gives the month length,
        // e.g. 30 for a 30-day month and 29 for a leap February.
        val daysInMonth = Days.daysBetween(monthStart, nextMonthStart).days

        // 2. Month boundaries
        val firstDayOfMonth = currentMonth.withDayOfMonth(1)
        val lastDayOfMonth = currentMonth.withDayOfMonth(daysInMonth)

        // 3. Grid boundaries: back to a Sunday and forward to a Saturday, filling in days outside the month
        val startDate = firstDayOfMonth.minusDays(firstDayOfMonth.dayOfWeek % 7)
        // Moves forward to a Saturday after the last day, e.g. a Wednesday (3) gives 7 - 4 % 7 = 3
        // days ahead.
        val endDate = lastDayOfMonth.plusDays(7 - (lastDayOfMonth.dayOfWeek + 1) % 7)

        // Each cell tests membership in this list by LocalDate equality.
        val availableDates = parent.datesWithTimeSlots.keys.toList()

        var currentRow: ViewGroup? = null
        var currentRowNum = -1
        var dayIndex = 0
        while(true) {
            val currentDay = startDate.plusDays(dayIndex)
            // Cells are filled strictly in order, so every seven indexes start a new week;
            // currentRowNum trails it, and a row is inflated the first time a week number appears.
            val thisWeekOfTheMonth = (dayIndex / 7)

            // only dates with time slots can be selected
            val isAvailableDate = availableDates.contains(currentDay)

            if (thisWeekOfTheMonth > currentRowNum) {
                currentRowNum++
                currentRow = layoutInflater.inflate(R.layout.month_calendar_row, null) as ViewGroup
                mainView.findViewById<LinearLayout>(R.id.rowsContainer).addView(currentRow)
            }

            // Each row layout holds seven cells, day0 to day6, one per weekday starting from
            // Sunday.
            val dayViewContainer = when (dayIndex % 7) {
                0 -> currentRow!!.findViewById<View>(R.id.day0)
                1 -> currentRow!!.findViewById<View>(R.id.day1)
                2 -> currentRow!!.findViewById<View>(R.id.day2)
                3 -> currentRow!!.findViewById<View>(R.id.day3)
                4 -> currentRow!!.findViewById<View>(R.id.day4)
                5 -> currentRow!!.findViewById<View>(R.id.day5)
                else -> currentRow!!.findViewById<View>(R.id.day6)
            }
            // The listener captures this iteration's date and availability, so taps on greyed days
            // do nothing.
            dayViewContainer.setOnClickListener { if (isAvailableDate) parent.onCalendarDayAdded(currentDay) }

            // labels for today, tomorrow and the days bordering the month
            dayViewContainer.findViewById<TextView>(R.id.dayValue).setText(currentDay.dayOfMonth().asText)
            if (currentDay == LocalDate.now()) {
                dayViewContainer.findViewById<TextView>(R.id.dayLabel).setVisibility(View.VISIBLE)
                dayViewContainer.findViewById<TextView>(R.id.dayLabel).setText("Today")
            }
            if (currentDay == LocalDate.now().plusDays(1)) {
                dayViewContainer.findViewById<TextView>(R.id.dayLabel).setVisibility(View.VISIBLE)
                dayViewContainer.findViewById<TextView>(R.id.dayLabel).setText("Tomorrow")
            }
            // These checks run in order, so a month label replaces "Today" or "Tomorrow" when both
            // apply to the same cell.
            if (currentDay == lastDayOfMonth.plusDays(1)) {
                dayViewContainer.findViewById<TextView>(R.id.dayLabel).setVisibility(View.VISIBLE)
                dayViewContainer.findViewById<TextView>(R.id.dayLabel).setText(currentDay.toString("MMM"))
            }
            if (currentDay == firstDayOfMonth.minusDays(1)) {
                dayViewContainer.findViewById<TextView>(R.id.dayLabel).setVisibility(View.VISIBLE)
                dayViewContainer.findViewById<TextView>(R.id.dayLabel).setText(currentDay.toString("MMM"))
            }
            if (!isAvailableDate) {
                dayViewContainer.findViewById<TextView>(R.id.dayValue).setTextColor(resources.getColor(R.color.gray_1))
                dayViewContainer.findViewById<TextView>(R.id.dayLabel).setTextColor(resources.getColor(R.color.gray_1))
            }

            // The index advances before the end test, and the loop stops right after the endDate
            // cell is drawn, since startDate and endDate are whole days apart.
            dayIndex++
            if (currentDay == endDate) {
                break;
            }
        }


        return mainView
    }


}
