/*
 * Callbacks a host implements to serve TriggerManager: capturing an activity or fragment screen,
 * and showing a widget anchored to a view or a guided tour. TriggerManager makes the show calls
 * from trigger actions and then hides its own trigger container.
 */
package com.quarorix.quarorix.trigger

import android.app.Activity
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.quarorix.quarorix.utils.model.GuidedTourWidget
import com.quarorix.quarorix.utils.model.TriggerDisplayRuleSetting
import com.quarorix.quarorix.utils.model.TriggerWidget

interface TriggerManagerListener {
    fun captureView(activity: Activity)
    fun captureView(fragment: Fragment)
    fun showWidget(
        activity: Activity,
        appView: ViewGroup?,
        anchorView: View,
        trigger: TriggerWidget,
        triggerRule: TriggerDisplayRuleSetting,
    )

    fun showGuidedTour(
        activity: Activity,
        appView: ViewGroup?,
        guidedTour: GuidedTourWidget,
        trigger: TriggerWidget,
        triggerRule: TriggerDisplayRuleSetting,
    )
}
