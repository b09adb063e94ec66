/*
 * Builds a horizontal strip of tappable day circles under a month label. addDays inflates one item
 * per date, each followed by a spacer, and stores views and dates in parallel lists. selectDate
 * restyles every item and reports the date through onDateSelected. A scroll listener uses the
 * recorded month-boundary items to keep the month label in step with the visible days.
 * datesAllowedForRebooking switches the styling into a mode that marks which dates are open.
 */
package com.drarolia.consumer.components

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.drarolia.consumer.R
import kotlinx.android.synthetic.main.days_selector.view.*
import org.joda.time.LocalDate
import java.util.Locale

class DaysSelector : LinearLayout {
    /**
     * Changed only by tapping an item; selectDate and selectFirstDay leave it unchanged.
     */
    var selectedIndex = -1
    val dayItems = mutableListOf<View>()
    /**
     * Holds the last day item of each month that is followed by another month, with the name of
     * that next month at the same index in monthStartItemMonth.
     */
    val monthStartItemView = mutableListOf<View>()
    val monthStartItemMonth = mutableListOf<String>()

    constructor(context: Context) : super(context){
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context, attrs)
    }

    fun selectFirstDay() {
        if (dayDates.size > 0) {
            selectDate(dayDates[0])
        }
    }

    var selectedDate: LocalDate? = null
        private set

    val dayDates = mutableListOf<LocalDate>()
    /**
     * Any date in the list is restyled as selected; for a date not in the list, no item is
     * highlighted, but selectedDate is still set and the callback still fires.
     */
    fun selectDate(date: LocalDate) {
        for (index in dayDates.indices) {
            setStyleForCircle(dayItems[index], dayDates[index] == date, dayDates[index])
        }
        selectedDate = date
        onDateSelected(date)
    }


    /**
     * Without a rebooking list, only selection changes the background. With one, unselected dates
     * show as available if they are in the list, with a separate unavailable look for today.
     */
    fun setStyleForCircle(v: View, selected: Boolean, date: LocalDate){
        if(datesAllowedForRebooking == null) {
            v.findViewById<ViewGroup>(R.id.container).setBackgroundResource(if (selected) R.drawable.round_day_item_selected else R.drawable.round_day_item)
        }else {
            val avilableForRebooking = datesAllowedForRebooking!!.contains(date)
            v.findViewById<ViewGroup>(R.id.container).setBackgroundResource(
                if (selected) R.drawable.round_day_item_selected else
                    (
                            if (avilableForRebooking) R.drawable.round_day_item_available_for_rebooking else
                                if (date == LocalDate.now()) R.drawable.round_day_item_unavailable_first else R.drawable.round_day_item_unavailable
                            )
            )
        }

        v.findViewById<TextView>(R.id.value).setTextColor(resources.getColor(if (selected) R.color.white else R.color.grey6))
        v.findViewById<TextView>(R.id.value).setTypeface(Typeface.createFromAsset(context.assets,
            if (selected) "fonts/hkgrotest_semibold.otf" else "fonts/hkgrotesk_regular.otf"))
        v.findViewById<TextView>(R.id.labelBottom).setTypeface(Typeface.createFromAsset(context.assets,
            if (selected) "fonts/hkgrotest_semibold.otf" else "fonts/hkgrotesk_regular.otf"))


        // In rebooking mode this replaces the grey6 colour set above: white if selected, grey5 for
        // today, otherwise black.
        if( datesAllowedForRebooking != null) {
            val avilableForRebooking = datesAllowedForRebooking!!.contains(date)
            v.findViewById<TextView>(R.id.value).setTextColor(
                if (selected) resources.getColor(R.color.white) else if (date == LocalDate.now()) resources.getColor(R.color.grey5) else
                    Color.BLACK
            )
        }
    }


    /**
     * Read each time an item is styled, so it should be set before addDays; a later change only
     * shows after the next selectDate.
     */
    var datesAllowedForRebooking: List<LocalDate>? = null
    fun addDays(days: List<LocalDate>) {
        // The list must not be empty, and the label starts with the first date's month.
        monthLabel.text = days[0].monthOfYear().getAsText(Locale.ENGLISH)
        for ((i, date) in days.withIndex()) {
            val v = inflate(context, R.layout.round_day_item_layout, null)
            setStyleForCircle(v, false, date)
            v.setOnClickListener {
                selectedIndex = i
                // selectDate already calls onDateSelected.
                selectDate(date)
            }
            v.findViewById<TextView>(R.id.value).text = date.dayOfMonth().getAsShortText(Locale.ENGLISH)
            v.findViewById<TextView>(R.id.labelBottom).text = date.dayOfWeek().getAsShortText(Locale.ENGLISH)


            // Compared with the current date at the time addDays runs, not when the view is drawn.
            if(date == LocalDate.now()){
                v.findViewById<TextView>(R.id.labelTop).text = "Today"
                v.findViewById<TextView>(R.id.labelTop).setTypeface(Typeface.createFromAsset(context.assets, "fonts/hkgrotest_semibold.otf"))
            }

            if(date == LocalDate.now().plusDays(1)){
                v.findViewById<TextView>(R.id.labelTop).text = "Tomorrow"
                v.findViewById<TextView>(R.id.labelTop).setTypeface(Typeface.createFromAsset(context.assets, "fonts/hkgrotesk_regular.otf"))
            }

            container.addView(v)

            //add spacer view
            val v1 = View(context)
            val pixelDensity = getResources().getDisplayMetrics()
            // 8dp is converted to pixels for the spacer width; the height is a fixed 10 pixels.
            val viewpadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8F, pixelDensity)
            var params = LayoutParams(viewpadding.toInt(), 10)
            v1.setLayoutParams(params)
            container.addView(v1)

            dayItems.add(v)
            dayDates.add(date)

            // For Jan 30 to Feb 2, Jan 31 is recorded together with "February".
            if (i < days.size - 1 && date.monthOfYear != days[i+1].monthOfYear) {
                monthStartItemView.add(v)
                monthStartItemMonth.add(days[i+1].monthOfYear().getAsText(Locale.ENGLISH))
            }
        }
    }

    var onDateSelected : ((date: LocalDate)->Unit) = { _-> }

    var prevScroll = 0
    fun init(context: Context, attrs: AttributeSet? = null) {
        inflate(context, R.layout.days_selector, this)

        // The argument is the scroll offset. If a boundary item's right edge has scrolled off to
        // the left, the label shows the next month. If the edge is still visible, it shows that
        // item's own month. For example, with the edge at 300, an offset of 350 gives February,
        // and an offset of 100 with a width of 400 gives January. Later boundaries override
        // earlier ones.
        horizontalScrollView.setScrollListener {
            for ((i, v) in monthStartItemView.withIndex()) {
                if (v.right - it < 0) {
                    monthLabel.text = monthStartItemMonth[i]
                }
                if (v.right - it > 0 && v.right - it < width) {
                    if (i-1 == -1) {
                        monthLabel.text = dayDates[0].monthOfYear().getAsText(Locale.ENGLISH)
                    } else {
                        monthLabel.text = monthStartItemMonth[i - 1]
                    }
                }
            }
            prevScroll = it
        }
    }
}
