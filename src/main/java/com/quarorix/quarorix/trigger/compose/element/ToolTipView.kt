/*
 * Places the trigger icon beside its anchor and centres it vertically on the anchor by adjusting
 * the inherited vertical shift.
 */
package com.quarorix.quarorix.trigger.compose.element

import android.content.Context
import com.quarorix.quarorix.trigger.TriggerRuleInteractor
import com.quarorix.quarorix.trigger.ui.TriggerActionListener
import com.quarorix.quarorix.utils.height
import com.quarorix.quarorix.utils.model.trigger.TypeTrigger.ElementTrigger
import radiography.ScannableView

internal class ToolTipView(
    context: Context,
    trigger: ElementTrigger,
    anchorView: ScannableView,
    interactorRuleTrigger: TriggerRuleInteractor,
    triggerActionListener: TriggerActionListener
) : NextToElementView(context, trigger, anchorView, interactorRuleTrigger, triggerActionListener) {

    override fun getPositionY(): Int {
        // Example: shift 0, anchor height 100 and icon height 40 give -50 + 20 = -30, so the icon
        // top sits 30 px below the anchor top and both centres meet.
        return super.getPositionY() - anchorView.height() / 2 + imageView.height / 2
    }

    override fun getPositionX(): Int {
        return super.getPositionX()
    }

    init {
        setImageDrawable()
    }

}
