/*
 * Declares a page trigger view that adds nothing of its own. It passes the same four arguments to
 * PageTriggerView, which supplies all of its layout and behaviour.
 */
package com.quarorix.quarorix.trigger.page

import android.content.Context
import com.quarorix.quarorix.trigger.TriggerRuleInteractor
import com.quarorix.quarorix.trigger.ui.TriggerActionListener
import com.quarorix.quarorix.utils.model.trigger.TypeTrigger

internal class DirectView(
    context: Context,
    trigger: TypeTrigger.PageTrigger,
    triggerActionListener: TriggerActionListener,
    interactor: TriggerRuleInteractor
) : PageTriggerView(context, trigger, triggerActionListener, interactor)
