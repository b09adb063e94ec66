/*
 * Shows the cancellation policy for one booking and lets the user cancel it. Each time the screen
 * resumes, it reads the ZeelBooking from the KEY_BOOKING extra and requests the fee and policies.
 * If the server marked no policy as in effect, it picks one from the booking's status, the fee and
 * the start time. It then draws one row per policy, followed by their footnotes, into
 * listContainer. The CTA button is wired to cancel the booking and restart MainActivity in a
 * cleared task. showProgressIndicator brackets both requests and disables the CTA while one is
 * running.
 */
package com.drarolia.consumer.bookingflow

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.common.base.Strings
import com.drarolia.api.Api
import com.drarolia.api.Api2
import com.drarolia.api.ApiHandler
import com.drarolia.api.Response
import com.drarolia.consumer.MainActivity
import com.drarolia.consumer.R
import com.drarolia.consumer.data.ZeelBooking
import com.drarolia.consumer.membership.UiActivity
import java.text.NumberFormat
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.Interval

class AppointmentCancelActivity : UiActivity() {

    override fun getCtaId(): Int {
        return -1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appointment_cancel)
        findViewById<View>(R.id.toolbarContainer).findViewById<ImageView>(R.id.backButton).setOnClickListener { finish() }
        findViewById<View>(R.id.toolbarContainer).findViewById<TextView>(R.id.title).text = ""
    }

    override fun finish() {
        super.finish()
    }

    val ratingContainer = mutableMapOf<Long, ViewGroup>()

    fun addRow() {
    }

    /**
     * While the spinner is visible, the CTA button stays disabled, so the cancel request cannot be
     * sent again from a loading screen.
     */
    fun showProgressIndicator(show: Boolean) {
        if (show) {
            findViewById<ProgressBar>(R.id.progressIndicator).visibility = View.VISIBLE
        } else {
            findViewById<ProgressBar>(R.id.progressIndicator).visibility = View.GONE
        }
        findViewById<Button>(R.id.ctaButton).isEnabled = !show
    }

    companion object {

        /**
         * Callers must put the booking under this key as a Serializable ZeelBooking; onResume
         * casts it back.
         */
        val KEY_BOOKING = "booking"
    }

    /**
     * Only an exact 0.0 reads "No Charge"; any other value is US currency, for example 25.0 gives
     * "$25.00".
     */
    fun formatFee(fee: Double): String {
        return if (fee == 0.0) "No Charge" else NumberFormat.getCurrencyInstance(Locale.US).format(fee)
    }

    /**
     * This runs on every return to the screen, so it fetches again and empties listContainer first
     * to avoid duplicate rows.
     */
    override fun onResume() {
        super.onResume()
        // The extra is required; if it is missing, the non-null cast throws.
        val booking = intent.getSerializableExtra(KEY_BOOKING) as ZeelBooking
        showProgressIndicator(true)

        // Row number i (counting only drawn rows) takes rowColors[i] and an entry from each image
        // list. The image lists hold seven entries, so drawing relies on at most seven displayed
        // policies.
        val rowColors = listOf(0xff1e890a, 0xffaec176, 0xffecca60, 0xfff5806a, 0xffef0000, 0xffef0000, 0xffef0000, 0xffef0000, 0xffef0000)
        val rowImgs = listOf<Int>(R.drawable.cancel_row_thumb_0, R.drawable.cancel_row_thumb_1, R.drawable.cancel_row_thumb_2, R.drawable.cancel_row_thumb_3, R.drawable.cancel_row_thumb_4,
                                    R.drawable.cancel_row_thumb_4,
                                    R.drawable.cancel_row_thumb_4)
        val rowImgsFilled = listOf<Int>(R.drawable.cancel_row_thumb_0_filled, R.drawable.cancel_row_thumb_1_filled, R.drawable.cancel_row_thumb_2_filled,
                                        R.drawable.cancel_row_thumb_3_filled, R.drawable.cancel_row_thumb_4_filled,
                                        R.drawable.cancel_row_thumb_4_filled,
                                        R.drawable.cancel_row_thumb_4_filled)

        // Footnotes are gathered while the rows are drawn and are appended below all the rows.
        val footnotes = ArrayList<String>()

        findViewById<LinearLayout>(R.id.listContainer).removeAllViews()

        Api.cancellationFee(booking, object : ApiHandler(this@AppointmentCancelActivity) {
            override fun response(response: Response, responseBody: String) {
                val cancelable = response.cancelable
                // A missing fee counts as 0.0. This value, not the displayed one, is sent to
                // cancelBooking.
                val fee = if (cancelable.fee == null) 0.0 else cancelable.fee!!
                val creditCoversAll = cancelable.client_credit_covers_all

                // The displayed amount prefers message_fee when it is present and nonzero. For
                // example, fee 10.0 with message_fee 15.0 gives feeRaw 15.0.
                val feeRaw = if (cancelable.message_fee == null || cancelable.message_fee == 0.0) fee else cancelable.message_fee!!
                val feeStr = formatFee(feeRaw)

                var inEffectFound = false
                for (p in response.policies) {
                    if (!p.in_effect) continue
                    inEffectFound = true
                }

                // No policy marked by the server: pick one from the booking state and fee
                if (!inEffectFound) {
                    // A booking still in the request state marks the first policy, which assumes
                    // the list is not empty.
                    if (booking.status.request) {
                        response.policies[0].in_effect = true
                    }
                    // For appointments, a policy matches when its price text equals "$" plus
                    // feeRaw truncated to an int (25.5 gives "$25"). "Full Price" matches when the
                    // cancelable is full and the fee is above zero. More than one policy can be
                    // marked.
                    if (booking.status.appointment) {
                        // This local shadows the outer flag, which stays false from here on.
                        var inEffectFound = false
                        for (p in response.policies) {
                            if (p.price == null) continue
                            if (p.price == "$" + feeRaw.toInt()) {
                                p.in_effect = true
                                inEffectFound = true
                            }
                            if (p.price == "Full Price" && cancelable.full && feeRaw > 0) {
                                p.in_effect = true
                                inEffectFound = true
                            }
                        }
                        if (!inEffectFound) {
                            // A zero fee with the start at least 240 minutes away marks the second
                            // policy. For example, a start five hours out gives 300 minutes, which
                            // is 240 or more, so policies[1] is marked.
                            if (feeRaw == 0.0) {
                                if (booking.startDate().isAfterNow) {
                                    val start = booking.startDate()
                                    val now = DateTime.now()
                                    val duration = Interval(now, start).toDuration()
                                    if (duration.standardMinutes >= 240) {
                                        response.policies[1].in_effect = true
                                        inEffectFound = true
                                    }
                                }
                            }
                        }
                        // If nothing else matched, the first policy is the default.
                        if (!inEffectFound) {
                            response.policies[0].in_effect = true
                        }
                    }
                }

                // i advances only for drawn rows, so skipping "Appointment starting" keeps colors
                // and images contiguous.
                var i = 0
                for (p in response.policies) {
                    if (p.description == "Appointment starting") continue
                    val row = layoutInflater.inflate(R.layout.cancellation_row, null)
                    var visibility: Int
                    // With no price, the row shows only its description and hides the second line.
                    if (!Strings.isNullOrEmpty(p.price)) {
                        row.findViewById<TextView>(R.id.line1).text = p.description
                        row.findViewById<TextView>(R.id.line2).text = p.price
                    } else {
                        row.findViewById<TextView>(R.id.line1).text = p.description
                        row.findViewById<TextView>(R.id.line2).visibility = View.GONE
                    }
                    row.findViewById<View>(R.id.part1).setBackgroundColor(rowColors[i].toInt())
                    // An in-effect row gets the filled image, a visible check mark and the medium
                    // font; other rows get the plain image and the regular font.
                    row.findViewById<View>(R.id.part2).setBackgroundResource(if (p.in_effect) rowImgsFilled[i] else rowImgs[i])
                    visibility = View.GONE
                    if (p.in_effect) visibility = View.VISIBLE
                    row.findViewById<ImageView>(R.id.checkMark).visibility = visibility
                    row.findViewById<TextView>(R.id.line1).typeface = Typeface.createFromAsset(assets, if (p.in_effect) "fonts/hkgrotesk_medium.otf" else "fonts/hkgrotesk_regular.otf")
                    findViewById<LinearLayout>(R.id.listContainer).addView(row)
                    i++
                    if (Strings.isNullOrEmpty(p.footnote)) continue
                    footnotes.add(p.footnote)
                }

                for (footnote in footnotes) {
                    val footnoteRow = layoutInflater.inflate(R.layout.cancellation_footnote_row, null)
                    footnoteRow.findViewById<TextView>(R.id.footnoteText).text = footnote
                    findViewById<LinearLayout>(R.id.listContainer).addView(footnoteRow)
                }

                // A zero fee reads "Cancel Appointment for No Charge".
                findViewById<Button>(R.id.ctaButton).text = "Cancel Appointment for " + feeStr

                val ctaButton = findViewById<Button>(R.id.ctaButton)
                // The listener is attached only after the fee is known, so it captures that fee.
                ctaButton.setOnClickListener {
                    showProgressIndicator(true)

                    Api2.cancelBooking(booking, fee, object : ApiHandler(this@AppointmentCancelActivity) {
                        override fun response(response: Response, responseBody: String) {
                            val i = Intent(this@AppointmentCancelActivity, MainActivity::class.java)
                            // CLEAR_TASK with NEW_TASK makes MainActivity the only activity left,
                            // so back cannot return to the cancelled booking.
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(i)
                        }

                        override fun onFinished() {
                            showProgressIndicator(false)
                        }

                        override fun isSimpleRequest(): Boolean {
                            return true
                        }

                        override fun updateBookingsFromResponse(): Boolean {
                            return true
                        }
                    })
                }
            }

            // This hides the spinner once the fee request ends; the cancel request's own
            // onFinished does the same for the second request.
            override fun onFinished() {
                showProgressIndicator(false)
            }

            override fun isSimpleRequest(): Boolean {
                return true
            }
        })
    }
}
