/*
 * Lets the user choose how many people (one to four) and which booking style, then builds the
 * matching massage order and moves the booking flow forward. Picking a count on the segmented
 * control rebuilds a set of selectable cards, each tied to an order type and a headcount. Tapping
 * a card makes it the only selected one and records its type and count in the activity's fields.
 * The couples card also carries a back-to-back checkbox and a gender selector, which onCtaClicked
 * reads when it creates one empty appointment per person and hands the order to
 * BookingFlowProcessTracker.
 */
package com.drarolia.consumer.bookingflow

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.drarolia.api.ZeelMassageOrder
import com.drarolia.consumer.R
import com.drarolia.consumer.components.SimpleHalfCard
import com.drarolia.consumer.data.GenderPreference
import com.drarolia.consumer.data.ZeelAppointmentOrder
import com.drarolia.consumer.data.ZeelOrderType
import com.drarolia.consumer.membership.GenericScreenActivity
import com.drarolia.consumer.membership.SegmentedControl
import com.drarolia.consumer.store.UiUtils

class HowManyPeopleActivity : GenericScreenActivity() {
    /**
     * Cards currently on screen; cleared and refilled each time the people count changes, so the
     * click handlers only ever walk the current set.
     */
    val cards = mutableListOf<SimpleHalfCard>()
    /**
     * Links each card to the wrapper it sits in, so a tap can set the wrapper's highlight and show
     * or hide its additionalContentContainer.
     */
    val cardContainerMap = mutableMapOf<SimpleHalfCard, View>()
    /**
     * Every branch of the count listener preselects exactly one card, so this is assigned before
     * the CTA can read it.
     */
    lateinit var selectedOrderType: ZeelOrderType
    var selectedNumPeople = 1
    /**
     * Only assigned for a couples card and not cleared on count changes; onCtaClicked reads it
     * only when COUPLES is the selected type.
     */
    var bookAsB2BLayout: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Position is zero-based, so position 1 means two people. The container, list and map are
        // emptied first so old cards and their wrappers do not linger.
        findViewById<SegmentedControl>(R.id.numPeople).setOnItemSelectedListener { position ->
            findViewById<LinearLayout>(R.id.cardsContainer).removeAllViews()
            cards.clear()
            cardContainerMap.clear()
            val numPeople = position + 1
            when (numPeople) {
                1 -> {
                    addCard("Single", "One therapist for one person.\n", ZeelOrderType.SINGLE, 1, true)
                }
                2 -> {
                    // During a booking stretch the couples option is hidden, and back-to-back
                    // becomes the preselected card. Otherwise couples is preselected and
                    // back-to-back is not.
                    if (!BookingFlowProcessTracker.bookingStretch) {
                        addCard("Couples", "Two therapists for two people\nat the same time.", ZeelOrderType.COUPLES, 2, true)
                    }
                    addCard("Back to Back", "One therapist for two people, \none after another.", ZeelOrderType.CONSECUTIVE, 2, BookingFlowProcessTracker.bookingStretch)
                }
                3 -> {
                    addCard("Back to Back", "One therapist for three people, \none after another.", ZeelOrderType.CONSECUTIVE, 3, true)
                }
                4 -> {
                    addCard("Back to Back", "One therapist for four people, \none after another.", ZeelOrderType.CONSECUTIVE, 4, true)

                }
            }
        }
        // Selects the first segment in code so the one-person card exists and an order type is set
        // as soon as the screen opens.
        findViewById<SegmentedControl>(R.id.numPeople).onItemSelected(0)
        removePaddingFromMainContainer()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to this screen, so membership and address choices made in later
        // steps are dropped.
        BookingFlowProcessTracker.setCurrentState(State.SELECTING_HOW_MANY_PEOPLE)
        BookingFlowProcessTracker.joinAsMember = false
        BookingFlowProcessTracker.joinAsMemberPlus = false
        BookingFlowProcessTracker.mailingAddress = null
        BookingFlowProcessTracker.selectedAddress = null

        // With a "test" extra, the screen continues at once using the current selection.
        if (intent.hasExtra("test")) {
            onCtaClicked()
        }
    }

    fun addSeparator() {
        layoutInflater.inflate(R.layout.vertical_spacer_16dp, findViewById(R.id.cardsContainer))
    }

    fun setCurrentOrderParams(orderType: ZeelOrderType, num: Int) {
        selectedOrderType = orderType
        selectedNumPeople = num
    }

    /**
     * Wraps a new card in a card_container view and registers it. Passing selected=true runs the
     * same handler a tap would.
     */
    fun addCard(header: String, body: String, orderType: ZeelOrderType, numPeople: Int, selected: Boolean = false) {
        val cardWrapper = layoutInflater.inflate(R.layout.card_container, null)
        var card = SimpleHalfCard(this)
        card.funSetSubtitleAndBody(header, body)
        card.setOnClickListener {
            // Tapping the card that is already selected changes nothing.
            if (card.cardSelected) {
                return@setOnClickListener
            }
            // Only the tapped card stays selected. Its wrapper is highlighted and expanded only
            // when it is the couples card; every other wrapper is cleared and collapsed.
            cards.forEach {
                it.select(it == card)
                cardContainerMap[it]?.let { container ->
                    if (it == card && orderType == ZeelOrderType.COUPLES) {
                        // Highlight the container.
                        container.setBackgroundColor(0xFFEEEEEE.toInt())
                        container.findViewById<LinearLayout>(R.id.additionalContentContainer).visibility = View.VISIBLE
                    } else {
                        container.setBackgroundColor(Color.TRANSPARENT)
                        container.findViewById<LinearLayout>(R.id.additionalContentContainer).visibility = View.GONE
                    }
                }
            }
            setCurrentOrderParams(orderType, numPeople)
        }
        cardWrapper.findViewById<LinearLayout>(R.id.container).addView(card)
        // Only the couples card gets the back-to-back opt-in and gender choice.
        if (orderType == ZeelOrderType.COUPLES) {
            val extraContent = layoutInflater.inflate(R.layout.book_as_b2b_layout, null)
            extraContent.findViewById<CheckBox>(R.id.bookAsB2BCheckbox).setOnCheckedChangeListener { _, isChecked ->
                val genderSelector = extraContent.findViewById<LinearLayout>(R.id.genderSelectionLayout)
                // The gender choice is shown only while back-to-back is opted in.
                genderSelector.visibility = if (isChecked) View.VISIBLE else View.GONE
            }
            extraContent.findViewById<LinearLayout>(R.id.bookAltGenderLabelLayout).setOnClickListener {
                val explainer = layoutInflater.inflate(R.layout.layout_couples_to_b2b_explainer, null)
                explainer.findViewById<TextView>(R.id.body).text = """
                    Due to high demand during the COVID-19 pandemic, therapist availability is more limited than usual.
                    
                    To increase the likelihood and speed of getting your appointment confirmed, we suggest indicating you are open to booking a Back to Back appointment in the case that only one therapist is available.
                    
                    You’ll be able to select your therapist gender in the case that only one therapist is available.
                """.trimIndent()
                UiUtils.showBottomDialogWithContent(explainer, "Couples Availability", this as AppCompatActivity)
            }
            extraContent.findViewById<SegmentedControl>(R.id.genderSelector).onItemSelected = {
                val text = extraContent.findViewById<TextView>(R.id.genderExplainerText)
                text.visibility = if (it == 1) View.GONE else View.VISIBLE
            }
            bookAsB2BLayout = extraContent
            cardWrapper.findViewById<LinearLayout>(R.id.additionalContentContainer).addView(extraContent)
        }
        findViewById<LinearLayout>(R.id.cardsContainer).addView(cardWrapper)
        cards.add(card)
        cardContainerMap[card] = cardWrapper
        // By now the card is in cards and the map, so the handler can deselect the others and
        // style its own wrapper.
        if (selected) {
            card.callOnClick()
            card.select(true)
            setCurrentOrderParams(orderType, numPeople)
        }
    }

    override fun onCtaClicked() {
        val order = ZeelMassageOrder()
        order.type = selectedOrderType
        // Example: back-to-back for three adds three empty appointments; couples adds two.
        for (i in 0 until selectedNumPeople) {
            order.appointments.add(ZeelAppointmentOrder())
        }
        BookingFlowProcessTracker.setOrder(order)
        if (selectedOrderType == ZeelOrderType.COUPLES) {
            // Back-to-back fields are set only for couples with the box checked. Selector index 0
            // means Female, 1 Both and 2 Male; any other index leaves the preference untouched.
            if (bookAsB2BLayout?.findViewById<CheckBox>(R.id.bookAsB2BCheckbox)?.isChecked == true) {
                order.bookCouplesAsB2B = true
                // Set gender.
                when (bookAsB2BLayout?.findViewById<SegmentedControl>(R.id.genderSelector)?.selectedIndex) {
                    0 -> order.bookCouplesAsB2BGenderPreferences = GenderPreference.Female
                    1 -> order.bookCouplesAsB2BGenderPreferences = GenderPreference.Both
                    2 -> order.bookCouplesAsB2BGenderPreferences = GenderPreference.Male
                }
            }
        }
        // The tracker picks the next screen from the CONTINUE event.
        BookingFlowProcessTracker.nextStep((this as AppCompatActivity), Events.CONTINUE)
    }

    override fun getCtaLabel(): String {
        return "Continue"
    }

    override fun getInnerLayoutID(): Int {
        return R.layout.activity_how_many_people
    }

    override fun getHeaderText(): String {
        return "How many people?"
    }
}
