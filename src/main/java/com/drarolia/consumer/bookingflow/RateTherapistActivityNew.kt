package com.drarolia.consumer.bookingflow

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.util.TypedValue
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.drarolia.api.Api
import com.drarolia.api.ApiHandler
import com.drarolia.api.Response
import com.drarolia.consumer.MainActivitySimple
import com.drarolia.consumer.R
import com.drarolia.consumer.data.ProviderPriority
import com.drarolia.consumer.data.ZeelAppointment
import com.drarolia.consumer.data.ZeelTherapist
import com.drarolia.consumer.data.ZeelTherapistReview
import com.drarolia.consumer.ui.RateButtons
import com.drarolia.consumer.util.RoundedTransformation
import com.drarolia.preferences.Storage
import org.joda.time.DateTime
import org.joda.time.LocalDate

/**
 * Lets the user rate a past appointment's therapist and set a booking preference. Requires a
 * ZeelAppointment serializable extra with a non-null therapist.
 */
class RateTherapistActivityNew : MainActivitySimple() {

    companion object {
        val KEY_APPOINTMENT = "appointment"
    }

    private var mRateButtons: RateButtons? = null
    private var mSubmit: Button? = null
    private var mNotes: EditText? = null
    private var mCheckboxes: View? = null

    var rating: Int = 0
    private var mAppointment: ZeelAppointment? = null
    var therapist: ZeelTherapist? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_rate_therapist)

        // The cast and the !! below throw if the extra is missing.
        mAppointment = intent.getSerializableExtra(KEY_APPOINTMENT) as ZeelAppointment
        therapist = mAppointment!!.therapist

        mSubmit = findViewById<View>(R.id.submit_review) as Button
        mSubmit?.setOnClickListener({ rateTherapist() })

        mNotes = findViewById<View>(R.id.review_text) as EditText

        val therapistAvatar = findViewById<View>(R.id.therapist_avatar) as ImageView
        val therapistName = findViewById<View>(R.id.therapist_name) as TextView
        val therapistTime = findViewById<View>(R.id.appointment_time) as TextView
        val rateInstructions = findViewById<View>(R.id.instructions_rate) as TextView
        val priorityInstructions = findViewById<View>(R.id.instructions_preference) as TextView

        // 60 dp, so on a 2.0 density screen it is 120 px. Used for both the size and the rounding
        // of the avatar.
        val avatarSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, resources.displayMetrics).toInt()

        Picasso.with(this)
                .load(mAppointment?.therapist?.avatar?.ifEmpty { null })
                .resize(avatarSizePx, avatarSizePx)
                .transform(RoundedTransformation(avatarSizePx, 0))
                .into(therapistAvatar)

        therapistName.text = mAppointment?.therapist?.fullName

        val time = mAppointment!!.startDate()
        therapistTime.text = formatDate(time)

        rateInstructions.text = getResources().getString(R.string.instructions_rate, therapist?.fname)
        priorityInstructions.text = getResources().getString(R.string.instructions_preference, therapist?.fname)

        mCheckboxes = findViewById(R.id.checkboxes)
        // The issue checkboxes start hidden until a rating of 3 or lower is chosen.
        mCheckboxes?.visibility = View.GONE

        mRateButtons = findViewById<View>(R.id.rate) as RateButtons
        mRateButtons!!.setOnValueChangedListener(object : RateButtons.OnValueChangeListener {

            override fun onValueChange(rating: Int) {
                this@RateTherapistActivityNew.rating = rating
                updateRating(rating)
            }

        })

        setPriorityLevel()
    }

    private fun setPriorityLevel() {
        // Preselects "prioritize" only when the therapist is already at PRIORITY level. Otherwise
        // the layout's default radio selection stands.
        if (ProviderPriority.PRIORITY.value == therapist!!.member_entourage_level) {
            (findViewById<View>(R.id.priority_prioritize) as RadioButton).isChecked = true
            (findViewById<View>(R.id.priority_ok) as RadioButton).isChecked = false
        }
    }

    /**
     * Prefixes Today, Tomorrow or Yesterday against the device's local date, so an appointment
     * today gives for example "Today Mar 4, 3:00 PM".
     */
    private fun formatDate(date: DateTime): String {
        val today = LocalDate()
        val tomorrow = today.plusDays(1)
        val yesterday = today.minusDays(1)
        val appointmentDate = date.toLocalDate()
        val prefix: String
        if (appointmentDate == today) {
            prefix = "Today "
        } else if (appointmentDate == tomorrow) {
            prefix = "Tomorrow "
        } else if (appointmentDate == yesterday) {
            prefix = "Yesterday "
        } else {
            prefix = ""
        }
        val dateString = date.toString("MMM d, h:mm a")
        return prefix + dateString
    }

    private fun rateTherapist() {
        val comment = mNotes!!.text.toString()

        // Checkbox states are sent even when the checkboxes are hidden for ratings above 3.
        val ineffective = isChecked(R.id.ineffective)
        val unprofessional = isChecked(R.id.unprofessional)
        val late = isChecked(R.id.late)

        val dialog = ProgressDialog.show(this, "Rate " + therapist!!.fullName, "Saving rating\u2026")

        Api.rateTherapist(
                mAppointment,
                therapist,
                rating,
                getPriority(),
                comment,
                ineffective,
                unprofessional,
                late,
                object : ApiHandler(this) {
                    override fun response(response: Response, responseBody: String) {
                        val result = Intent()

                        // Updates the local appointment so the caller gets the new rated state
                        // back without refetching it.
                        mAppointment?.therapist_rated = true
                        mAppointment?.therapist_review = ZeelTherapistReview()
                        mAppointment?.therapist_review?.rating = rating

                        result.putExtra(KEY_APPOINTMENT, mAppointment)

                        setResult(Activity.RESULT_OK, result)

                        // Only a 5-star rating flags the in-app review prompt. The flag is stored
                        // as the string "true".
                        if (rating == 5) {
                            Storage.getInstance(this@RateTherapistActivityNew).putStr("show_in_app_review", "true")
                        }

                        finish()
                    }

                    override fun onFinished() {
                        // Dismissing can throw if the activity window is already gone, so that
                        // failure is ignored.
                        try {
                            dialog.dismiss()
                        } catch (e: Exception) {
                            // do nothing
                        }
                    }

                    override fun isSimpleRequest(): Boolean {
                        return true
                    }
                }
        )
    }

    /**
     * "Never" takes precedence over "prioritize", and anything else counts as STANDARD.
     */
    private fun getPriority(): ProviderPriority {
        if (isChecked(R.id.priority_never)) {
            return ProviderPriority.BLOCKED
        } else if (isChecked(R.id.priority_prioritize)) {
            return ProviderPriority.PRIORITY
        } else {
            return ProviderPriority.STANDARD
        }
    }

    private fun isChecked(id: Int): Boolean {
        return (findViewById<View>(id) as CompoundButton).isChecked
    }

    private fun updateRating(rating: Int) {
        // Submit stays disabled until some rating above 0 is chosen.
        mSubmit!!.isEnabled = rating > 0

        if (rating <= 3) {
            mCheckboxes!!.visibility = View.VISIBLE
        } else {
            mCheckboxes!!.visibility = View.GONE
        }
    }
}
