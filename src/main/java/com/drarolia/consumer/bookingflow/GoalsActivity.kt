/*
 * Shows the booking-flow screen where the user picks goals from five fixed choice pills. onCreate
 * adds the pills in order, with spacers between them. Each tap re-runs validation, so the call to
 * action becomes enabled once at least one pill is selected. Continue and Skip both move on
 * through BookingFlowProcessTracker.nextStep, sending CONTINUE or SKIP. onResume records
 * SELECTING_GOALS as the current state.
 */
package com.drarolia.consumer.bookingflow

import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import com.drarolia.consumer.R
import com.drarolia.consumer.components.ChoicePill
import com.drarolia.consumer.membership.GenericScreenActivity

class GoalsActivity : GenericScreenActivity() {

    /**
     * Holds the pills in display order. Validation reads only their cardSelected flags.
     */
    val cards =  mutableListOf<ChoicePill>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Places an 8dp spacer above the first pill.
        layoutInflater.inflate(R.layout.vertical_spacer_8dp,findViewById<LinearLayout>(R.id.mainLayoutContainer))

        for ( text in listOf("Reduce Stress and Anxiety",
            "Manage Pain",
            "Enhance Athletic Performance",
            "Improve Overall Health",
            "Relax and Treat Myself")
        ) {
            addCard( text )
        }

    }

    override fun onCtaClicked() {

        BookingFlowProcessTracker.nextStep(this,Events.CONTINUE)
    }

    override fun getCtaLabel(): String {
        return "Continue"
    }

    override fun getCtaId(): Int {
        return R.id.cta
    }

    override fun getSubtitleText(): String {
        return "Select as many as you like."
    }

    override fun getHeaderText(): String {
        return "What are your goals?"
    }


    override fun onResume() {
        super.onResume()
        // Runs on every resume, including when the user returns from a later screen, so the
        // tracker points back at this step.
        BookingFlowProcessTracker.setCurrentState(State.SELECTING_GOALS)
    }

    // Valid as soon as at least one goal is selected
    override fun isValidForAllValidators(showError: Boolean): Boolean {
        for (pill in cards) {
            if (pill.cardSelected ) {
                return true
            }
        }
        return false

    }

    fun addCard(header: String) {
        // After each tap, the click override re-checks all pills and enables or disables the call
        // to action to match.
        val pill = object : ChoicePill(this,true) {
            override fun onClick() {
                setCtaEnabled(isValidForAllValidators())
            }
        }
        pill.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        pill.funSetSubtitleAndBody( header, null)

        findViewById<LinearLayout>(R.id.mainLayoutContainer).addView(pill)
        // A 16dp spacer follows every pill, including the last one.
        layoutInflater.inflate(
            R.layout.vertical_spacer_16dp,
            findViewById<LinearLayout>(R.id.mainLayoutContainer)
        )
        cards.add(pill)
    }

    override fun getRightActionLabel(): String {
        return "Skip"
    }

    override fun onRightActionClicked() {
        BookingFlowProcessTracker.nextStep(this,Events.SKIP)
    }
}
