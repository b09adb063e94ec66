/*
 * Shows provider info for one or two therapists passed as Serializable extras, inside the
 * GenericScreenActivity frame, whose CTA reads "Close" and finishes. With only the first
 * therapist, one info block is added at once. With both, the tabs view is shown and its first two
 * labels are replaced by provider labels. Each tab selection then clears the info container and
 * rebuilds it for the chosen therapist. A block is either a generic card, with gender-based image
 * and text, or a specific card with name, last-booked date, photo and rating, chosen by
 * AppointmentDetailsActivity.isGenericProvider. therapist1 and therapist2 are set in onCreate and
 * read later by the tab listener.
 */
package com.drarolia.consumer.bookingflow

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.common.base.Strings
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.drarolia.consumer.R
import com.drarolia.consumer.components.SimpleHalfCard
import com.drarolia.consumer.data.ZeelTherapist
import com.drarolia.consumer.membership.CustomTabs
import com.drarolia.consumer.membership.GenericScreenActivity

class TherapistInfoActivity : GenericScreenActivity() {
    /**
     * Layout the base class inflates as this screen's inner content.
     */
    override fun getInnerLayoutID(): Int = R.layout.activity_therapist_info

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        (findViewById<View>(R.id.toolbarContainer).findViewById<View>(R.id.title) as TextView).setText("Provider Info")

        // Each field is read only when its key is present; a missing key leaves it null.
        if (getIntent().hasExtra(Companion.KEY_THERAPIST_1)) {
            therapist1 =
                getIntent().getSerializableExtra(TherapistInfoActivity.Companion.KEY_THERAPIST_1) as ZeelTherapist?
        }
        if (getIntent().hasExtra(Companion.KEY_THERAPIST_2)) {
            therapist2 =
                getIntent().getSerializableExtra(TherapistInfoActivity.Companion.KEY_THERAPIST_2) as ZeelTherapist?
        }

        // If only the second therapist is given, neither branch runs and the info container stays
        // empty.
        if (therapist1 != null && therapist2 == null) {
            addProviderInfoLayout(therapist1!!)
        }

        if (therapist1 != null && therapist2 != null) {
            val tabs: CustomTabs = findViewById<View>(R.id.tabs) as CustomTabs
            (findViewById<View>(R.id.tabs) as CustomTabs).setVisibility(View.VISIBLE)
            // set(0) and set(1) replace existing entries, so the tabs must already hold at least
            // two; refreshLabels then redraws the new text.
            tabs.entries.set(0, getProviderTabLabel(therapist1!!))
            tabs.entries.set(1, getProviderTabLabel(therapist2!!))
            tabs.refreshLabels()
            // Index 0 shows therapist1 and any other index shows therapist2. The container is
            // cleared first so switching tabs never stacks blocks.
            tabs.setOnItemSelectedListener({ selection ->
                (findViewById<View>(R.id.infoContainer) as LinearLayout).removeAllViews()
                val therapist: ZeelTherapist?
                if (selection == 0) {
                    therapist = therapist1
                } else {
                    therapist = therapist2
                }

                // Both fields were checked non-null before this listener was set, and no shown
                // code reassigns them.
                addProviderInfoLayout(therapist!!)
            })
        }
    }

    /**
     * Chooses the generic or specific card for the therapist and appends it to infoContainer.
     */
    fun addProviderInfoLayout(therapist: ZeelTherapist) {
        if (AppointmentDetailsActivity.Companion.isGenericProvider(therapist)) {
            addGenericProviderInfo(
                (findViewById<View>(R.id.infoContainer) as LinearLayout?)!!,
                therapist
            )
        } else {
            addSpecificProviderInfo((findViewById<View>(R.id.infoContainer) as LinearLayout?)!!, therapist)
        }
    }

    override fun onCtaClicked() {
        finish()
    }

    override fun getCtaLabel(): String = "Close"

    /**
     * Generic providers are labelled by their gender description, all others by full name.
     */
    fun getProviderTabLabel(therapist: ZeelTherapist): String {
        if (AppointmentDetailsActivity.Companion.isGenericProvider(therapist)) {
            return AppointmentDetailsActivity.Companion.getGenderDescriptionText(therapist)
        }

        return therapist.getFullName()
    }

    fun addGenericProviderInfo(container: ViewGroup, therapist: ZeelTherapist) {
        val row = getLayoutInflater()
            .inflate(R.layout.generic_provider_info, null)


        (row.findViewById<View>(R.id.label) as TextView).setText(
            AppointmentDetailsActivity.getGenderDescriptionText(
                therapist
            )
        )
        // "m" and "f" pick the male and female image and text; any other value, including null,
        // gets the neutral variant.
        if (therapist.sex == "m") {
            (row.findViewById<View>(R.id.image) as ImageView).setImageResource(R.drawable.male_3x)
            (row.findViewById<View>(R.id.description) as TextView).setText("These are instantly confirmable times with an available male therapist you haven\'t seen before. We\'ll match you with a vetted, top-rated therapist in your area at your chosen time.")
        } else if (therapist.sex == "f") {
            (row.findViewById<View>(R.id.image) as ImageView).setImageResource(R.drawable.female_3x)
            (row.findViewById<View>(R.id.description) as TextView).setText("These are instantly confirmable times with an available female therapist you haven\'t seen before. We\'ll match you with a vetted, top-rated therapist in your area at your chosen time.")
        } else {
            (row.findViewById<View>(R.id.image) as ImageView).setImageResource(R.drawable.neutral_3x)
            (row.findViewById<View>(R.id.description) as TextView).setText("These are instantly confirmable times with an available therapist you haven\'t seen before. We\'ll match you with a vetted, top-rated therapist in your area at your chosen time.")
        }
        // The row was inflated without a parent, so it appears only once added here.
        container.addView(row)
    }


    fun addSpecificProviderInfo(container: ViewGroup, therapist: ZeelTherapist) {
        val row = getLayoutInflater()
            .inflate(R.layout.specific_provider_info, null)
        (row.findViewById<View>(R.id.name) as TextView).setText(therapist.getFullName())
        // A value such as "3 weeks ago" shows as "Last booked 3 weeks ago"; null or empty hides
        // the line with GONE so it takes no space.
        if (!Strings.isNullOrEmpty(therapist.last_booked)) {
            (row.findViewById<View>(R.id.last_booked) as TextView).setVisibility(View.VISIBLE)
            (row.findViewById<View>(R.id.last_booked) as TextView).setText("Last booked " + therapist.last_booked)
        } else {
            (row.findViewById<View>(R.id.last_booked) as TextView).setVisibility(View.GONE)
        }
        // The photo loads only for a non-empty path; otherwise the image view keeps whatever the
        // layout defines.
        if (!Strings.isNullOrEmpty(therapist.profile_pic_small_path)) {
            val creator: RequestCreator =
                Picasso.with(this).load(therapist.profile_pic_small_path)

            creator.into((row.findViewById<View>(R.id.image) as ImageView))
        }
        // A rating of -1 leaves the rating row as the layout defines it; any other value makes it
        // visible and fills the stars through AppointmentsActivity.setRating.
        if (therapist.rating != -1) {
            (row.findViewById<View>(R.id.ratingContainer) as LinearLayout).setVisibility(View.VISIBLE)
            val stars: View =
                row.findViewById<View>(R.id.ratingContainer).findViewById<View>(
                    R.id.rate_buttons
                )

            AppointmentsActivity.Companion.setRating(stars, therapist.rating)
        }
        container.addView(row)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Set once in onCreate from the intent and shared with the tab listener.
     */
    var therapist1: ZeelTherapist? = null
    var therapist2: ZeelTherapist? = null
    val cards: MutableList<SimpleHalfCard> = ArrayList<SimpleHalfCard>()

    /**
     * Extra keys callers use for the first and second therapist.
     */
    companion object {
        public val KEY_THERAPIST_1: String = "therapist_1"
        public val KEY_THERAPIST_2: String = "therapist_2"
    }
}
