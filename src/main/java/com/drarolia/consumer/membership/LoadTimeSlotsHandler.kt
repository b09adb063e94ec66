/*
 * Handles the time-slot response by turning the raw dates into date slots, loading them into the
 * day selector and selecting its first day, then setting up the rebooking tab. For couples orders
 * the tab shows a not-available notice with a button back to HowManyPeopleActivity. Otherwise it
 * shows a progress indicator and asks for rebooking providers, whose handler later reveals the
 * rows. onFinished then shows the main layout and hides the progress.
 */
package com.drarolia.consumer.membership

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.google.gson.Gson
import com.drarolia.api.Api2
import com.drarolia.api.ApiHandler
import com.drarolia.api.Message
import com.drarolia.api.NewDateSlot
import com.drarolia.api.Response
import com.drarolia.consumer.R
import com.drarolia.consumer.bookingflow.BookingFlowProcessTracker
import com.drarolia.consumer.bookingflow.HowManyPeopleActivity
import com.drarolia.consumer.components.DaysSelector
import com.drarolia.consumer.data.ZeelOrderType

import org.joda.time.LocalDate

/**
 * Fills the day and time selectors from the available time slots
 * and starts loading the rebooking therapists.
 */
class LoadTimeSlotsHandler(private val activity: TimeDatePickerActivity) : ApiHandler(activity) {
    override fun response(response: Response, responseBody: String) {
        val gson = Gson()
        val dates = response.dates
        // Each element of dates is turned back into a string and parsed by Gson into a
        // NewDateSlot, keeping the order received.
        val newDateSlots = java.util.ArrayList<NewDateSlot>()
        (dates as List<*>).forEach { newDateSlots.add(gson.fromJson(it.toString(), NewDateSlot::class.java)) }

        // Copies each day's year, month and day into every one of its time slots.
        newDateSlots.forEach { i ->
            i.times.forEach { timeSlot ->
                timeSlot.setYearMonthDay(i._year(), i._month(), i._day())
            }
        }

        // Stored on the companion, so it replaces whatever an earlier response left there and is
        // visible beyond this activity instance.
        TimeDatePickerActivity.availabilitySlots = newDateSlots.toMutableList()

        // Attached before the days are added and the first day selected, so if that selection
        // fires onDateSelected it reaches this handler with the new slots.
        activity.bookyAnyTherapistTabView.findViewById<DaysSelector>(R.id.daySelector)
                .onDateSelected = DaySelectedHandler(activity, newDateSlots, response)

        val daysForSelector = ArrayList<LocalDate>()
        newDateSlots.forEach { daysForSelector.add(it.localDate) }
        activity.bookyAnyTherapistTabView.findViewById<DaysSelector>(R.id.daySelector).addDays(daysForSelector)
        activity.bookyAnyTherapistTabView.findViewById<DaysSelector>(R.id.daySelector).selectFirstDay()

        // Hidden up front; only the non-couples branch shows it again.
        activity.rebookTherapistTabView.findViewById<LinearLayout>(R.id.subContainer).visibility = View.GONE

        // A missing order gives a null type and falls through to the else branch.
        if (BookingFlowProcessTracker.getOrder()?.type == ZeelOrderType.COUPLES) {
            //Couples massages are not available with specific provider booking
            activity.showProgress(false)
            activity.rebookTherapistTabView.findViewById<ProgressBar>(R.id.progressIndicator).visibility = View.GONE
            activity.rebookTherapistTabView.findViewById<LinearLayout>(R.id.subContainer).visibility = View.GONE
            activity.getLayoutInflater().inflate(
                R.layout.rebook_not_available_for_couples,
                activity.rebookTherapistTabView.findViewById<LinearLayout>(R.id.mainContainer))
            activity.rebookTherapistTabView.findViewById<View>(R.id.changeMassageTypeButton)
                .setOnClickListener {
                    val intent = Intent(activity, HowManyPeopleActivity::class.java)
                    // These flags return to an existing HowManyPeopleActivity in the back stack,
                    // removing the screens above it, instead of stacking a new copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    activity.startActivity(intent)
                }
        } else {
            activity.rebookTherapistTabView.findViewById<LinearLayout>(R.id.subContainer).visibility = View.VISIBLE
            activity.rebookTherapistTabView.findViewById<LinearLayout>(R.id.mainContainer).visibility = View.GONE
            // The progress indicator and the hidden main container are reversed in
            // RebookingProvidersHandler.onFinished once the provider request ends.
            activity.rebookTherapistTabView.findViewById<ProgressBar>(R.id.progressIndicator).visibility = View.VISIBLE
            Api2.getRebookingProviderAvailabilities(BookingFlowProcessTracker.getOrder(),
                RebookingProvidersHandler(activity))
            // These refreshes run right away, before the provider response arrives, so they work
            // from whatever rebookingData already holds.
            activity.refreshRebookingRows()
            activity.refreshFilterPills()
        }

        // Runs in both branches, after the first day has been selected.
        activity.setTimeStr()
    }

    override fun onFinished() {
        activity.showMainLayout(true)
        activity.showProgress(false)
    }

    override fun apiError(message: Message, response: retrofit.client.Response) {
        super.apiError(message, response)
    }

    override fun onApiCallFailure(throwable: Throwable) {
        super.onApiCallFailure(throwable)
    }

    override fun isSimpleRequest(): Boolean = true

}
