/*
 * Builds a full-screen banner for a page trigger: one ConstraintLayout strip holding a close icon
 * and a caption parsed from HTML. The strip is pinned to the top or the bottom by the design
 * settings. It is shown only if the interactor allows this trigger. Closing records the trigger
 * with the interactor and removes the banner from its parent.
 */
package com.quarorix.quarorix.trigger.page

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.quarorix.quarorix.R
import com.quarorix.quarorix.trigger.TriggerRuleInteractor
import com.quarorix.quarorix.trigger.ui.TriggerActionListener
import com.quarorix.quarorix.utils.ext.px
import com.quarorix.quarorix.utils.ext.toColor
import com.quarorix.quarorix.utils.model.WidgetPlacement
import com.quarorix.quarorix.utils.model.trigger.TypeTrigger

internal class BannerView(
    context: Context,
    trigger: TypeTrigger.PageTrigger,
    triggerActionListener: TriggerActionListener,
    interactor: TriggerRuleInteractor
) : PageTriggerView(context, trigger, triggerActionListener, interactor) {

    private var buttonClose: ImageView? = null

    init {
        layoutParams = layoutParams.apply {
            height = ConstraintLayout.LayoutParams.MATCH_PARENT
            width = ConstraintLayout.LayoutParams.MATCH_PARENT
        }
        addView(createContainer())
    }

    private fun createContainer() = ConstraintLayout(context).apply {
        id = R.id.quarorix_banner_id
        layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // Only BOTTOM pins the strip to the bottom; every other placement pins it to the top.
            // For example, bottomY 40 with verticalShift 10 gives a bottom margin of 50.
            if (trigger.designSettings.placement == WidgetPlacement.BOTTOM) {
                bottomToBottom = PARENT_ID
                bottomMargin = this@BannerView.bottomY + trigger.designSettings.verticalShift
            } else {
                topToTop = PARENT_ID
                topMargin = this@BannerView.topY + trigger.designSettings.verticalShift
            }
        }
        setPadding(5.px, 14.px, 5.px, 14.px)
        // The close button is added first because the text view's end is constrained to its id.
        // enableCloseTrigger only toggles the button's visibility.
        addView(createCloseButton().also { it.isVisible = trigger.triggerDisplayRuleSetting.enableCloseTrigger })
        addView(buildTextView())
        setBackgroundColor(trigger.designSettings.color.toColor())
        setOnClickListener(clickListener)
        // A trigger without an id is always displayed; otherwise the interactor decides.
        val displayTrigger = trigger.triggerWidget.triggerId?.let { interactor.shouldDisplay(it) } ?: true
        // This hides or shows the whole BannerView, not just the strip.
        this@BannerView.isVisible = displayTrigger
    }

    private fun buildTextView(): TextView {
        // From API N the compact mode is passed; older versions use the single-argument form.
        val htmlAsSpanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The constructor accepts any PageTrigger, but this cast needs a BannerTrigger and
            // throws for any other subtype.
            Html.fromHtml((trigger as TypeTrigger.PageTrigger.BannerTrigger).caption.text, Html.FROM_HTML_MODE_COMPACT)
        } else {
            Html.fromHtml((trigger as TypeTrigger.PageTrigger.BannerTrigger).caption.text)
        }
        // Whitespace and control characters at both ends are dropped here. For example, a parsed
        // "Hello\n\n" gives content "Hello" of length 5, so the styled text below keeps only its
        // first 5 characters and loses the trailing newlines.
        val content: String = htmlAsSpanned.toString().trim { it <= ' ' }

        return TextView(context).apply {
            id = R.id.quarorix_banner_text_view
            layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT).apply {
                topToTop = PARENT_ID
                bottomToBottom = PARENT_ID
                startToStart = PARENT_ID
                endToStart = R.id.quarorix_close_banner_button
                leftMargin = 50.px
                rightMargin = 20.px
                topMargin = 5
                bottomMargin = 5
                this@BannerView.textAlignment = View.TEXT_ALIGNMENT_CENTER
            }
            try {
                htmlAsSpanned.removeRange(htmlAsSpanned.length - 1, htmlAsSpanned.length)
            } catch (exception: Exception) {
            }
            // Styled text cut to the length of the trimmed plain text
            text = htmlAsSpanned.subSequence(0, content.length)
            setTextColor(trigger.designSettings.textColor.toColor())
        }
    }

    private fun createCloseButton(): ImageView {
        return ImageView(context).apply {
            id = R.id.quarorix_close_banner_button
            setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_close_24))
            layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT).apply {
                topToTop = PARENT_ID
                bottomToBottom = PARENT_ID
                endToEnd = PARENT_ID
                setMargins(20, 0, 20, 0)
            }

            // A missing trigger id skips saving the close. A banner with no parent is left in
            // place.
            setOnClickListener {
                trigger.triggerWidget.triggerId?.let { interactor.saveCloseTrigger(it) }
                (this@BannerView.parent as ViewGroup?)?.removeView(this@BannerView)
            }
            buttonClose = this
        }
    }

    /**
     * Both overrides do nothing for banners.
     */
    override fun showTriggerView() {}

    override fun hideCloseButton() {}
}
