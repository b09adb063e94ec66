/*
 * Shows one therapist's profile from a Serializable extra stored under "therapist". The screen
 * shows the avatar, name, bio and a list of qualification rows. Each qualification field that is
 * neither null nor empty adds a labelled row followed by a spacer, in a fixed order. Empty fields
 * are skipped. The back button closes the screen and reports Events.BACK to ProcessTracker.
 * getCtaId tells the UiActivity base class which view is the call-to-action.
 */
package com.drarolia.consumer.bookingflow

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.common.base.Strings
import com.squareup.picasso.Picasso
import com.drarolia.consumer.R
import com.drarolia.consumer.data.ZeelTherapist
import com.drarolia.consumer.membership.Events
import com.drarolia.consumer.membership.ProcessTracker
import com.drarolia.consumer.membership.UiActivity
import com.drarolia.consumer.util.RoundedTransformation

class TherapistDetailsActivity : UiActivity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_therapist_details)
        findViewById<View>(R.id.toolbarContainer).findViewById<View>(R.id.backButton)
            .setOnClickListener(View.OnClickListener {
                finish()
                ProcessTracker.nextStep(
                    this@TherapistDetailsActivity,
                    Events.BACK
                )
            })

        val title = findViewById<View>(R.id.toolbarContainer).findViewById<View>(R.id.title)
        (title as TextView).setText("")

        // The non-null cast fails if the extra is missing, so callers must always supply a
        // therapist under KEY_THERAPIST.
        val therapist =
            getIntent().getSerializableExtra(TherapistDetailsActivity.Companion.KEY_THERAPIST) as ZeelTherapist
        // An empty avatar string is mapped to null before loading, so Picasso never gets an empty
        // path.
        Picasso.with(this)
            .load(therapist.avatar?.ifEmpty { null })
            .transform(RoundedTransformation(30, 0))
            .into(findViewById<View>(R.id.therapistAvatar) as ImageView)

        (findViewById<View>(R.id.therapistName) as TextView).setText(therapist.fullName)
        (findViewById<View>(R.id.therapistBio) as TextView).setText(therapist.excerpt)

        // The checks run in display order: certificates, license, training, then employers. A
        // therapist with only a license and employers gets exactly two rows.
        if (!Strings.isNullOrEmpty(therapist.mems)) {
            addQualification("Certificates", therapist.mems)
        }
        if (!Strings.isNullOrEmpty(therapist.license_number)) {
            addQualification("Professional License", therapist.license_number)
        }
        if (!Strings.isNullOrEmpty(therapist.specialized_training)) {
            addQualification("Specialized Training", therapist.specialized_training)
        }
        if (!Strings.isNullOrEmpty(therapist.employers)) {
            addQualification("Current & Previous Employers", therapist.employers)
        }
    }

    override fun getCtaId(): Int = R.id.cta

    /**
     * Builds a header/body row detached from any parent, then appends it to the qualifications
     * container.
     */
    fun addQualification(label: String, body: String) {
        val row = getLayoutInflater().inflate(R.layout.therapist_qualification_row, null)
        (row.findViewById<View>(R.id.header) as TextView).setText(label)
        (row.findViewById<View>(R.id.body) as TextView).setText(body)
        (findViewById<View>(R.id.qualificationsContainer) as LinearLayout).addView(row)
        // Inflating with the container as root attaches the spacer directly, so each row is
        // followed by its own spacer.
        getLayoutInflater().inflate(
            R.layout.vertical_spacer_16dp,
            findViewById<View>(R.id.qualificationsContainer) as LinearLayout?
        )
    }

    companion object {
        public val KEY_THERAPIST: String = "therapist"
    }
}
