/*
 * Collects the details of one appointment in a massage or stretch booking: the modality, the
 * person, the gender preference, the duration and the notes. All booking state lives in
 * BookingFlowProcessTracker, whose order, currentMassageIndex, bookingStretch and currentState are
 * read and written here. On resume, the screen fills its selectors from the appointment at
 * currentMassageIndex and rebuilds the person spinner from an Api.refreshData response. Tapping
 * Continue writes the selectors back into that appointment, or appends a new one, and then
 * advances the tracker with Events.CONTINUE. Person and notes edits come back through
 * onActivityResult and go straight into the current appointment.
 */
package com.drarolia.consumer.bookingflow

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.common.base.Strings
import com.drarolia.api.Api
import com.drarolia.api.Response
import com.drarolia.consumer.R
import com.drarolia.consumer.components.ComplexFullCard
import com.drarolia.consumer.data.GenderPreference.Both
import com.drarolia.consumer.data.GenderPreference.Female
import com.drarolia.consumer.data.GenderPreference.FemalePreferred
import com.drarolia.consumer.data.GenderPreference.Male
import com.drarolia.consumer.data.GenderPreference.MalePreferred
import com.drarolia.consumer.data.ZeelAppointmentOrder
import com.drarolia.consumer.data.ZeelOrderType.CONSECUTIVE
import com.drarolia.consumer.data.ZeelOrderType.COUPLES
import com.drarolia.consumer.data.ZeelOrderType.SINGLE
import com.drarolia.consumer.data.ZeelPerson
import com.drarolia.consumer.data.ZeelServiceType
import com.drarolia.consumer.membership.GenericScreenActivity
import com.drarolia.consumer.store.UiUtils
import kotlinx.android.synthetic.main.massage_details.*

class MassageDetailsActivity : GenericScreenActivity() {
    // Replaced by each refreshPersonDropdown response; spinner positions 0 until persons.size
    // index into this list, and the extra "Add New" row sits at persons.size.
    var persons: List<ZeelPerson> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Two-entry placeholder shown until the refresh callback installs an adapter built from
        // the server's persons.
        val personsDropDownAdapter = ArrayAdapter(
                this,
                android.R.layout.simple_spinner_item,
                arrayOf("Myself", "Guest")
        )

        personsDropDownAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item
        )
        personSelector.adapter = personsDropDownAdapter


        // Builds the pager with page 0 first; selectCard later rebuilds it with the appointment's
        // modality.
        setModalitySelectorAdapter(0)
        modalitySelector.pageMargin = 32;
        // ViewPager keeps this many pages on each side of the current one, so all five modality
        // pages stay attached as children.
        modalitySelector.offscreenPageLimit = 5;
        modalitySelector.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {}

            override fun onPageScrollStateChanged(state: Int) {
                // Only acts once a swipe settles, then marks the card whose child index equals
                // currentItem as selected and every other card as unselected.
                if (state != ViewPager.SCROLL_STATE_IDLE) return

                var childCount = modalitySelector.childCount
                for (i in 0 until childCount) {
                    modalitySelector.getChildAt(i).findViewById<ComplexFullCard>(R.id.card).select(modalitySelector.currentItem == i)
                }

            }

            override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
            ) {}
        })
        removePaddingFromMainContainer()

        // The header back button takes the same tracker step as the system back key in
        // onBackPressed.
        backButton.setOnClickListener {
            BookingFlowProcessTracker.nextStep(this, Events.BACK)
        }

        addOrEditPerson.setOnClickListener {
            val intent = Intent(this, AddDetailsActivity::class.java)
            // Passing the current person makes AddDetailsActivity edit it; without the extra, it
            // opens empty. Its result is handled in onActivityResult under
            // ADDING_OR_EDITING_PERSON_CODE.
            if(currentAppointment?.person != null) {
                intent.putExtra(AddDetailsActivity.PERSON, currentAppointment?.person)
            }
            startActivityForResult(intent, ADDING_OR_EDITING_PERSON_CODE)
        }

        addNotes.setOnClickListener {
            val intent = Intent(this, AddNotesForTherapistActivity::class.java)
            // Existing notes are prefilled for editing; the edited text returns under
            // ADDING_THERAPIST_NOTES_CODE.
            if(currentAppointment?.notes != null) {
                intent.putExtra(AddNotesForTherapistActivity.NOTES_KEY, currentAppointment?.notes)
            }
            startActivityForResult(intent, ADDING_THERAPIST_NOTES_CODE)
        }
        // Same bounds check as currentAppointment. When the index is past the last appointment, a
        // new appointment is being added and the service is null, which falls to page 0 below.
        val whichAppointment = if (BookingFlowProcessTracker.currentMassageIndex < BookingFlowProcessTracker.order!!.appointments.size) BookingFlowProcessTracker.order!!.appointments[BookingFlowProcessTracker.currentMassageIndex].service else null
        // Page indices must match the order of pageData and of the service list in onCtaClicked,
        // e.g. Prenatal is 2 in all three.
        val startSelected: Int = when (whichAppointment) {
            ZeelServiceType.Swedish -> 0
            ZeelServiceType.DeepTissue -> 1
            ZeelServiceType.Prenatal -> 2
            ZeelServiceType.Sports -> 3
            ZeelServiceType.Sleep -> 4
            else -> 0
        }
        selectCard(startSelected)
        // Indices follow onCtaClicked's list (Female, Male, Both). The fallback checkbox row is
        // offered only for a single gender and is hidden for Both.
        genderSelector.setOnItemSelectedListener { index ->
            when (index) {
                0 -> {
                    bookAltGenderLayout.visibility = View.VISIBLE
                    bookAltGenderLabel.text = "Book Male if Female is unavailable."
                }
                1 -> {
                    bookAltGenderLayout.visibility = View.VISIBLE
                    bookAltGenderLabel.text = "Book Female if Male is unavailable."
                }
                2 -> {
                    bookAltGenderLayout.visibility = View.GONE
                }
            }
        }

        bookAltGenderLabelLayout.setOnClickListener {
            // Yields "Stretch Availability" or "Massage Availability" depending on bookingStretch.
            val bottomSheetHeader = (if (BookingFlowProcessTracker.bookingStretch) "Stretch" else "Massage") + " Availability"
            val bottomSheetContent = layoutInflater.inflate(R.layout.layout_massage_availability_explainer, null);
            bottomSheetContent.findViewById<TextView>(R.id.header).text = "Due to high demand during the COVID-19 pandemic, " + (if (!BookingFlowProcessTracker.bookingStretch) "massage" else "stretch") +  " availability is more limited than usual."
            UiUtils.showBottomDialogWithContent(bottomSheetContent, bottomSheetHeader, this)
        }

        findViewById<View>(R.id.hsaBadge).setOnClickListener {
            CustomDrawerUtils.showFSAModal(this)
        }
    }

    // Five pages in a fixed order: Swedish, Deep Tissue, Prenatal, Sports, Sleep. Each page's map
    // is keyed by ModalityPageFragment constants. preSelectIndex is handed to the pager adapter
    // unchanged.
    fun setModalitySelectorAdapter(preSelectIndex: Int) {
        val pageData = listOf<Map<String, Any>>(
                mapOf(
                        ModalityPageFragment.SUBITTLE to "Swedish",
                        ModalityPageFragment.BODY to "Perfect for relaxation, with pressure \ndesigned to your comfort to reduce tension.",
                        ModalityPageFragment.IMAGE to R.drawable.massage_graphic_swedish_3x,
                        ModalityPageFragment.ICON1_LABEL to "Stress Relief",
                        ModalityPageFragment.ICON2_LABEL to "Medium Pressure",
                        ModalityPageFragment.ICON1_RES to R.drawable.massage_table_modality_selector_icon,
                        ModalityPageFragment.ICON2_RES to R.drawable.pressure_modality_selector_icon
                ),
                mapOf(
                        ModalityPageFragment.SUBITTLE to "Deep Tissue",
                        ModalityPageFragment.BODY to "Effective work to reduce tightness, \ntension, and increase range of motion.",
                        ModalityPageFragment.IMAGE to R.drawable.massage_graphic_deep_tissue_3x,
                        ModalityPageFragment.ICON1_LABEL to "Therapeutic",
                        ModalityPageFragment.ICON2_LABEL to "Deep Pressure",
                        ModalityPageFragment.ICON1_RES to R.drawable.massage_table_modality_selector_icon,
                        ModalityPageFragment.ICON2_RES to R.drawable.pressure_modality_selector_icon
                ),
                mapOf(
                        ModalityPageFragment.SUBITTLE to "Prenatal",
                        ModalityPageFragment.BODY to "Ideal for easing stress on joints and \nimproving sleep quality before or after birth.",
                        ModalityPageFragment.IMAGE to R.drawable.massage_graphic_prenatal_3x,
                        ModalityPageFragment.ICON1_LABEL to "Comfort",
                        ModalityPageFragment.ICON2_LABEL to "Custom Pressure",
                        ModalityPageFragment.ICON1_RES to R.drawable.massage_table_modality_selector_icon,
                        ModalityPageFragment.ICON2_RES to R.drawable.pressure_modality_selector_icon
                ),
                mapOf(
                        ModalityPageFragment.SUBITTLE to "Sports",
                        ModalityPageFragment.BODY to "Prep for activity by warming up and cooling muscles, using deep tissue and stretching.",
                        ModalityPageFragment.IMAGE to R.drawable.massage_graphic_sports_3x,
                        ModalityPageFragment.ICON1_LABEL to "Performance",
                        ModalityPageFragment.ICON2_LABEL to "Deep Pressure",
                        ModalityPageFragment.ICON1_RES to R.drawable.massage_table_modality_selector_icon,
                        ModalityPageFragment.ICON2_RES to R.drawable.pressure_modality_selector_icon
                ),
                mapOf(
                        ModalityPageFragment.SUBITTLE to "Sleep",
                        ModalityPageFragment.BODY to "Developed to induce calm and deep sleep, focusing on hands, feet, and scalp.",
                        ModalityPageFragment.IMAGE to R.drawable.massage_graphic_sleep_3x,
                        ModalityPageFragment.ICON1_LABEL to "Restorative",
                        ModalityPageFragment.ICON2_LABEL to "Light Pressure",
                        ModalityPageFragment.ICON1_RES to R.drawable.massage_table_modality_selector_icon,
                        ModalityPageFragment.ICON2_RES to R.drawable.pressure_modality_selector_icon
                )
        )

        modalitySelector.adapter = ModalitySelectorPagerAdapter(
                supportFragmentManager,
                modalitySelector,
                pageData,
                preSelectIndex
        )
    }

    // Rebuilds the adapter with the index, then smooth-scrolls the pager to it. The scroll-idle
    // listener updates the card highlight once the scroll settles.
    private fun selectCard(index: Int) {
        setModalitySelectorAdapter(index);
        modalitySelector.setCurrentItem(index, true)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // super runs first, then the tracker is told to step back, as with the header back button.
        BookingFlowProcessTracker.nextStep(this, Events.BACK)
    }

    // Null when currentMassageIndex is at or past the appointment count. Callers then either skip
    // their write (?.) or, in onCtaClicked, append a new appointment. The !! needs the tracker's
    // order to be set before this screen is used.
    val currentAppointment: ZeelAppointmentOrder?
        get() =
            if (BookingFlowProcessTracker.currentMassageIndex < BookingFlowProcessTracker.order!!.appointments.size) {
                BookingFlowProcessTracker.order!!.appointments[BookingFlowProcessTracker.currentMassageIndex]
            } else null


    val massageIndex: Int
        get() = intent.getIntExtra(MASSAGE_INDEX, -1)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results leave the appointment untouched. Both writes go through
        // currentAppointment, so they are dropped when no appointment exists yet at the index.
        if (resultCode == Activity.RESULT_OK) {
            if ((requestCode == ADDING_THERAPIST_NOTES_CODE)) {
                // A missing data intent or extra gives null, which clears any notes already
                // stored.
                val notes = data?.getStringExtra(
                        AddNotesForTherapistActivity.NOTES_KEY
                )
                currentAppointment?.notes = notes
            }

            if ((requestCode == ADDING_OR_EDITING_PERSON_CODE)) {
                val changedPerson = data?.getSerializableExtra(
                        AddDetailsActivity.PERSON
                )

                // Unlike notes, a missing person extra keeps the existing person rather than
                // clearing it.
                if (changedPerson != null) {
                    currentAppointment?.person = changedPerson as ZeelPerson
                }
            }
        }
    }

    // Rebuilds the spinner from the refreshed persons list and reinstalls the selection listener
    // each time it runs. A response without persons leaves the current adapter and list in place.
    private fun refreshPersonDropdown() {
        Api.refreshData(object : Api.Fn() { override fun onResponse(response: Response?) {
            if (response?.persons != null) {
                val adptr = ArrayList<String>()
                persons = response.persons
                for (p in persons) {
                    // Label priority: isMe gives "Myself", otherwise isGuest gives "Guest",
                    // otherwise the person's displayName.
                    if (p.isMe) {
                        adptr.add("Myself")
                    } else if (p.isGuest) {
                        adptr.add("Guest")
                    } else {
                        adptr.add(p.displayName)
                    }
                }
                // The trailing entry makes the list one longer than persons. With 3 persons,
                // positions 0–2 are people and position 3 opens AddDetailsActivity without a
                // person.
                adptr.add("Add New")
                val adapter = ArrayAdapter(
                        this@MassageDetailsActivity,
                        android.R.layout.simple_spinner_item,
                        adptr
                )
                adapter.setDropDownViewResource(
                        android.R.layout.simple_spinner_dropdown_item
                )
                personSelector.adapter = adapter
                personSelector.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                            parent: AdapterView<*>?,
                            view: View?,
                            position: Int,
                            id: Long
                    ) {
                        // The last entry is "Add New"
                        if (position == (adptr.size - 1)) {
                            startActivityForResult(
                                    Intent(
                                            this@MassageDetailsActivity,
                                            AddDetailsActivity::class.java
                                    ), ADDING_OR_EDITING_PERSON_CODE
                            )
                        } else {
                            // Positions below adptr.size - 1 line up with persons because adptr
                            // was built from persons in the same order.
                            val newPerson = persons[position]

                            // Goes through currentAppointment, so the write is skipped when the
                            // index is past the last appointment.
                            currentAppointment?.person = persons[position]


                            // The edit-person button shows only from position 2 onward; positions
                            // 0 and 1 hide it.
                            addOrEditPerson.visibility = if (position > 1) View.VISIBLE else View.GONE
                            // Read after the person write, so these are the notes of the
                            // appointment at the current index, not notes tied to the chosen
                            // person.
                            val existingNotes = currentAppointment?.notes

                            // The label depends on two things: whether the chosen person is the
                            // user (generic wording, with stretch or massage phrasing) or another
                            // person (wording naming their fname), and whether notes already exist
                            // (add or edit wording).
                            if (newPerson.isMe) {
                                if (Strings.isNullOrEmpty(existingNotes)) {
                                    addNotes.findViewById<TextView>(R.id.label).text = if (!BookingFlowProcessTracker.bookingStretch) "Any notes for your therapist?" else  "Any notes for your stretch pro?"
                                } else {
                                    addNotes.findViewById<TextView>(R.id.label).text = if (!BookingFlowProcessTracker.bookingStretch) "Edit Therapist Notes" else  "Edit Stretch Pro Notes"
                                }
                            } else {
                                if (Strings.isNullOrEmpty(existingNotes)) {
                                    addNotes.findViewById<TextView>(R.id.label).text = "Add Therapist Notes For " + newPerson.fname
                                } else {
                                    addNotes.findViewById<TextView>(R.id.label).text = "Edit Therapist Notes For " + newPerson.fname
                                }
                            }

                            // Empty or null notes show the plus icon; any text shows the pencil
                            // icon instead.
                            if (Strings.isNullOrEmpty(existingNotes)) {
                                addNotesPlusIcon.visibility = View.VISIBLE
                                editNotesPencilIcon.visibility = View.GONE
                            } else {
                                addNotesPlusIcon.visibility = View.GONE
                                editNotesPencilIcon.visibility = View.VISIBLE
                            }
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
                // Restores the spinner to the appointment's stored person by matching ids. If
                // several persons share the id, the last match is the one left selected.
                if (BookingFlowProcessTracker.currentMassageIndex < BookingFlowProcessTracker.order!!.appointments.size) {
                    val appointment =
                            BookingFlowProcessTracker.order!!.appointments[BookingFlowProcessTracker.currentMassageIndex]
                    if (appointment.person != null) {
                        val numberOfPersons = persons.size
                        for (i in 0 until numberOfPersons) {
                            if (persons[i].id == appointment.person!!.id) {
                                personSelector.setSelection(i)
                            }
                        }
                    }
                }
            }
        } }, ZeelPerson::class.java)
    }

    // With an order of type CONSECUTIVE at index 1 this gives "Massage 2 Details". A stretch with
    // COUPLES type, or a missing order, gives "".
    override fun getHeaderText(): String {
            val isStretch = BookingFlowProcessTracker.bookingStretch
            val orderType = BookingFlowProcessTracker.order?.type
            return if (!isStretch) {
                if (orderType == SINGLE) {
                    "Massage Details"
                } else if (orderType == COUPLES || orderType == CONSECUTIVE) {
                    "Massage " + (BookingFlowProcessTracker.currentMassageIndex + 1) + " Details"
                } else {
                    ""
                }
            } else {
                if (orderType == SINGLE) {
                    "Stretch Details"
                } else if (orderType == CONSECUTIVE) {
                    "Stretch " + (BookingFlowProcessTracker.currentMassageIndex + 1) + " Details"
                } else {
                    ""
                }
            }
        }
    override fun getCtaLabel(): String = "Continue"
    // Views are reached through the massage_details synthetic import, which looks them up by id,
    // so the stretch layout needs the same ids.
    override fun getInnerLayoutID(): Int = if (BookingFlowProcessTracker.bookingStretch) R.layout.stretch_details else R.layout.massage_details

    override fun onResume() {
        super.onResume()
        // Keeps the reselect-from-summary state when returning from the summary; any other entry
        // is recorded as plain selection of details.
        if (BookingFlowProcessTracker.currentState !== State.RESELECTING_MASSAGE_DETAILS_FROM_SUMMARY_ACTIVITY) {
            BookingFlowProcessTracker.currentState = State.SELECTING_MASSAGE_DETAILS
        }
        // Runs on every resume so persons added in AddDetailsActivity show up in the spinner.
        refreshPersonDropdown()
        if (BookingFlowProcessTracker.currentMassageIndex < BookingFlowProcessTracker.order!!.appointments.size) {
            val appointment =
                    BookingFlowProcessTracker.order!!.appointments[BookingFlowProcessTracker.currentMassageIndex]
            // Fills duration and gender first; the couples and consecutive blocks below may
            // overwrite them from appointment 0.
            setDurationFromAppointment(appointment)
            setGenderFromAppointment(appointment)
        }

        // Hard lock couples: the 2nd duration is locked to the first duration.
        if (BookingFlowProcessTracker.order?.type == COUPLES && BookingFlowProcessTracker.currentMassageIndex == 1) {
            durationSelector.setIsControlEnabled(false)
            durationSelector.alpha = 0.5f
            couplesLockedIndicator.visibility = View.VISIBLE
            couplesLockedIndicator.alpha = 0.5f
            durationSelectorLabel.alpha = 0.5f
            // Dims the duration control and copies the first appointment's duration, so the second
            // couples massage shows the same length. onCtaClicked then reads that locked selector
            // value.
            setDurationFromAppointment(BookingFlowProcessTracker.order!!.appointments[0])
        }

        // Later back-to-back appointments take their gender from the first appointment.
        // onCtaClicked enforces this again by copying appointment 0's preference.
        if (BookingFlowProcessTracker.order?.type === CONSECUTIVE && BookingFlowProcessTracker.currentMassageIndex > 0) {
            genderSelector.setIsControlEnabled(false)
            bookAltGenderLayout.visibility = View.GONE
            genderSelector.alpha = 0.5f
            back2BackLockedIndicator.visibility = View.VISIBLE
            back2BackLockedIndicator.alpha = 0.5f
            genderSelectorLabel.alpha = 0.5f
            setGenderFromAppointment(BookingFlowProcessTracker.order!!.appointments[0])
        }
    }

    // Inverse of the duration lists in onCtaClicked: massage 60/75/90 minutes map to indices
    // 0/1/2, and stretch 45/60 map to 0/1. Any other duration leaves the selector where it was.
    private fun setDurationFromAppointment(appointment: ZeelAppointmentOrder) {
        if (!BookingFlowProcessTracker.bookingStretch) {
            when (appointment.duration) {
                60 -> durationSelector.setSelectedIndexVal(0)
                75 -> durationSelector.setSelectedIndexVal(1)
                90 -> durationSelector.setSelectedIndexVal(2)
            }
        } else {
            when (appointment.duration) {
                45 -> durationSelector.setSelectedIndexVal(0)
                60 -> durationSelector.setSelectedIndexVal(1)
            }
        }
    }

    // The Preferred variants select the same index as their base gender and also tick the fallback
    // checkbox. Other values never untick it.
    private fun setGenderFromAppointment(appointment: ZeelAppointmentOrder) {
        when (appointment.genderPreference) {
            Female -> genderSelector.setSelectedIndexVal(0)
            Male -> genderSelector.setSelectedIndexVal(1)
            Both -> genderSelector.setSelectedIndexVal(2)
            FemalePreferred -> {
                genderSelector.setSelectedIndexVal(0)
                bookAltGenderCheckbox.isChecked = true
            }
            MalePreferred -> {
                genderSelector.setSelectedIndexVal(1)
                bookAltGenderCheckbox.isChecked = true
            }
            else -> {}
        }
    }

    // Writes the selectors back into the appointment at the current index; an index equal to the
    // appointment count adds the appointment.
    override fun onCtaClicked() {
        // A new appointment is appended at the end of the order's list, after which
        // currentAppointment resolves to it when the index equals the old count.
        val appointment =
                currentAppointment ?: ZeelAppointmentOrder().also { BookingFlowProcessTracker.order!!.appointments.add(it) }
        // Index 2 (Both) stays Both even with the checkbox ticked. Index 0 with the checkbox
        // becomes FemalePreferred, and index 1 with it becomes MalePreferred.
        appointment.genderPreference = listOf(Female, Male, Both)[genderSelector.selectedIndex]
        if (genderSelector.selectedIndex == 0 && bookAltGenderCheckbox.isChecked) appointment.genderPreference = FemalePreferred
        if (genderSelector.selectedIndex == 1 && bookAltGenderCheckbox.isChecked) appointment.genderPreference = MalePreferred

        if (!BookingFlowProcessTracker.bookingStretch) {
            // Selector index 1 yields 75 minutes for a massage; in the stretch list below, it
            // yields 60.
            appointment.duration = listOf(60, 75, 90)[durationSelector.selectedIndex]
        } else {
            appointment.duration = listOf(45, 60)[durationSelector.selectedIndex]
        }
        // The pager's current page picks the service in the same order as pageData.
        appointment.service = listOf(
                ZeelServiceType.Swedish,
                ZeelServiceType.DeepTissue,
                ZeelServiceType.Prenatal,
                ZeelServiceType.Sports,
                ZeelServiceType.Sleep
        )[modalitySelector.currentItem]

        // For a stretch booking the modality page is ignored and the service is always Stretch.
        if (BookingFlowProcessTracker.bookingStretch) {
            appointment.service = ZeelServiceType.Stretch
        }

        if (BookingFlowProcessTracker.order?.type === CONSECUTIVE && BookingFlowProcessTracker.currentMassageIndex > 0) {
            appointment.genderPreference = BookingFlowProcessTracker.order!!.appointments[0].genderPreference
        }
        // Advances only after all fields are written, so the next step sees the updated
        // appointment.
        BookingFlowProcessTracker.nextStep(this, Events.CONTINUE)
    }

    companion object {
        val MASSAGE_INDEX = "massageIndex"
        /**
         * Request codes used by onActivityResult to tell the notes result from the person result.
         */
        val ADDING_THERAPIST_NOTES_CODE = 2001
        val ADDING_OR_EDITING_PERSON_CODE = 2002
    }
}
