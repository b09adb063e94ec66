/*
 * Turns a trigger model into its on-screen view for the classic View hierarchy. Element triggers
 * become views placed next to a given anchor View. Page triggers become views with no anchor.
 * Every view built here gets the factory's context and rule interactor along with the caller's
 * action listener.
 */
package com.quarorix.quarorix.trigger

import android.content.Context
import android.view.View

import com.quarorix.quarorix.trigger.element.ClickableElementView
import com.quarorix.quarorix.trigger.element.HotSpotView
import com.quarorix.quarorix.trigger.element.NextToElementView
import com.quarorix.quarorix.trigger.element.ToolTipView
import com.quarorix.quarorix.trigger.page.BannerView
import com.quarorix.quarorix.trigger.page.DirectView
import com.quarorix.quarorix.trigger.page.PageTriggerView
import com.quarorix.quarorix.trigger.page.PillView
import com.quarorix.quarorix.trigger.ui.TriggerActionListener
import com.quarorix.quarorix.utils.model.trigger.TypeTrigger

/**
 * The context and rule interactor are kept for the factory's lifetime and are passed to every view
 * it builds.
 */
internal class TriggerViewFactory(
    private val context: Context,
    private val interactor: TriggerRuleInteractor,
) {

    fun createTriggerView(
        relativeView: View,
        trigger: TypeTrigger.ElementTrigger,
        triggerActionListener: TriggerActionListener
    ): NextToElementView {
        // The when has no else branch and is used as a value, so adding a new element trigger
        // subtype stops compilation here until a matching branch is written.
        return when (trigger) {
            is TypeTrigger.ElementTrigger.ToolTipTrigger ->
                ToolTipView(context, trigger, relativeView, triggerActionListener, interactor)

            is TypeTrigger.ElementTrigger.ClickableElementTrigger ->
                ClickableElementView(context, trigger, relativeView, triggerActionListener, interactor)

            is TypeTrigger.ElementTrigger.HotSpotTrigger ->
                HotSpotView(context, trigger, relativeView, triggerActionListener, interactor)
        }
    }

    /**
     * Builds a new view for the same trigger against the given anchor instead of reusing the old
     * view; the old view is neither detached nor changed here.
     */
    fun reCreateTriggerView(
        relativeView: View,
        nextToElementView: NextToElementView,
        triggerActionListener: TriggerActionListener
    ): NextToElementView {
        // The cast throws ClassCastException if the old view's trigger is not an element trigger.
        return createTriggerView(
            relativeView,
            nextToElementView.trigger as TypeTrigger.ElementTrigger,
            triggerActionListener
        )
    }

    /**
     * Page trigger views take no anchor view, so only the listener varies from call to call.
     */
    fun createTriggerView(
        trigger: TypeTrigger.PageTrigger,
        triggerActionListener: TriggerActionListener
    ): PageTriggerView =
        when (trigger) {
            is TypeTrigger.PageTrigger.PillTrigger -> PillView(context, trigger, triggerActionListener, interactor)
            is TypeTrigger.PageTrigger.DirectTrigger -> DirectView(context, trigger, triggerActionListener, interactor)
            is TypeTrigger.PageTrigger.BannerTrigger -> BannerView(context, trigger, triggerActionListener, interactor)
        }

}
