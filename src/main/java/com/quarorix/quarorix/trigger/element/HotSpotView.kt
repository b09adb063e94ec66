/*
 * Shows the trigger's icon beside the anchor: the inherited x offset places it past the anchor's
 * right edge plus the horizontal shift, and y comes from the vertical shift alone.
 */
package com.quarorix.quarorix.trigger.element

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import com.quarorix.quarorix.trigger.TriggerRuleInteractor
import com.quarorix.quarorix.trigger.ui.TriggerActionListener
import com.quarorix.quarorix.utils.ext.toDp
import com.quarorix.quarorix.utils.model.trigger.TypeTrigger

@SuppressLint("ViewConstructor")
internal class HotSpotView(
    context: Context,
    trigger: TypeTrigger.ElementTrigger,
    anchorView: View,
    triggerActionListener: TriggerActionListener,
    interactor: TriggerRuleInteractor
) : NextToElementView(context, trigger, anchorView, triggerActionListener, interactor) {

    override val positionX: Int
        get() = super.positionX

    override fun getPositionY(): Int {
        val verticalShift = trigger.designSettings.verticalShift
        return verticalShift.toDp(context)
    }

    init {
        // Sizes the view from the design settings and adds the tinted icon.
        setImageDrawable()
    }
}
