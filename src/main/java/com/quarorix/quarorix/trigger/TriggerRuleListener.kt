package com.quarorix.quarorix.trigger

import android.view.ViewGroup

/**
 * Receives requests to launch a widget or to display a given widget view.
 */
interface TriggerRuleListener {
    fun launchWidget()
    fun displayWidget(widget: ViewGroup)
}
