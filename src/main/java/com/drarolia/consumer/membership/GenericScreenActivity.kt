/*
 * A base screen whose open hooks (texts, layout ids, right action, footer choice) fill a shared
 * toolbar, header, subheader, body and CTA layout. onCreate reads every hook once and applies it:
 * a null text or a -1 id hides or skips that part. onResume reads the text hooks again, so changes
 * made since creation show when the screen returns. Hooks run inside this onCreate, so they can
 * only use subclass state that is ready before super.onCreate returns.
 */
package com.drarolia.consumer.membership

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.drarolia.consumer.R

/**
 * A generic screen that lets you quickly set up a new app screen with the following boilerplate:
 *  > toolbar
 *  > header
 *  > sub header
 *  > main body
 *  > Call to Action button (CTA)
 */
open class GenericScreenActivity : UiActivity() {
    companion object {
        val LAYOUT_ID = "layoutd_id"
        /**
         * Intent extra used for the CTA text only when getCtaLabel returns null.
         */
        val CTA_LABEL = "cta_label"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Chosen before anything else, so both layouts must hold every view id looked up below.
        setContentView(if(useCustomFooter())R.layout.activity_generic_screen_alt_footer else R.layout.activity_generic_screen)

        if (getInnerLayoutID() != -1) {
            // A null parent means the inflated root's layout_ attributes are ignored.
            findViewById<LinearLayout>(R.id.mainLayoutContainer).addView(layoutInflater.inflate(getInnerLayoutID(), null))
        }

        // The subclass label wins over the intent extra. If both are null, the button gets no
        // label.
        findViewById<Button>(R.id.ctaButton).text = getCtaLabel() ?: intent.getStringExtra(CTA_LABEL)
        findViewById<Button>(R.id.ctaButton).setOnClickListener { onCtaClicked() }
        if (getHeaderText() != null) {
            findViewById<TextView>(R.id.header).text = getHeaderText()
        } else {
            findViewById<TextView>(R.id.header).visibility = View.GONE
        }

        if (getSubtitleText() != null) {
            findViewById<TextView>(R.id.subheaderText).text = getSubtitleText()
        } else {
            // A null subtitle hides the whole subheader container, not just its text view.
            findViewById<LinearLayout>(R.id.subheader).visibility = View.GONE
        }

        if (getScreenTitle() != null) {
            findViewById<TextView>(R.id.title).text = getScreenTitle()
        } else {
            findViewById<TextView>(R.id.title).visibility = View.GONE
        }

        if (getRightActionLabel() != null) {
            findViewById<TextView>(R.id.rightActionLabel).text = getRightActionLabel()
            findViewById<TextView>(R.id.rightActionLabel).visibility = View.VISIBLE
            findViewById<TextView>(R.id.rightActionLabel).setOnClickListener { onRightActionClicked() }
        }

        // A custom subheader replaces the container's children and forces it visible. It must come
        // after the subtitle step, which may have hidden the container.
        if(getSubheaderLayoutId() != -1) {
            findViewById<LinearLayout>(R.id.subheader).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.subheader).removeAllViews()
            layoutInflater.inflate(getSubheaderLayoutId(), findViewById<LinearLayout>(R.id.subheader))
        }

        // The icon and the label both call onRightActionClicked.
        if (getRightActionIconResId() != -1) {
            findViewById<ImageView>(R.id.rightActionIcon).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.rightActionIcon).setImageResource(getRightActionIconResId())
            findViewById<ImageView>(R.id.rightActionIcon).setOnClickListener { onRightActionClicked() }
        }

        findViewById<ImageView>(R.id.backButton)
                .setOnClickListener { finish() }
    }

    /**
     * Only sets text or hides views, so a header or title hidden earlier stays hidden even if its
     * hook now returns text. The subheader is shown again after the subtitle step whenever a
     * custom subheader layout exists.
     */
    override fun onResume() {
        super.onResume()
        if (getHeaderText() != null) {
            findViewById<TextView>(R.id.header).text = getHeaderText()
        } else {
            findViewById<TextView>(R.id.header).visibility = View.GONE
        }

        if (getSubtitleText() != null) {
            findViewById<TextView>(R.id.subheaderText).text = getSubtitleText()
        } else {
            findViewById<LinearLayout>(R.id.subheader).visibility = View.GONE
        }

        if(getSubheaderLayoutId() != -1) {
            findViewById<LinearLayout>(R.id.subheader).visibility = View.VISIBLE
        }

        if (getScreenTitle() != null) {
            findViewById<TextView>(R.id.title).text = getScreenTitle()
        } else {
            findViewById<TextView>(R.id.title).visibility = View.GONE
        }
    }

    /**
     * By default the CTA just closes the screen.
     */
    open fun onCtaClicked() {
        finish()
    }

    open fun getHeaderText(): String?{
        return null
    }

    open fun getSubtitleText(): String?{
        return null
    }

    open fun getScreenTitle(): String?{
        return null
    }

    open fun getCtaLabel(): String?{
        return null
    }

    open fun getInnerLayoutID(): Int {
        return -1
    }

    open fun getSubheaderLayoutId(): Int {
        return -1
    }

    open fun getRightActionLabel(): String? {
        return null
    }

    open fun onRightActionClicked() {
    }

    open fun getRightActionIconResId(): Int {
        return -1
    }

    open fun addToMainContainer(v: View) {
        // Appends after any inner layout added in onCreate.
        findViewById<LinearLayout>(R.id.mainLayoutContainer).addView(v)
    }

    open fun showProgressIndicator(show: Boolean) {
        findViewById<ProgressBar>(R.id.progress).visibility = if (show) View.VISIBLE else View.GONE
    }

    fun removePaddingFromMainContainer() {
        findViewById<LinearLayout>(R.id.mainLayoutContainer).setPadding(0,0,0,0)
    }

    open fun useCustomFooter(): Boolean {
        return false
    }

    fun setFooterVisibility(visible: Boolean) {
        // The ?. turns this into a no-op when the current layout has no footerLayout.
        findViewById<View>(R.id.footerLayout)?.visibility = if(visible)View.VISIBLE else View.GONE
    }
}
