/*
 * Builds trigger views for Compose screens. Element views are anchored to a scanned node from the
 * captured tree rather than to a View, and page views use the same page classes as the View-based
 * factory. The context is the only state held. The rule interactor and listener are passed in on
 * each call, so one factory can serve different interactors. Element and page views take their
 * constructor arguments in different orders, which matters when either side changes.
 */
package com.quarorix.quarorix.trigger.compose

import android.content.Context

import com.quarorix.quarorix.trigger.TriggerRuleInteractor
import com.quarorix.quarorix.trigger.compose.element.ClickableElementView
import com.quarorix.quarorix.trigger.compose.element.HotSpotView
import com.quarorix.quarorix.trigger.compose.element.NextToElementView
import com.quarorix.quarorix.trigger.compose.element.ToolTipView
import com.quarorix.quarorix.trigger.page.BannerView
import com.quarorix.quarorix.trigger.page.DirectView
import com.quarorix.quarorix.trigger.page.PageTriggerView
import com.quarorix.quarorix.trigger.page.PillView
import com.quarorix.quarorix.trigger.ui.TriggerActionListener
import com.quarorix.quarorix.utils.model.trigger.TypeTrigger

import radiography.ScannableView

internal class TriggerViewFactoryCompose(private val context: Context) {

    fun createTriggerView(
        relativeView: ScannableView,
        trigger: TypeTrigger.ElementTrigger,
        interactor: TriggerRuleInteractor,
        triggerActionListener: TriggerActionListener
    ): NextToElementView {
        // The when has no else branch and is used as a value, so a new element trigger subtype
        // will not compile until a branch is added here. Each element view receives the interactor
        // before the listener.
        return when (trigger) {
            is TypeTrigger.ElementTrigger.ToolTipTrigger ->
                ToolTipView(
                    context,
                    trigger,
                    relativeView,
                    interactor,
                    triggerActionListener
                )

            is TypeTrigger.ElementTrigger.ClickableElementTrigger ->
                ClickableElementView(
                    context,
                    trigger,
                    relativeView,
                    interactor,
                    triggerActionListener
                )

            is TypeTrigger.ElementTrigger.HotSpotTrigger ->
                HotSpotView(
                    context,
                    trigger,
                    relativeView,
                    interactor,
                    triggerActionListener
                )
        }
    }

    /**
     * Builds a new view for the old view's trigger on the given node. The cast throws if that
     * trigger is not an element trigger, and the old view is left untouched.
     */
    fun reCreateTriggerView(
        relativeView: ScannableView,
        nextToElementView: NextToElementView,
        interactor: TriggerRuleInteractor,
        triggerActionListener: TriggerActionListener
    ): NextToElementView {
        return createTriggerView(
            relativeView,
            nextToElementView.trigger as TypeTrigger.ElementTrigger,
            interactor,
            triggerActionListener
        )
    }

    /**
     * Page views take no anchor. Unlike element views, their constructors take the listener before
     * the interactor.
     */
    fun createTriggerView(
        trigger: TypeTrigger.PageTrigger,
        interactorRuleTrigger: TriggerRuleInteractor,
        triggerActionListener: TriggerActionListener
    ): PageTriggerView =
        when (trigger) {
            is TypeTrigger.PageTrigger.PillTrigger -> PillView(
                context,
                trigger,
                triggerActionListener,
                interactorRuleTrigger
            )

            is TypeTrigger.PageTrigger.DirectTrigger -> DirectView(
                context,
                trigger,
                triggerActionListener,
                interactorRuleTrigger
            )

            is TypeTrigger.PageTrigger.BannerTrigger -> BannerView(
                context,
                trigger,
                triggerActionListener,
                interactorRuleTrigger
            )
        }
}
