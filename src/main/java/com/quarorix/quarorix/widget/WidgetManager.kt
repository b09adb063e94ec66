/*
 * Shows remote-configured widgets and guided tours over an Activity, keeping the activity, root
 * view, trigger, display rule and tour steps in one mutable WidgetState that every build reads.
 * Opening a tour or knowledge base first stores the activity and its decor view, then asks
 * WidgetInteractor for data; listenerWidgetInteractor's callbacks pass that data to showGuidedTour
 * or showWidget. Step navigation reported by built widgets comes back through stepWidgetListener,
 * which looks steps up by id in the stored tour and asks WidgetFactory to build the next one.
 * widgetFactoryHelper.isWidgetOpened is the shared open flag that showWidget checks and the close
 * paths clear, and the resume methods either close or rebuild sheet widgets depending on
 * preserveWidgetState.
 */
package com.quarorix.quarorix.widget

import android.app.Activity
import android.view.View
import android.view.ViewGroup

import com.quarorix.quarorix.utils.ext.decorView
import com.quarorix.quarorix.utils.ext.toBoolean
import com.quarorix.quarorix.utils.model.GuidedTourWidget
import com.quarorix.quarorix.utils.model.InteractionType
import com.quarorix.quarorix.utils.model.TourStepsWidget
import com.quarorix.quarorix.utils.model.TriggerDisplayRuleSetting
import com.quarorix.quarorix.utils.model.TriggerWidget
import com.quarorix.quarorix.utils.model.WidgetPlacement
import com.quarorix.quarorix.utils.model.widget.ExternalAppScheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WidgetManager internal constructor(
    private val key: String,
    private val interactor: WidgetInteractor,
    internal val factory: WidgetFactory,
    private val widgetFactoryHelper: WidgetFactoryHelper
) {

    /**
     * The setter copies the listener into factory, so the factory always reports to the same
     * listener as this manager.
     */
    var widgetManagerListener: WidgetManagerListener? = null
        set(value) {
            field = value
            factory.widgetManagerListener = value
        }

    /**
     * resetState replaces this holder wholesale instead of clearing its fields.
     */
    private var widgetState = WidgetState()

    private inner class WidgetState(
        var activity: Activity? = null,
        var anchorView: View? = null,
        var guidedTourWidget: GuidedTourWidget? = null,
        var trigger: TriggerWidget? = null,
        var triggerRule: TriggerDisplayRuleSetting? = null,
        var steps: List<TourStepsWidget> = mutableListOf(),
        var lastStep: TourStepsWidget? = null,
        var appView: ViewGroup? = null,
        var currentStep: TourStepsWidget? = null
    )

    /**
     * Both callbacks read the activity and root view from state, so they show nothing unless
     * setViewContext ran earlier, as openGuidedTour and openKnowledgeBase do.
     */
    var listenerWidgetInteractor: WidgetInteractor.WidgetInteractorListener = object : WidgetInteractor.WidgetInteractorListener {
        override fun onGuidedToursSuccess(guidedTours: List<GuidedTourWidget>) {
            val activity = widgetState.activity
            val appView = widgetState.appView
            val guidedTour = guidedTours.firstOrNull()
            if (activity != null && appView != null && guidedTour != null) {
                // Only the first tour is shown; an empty list shows nothing.
                showGuidedTour(activity, appView, guidedTour, null, null)
            }
        }

        // The knowledge base URL and folder are wrapped in a TriggerWidget with every other field
        // null.
        override fun onKnowledgeBaseSuccess(knowledgeBase: String, folderId: Int?) {
            val activity = widgetState.activity
            val appView = widgetState.appView
            if (activity != null && appView != null) {
                val trigger = TriggerWidget(
                    guideId = null,
                    guidedTourId = null,
                    stepId = null,
                    triggerId = null,
                    widgetPlacement = null,
                    widgetFormat = null,
                    widgetColor = null,
                    kbURL = knowledgeBase,
                    kbFolderId = folderId,
                    language = null
                )
                // This goes through showWidget, so if a widget is already marked open the
                // knowledge base is not shown.
                showWidget(activity, appView, null, trigger, null)
            }
        }
    }

    private val stepWidgetListener: StepWidgetListener = object : StepWidgetListener {

        // An id missing from the stored steps sets lastStep and currentStep to null and builds
        // nothing; passing this as the listener makes the rebuilt widget report back here.
        override fun updateStep(currentStepId: Int) {
            val lastStep = widgetState.steps.find { it.stepId == currentStepId }
            widgetState.lastStep = lastStep
            val activity = widgetState.activity
            val trigger = widgetState.trigger
            val triggerRule = widgetState.triggerRule
            widgetState.currentStep = lastStep

            if (lastStep != null && activity != null) {
                factory.build(activity, widgetState.appView, this)
                    .builder(lastStep, trigger, triggerRule)
            }
        }

        // The current step is needed only to find the UI element that leads to nextStepId.
        override fun onNextStep(currentStepId: Int, nextStepId: Int, isOnTouchListener: Boolean?) {
            val currentStep = widgetState.steps.find { it.stepId == currentStepId }

            //Get the step to be displayed
            val nextStep = widgetState.steps.find { it.stepId == nextStepId }
            // State moves to the next step before any build, even when nextStepId matches no step.
            widgetState.lastStep = nextStep

            val activity = widgetState.activity
            val trigger = widgetState.trigger
            val triggerRule = widgetState.triggerRule
            val appView = widgetState.appView
            widgetState.currentStep = nextStep
            if (currentStep != null && activity != null) {
                // From the pairs of view and element for the current step, this picks the element
                // whose followingStepId equals nextStepId; for example onNextStep(3, 5) picks the
                // element of step 3 with followingStepId 5, or null if none exists.
                val actionElementNextStep = factory.getUIElementWidget(
                    currentStep,
                    activity
                ).find { it.second.followingStepId == nextStepId }

                // Captured because inside launch, this would refer to the coroutine scope rather
                // than the listener.
                val listener: StepWidgetListener = this
                // Runs on the main dispatcher because it clicks and builds views.
                CoroutineScope(Dispatchers.Main).launch {

                    val isOnTouchStep =
                        actionElementNextStep?.second?.onNextStepClickElement?.toBoolean() == true
                    // With no matching element, actionElementNextStep is null and the else branch
                    // builds the next step directly.
                    if (isOnTouchStep || actionElementNextStep?.second?.interactionType == InteractionType.CLICK.toString()) {
                        if (nextStep != null) {
                            // The app's own view is clicked first, and the 500 ms wait lets the
                            // app react before the next step is built over it.
                            actionElementNextStep?.first?.performClick()
                            delay(500)
                            factory.build(activity, appView, listener)
                                .builder(nextStep, trigger, triggerRule)
                        }
                    } else {
                        if (nextStep != null) {
                            factory.build(activity, appView, listener)
                                .builder(nextStep, trigger, triggerRule)
                        }
                    }
                }
            }
        }

        override fun goToNextStep(currentStepId: Int, stepNextId: Int, nextStepId: Int) {
            factory.goToNextStep(currentStepId, stepNextId, nextStepId)
        }

        // onCloseWidget clears the open flag and notifies the listener after the web view is
        // cleaned.
        override fun cleanWebView() {
            factory.cleanWebView()
            onCloseWidget()
        }

        override fun webViewEvent(scheme: ExternalAppScheme, data: Map<Any, Any?>) {
            widgetManagerListener?.webViewEvent(scheme, data)
        }
    }

    /**
     * Unlike closeWidget, this notifies the listener but does not dismiss the factory view.
     */
    internal fun onCloseWidget() {
        widgetFactoryHelper.isWidgetOpened = false
        widgetManagerListener?.onCloseWidget()
    }

    /**
     * Unlike onCloseWidget, this dismisses the view but does not notify widgetManagerListener.
     */
    fun closeWidget() {
        widgetFactoryHelper.isWidgetOpened = false
        factory.cleanWebView()
        factory.dismiss()
    }

    fun showWidget(
        activity: Activity,
        appView: ViewGroup?,
        anchorView: View?,
        trigger: TriggerWidget,
        triggerRule: TriggerDisplayRuleSetting?
    ) {
        // While a widget is open, the call is ignored entirely, state included; only onCloseWidget
        // or closeWidget clears the flag.
        if (!widgetFactoryHelper.isWidgetOpened) {
            widgetFactoryHelper.isWidgetOpened = true
            widgetState.let {
                it.activity = activity
                it.trigger = trigger
                it.triggerRule = triggerRule
                it.appView = appView
                it.anchorView = anchorView
            }

            factory.build(activity, appView, stepWidgetListener)
                .builder(anchorView, trigger, triggerRule)

        }
    }

    /**
     * This neither checks nor sets isWidgetOpened.
     */
    fun showGuidedTour(
        activity: Activity,
        appView: ViewGroup?,
        guidedTour: GuidedTourWidget,
        trigger: TriggerWidget?,
        triggerRule: TriggerDisplayRuleSetting?
    ) {
        val actualStep: TourStepsWidget
        widgetState.steps = guidedTour.tourSteps
        // tourSteps must hold at least one step, since both index 0 and first() need it.
        widgetState.lastStep = guidedTour.tourSteps[0]
        widgetState.activity = activity
        widgetState.guidedTourWidget = guidedTour
        widgetState.trigger = trigger
        widgetState.triggerRule = triggerRule
        widgetState.appView = appView

        // The start is the trigger's stepId if present in the tour, otherwise firstStepId; e.g.
        // trigger.stepId 7 absent from the tour falls to the list's first element, not to
        // firstStepId.
        if (trigger?.stepId != null) {
            val targetStep = guidedTour.tourSteps.find { it.stepId == trigger.stepId }
            actualStep = targetStep ?: widgetState.steps.first()
        } else {
            val targetStep = guidedTour.tourSteps.find { it.stepId == guidedTour.firstStepId }
            actualStep = targetStep ?: widgetState.steps.first()
        }

        widgetState.currentStep = actualStep
        factory.build(activity, widgetState.appView, stepWidgetListener)
            .builder(actualStep, trigger, triggerRule)
    }

    /**
     * Only acts when a tour is stored; a null preserveWidgetState does not close, since only false
     * matches.
     */
    fun onGuidedTourResume(isGuidedTourShowing: Boolean, isWidgetShowing: Boolean) {
        widgetState.guidedTourWidget?.let {
            if (widgetState.triggerRule?.preserveWidgetState == false) {
                closeWidget()
                return
            }

            // The early returns inside the builder arguments exit the whole method, so tours
            // opened through onGuidedToursSuccess, whose trigger is null, are not rebuilt here.
            if (widgetState.currentStep?.widgetPlacement == WidgetPlacement.SHEET && factory.baseWidgetView != null) {
                widgetState.activity?.let { activity ->
                    factory.build(activity, widgetState.appView, this.stepWidgetListener)
                        .builder(
                            widgetState.currentStep ?: return,
                            widgetState.trigger ?: return,
                            widgetState.triggerRule
                        )
                    factory.baseWidgetView?.updateWidth()
                }
            }
        }
    }

    fun onWidgetResume(isWidgetShowing: Boolean) {
        // Tours are handled by onGuidedTourResume, so this returns whenever one is stored.
        widgetState.guidedTourWidget?.let { return }
        if (widgetState.triggerRule?.preserveWidgetState == false) {
            closeWidget()
            return
        }

        // Placement comes from the trigger here, not from a step, and rebuilder reuses the stored
        // anchor view.
        if (widgetState.trigger?.widgetPlacement == WidgetPlacement.SHEET && factory.baseWidgetView != null) {
            widgetState.activity?.let { activity ->
                factory.build(activity, widgetState.appView, this.stepWidgetListener)
                    .rebuilder(
                        widgetState.anchorView,
                        widgetState.trigger ?: return,
                        widgetState.triggerRule
                    )
                factory.baseWidgetView?.updateWidth()
            }
        }
    }

    /**
     * Must run before the interactor callbacks, which read these two fields.
     */
    fun setViewContext(activity: Activity, appView: ViewGroup) {
        widgetState.appView = appView
        widgetState.activity = activity
    }

    fun setViewActivity(activity: Activity) {
        widgetState.activity = activity
    }

    fun getActivity(): Activity? {
        return widgetState.activity
    }

    fun openGuidedTour(activity: Activity, guideId: String, stepId: Int?) {
        // The activity's decor view becomes the root view that widgets are built in.
        setViewContext(activity, activity.decorView())
        interactor.getGuidedTours(key, guideId)
    }

    fun openKnowledgeBase(activity: Activity, teamKnowledgeBaseId: String, folderId: Int?) {
        setViewContext(activity, activity.decorView())
        interactor.openKnowledgeBase(key, teamKnowledgeBaseId, folderId)
    }

    /**
     * The open flag and the factory's current view are left as they are.
     */
    fun resetState() {
        widgetState = WidgetState()
    }
}
