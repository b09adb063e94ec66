/*
 * Builds a horizontally scrolling row of round day items and shows a month label that follows the
 * scroll position. Callers add dates with addDays, which inflates one item per date, styles it,
 * and records it in parallel lists of views, dates and month boundaries. The scroll listener set
 * up in init reads those boundary lists and reports month names through setMonthLabel. Tapping an
 * item updates selectedIndex and forwards the date to onDateSelected, while refresh restyles every
 * item after selectedDays changes.
 */
package com.drarolia.consumer.components

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.drarolia.consumer.R
import org.joda.time.LocalDate
import java.util.Locale

class WeekDaySelector : LinearLayout {

    var selectedDate: LocalDate? = null
        private set
    /**
     * Stays -1 until an item is tapped, then holds that item's position within the list passed to
     * the addDays call that created it.
     */
    var selectedIndex = -1

    /**
     * dayItems and dayDates are appended together in addDays, so index i in one always matches
     * index i in the other, and refresh depends on that pairing.
     */
    val dayItems = mutableListOf<View>()
    /**
     * Parallel to monthStartItemMonth: entry i is the last day item of a month, and the same index
     * there holds the name of the month after it.
     */
    val monthStartItemView = mutableListOf<View>()
    val monthStartItemMonth = mutableListOf<String>()
    val dayDates = mutableListOf<LocalDate>()

    var prevScroll = 0

    var onDateSelected: (LocalDate) -> Unit = {}
    /**
     * Dates drawn with the preselected background; call refresh after changing this list so
     * existing items pick it up.
     */
    var selectedDays: MutableList<LocalDate> = mutableListOf()
    var setMonthLabel: (String) -> Unit = {}

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
    ) : super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    /**
     * Chooses the preselected or plain circle background by membership in selectedDays, then
     * resets the text colour and fonts, so it can be reapplied to an item at any time.
     */
    fun setStyleForCircle(v: View, date: LocalDate) {
        v.findViewById<ViewGroup>(R.id.container).setBackgroundResource(
            if (selectedDays.contains(date)) {
                R.drawable.round_day_item_weekday_preselected
            } else {
                R.drawable.round_day_item_weekday
            },
        )
        v.findViewById<TextView>(R.id.value).apply {
            setTextColor(context.resources.getColor(R.color.midnight))

            typeface = Typeface.createFromAsset(context.assets, "fonts/hkgrotesk_regular.otf")
        }
        v.findViewById<TextView>(R.id.labelBottom)
            .apply {
            typeface = Typeface.createFromAsset(context.assets, "fonts/hkgrotesk_regular.otf")
            }
    }

    fun refresh() {
        dayDates.forEachIndexed { i, date ->
            setStyleForCircle(dayItems[i], date)
        }
    }

    fun addDays(days: List<LocalDate>) {
        // days must not be empty, because days[0] is read to set the starting month label.
        setMonthLabel(days[0].monthOfYear().getAsText(Locale.ENGLISH))
        days.forEachIndexed { i, d ->
            val v = View.inflate(context, R.layout.round_day_item_weekday_layout, null)
            setStyleForCircle(v, d)

            v.setOnClickListener {
                selectedIndex = i
                onDateSelected(d)
            }

            v.findViewById<TextView>(R.id.value).text =
                d.dayOfMonth().getAsShortText(Locale.ENGLISH)
            v.findViewById<TextView>(R.id.labelBottom).text =
                d.dayOfWeek().getAsShortText(Locale.ENGLISH)
            // Both day checks compare against the date when addDays runs, so the Today and
            // Tomorrow labels are not updated later.
            if (d == LocalDate.now()) {
                v.findViewById<TextView>(R.id.labelTop).text = "Today"
                v.findViewById<TextView>(R.id.labelTop).typeface =
                    Typeface.createFromAsset(context.assets, "fonts/hkgrotest_semibold.otf")
            }
            if (d == LocalDate.now().plusDays(1)) {
                v.findViewById<TextView>(R.id.labelTop).text = "Tomorrow"
                v.findViewById<TextView>(R.id.labelTop).typeface =
                    Typeface.createFromAsset(context.assets, "fonts/hkgrotesk_regular.otf")
            }
            findViewById<LinearLayout>(R.id.container).addView(v)

            // After each item comes a spacer 8dp wide and 10 pixels high.
            val view = View(context)
            val width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                8f,
                resources.displayMetrics
            ).toInt()
            view.layoutParams = LayoutParams(width, 10)
            findViewById<LinearLayout>(R.id.container).addView(view)

            dayItems.add(v)
            dayDates.add(d)

            // Remember the last day of each month and the name of the month that follows it
            if (i < days.size - 1 && d.monthOfYear != days[i + 1].monthOfYear) {
                monthStartItemView.add(v)
                monthStartItemMonth.add(days[i + 1].monthOfYear().getAsText(Locale.ENGLISH))
            }
        }
    }

    fun init(context: Context, attrs: AttributeSet? = null) {
        inflate(context, R.layout.week_day_selector, this)

        val scrollView = findViewById<CustomHorizontalScrollView>(R.id.horizontalScrollView)
        // Updates the month label to match the month boundary visible at the current scroll offset
        scrollView.setScrollListener { x ->
            monthStartItemView.forEachIndexed { i, v ->
                if (v.right - x < 0) {
                    setMonthLabel(monthStartItemMonth[i])
                }
                // A boundary item whose right edge lies within the visible width sets the label to
                // the month before it. For example, with dates from Jan 30 to Feb 3, the Jan 31
                // item has right 200. At x = 100 the label is January, taken from dayDates[0]. At
                // x = 250, 200 - 250 is negative, so the branch above sets February.
                if (v.right - x > 0 && v.right - x < width) {
                    if (i - 1 == -1) {
                        setMonthLabel(
                            dayDates[0].monthOfYear().getAsText(Locale.ENGLISH)
                        )
                    } else {
                        setMonthLabel(monthStartItemMonth[i - 1])
                    }
                }
            }
            prevScroll = x
        }
    }

}
