/*
 * Shows a floating action button styled from the trigger's design settings, with an optional
 * caption bubble above it. Both sit in a full-screen container. The button is anchored to the
 * bottom edge and the tooltip is constrained to the button's id. The placement value chooses which
 * side both align to and which bubble corner is squared. Both views are added before their
 * constraints are set by updateFABLayout and updateToolTipLayout.
 */
package com.quarorix.quarorix.trigger.page

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textview.MaterialTextView
import com.quarorix.quarorix.R
import com.quarorix.quarorix.trigger.TriggerRuleInteractor
import com.quarorix.quarorix.trigger.ui.TriggerActionListener
import com.quarorix.quarorix.utils.ext.px
import com.quarorix.quarorix.utils.ext.toColor
import com.quarorix.quarorix.utils.model.WidgetPlacement
import com.quarorix.quarorix.utils.model.trigger.TypeTrigger

internal class PillView(
    context: Context,
    trigger: TypeTrigger,
    triggerActionListener: TriggerActionListener,
    interactor: TriggerRuleInteractor
) : PageTriggerView(context, trigger, triggerActionListener, interactor) {

    private val floatingActionButton: FloatingActionButton
    private val toolTip: MaterialTextView
    /**
     * Read from the design settings on every access rather than cached.
     */
    private val position get() = trigger.designSettings.placement

    init {
        floatingActionButton = FloatingActionButton(context).apply {
            id = R.id.quarorix_pill_id
            layoutParams =
                ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
            backgroundTintList = ColorStateList.valueOf(trigger.designSettings.color.toColor())
            setImageDrawable(ContextCompat.getDrawable(context, trigger.designSettings.icon.toDrawable()))
            // Unlike the other colours, this uses Color.parseColor, which throws
            // IllegalArgumentException for a string it cannot parse.
            setColorFilter(Color.parseColor(trigger.designSettings.textColor))
            scaleType = ImageView.ScaleType.FIT_CENTER
            // With a size, for example 56 at density 2, the button is 112 px and the icon may
            // reach 82 px. Without a size, the icon is capped at 100 px.
            trigger.designSettings.size?.let {
                customSize = it.px
                setMaxImageSize(it.px - 30)
            } ?: run {
                setMaxImageSize(100)
            }
            setOnClickListener(clickListener)
        }
        toolTip = MaterialTextView(context).apply {
            // The constructor takes any TypeTrigger, but this cast requires a PillTrigger and
            // throws otherwise.
            text = (trigger as TypeTrigger.PageTrigger.PillTrigger).caption.text
            layoutParams =
                ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.WHITE)
            setPadding(20, 20, 20, 20)
            elevation = 8f

            // Each radius is 15 only for the matching left or right placement; any other placement
            // makes both 0.
            val rightRadius = if (WidgetPlacement.BOTTOM_RIGHT == position || WidgetPlacement.RIGHT == position) 15f else 0f
            val leftRadius = if (WidgetPlacement.BOTTOM_LEFT == position || WidgetPlacement.LEFT == position) 15f else 0f
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.WHITE)
                // The array gives x,y pairs for top-left, top-right, bottom-right and bottom-left.
                // Index 5 is the bottom-right y radius and index 6 is the bottom-left x radius.
                // For RIGHT, index 5 is 0 and squares the bottom-right corner, which is the one
                // aligned with the button. LEFT likewise squares the bottom-left corner.
                cornerRadii = floatArrayOf(15f, 15f, 15f, 15f, 15f, leftRadius, rightRadius, 15f)
            }
        }

        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        addView(floatingActionButton)
        addView(toolTip)

        updateFABLayout(trigger)
        updateToolTipLayout(trigger)
    }

    private fun updateToolTipLayout(trigger: TypeTrigger) {
        // The tooltip stays hidden when the caption is blank, even with custom design enabled.
        toolTip.isVisible = toolTip.text.isNotBlank() && trigger.designSettings.customDesignEnabled
        val toolTipLayoutParams = toolTip.layoutParams as LayoutParams
        // Puts the tooltip directly above the button. The horizontal side comes only from the
        // placement, so other placements leave it without a horizontal constraint.
        toolTipLayoutParams.bottomToTop = R.id.quarorix_pill_id
        when (position) {
            WidgetPlacement.BOTTOM_LEFT, WidgetPlacement.LEFT -> {
                toolTipLayoutParams.startToStart = R.id.quarorix_pill_id
            }
            WidgetPlacement.BOTTOM_RIGHT, WidgetPlacement.RIGHT -> {
                toolTipLayoutParams.endToEnd = R.id.quarorix_pill_id
            }
            else -> {}
        }
        toolTipLayoutParams.setMargins(20, 0, 20, 30)
        // The params are set back on the view so the changed constraints take effect.
        toolTip.layoutParams = toolTipLayoutParams
    }

    private fun updateFABLayout(trigger: TypeTrigger) {
        val fabLayoutParams = floatingActionButton.layoutParams as LayoutParams
        fabLayoutParams.apply {
            // The button is always pinned to the bottom edge. Only the left and right variants add
            // a horizontal anchor.
            bottomToBottom = PARENT_ID
            when (position) {
                WidgetPlacement.BOTTOM_LEFT, WidgetPlacement.LEFT -> {
                    startToStart = PARENT_ID
                }
                WidgetPlacement.BOTTOM_RIGHT, WidgetPlacement.RIGHT -> {
                    endToEnd = PARENT_ID
                }
                else -> {}
            }
            // The bottom margin is bottomY plus verticalShift, for example 40 + 10 = 50. The side
            // margins are 20 raw pixels, not converted with px.
            setMargins(20, 0, 20, bottomY + trigger.designSettings.verticalShift)
        }
        floatingActionButton.layoutParams = fabLayoutParams
    }
}
