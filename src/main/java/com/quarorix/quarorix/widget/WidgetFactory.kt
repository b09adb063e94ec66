/*
 * Builds in-app widgets over a host activity and attaches them to a container supplied by
 * `widgetFactoryHelper`. Each build creates or reuses a `BaseWidgetView`, adds a dimming
 * `HighlightedElementView` with cutouts for anchor views, then places the widget as a dialog,
 * sheet or popover, or hands it to the `IntegratedWidgetView` activity. `WidgetFactory` holds the
 * state shared by every `WidgetBuilder` made from it: the current widget, the current container
 * and the guided-tour flag. The overlay's touch listener either lets touches inside a cutout reach
 * the app and advance the tour, or consumes them and may dismiss. `dismiss()` clears that state,
 * detaches the container and notifies `widgetManagerListener`.
 */
package com.quarorix.quarorix.widget

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.transition.Fade
import android.transition.TransitionManager
import android.view.MotionEvent
import android.view.View
import android.view.View.OnTouchListener
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.quarorix.quarorix.R
import com.quarorix.quarorix.parser.CssSelectorMatcher
import com.quarorix.quarorix.parser.CssSelectorParser
import com.quarorix.quarorix.utils.ext.findViewAt
import com.quarorix.quarorix.utils.ext.toBoolean
import com.quarorix.quarorix.utils.ext.toInt
import com.quarorix.quarorix.utils.helper.JsonHelper
import com.quarorix.quarorix.utils.model.HighlightedElementWidget
import com.quarorix.quarorix.utils.model.TourStepsWidget
import com.quarorix.quarorix.utils.model.TriggerDisplayRuleSetting
import com.quarorix.quarorix.utils.model.TriggerWidget
import com.quarorix.quarorix.utils.model.WidgetPlacement

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext


/**
 * Inner `WidgetBuilder` instances read and write this factory's fields, so all builders from one
 * factory share a single current widget and container.
 */
class WidgetFactory(
    private val jsonHelper: JsonHelper,
    internal val cssSelectorParser: CssSelectorParser,
    internal val cssSelectorMatcher: CssSelectorMatcher,
    internal val widgetFactoryHelper: WidgetFactoryHelper,
) {
    /**
     * Attached to every widget created by `initBaseWidgetView`. Height updates are ignored, step
     * changes only remove the overlay, and a dismiss from inside the widget runs the factory's
     * full `dismiss()`.
     */
    private val widgetViewListener = object : BaseWidgetView.ContainerWidgetListener {
        override fun updateHeight(height: Int) {}

        override fun onNextStep() {
            // `isOnGuidedTour` is nullable, so comparing to true treats null, meaning never set,
            // the same as false.
            if (isOnGuidedTour == true) clearHighlightedView()
        }

        override fun onUpdateStep() {
            if (isOnGuidedTour == true) clearHighlightedView()
        }

        override fun onDismiss() {
            dismiss()
        }
    }

    /**
     * Supplies the domain list passed to new widgets and is told when a widget closes.
     */
    var widgetManagerListener: WidgetManagerListener? = null
    /**
     * Set by `initBaseWidgetView` and set to null by `cleanWebView`; the tour builder and
     * `rebuilder` reuse whatever widget is held here.
     */
    var baseWidgetView: BaseWidgetView? = null
    /**
     * Replaced on every build with the result of `widgetContainer(activity)`; the overlay is added
     * to it and `dismiss()` removes it from its parent.
     */
    var currentContainerView: ViewGroup? = null
    /**
     * Set to true only when the tour builder has to create a new widget.
     */
    var isOnGuidedTour: Boolean? = null
    /**
     * Scratch list reused across touches; it is cleared on each `ACTION_DOWN` before `findViewAt`
     * refills it.
     */
    private val viewsAtPosition = mutableListOf<View>()

    /**
     * Runs in a fixed order: mark closed, drop the widget reference, remove the overlay, detach
     * the container, then notify. The listener is notified even when there is no container.
     */
    fun dismiss() {
        widgetFactoryHelper.isWidgetOpened = false
        cleanWebView()
        currentContainerView?.let { container ->
            clearHighlightedView()
            // A container that was never attached has a null parent, and then nothing is removed.
            val parent = container.parent as ViewGroup?
            parent?.removeView(container)
        }
        widgetManagerListener?.onCloseWidget()
    }

    /**
     * The new widget replaces any previous `baseWidgetView` and gets the factory's listener.
     * Without a manager listener, it receives an empty domain list.
     */
    internal fun initBaseWidgetView(
        activity: Activity,
        trigger: TriggerWidget?,
        tourStepsWidget: TourStepsWidget?,
        triggerDisplayRuleSetting: TriggerDisplayRuleSetting?,
        stepWidgetListener: StepWidgetListener,
    ): BaseWidgetView {
        return BaseWidgetView(
            jsonHelper,
            activity,
            trigger,
            tourStepsWidget,
            triggerDisplayRuleSetting,
            stepWidgetListener,
            widgetManagerListener?.getDomains() ?: listOf(),
        ).also {
            it.containerWidgetListener = widgetViewListener
            baseWidgetView = it
        }
    }

    /**
     * A null `appView` makes the builders skip installing the overlay's touch listener.
     */
    fun build(
        activity: Activity,
        appView: ViewGroup?,
        stepWidgetListener: StepWidgetListener,
    ) = WidgetBuilder(activity, appView, stepWidgetListener)

    /**
     * Precondition: `activity` must be an `AppCompatActivity`, or the cast throws. Adding at index
     * 0 puts the overlay first in child order, beneath the widget. With no current container, the
     * overlay is created but not attached.
     */
    internal fun createHighlightedElements(
        activity: Activity,
        anchorViews: List<Pair<View, HighlightedElementWidget>>,
        opacity: Float,
    ): HighlightedElementView =
        anchorViews.let { cutouts ->
            HighlightedElementView(activity as AppCompatActivity, opacity, cutouts)
        }.also {
            currentContainerView?.addView(it, 0)
        }

    /**
     * Finds the overlay by its fixed id, so only the first match in the container is removed.
     */
    private fun clearHighlightedView() {
        val highlightedElement = currentContainerView?.findViewById<FrameLayout>(R.id.quarorix_highlighted_view)
        currentContainerView?.removeView(highlightedElement)
    }

    fun goToNextStep(currentStepId: Int, stepNextId: Int, nextStepId: Int) {
        // The overlay is removed before the widget switches steps, so the old cutouts don't stay
        // over the new step.
        clearHighlightedView()
        baseWidgetView?.goToNextStep(currentStepId, stepNextId, nextStepId)
    }

    /**
     * Only drops the reference; the widget view itself stays wherever it is attached.
     */
    fun cleanWebView() {
        baseWidgetView = null
    }

    fun getUIElementWidget(currentStep: TourStepsWidget, currentActivity: Activity?) = widgetFactoryHelper.getUIElementWidget(
        currentStep,
        currentActivity,
        cssSelectorParser,
        cssSelectorMatcher,
    )

    /**
     * Touch handling is done through `setOnTouchListener` on the overlay, so the accessibility
     * click lint is suppressed.
     */
    @SuppressLint("ClickableViewAccessibility")
    inner class WidgetBuilder(
        internal val activity: Activity,
        internal val appView: ViewGroup?,
        internal val stepWidgetListener: StepWidgetListener,
    ) {
        // Redisplays the existing widget instead of creating one. Only the `SHEET` placement is
        // re-applied; other placements keep their current form.
        fun rebuilder(
            anchorView: View?,
            trigger: TriggerWidget,
            triggerRule: TriggerDisplayRuleSetting?,
        ) {
            clearHighlightedView()
            // `overlayOpacity` is a percentage, so 60 gives alpha 0.6; with no rule or no opacity,
            // the overlay is fully transparent.
            val backgroundAlpha = triggerRule?.overlayOpacity?.div(100f) ?: 0.0f
            currentContainerView = widgetFactoryHelper.widgetContainer(activity)
            // The close button shows only when `disableClose` is explicitly false; a missing rule
            // or flag hides it.
            baseWidgetView?.updateCloseBouttonVisibility(triggerRule?.disableClose == false)

            createHighlightedElements(activity, emptyList(), backgroundAlpha)
            if (trigger.widgetPlacement == WidgetPlacement.SHEET) {
                baseWidgetView?.let {
                    it.toSheetWidgetView(activity, false, triggerRule?.disableClose == false)
                }
            }

            // `?: return` leaves `rebuilder` when no widget exists. Otherwise the widget is
            // attached only if the current container doesn't already hold it.
            currentContainerView?.let { containerView ->
                val view = baseWidgetView ?: return
                if (containerView.indexOfChild(view) == -1) {
                    widgetFactoryHelper.widgetContainer(activity).addView(view)
                }
            }
        }

        fun builder(
            anchorView: View?,
            trigger: TriggerWidget,
            triggerRule: TriggerDisplayRuleSetting?,
        ) {
            // Always starts from a fresh widget for trigger-based builds, dropping any previous
            // reference first.
            cleanWebView()
            val view = initBaseWidgetView(activity, trigger, null, triggerRule, stepWidgetListener)
            val backgroundAlpha = triggerRule?.overlayOpacity?.div(100f) ?: 0.0f
            currentContainerView = widgetFactoryHelper.widgetContainer(activity)
            view.updateCloseBouttonVisibility(triggerRule?.disableClose == false)

            val highlightedView = createHighlightedElements(activity, emptyList(), backgroundAlpha)
            when (trigger.widgetPlacement) {
                WidgetPlacement.DIALOG -> {
                    trigger.widgetPlacement?.let { view.toDialog(it) }
                }

                // Full-screen and integrated widgets are hidden here and handed to
                // `IntegratedWidgetView` through its static fields. Those fields are set before
                // `startActivity` so the started activity finds the factory and view. Close and
                // sheet-toggle buttons are hidden in both cases.
                WidgetPlacement.FULL_SCREEN -> {
                    view.visibility = View.INVISIBLE
                    view.updateCloseBouttonVisibility(false)
                    view.updateSheetToggleVisibility(false)
                    view.currentPlacement = WidgetPlacement.FULL_SCREEN
                    IntegratedWidgetView.widgetFactory = this@WidgetFactory
                    IntegratedWidgetView.baseWidgetView = view
                    val intent = Intent(activity.baseContext, IntegratedWidgetView::class.java)
                    activity.startActivity(intent)
                }

                WidgetPlacement.INTEGRATED -> {
                    view.visibility = View.INVISIBLE
                    view.updateCloseBouttonVisibility(false)
                    view.updateSheetToggleVisibility(false)
                    view.currentPlacement = WidgetPlacement.INTEGRATED
                    IntegratedWidgetView.widgetFactory = this@WidgetFactory
                    IntegratedWidgetView.baseWidgetView = view
                    val intent = Intent(activity.baseContext, IntegratedWidgetView::class.java)
                    activity.startActivity(intent)
                }

                // Falls back to a sheet when there is no anchor or the anchor's class simple name
                // is `BannerView`, `PillView` or `DirectView`. Matching uses the name string, not
                // the type.
                WidgetPlacement.POPOVER -> {
                    if (anchorView == null || anchorView.javaClass.simpleName == "BannerView" || anchorView.javaClass.simpleName == "PillView" || anchorView.javaClass.simpleName == "DirectView") {
                        view.toSheetWidgetView(activity, false, triggerRule?.disableClose == false)
                    } else {
                        createPopOver(anchorView, view)
                    }
                }

                WidgetPlacement.SHEET -> {
                    view.toSheetWidgetView(activity, false, triggerRule?.disableClose == false)
                }

                else -> {}
            }

            // Only an explicit `tappingOutsideToClose` of true makes outside taps dismiss. With no
            // tour step, the listener's else-branch handles every touch, consuming it and
            // dismissing when allowed.
            appView?.let {
                setTouchListener(
                    highlightedView,
                    it,
                    null,
                    triggerRule?.tappingOutsideToClose == true,
                )
            }
            // Attaches the widget only when the current container doesn't already contain it, so a
            // repeated build doesn't add it twice.
            currentContainerView?.let {
                if (it.indexOfChild(view) == -1) {
                    widgetFactoryHelper.widgetContainer(activity).addView(view)
                }
            }
        }

        fun builder(
            tourStepsWidget: TourStepsWidget,
            trigger: TriggerWidget?,
            triggerRule: TriggerDisplayRuleSetting?,
        ) {
            // Anchor lookup runs on the IO dispatcher, and all view work switches to Main, since
            // views may only be changed on the UI thread.
            CoroutineScope(Dispatchers.IO).launch {
                val highLightedAnchorViews = widgetFactoryHelper.getHighLightedAnchorViews(
                    tourStepsWidget,
                    activity,
                    cssSelectorParser,
                    cssSelectorMatcher,
                )
                withContext(Dispatchers.Main) {
                    currentContainerView = widgetFactoryHelper.widgetContainer(activity).also {
                        val fade = Fade()
                        // Container changes that follow fade in over 1200 ms.
                        fade.duration = 1200
                        TransitionManager.beginDelayedTransition(it, fade)
                    }
                    // Later tour steps reuse the existing widget; only when none exists is a new
                    // one created and the tour flag set.
                    val view = baseWidgetView
                        ?: initBaseWidgetView(
                            activity,
                            trigger,
                            tourStepsWidget,
                            triggerRule,
                            stepWidgetListener,
                        ).also { isOnGuidedTour = true }

                    currentContainerView?.let {
                        if (it.indexOfChild(view) == -1) {
                            (view.parent as ViewGroup?)?.removeView(view)
                            widgetFactoryHelper.widgetContainer(activity).addView(view)
                        }
                    }
                    view.updateCloseBouttonVisibility(triggerRule?.disableClose == false)
                    val backgroundAlpha = tourStepsWidget.overlayOpacity
                    val backgroundAlphaVisibility = tourStepsWidget.isOverlayEnabled
                    // Dims only when `isOverlayEnabled` equals `true.toInt()`, an opacity is set,
                    // and at least one anchor was found. For example, enabled with opacity 40 and
                    // one anchor gives 0.4; no anchors gives 0.
                    val bgAlpha = if (backgroundAlphaVisibility != null && backgroundAlphaVisibility == true.toInt() && backgroundAlpha != null && backgroundAlpha != null && highLightedAnchorViews.isNotEmpty()) backgroundAlpha.div(100f) else 0.0f
                    val highlightedView = createHighlightedElements(activity, highLightedAnchorViews, bgAlpha)
                    when (tourStepsWidget.widgetPlacement) {
                        WidgetPlacement.SHEET -> {
                            // The helper reports whether a highlighted element sits at the top,
                            // and that is passed on so the sheet can account for it.
                            val isTopHighlightedElement = widgetFactoryHelper.isTopHighlightedElement(highLightedAnchorViews, activity)
                            view.toSheetWidgetView(activity, isTopHighlightedElement, triggerRule?.disableClose == false)
                        }

                        WidgetPlacement.DIALOG -> {
                            tourStepsWidget.widgetPlacement?.let { view.toDialog(it) }
                            view.currentPlacement = WidgetPlacement.DIALOG
                        }

                        WidgetPlacement.FULL_SCREEN -> {
                            tourStepsWidget.widgetPlacement?.let { view.toDialog(it) }
                            view.currentPlacement = WidgetPlacement.FULL_SCREEN
                        }

                        WidgetPlacement.POPOVER -> {
                            // A popover anchors to the first highlighted view; with no anchors
                            // found, it becomes a sheet instead.
                            if (highLightedAnchorViews.isEmpty()) view.toSheetWidgetView(activity, false, triggerRule?.disableClose == false)
                            else {
                                highLightedAnchorViews.firstOrNull()?.first?.let {
                                    createPopOver(it, view)
                                }
                            }
                        }

                        else -> {}
                    }
                    // Unlike the trigger builder, dismissal is on unless `tappingOutsideToClose`
                    // is explicitly false, so a null rule or flag still dismisses.
                    appView?.let { setTouchListener(highlightedView, it, tourStepsWidget, triggerRule?.tappingOutsideToClose != false) }
                }
            }
        }

        // True when any part of the view is visible on screen, as reported by
        // `getGlobalVisibleRect`.
        private fun isVisible(view: View): Boolean = view.getGlobalVisibleRect(Rect())

        // Attaches the overlay's touch rules for one build; `tourStepsWidget` decides whether
        // touches inside a cutout can advance the tour.
        internal fun setTouchListener(
            highlightedView: HighlightedElementView?,
            appView: ViewGroup,
            tourStepsWidget: TourStepsWidget?,
            isDismissible: Boolean,
        ) {
            highlightedView?.apply {
                setOnTouchListener(
                    OnTouchListener { _, event ->
                        // Touches inside the highlighted hole pass through to the app; touches outside are consumed
                        val isInHoleView = isInHoleView(event.x.roundToInt(), event.y.roundToInt())
                        // Cutout touches are handled only during a tour step; every other touch
                        // goes to the dismiss branch.
                        if (isInHoleView && tourStepsWidget != null) {
                            // On `ACTION_DOWN`, the views under the touch point in `appView` are
                            // collected, and the first UI element of the step whose view is among
                            // them is chosen.
                            if (event.action == MotionEvent.ACTION_DOWN) {
                                viewsAtPosition.clear()
                                viewsAtPosition.findViewAt(appView, event.x.roundToInt(), event.y.roundToInt())

                                widgetFactoryHelper.getUIElementWidget(
                                    tourStepsWidget,
                                    activity,
                                    cssSelectorParser,
                                    cssSelectorMatcher,
                                ).firstOrNull { viewsAtPosition.contains(it.first) }?.let { highlightedAnchorView ->
                                    CoroutineScope(Dispatchers.Main).launch {
                                        // Advancing requires `followingStepId`, `stepNextId` and
                                        // the current `stepId` all non-null; if any is null, the
                                        // touch does nothing beyond passing through.
                                        if (highlightedAnchorView.second.onNextStepClickElement?.toBoolean() == true) {
                                            highlightedAnchorView.second.followingStepId?.let { followingStepId ->
                                                highlightedAnchorView.second.stepNextId?.let { stepNextId ->
                                                    tourStepsWidget.stepId?.let { currentStepId ->
                                                        sendGoToNextStep(currentStepId, stepNextId, followingStepId)
                                                    }
                                                }
                                            }
                                        } else {
                                            highlightedAnchorView.second.followingStepId?.let { followingStepId ->
                                                highlightedAnchorView.second.stepNextId?.let { stepNextId ->
                                                    tourStepsWidget.stepId?.let { currentStepId ->
                                                        sendGoToNextStep(currentStepId, stepNextId, followingStepId)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Returning false for the down event leaves it unconsumed, so the
                                // app view under the cutout can receive it.
                                return@OnTouchListener false
                            }
                            // Other actions inside a cutout are consumed by the overlay.
                            true
                        } else {
                            // Touches outside a cutout, or any touch when there is no tour step,
                            // are consumed, and they dismiss the widget when allowed.
                            if (isDismissible) dismiss()
                            true
                        }
                    },
                )
            }
        }

        internal fun createPopOver(
            anchorView: View,
            currentBaseWidgetView: BaseWidgetView,
        ) {
            // Positioning relative to the anchor is done by the widget itself.
            currentBaseWidgetView.toPopOverWidgetView(anchorView)
        }

        // Removes the overlay before telling the step listener. Callers pass the element's
        // `followingStepId` as `nextStepId`.
        internal fun sendGoToNextStep(currentStepId: Int, stepNextId: Int, nextStepId: Int) {
            clearHighlightedView()
            stepWidgetListener.goToNextStep(currentStepId, stepNextId, nextStepId)
        }
    }
}
