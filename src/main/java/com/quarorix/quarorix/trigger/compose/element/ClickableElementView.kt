/*
 * Outlines an anchor rather than placing an icon beside it. Construction sizes the container to
 * the anchor's width and height. When the trigger's underline setting is on, it also adds a
 * stroked, rounded background in the trigger colour. An X offset of zero and the inherited Y shift
 * let the base updatePosition lay the box over the anchor.
 */
package com.quarorix.quarorix.trigger.compose.element

import android.content.Context
import android.graphics.drawable.GradientDrawable
import androidx.constraintlayout.widget.ConstraintLayout
import com.quarorix.quarorix.trigger.TriggerRuleInteractor
import com.quarorix.quarorix.trigger.ui.TriggerActionListener
import com.quarorix.quarorix.utils.height
import com.quarorix.quarorix.utils.width
import com.quarorix.quarorix.utils.ext.toColor
import com.quarorix.quarorix.utils.model.trigger.TypeTrigger.ElementTrigger
import radiography.ScannableView

internal class ClickableElementView(context: Context, trigger: ElementTrigger, anchorView: ScannableView, interactorRuleTrigger: TriggerRuleInteractor, triggerActionListener: TriggerActionListener)
    : NextToElementView(context, trigger, anchorView, interactorRuleTrigger, triggerActionListener) {

    /**
     * These fields are declared above the init block so they are set before
     * createHighlightViewBorder reads them, because Kotlin runs property initialisers and init
     * blocks in source order.
     */
    private val borderSize = 2
    private val borderColor = trigger.designSettings.color.toColor()
    private val borderCornerRadius = 1f

    init {
        createHighlightViewBorder()
        placeHighlightView(anchorView)
    }

    private fun placeHighlightView(anchorView: ScannableView) {
        val view = this
        // The cast relies on the ConstraintLayout params that the base constructor installed
        // before this init runs.
        view.layoutParams = (view.layoutParams as ConstraintLayout.LayoutParams).apply {
            this.width = anchorView.width()
            this.height = anchorView.height()
        }
    }

    private fun createHighlightViewBorder() {
        if (trigger.designSettings.underline) {
            val borderDrawable = GradientDrawable()
            borderDrawable.setStroke(borderSize, borderColor)
            borderDrawable.cornerRadius = borderCornerRadius
            background = borderDrawable
        }
    }

    override fun getPositionY(): Int {
        return super.getPositionY()
    }

    override fun getPositionX(): Int {
        return 0
    }
}
