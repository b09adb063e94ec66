/*
 * onResume starts a fresh load each time; showBookings empties the main container and fills it
 * again, so repeated visits never stack rows. addSection writes one status line per booking above
 * its details and opens the details screen with the booking as an extra. The companion's
 * predicates decide both which section a booking lands in and its status text, and its star and
 * avatar helpers are companion functions that need no instance of this screen.
 */
package com.drarolia.consumer.bookingflow

import android.content.Intent
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.drarolia.api.Api
import com.drarolia.api.ApiHandler
import com.drarolia.api.Response
import com.drarolia.consumer.R
import com.drarolia.consumer.data.GenderPreference
import com.drarolia.consumer.data.ZeelAppointment
import com.drarolia.consumer.data.ZeelBooking
import com.drarolia.consumer.data.ZeelTherapist
import com.drarolia.consumer.membership.GenericScreenActivity

/**
 * The member's bookings: upcoming ones (confirmed, then pending requests) and then past ones
 * (completed, canceled or lapsed). A tap opens AppointmentDetailsActivity. The rows are built
 * here, in the generic screen's main container.
 */
class AppointmentsActivity : GenericScreenActivity() {

    override fun getScreenTitle(): String = "Appointments"

    /**
     * Reloads on every visit, so a booking canceled or rated from its details shows its new state.
     */
    override fun onResume() {
        super.onResume()
        setFooterVisibility(false)
        showProgressIndicator(true)
        Api.getBookings(object : ApiHandler(this) {
            override fun isSimpleRequest(): Boolean = true

            override fun response(response: Response?, responseBody: String?) {
                // A null response or a null bookings list is shown as no bookings.
                showBookings(response?.bookings ?: listOf())
            }

            override fun onFinished() {
                super.onFinished()
                showProgressIndicator(false)
            }
        })
    }

    private fun showBookings(bookings: List<ZeelBooking>) {
        findViewById<LinearLayout>(R.id.mainLayoutContainer).removeAllViews()
        // Upcoming: neither completed nor canceled, and either taken by a therapist or still open.
        // Past takes everything else, so a booking appears in one section only.
        val upcoming = bookings.filter { !it.isCompleted && !it.isCanceled && (it.isBooked || it.isAvailable) }
        val confirmed = upcoming.filter { isConfirmed(it) }
        val past = bookings - upcoming.toSet()
        // Confirmed bookings first, then the remaining upcoming ones in their server order; e.g.
        // upcoming [open A, booked B] shows B then A.
        addSection("Upcoming", confirmed + (upcoming - confirmed.toSet()))
        addSection("Past", past)
        // Checked on the whole list, so the message shows only when both sections were empty.
        if (bookings.isEmpty()) {
            addToMainContainer(rowText("You have no appointments yet."))
        }
    }

    private fun addSection(title: String, bookings: List<ZeelBooking>) {
        if (bookings.isEmpty()) return
        addToMainContainer(rowText(title).also { it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f) })
        for (booking in bookings) {
            booking.updateTimeZone()
            // Inside Upcoming only Confirmed and Pending request can occur, since both other tests
            // fail there and an unbooked upcoming booking is available; Not booked shows only in
            // Past, for a booking that is neither completed, canceled, booked nor available.
            val status = when {
                booking.isCanceled -> "Canceled"
                booking.isCompleted -> "Completed"
                isConfirmed(booking) -> "Confirmed"
                isRequest(booking) -> "Pending request"
                else -> "Not booked"
            }
            val row = rowText(status + "\n" + booking.getBookingDetails(false).trim())
            row.setOnClickListener {
                val intent = Intent(this, AppointmentDetailsActivity::class.java)
                // The booking goes as an extra, so the details screen works on its own copy and
                // this list learns of changes only through the reload in onResume.
                intent.putExtra(AppointmentDetailsActivity.KEY_BOOKING, booking)
                startActivity(intent)
            }
            addToMainContainer(row)
        }
    }

    private fun rowText(text: String): TextView {
        // 12dp in pixels, truncated: at a density of 2 that is 24 pixels on every side.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics).toInt()
        return TextView(this).also {
            it.text = text
            it.setPadding(padding, padding, padding, padding)
        }
    }

    companion object {
        /**
         * A therapist has the booking (it is an appointment) and it was not canceled; completed
         * bookings stay confirmed.
         */
        fun isConfirmed(booking: ZeelBooking): Boolean = booking.isBooked && !booking.isCanceled

        /**
         * Still open to therapists: not yet an appointment and not canceled.
         */
        fun isRequest(booking: ZeelBooking): Boolean =
            !booking.isBooked && !booking.isCanceled && booking.isAvailable

        /**
         * Shows rating stars (0 to 5) in a rating row: its ImageView children in order, or five
         * added when it has none. Filled stars are orange and the rest grey, as in RateButtons.
         */
        fun setRating(view: View, rating: Int) {
            val row = view as ViewGroup
            // Only direct ImageView children count, in order, so other views in the row are left
            // alone.
            var stars = (0 until row.childCount).map { row.getChildAt(it) }.filterIsInstance<ImageView>()
            if (stars.isEmpty()) {
                // Five new stars are added only to a row with none; a row with three ImageViews
                // keeps three.
                stars = List(5) { ImageView(row.context).also { row.addView(it) } }
            }
            stars.forEachIndexed { index, star ->
                val filled = index < rating
                star.setImageResource(if (filled) R.drawable.star_filled else R.drawable.star)
                star.setColorFilter(row.resources.getColor(if (filled) R.color.zeel_orange else R.color.grey6))
            }
        }

        /**
         * The generic avatar for a therapist without a photo, by the therapist's sex ("m", "f").
         */
        fun setAvatarBasedOnGender(image: ImageView, therapist: ZeelTherapist) {
            image.setImageResource(
                when (therapist.sex) {
                    "m" -> R.drawable.male_3x
                    "f" -> R.drawable.female_3x
                    else -> R.drawable.neutral_3x
                }
            )
        }

        /**
         * The generic avatar for an appointment with no therapist yet, by its gender preference.
         */
        fun setAvatarBasedOnGender(image: ImageView, appointment: ZeelAppointment) {
            image.setImageResource(
                when (appointment.genderPreference) {
                    GenderPreference.Male -> R.drawable.male_3x
                    GenderPreference.Female -> R.drawable.female_3x
                    else -> R.drawable.neutral_3x
                }
            )
        }
    }
}
