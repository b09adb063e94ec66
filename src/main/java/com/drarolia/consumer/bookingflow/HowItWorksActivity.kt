/*
 * Shows the introductory booking-flow screen: three rows, each with an icon, a header and a body.
 * The main container's padding is removed first, then two 16dp spacers and the rows are appended
 * in order. Continue advances through BookingFlowProcessTracker with CONTINUE. Each resume records
 * HOW_IT_WORKS as the current state.
 */
package com.drarolia.consumer.bookingflow

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.drarolia.consumer.R
import com.drarolia.consumer.membership.GenericScreenActivity

class HowItWorksActivity : GenericScreenActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        removePaddingFromMainContainer()

        // Two 16dp spacers placed back to back give a 32dp gap above the first row.
        layoutInflater.inflate(R.layout.vertical_spacer_16dp, findViewById<LinearLayout>(R.id.mainLayoutContainer))
        layoutInflater.inflate(R.layout.vertical_spacer_16dp, findViewById<LinearLayout>(R.id.mainLayoutContainer))

        addRow(R.drawable.therapistbringstable_3x,
            "Choose a wellness treatment.",
            "Pick your preferred massage technique and appointment duration."
        )

        // The embedded newlines force the line breaks rather than leaving wrapping to the
        // TextView.
        addRow(R.drawable.calendar_3x,
            "Select a place and time.",
            "Whether you\u2019re at home or travelling, \nCalmora comes to you from 8am to midnight."
        )

        addRow(R.drawable.direct_book_3x,
            "Relax, you\u2019re in good hands.",
            "Providers are licensed, insured, and vetted. \nView the name, photo, and bio of your \nprofessional once confirmed. "
        )

    }

    override fun getCtaLabel(): String {
        return "Continue"
    }


    override fun onCtaClicked() {
        BookingFlowProcessTracker.nextStep(this as AppCompatActivity, Events.CONTINUE)
    }

    override fun getHeaderText(): String {
        return "How It Works"
    }


    fun addRow(icon: Int, header: String, body: String) {
        // With a null root, the row's own layout attributes are not applied. addView then gives it
        // the container's default layout params.
        val newView = layoutInflater.inflate(
            R.layout.how_it_works_row, null
        )
        newView.findViewById<ImageView>(R.id.icon).setImageResource(icon)
        newView.findViewById<TextView>(R.id.header).text = header
        newView.findViewById<TextView>(R.id.body).text = body

        findViewById<LinearLayout>(R.id.mainLayoutContainer).addView(newView)
    }

    override fun onResume() {
        super.onResume()
        BookingFlowProcessTracker.setCurrentState(State.HOW_IT_WORKS)
    }

}
