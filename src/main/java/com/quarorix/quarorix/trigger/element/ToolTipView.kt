/*
 * Shows the trigger's icon beside the anchor, vertically centred on it before the vertical shift
 * is applied.
 */
package com.quarorix.quarorix.trigger.element

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import com.quarorix.quarorix.trigger.TriggerRuleInteractor
import com.quarorix.quarorix.trigger.ui.TriggerActionListener
import com.quarorix.quarorix.utils.model.trigger.TypeTrigger

@SuppressLint("ViewConstructor")
internal class ToolTipView(
    context: Context,
    trigger: TypeTrigger.ElementTrigger,
    private val anchorView: View,
    triggerActionListener: TriggerActionListener,
    interactor: TriggerRuleInteractor
) : NextToElementView(context, trigger, anchorView, triggerActionListener, interactor) {

    init {
        setImageDrawable()
    }

    override val positionX: Int
        get() = super.positionX

    /**
     * With no shift, an anchor height of 48 and an icon height of 24, this gives -12. That puts
     * the icon's top 12 below the anchor's top, so the two centres align.
     */
    override fun getPositionY(): Int = super
        .getPositionY() - anchorView.height / 2 + imageView.height / 2
}
