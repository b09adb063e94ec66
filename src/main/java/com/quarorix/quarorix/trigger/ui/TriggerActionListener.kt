/*
 * Callback contract a trigger view uses to hand off opening either a widget or a guided tour, each
 * with its display-rule settings.
 */
package com.quarorix.quarorix.trigger.ui

import android.view.View
import com.quarorix.quarorix.utils.model.GuidedTourWidget
import com.quarorix.quarorix.utils.model.TriggerDisplayRuleSetting
import com.quarorix.quarorix.utils.model.TriggerWidget

internal interface TriggerActionListener {

    /**
     * When called from TriggerView, the anchor is always that trigger view itself.
     */
    fun openWidget(
            anchorView: View,
            widget: TriggerWidget,
            triggerDisplayRuleSetting: TriggerDisplayRuleSetting
    )

    fun openGuidedTour(
            guidedTour: GuidedTourWidget,
            widget: TriggerWidget,
            triggerDisplayRuleSetting: TriggerDisplayRuleSetting
    )
}
