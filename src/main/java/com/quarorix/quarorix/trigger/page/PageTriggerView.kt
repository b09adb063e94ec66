/*
 * Abstract base that hands its arguments unchanged to TriggerView and adds top and bottom offsets
 * for subclasses. ViewConstructor is suppressed because there is no (Context, AttributeSet)
 * constructor, so these views cannot be inflated from XML.
 */
package com.quarorix.quarorix.trigger.page

import android.annotation.SuppressLint
import android.content.Context
import com.quarorix.quarorix.trigger.TriggerRuleInteractor
import com.quarorix.quarorix.trigger.ui.TriggerActionListener
import com.quarorix.quarorix.trigger.ui.TriggerView
import com.quarorix.quarorix.utils.model.trigger.TypeTrigger

/**
 * Base for trigger views placed on the page rather than next to an element; they fill the middle
 * trigger container, which already leaves out the header and footer areas.
 */
@SuppressLint("ViewConstructor")
internal abstract class PageTriggerView(
    context: Context,
    trigger: TypeTrigger,
    triggerActionListener: TriggerActionListener,
    interactor: TriggerRuleInteractor
) : TriggerView(context, trigger, triggerActionListener, interactor) {

    /**
     * Base distances in raw pixels from the container's top and bottom edges; the trigger's
     * vertical shift is added to them.
     */
    protected val topY: Int = 20
    /**
     * 20 px is 10 dp at density 2.0 but under 7 dp at 3.0, so the gap narrows on denser screens.
     */
    protected val bottomY: Int = 20
}
