package com.quarorix.quarorix.trigger

import android.view.View

import com.quarorix.quarorix.trigger.ui.TriggerView
import com.quarorix.quarorix.utils.model.trigger.TypeTrigger

/**
 * True when any value shares the trigger's triggerId. The map's view keys play no part.
 */
fun Map<View, TriggerView>.containsTrigger(trigger: TypeTrigger) : Boolean {
    return if(values.any { it.trigger.triggerWidget.triggerId == trigger.triggerWidget.triggerId }){
        true
    } else {
        false
    }
}
