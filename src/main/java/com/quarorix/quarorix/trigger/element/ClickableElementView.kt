/*
 * Draws a box over the anchor view instead of an icon beside it. The view takes the anchor's width
 * and height, sits at the anchor's absolute left, and gets a stroked border when the trigger's
 * design settings ask for underline. The base constructor runs first and installs ConstraintLayout
 * params, which this class then resizes; later layout passes move the view through the inherited
 * updatePosition.
 */
package com.quarorix.quarorix.trigger.element

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.quarorix.quarorix.trigger.TriggerRuleInteractor
import com.quarorix.quarorix.trigger.ui.TriggerActionListener
import com.quarorix.quarorix.utils.ext.toColor
import com.quarorix.quarorix.utils.model.trigger.TypeTrigger

@SuppressLint("ViewConstructor")
internal class ClickableElementView(
    context: Context,
    trigger: TypeTrigger.ElementTrigger,
    anchorView: View,
    triggerActionListener: TriggerActionListener,
    interactor: TriggerRuleInteractor
) : NextToElementView(context, trigger, anchorView, triggerActionListener, interactor) {

    /**
     * These are declared above init so they are already set when createHighlightViewBorder reads
     * them.
     */
    private val borderSize = 2
    private val borderColor = trigger.designSettings.color.toColor()
    private val borderCornerRadius = 1F

    init {
        createHighlightViewBorder()
        placeHighlightView(anchorView)
    }

    override val positionX: Int
        get() = 0

    override fun getPositionY(): Int = super.getPositionY()

    private fun placeHighlightView(anchorView: View) {
        // This cast relies on the base constructor having already assigned ConstraintLayout
        // params.
        val marginParam = layoutParams as ConstraintLayout.LayoutParams
        marginParam.width = anchorView.width
        marginParam.height = anchorView.height
        layoutParams = marginParam
    }

    private fun createHighlightViewBorder() {
        if (trigger.designSettings.underline) {
            val shape = GradientDrawable()
            shape.setStroke(borderSize, borderColor)
            shape.cornerRadius = borderCornerRadius
            background = shape
        }
    }
}
