/*
 * Shows the trigger's tinted icon beside an anchor, added in init once the base constructor has
 * built the image view. It keeps the base offsets: X sits past the anchor's right edge plus the
 * horizontal shift, and Y is raised by the vertical shift.
 */
package com.quarorix.quarorix.trigger.compose.element

import android.content.Context
import com.quarorix.quarorix.trigger.TriggerRuleInteractor
import com.quarorix.quarorix.trigger.ui.TriggerActionListener
import com.quarorix.quarorix.utils.ext.toDp
import com.quarorix.quarorix.utils.model.trigger.TypeTrigger.ElementTrigger
import radiography.ScannableView

internal class HotSpotView(
    context: Context,
    trigger: ElementTrigger,
    anchorView: ScannableView,
    interactorRuleTrigger: TriggerRuleInteractor,
    triggerActionListener: TriggerActionListener
) : NextToElementView(context, trigger, anchorView, interactorRuleTrigger, triggerActionListener) {

    init {
        setImageDrawable()
    }

    override fun getPositionX(): Int {
        return super.getPositionX()
    }

    override fun getPositionY(): Int = trigger.designSettings.verticalShift.toDp(context)

}
