/*
 * Base trigger view that connects a rule interactor to the screen and routes activation to a
 * TriggerActionListener. During construction it registers its own rule listener on the interactor,
 * applies the trigger's display rules, and sets its visibility from whether those rules are
 * activated. A trigger can be activated in two ways: the interactor calls launchWidget, or the
 * user taps and clickListener runs, which subclasses attach. In both cases a guided tour opens if
 * the trigger has one; otherwise the widget opens. A tap also calls saveMaxTriggerOccurrences and
 * then recomputes visibility.
 */
package com.quarorix.quarorix.trigger.ui

import android.animation.LayoutTransition
import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.quarorix.quarorix.trigger.TriggerRuleInteractor
import com.quarorix.quarorix.trigger.TriggerRuleListener
import com.quarorix.quarorix.utils.model.GuidedTourWidget
import com.quarorix.quarorix.utils.model.TriggerDisplayRuleSetting
import com.quarorix.quarorix.utils.model.TriggerWidget
import com.quarorix.quarorix.utils.model.trigger.TypeTrigger

@SuppressLint("ViewConstructor")
internal abstract class TriggerView(
        context: Context,
        val trigger: TypeTrigger,
        triggerActionListener: TriggerActionListener,
        protected val interactor: TriggerRuleInteractor
) : ConstraintLayout(context) {

    /**
     * This is declared above init so it is already initialized when init hands it to the
     * interactor; if it were declared below init, null would be passed instead.
     */
    private val triggerRuleListener = object : TriggerRuleListener {
        // Widget views supplied by the interactor become children of this layout.
        override fun displayWidget(widget: ViewGroup) {
            addView(widget)
        }
        override fun launchWidget() {
            val guidedTour = trigger.guidedTour
            if (guidedTour == null) {
                openWidget(
                        trigger.triggerWidget,
                        trigger.triggerDisplayRuleSetting
                )
            } else {
                openGuidedTour(
                        guidedTour,
                        trigger.triggerWidget,
                        trigger.triggerDisplayRuleSetting
                )
            }
        }
    }

    protected val clickListener = OnClickListener {
        val guidedTour = trigger.guidedTour
        if (guidedTour == null) {
            openWidget(
                    trigger.triggerWidget,
                    trigger.triggerDisplayRuleSetting
            )
        } else {
            openGuidedTour(
                    guidedTour,
                    trigger.triggerWidget,
                    trigger.triggerDisplayRuleSetting
            )
        }

        // Visibility is recomputed only after this call, so the interactor's answer can change
        // because of the save, for example from VISIBLE before the tap to GONE after it.
        interactor.saveMaxTriggerOccurrences(trigger.triggerWidget.triggerId)

        visibility = when (interactor.isActivated(trigger.triggerDisplayRuleSetting)) {
            true -> VISIBLE
            false -> GONE
        }
    }

    /**
     * This is mutable so subclasses can replace the receiver; openWidget and openGuidedTour read
     * it each time they are called.
     */
    protected var listener: TriggerActionListener = triggerActionListener

    init {
        layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        )

        // This animates size changes of this layout, such as a child added through displayWidget.
        layoutTransition = LayoutTransition().apply {
            enableTransitionType(LayoutTransition.CHANGING)
        }

        // The listener is set before applyTriggerDisplayRules, so any callback made during that
        // call reaches this view.
        interactor.listener = triggerRuleListener
        interactor.applyTriggerDisplayRules(trigger.triggerDisplayRuleSetting)

        visibility = when (interactor.isActivated(trigger.triggerDisplayRuleSetting)) {
            true -> VISIBLE
            false -> GONE
        }
    }

    /**
     * Subclasses can override this; the default passes this view as the anchor.
     */
    open fun openWidget(widget: TriggerWidget, triggerDisplayRuleSetting: TriggerDisplayRuleSetting) {
        listener.openWidget(this, widget, triggerDisplayRuleSetting)
    }

    private fun openGuidedTour(
            guidedTour: GuidedTourWidget,
            widget: TriggerWidget,
            triggerDisplayRuleSetting: TriggerDisplayRuleSetting
    ) {
        listener.openGuidedTour(guidedTour, widget, triggerDisplayRuleSetting)
    }

    /**
     * Empty hooks for subclasses to override.
     */
    protected open fun showTriggerView() {

    }

    protected open fun hideCloseButton() {

    }
}
