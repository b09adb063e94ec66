/*
 * Hosts dialog-style screens. It chooses a centered or normal frame from an intent extra, inflates
 * an inner layout into it, and wires the call-to-action and back buttons. Subclasses can supply
 * the inner layout and label by overriding getInnerLayoutID and getCtaLabel, which take priority
 * over the intent extras. By default the call to action just finishes the screen.
 */
package com.drarolia.consumer.membership

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.drarolia.consumer.R

open class DialogContainerActivity : UiActivity() {

    companion object {
        /**
         * These keys name the intent extras read in onCreate.
         */
        val LAYOUT_ID = "layoutd_id"
        val CTA_LABEL = "cta_label"
        val USE_CENTERED = "use_centered"
        val IS_BOOKING_FLOW = "isBookingFlow"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only the presence of USE_CENTERED matters; its value is never read.
        setContentView(
            if (intent.hasExtra(USE_CENTERED)) R.layout.activity_dialog_container_centered
            else R.layout.activity_dialog_container_normal
        )

        // When getInnerLayoutID returns -1, the LAYOUT_ID extra is used, and any other value
        // overrides the extra.
        val view = layoutInflater.inflate(
            if (getInnerLayoutID() != -1) getInnerLayoutID()
            else intent.getIntExtra(LAYOUT_ID, 0),
            null
        )

        findViewById<LinearLayout>(R.id.mainLayoutContainer).addView(view)
        // A non-null label from a subclass wins; otherwise the CTA_LABEL extra is used.
        findViewById<Button>(R.id.ctaButton).text = getCtaLabel() ?: intent.getStringExtra(CTA_LABEL)
        findViewById<Button>(R.id.ctaButton).setOnClickListener { onCtaClicked() }

        // The extra only needs to be present for the title to be hidden.
        if (intent.hasExtra(IS_BOOKING_FLOW)) {
            findViewById<View>(R.id.title).visibility = View.GONE
        }

        findViewById<ImageView>(R.id.backButton).setOnClickListener { finish() }
    }

    open fun getCtaLabel(): String? {
        return null
    }

    open fun showProgressIndicator(shouldShow: Boolean) {
        findViewById<ProgressBar>(R.id.progress).visibility =
            if (shouldShow) View.VISIBLE else View.GONE
    }

    open fun getInnerLayoutID(): Int {
        return -1
    }

    open fun onCtaClicked() {
        finish()
    }
}
