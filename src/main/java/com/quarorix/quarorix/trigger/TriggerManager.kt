/*
 * Places trigger views over the host app. It asks TriggerInteractor for the current screen's
 * triggers, builds a view for each through TriggerViewFactory, and puts those views into header,
 * middle and footer containers inside the layout with id quarorix_trigger_container. Element
 * triggers attach to views found by CSS selector; a draw listener on appView repositions them
 * every frame and retries selectors that matched nothing. With wizardEnable on, a second draw
 * listener serializes and screenshots the screen and streams both when the tree text changes.
 * Activity, appView and trackerConfiguration must be set before triggers are fetched and placed.
 */
package com.quarorix.quarorix.trigger

import android.view.View

import com.quarorix.quarorix.trigger.ui.TriggerView
import com.quarorix.quarorix.utils.model.trigger.TypeTrigger
import android.app.Activity
import android.app.Application
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
import androidx.fragment.app.Fragment
import com.quarorix.quarorix.R
import com.quarorix.quarorix.trigger.element.NextToElementView
import com.quarorix.quarorix.trigger.element.TriggerContainerPosition
import com.quarorix.quarorix.trigger.page.DirectView
import com.quarorix.quarorix.trigger.ui.TriggerActionListener
import com.quarorix.quarorix.utils.ext.clearView
import com.quarorix.quarorix.utils.ext.decorView
import com.quarorix.quarorix.utils.helper.JsonHelper
import com.quarorix.quarorix.utils.helper.SafeAreaHelper
import com.quarorix.quarorix.utils.model.GuidedTourWidget
import com.quarorix.quarorix.utils.model.ScreenInfo
import com.quarorix.quarorix.utils.model.TrackerConfiguration
import com.quarorix.quarorix.utils.model.TriggerDisplayRuleSetting
import com.quarorix.quarorix.utils.model.TriggerWidget
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * True when any held view's trigger has the same triggerId as trigger. The match is by id, so a
 * trigger object from a fresh request counts as already shown when a view with its id exists.
 */
internal fun Map<View, TriggerView>.containsTrigger(trigger: TypeTrigger) : Boolean {
    return if(values.any { it.trigger.triggerWidget.triggerId == trigger.triggerWidget.triggerId }){
        true
    } else {
        false
    }
}

internal open class TriggerManager(
    private val key: String,
    private val jsonHelper: JsonHelper,
    private val application: Application,
    open var wizardEnable: Boolean,
    private val triggerInteractor: TriggerInteractor,
    private val treeStructureInteractor: TreeStructureInteractor,
    private val streamInteractor: StreamInteractor,
    private val triggerRuleInteractor: TriggerRuleInteractor
) {
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main
    private val parentJob: CompletableJob = Job()
    /**
     * Used to create views after a fetch and to reset when screenInfo changes, so both run on the
     * main thread where view changes are allowed.
     */
    protected val scope: CoroutineScope = CoroutineScope(mainDispatcher + parentJob)
    private var token: String? = null

    private var activityHolder: Activity? = null
    private var factory: TriggerViewFactory? = null

    /**
     * Setting a non-null activity also rebuilds the factory used for element triggers; setting
     * null leaves the previous factory in place.
     */
    protected var activity: Activity?
        get() = activityHolder
        set(value) {
            activityHolder = value
            if (activityHolder != null) factory = TriggerViewFactory(activityHolder!!, triggerRuleInteractor)
        }

    fun getToken() = token

    fun setToken(newToken: String?) {
        token = newToken
    }

    /**
     * Sent with each stream. It becomes "react" once a serialized tree contains the text React,
     * and this class never sets it back.
     */
    var framework: String = "native"
    private var trackerConfiguration: TrackerConfiguration? = null
    private var appView: ViewGroup? = null
    private var headerTop: Int = 0
    private var screenInfoValue: ScreenInfo? = null
    private var triggerManagerListener: TriggerManagerListener? = null
    /**
     * Element triggers whose selector matched no view in the last creation pass. onDrawListener
     * retries them on every frame until the next createTriggerViews clears the list.
     */
    private val triggersNotFound: MutableList<TypeTrigger.ElementTrigger> = mutableListOf()
    private val fragments: MutableList<Fragment> = mutableListOf()
    /**
     * Tree text that was last accepted for streaming; an identical capture is skipped, so an
     * unchanged screen is not sent again.
     */
    var lastStream: String = ""

    /**
     * Reapplied to the container every time getTriggerViewGroup looks it up, so a container found
     * later gets the same visibility.
     */
    private var triggerVisibility: Boolean = true
    /**
     * Keyed by anchor: the matched element for element triggers, and the decor view for page
     * triggers. A second page trigger therefore replaces the first one's entry in this map.
     */
    private var triggerViews: MutableMap<View, TriggerView> = mutableMapOf()
    /**
     * Default listener: fetched triggers are reported here, and view creation is moved onto the
     * main dispatcher.
     */
    private var listenerTriggerInteractor: TriggerInteractor.TriggerInteractorListener =
        object : TriggerInteractor.TriggerInteractorListener {
            override fun onTriggersSuccess(triggers: List<TypeTrigger>) {
                scope.launch(mainDispatcher) {
                    createTriggerViews(triggers)
                }
            }
        }

    /**
     * Both actions pass the request to triggerManagerListener with the current activity and
     * appView, then hide the whole trigger container. Nothing happens when no activity is
     * attached.
     */
    private val triggerActionListener = object : TriggerActionListener {
        override fun openWidget(
            anchorView: View,
            widget: TriggerWidget,
            triggerDisplayRuleSetting: TriggerDisplayRuleSetting,
        ) {
            activity?.let { act ->
                triggerManagerListener?.showWidget(
                    activity = act,
                    appView = appView,
                    anchorView = anchorView,
                    trigger = widget,
                    triggerRule = triggerDisplayRuleSetting,
                )
                hideTriggersView()
            }
        }

        override fun openGuidedTour(
            guidedTour: GuidedTourWidget,
            widget: TriggerWidget,
            triggerDisplayRuleSetting: TriggerDisplayRuleSetting,
        ) {
            activity?.let { act ->
                triggerManagerListener?.showGuidedTour(
                    activity = act,
                    appView = appView,
                    guidedTour = guidedTour,
                    trigger = widget,
                    triggerRule = triggerDisplayRuleSetting,
                )
                hideTriggersView()
            }
        }
    }

    protected fun getTrackerConfiguration(): TrackerConfiguration? {
        return trackerConfiguration
    }

    protected fun setTrackerConfiguration(trackerConfiguration: TrackerConfiguration?) {
        this.trackerConfiguration = trackerConfiguration
    }

    fun getAppView(): ViewGroup? {
        return appView
    }

    fun setAppView(appView: ViewGroup?) {
        this.appView = appView
    }

    open fun getTriggerManagerListener(): TriggerManagerListener? {
        return triggerManagerListener
    }

    open fun setTriggerManagerListener(triggerManagerListener: TriggerManagerListener?) {
        this.triggerManagerListener = triggerManagerListener
    }

    /**
     * Runs for every frame drawn in appView: it first repositions the views attached to elements,
     * then retries the selectors stored in triggersNotFound.
     */
    private val onDrawListener =
        ViewTreeObserver.OnDrawListener {
            updateTriggersPositions()
            detectNewTriggers(triggersNotFound)
        }

    /**
     * Searches the root of the first visible registered fragment, falling back to the activity,
     * then reapplies triggerVisibility and adds the header, footer and middle ConstraintLayouts if
     * they are missing. The header is as tall as the top safe-area inset and the footer as tall as
     * the bottom inset. The middle has height 0 and is constrained between them, so it fills the
     * rest: insets of 63 and 48 px in a 2000 px container leave 1889 px for the middle. Returns
     * null when no container is found, and then nothing is added.
     */
    protected fun getTriggerViewGroup(): ViewGroup? {
        val appFragment = if (fragments.isNotEmpty()) fragments.find { it.isVisible } else null
        val rootView = appFragment?.view?.rootView
        val quarorixViewGroup: ViewGroup? = rootView?.findViewById(R.id.quarorix_trigger_container)
            ?: activity?.findViewById(R.id.quarorix_trigger_container)

        quarorixViewGroup?.visibility = if (triggerVisibility) View.VISIBLE else View.GONE

        if (quarorixViewGroup?.findViewById<ConstraintLayout>(R.id.quarorix_header_trigger_container) == null) {
            val headerContainer = ConstraintLayout(application)
            headerContainer.id = R.id.quarorix_header_trigger_container
            headerTop = activity?.decorView()?.let { SafeAreaHelper(it).safeAreaTop } ?: 0
            headerContainer.layoutParams = LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                headerTop
            )
            val params = headerContainer.layoutParams as LayoutParams
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID

            // A translationZ of 11 draws each container above siblings with a lower Z, so trigger
            // views appear on top of app content.
            headerContainer.translationZ = 11f
            headerContainer.layoutParams = params
            quarorixViewGroup?.addView(headerContainer)
        }

        if (quarorixViewGroup?.findViewById<ConstraintLayout>(R.id.quarorix_footer_trigger_container) == null) {
            val footerContainer = ConstraintLayout(application)
            footerContainer.id = R.id.quarorix_footer_trigger_container
            val footerHeight = activity?.decorView()?.let { SafeAreaHelper(it).safeAreaBottom } ?: 0
            footerContainer.layoutParams = LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                footerHeight
            )
            val params = footerContainer.layoutParams as LayoutParams
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            footerContainer.translationZ = 11f
            footerContainer.layoutParams = params
            quarorixViewGroup?.addView(footerContainer)
        }

        if (quarorixViewGroup?.findViewById<ConstraintLayout>(R.id.quarorix_middle_trigger_container) == null) {
            val middleContainer = ConstraintLayout(application)
            middleContainer.id = R.id.quarorix_middle_trigger_container
            middleContainer.layoutParams = LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                0
            )
            val params = middleContainer.layoutParams as LayoutParams
            // Constrained by id to the header and footer, which are added before it, so the middle
            // sits between the two insets.
            params.topToBottom = R.id.quarorix_header_trigger_container
            params.bottomToTop = R.id.quarorix_footer_trigger_container
            middleContainer.translationZ = 11f
            middleContainer.layoutParams = params
            quarorixViewGroup?.addView(middleContainer)
        }

        return quarorixViewGroup
    }

    /**
     * Each of these accessors goes through getTriggerViewGroup, so the three child containers are
     * created before the lookup.
     */
    protected fun getMiddleQuarorixViewGroup(): ConstraintLayout? {
        val quarorixViewGroup = getTriggerViewGroup()
        return quarorixViewGroup?.findViewById(R.id.quarorix_middle_trigger_container)
    }

    protected fun getHeaderQuarorixViewGroup(): ConstraintLayout? {
        val quarorixViewGroup = getTriggerViewGroup()
        return quarorixViewGroup?.findViewById(R.id.quarorix_header_trigger_container)
    }

    protected fun getFooterQuarorixViewGroup(): ConstraintLayout? {
        val quarorixViewGroup = getTriggerViewGroup()
        return quarorixViewGroup?.findViewById(R.id.quarorix_footer_trigger_container)
    }

    fun showTriggersView() {
        val quarorixViewGroup: ViewGroup? = getTriggerViewGroup()
        quarorixViewGroup?.visibility = View.VISIBLE
        triggerVisibility = true
    }

    /**
     * Also records the hidden state, so later container lookups keep the container GONE until
     * showTriggersView is called.
     */
    protected fun hideTriggersView() {
        val quarorixViewGroup: ViewGroup? = getTriggerViewGroup()
        quarorixViewGroup?.visibility = View.GONE
        triggerVisibility = false
    }

    fun getListenerTriggerInteractor(): TriggerInteractor.TriggerInteractorListener {
        return listenerTriggerInteractor
    }

    fun setListenerTriggerInteractor(
        listenerTriggerInteractor: TriggerInteractor.TriggerInteractorListener,
    ) {
        this.listenerTriggerInteractor = listenerTriggerInteractor
    }

    /**
     * jsonHelper receives the new value at once. Clearing the views, updating the interactor,
     * storing the backing field and re-requesting triggers all happen later on the main
     * dispatcher, so the getter returns the old value until that coroutine runs. The re-request
     * needs both an activity and a tracker configuration.
     */
    var screenInfo: ScreenInfo?
        get() = screenInfoValue
        set(screenInfo) {
            jsonHelper.screenInfo = screenInfo
            scope.launch(mainDispatcher) {
                clearView()
                triggerInteractor.screenInfo = screenInfo
                screenInfoValue = screenInfo
                val localActivity = activity
                val tkc = trackerConfiguration
                if (localActivity != null && tkc != null) {
                    requestActivityTriggers(localActivity, tkc)
                }
            }
        }

    /**
     * Empties the not-found list, builds views only for triggers whose id is not already shown,
     * then registers onDrawListener again. Removing the listener before adding it keeps a single
     * registration even though this runs after every fetch.
     */
    private fun createTriggerViews(triggers: List<TypeTrigger>) {
        triggersNotFound.clear()
        triggers.forEach { trigger ->
            if (!triggerViews.containsTrigger(trigger)) {
                if (trigger is TypeTrigger.PageTrigger) {
                    createPageTriggerView(trigger)
                } else if (trigger is TypeTrigger.ElementTrigger) {
                    createElementTriggerView(trigger)
                }
            }
        }
        appView?.viewTreeObserver?.removeOnDrawListener(onDrawListener)
        appView?.viewTreeObserver?.addOnDrawListener(onDrawListener)
    }

    private var screenShotDrawListener: ViewTreeObserver.OnDrawListener? = null

    /**
     * Installs a draw listener that calls takeScreenShot on every frame of appView, after removing
     * the previous one. appView must already be set; otherwise the activity is still recorded but
     * no listener is attached.
     */
    open fun observeView(activity: Activity) {
        this.activity = activity
        val observerActivity = activity
        // The previous screenshot listener is removed before a new one is added, so repeated
        // calls leave one screenshot callback per frame.
        screenShotDrawListener?.let { appView?.viewTreeObserver?.removeOnDrawListener(it) }
        val listener = ViewTreeObserver.OnDrawListener {
            takeScreenShot(observerActivity)
        }
        screenShotDrawListener = listener
        appView?.viewTreeObserver?.addOnDrawListener(listener)
    }

    /**
     * Builds a new factory from the current activity and returns when there is none. A DirectView
     * is neither stored nor added to the layout. Any other page trigger view goes into the middle
     * container, keyed by the decor view.
     */
    protected fun createPageTriggerView(trigger: TypeTrigger.PageTrigger) {
        if (!triggerViews.containsTrigger(trigger)) {
            val triggerView = activity?.let { TriggerViewFactory(it, triggerRuleInteractor) }?.createTriggerView(trigger, triggerActionListener) ?: return
            if (triggerView is DirectView) return
            activity?.let {
                it.decorView()?.let { value -> triggerViews[value] = triggerView }
            }
            getMiddleQuarorixViewGroup()?.addView(triggerView)
        }
    }

    /**
     * Creates one view per matched element, keys it by that element and places it in a container
     * according to its position. A null factory skips an element. Only a selector with zero
     * matches is stored in triggersNotFound for detectNewTriggers to retry.
     */
    private fun createElementTriggerView(trigger: TypeTrigger.ElementTrigger) {
        val elements = treeStructureInteractor.findElementByCssSelector(trigger.cssSelector, appView)
        elements.forEach {
            val triggerView = factory?.createTriggerView(it, trigger, triggerActionListener) ?: return@forEach
            triggerViews[it] = triggerView
            addTriggerView(triggerView)
        }
        if (elements.isEmpty()) {
            triggersNotFound.add(trigger)
        }
    }

    /**
     * Runs on every frame. Only elements that are not yet keys in triggerViews get a view, so an
     * element that already has one is left alone. The trigger stays in the list, so matching
     * elements that appear later are also picked up.
     */
    private fun detectNewTriggers(triggers: MutableList<TypeTrigger.ElementTrigger>) {
        // Element trigger
        triggers.forEach { trigger ->
            treeStructureInteractor.findElementByCssSelector(trigger.cssSelector, appView).forEach {
                val nextToElementView = factory?.createTriggerView(it, trigger, triggerActionListener)
                if (nextToElementView != null && !triggerViews.containsKey(it)) {
                    triggerViews[it] = nextToElementView
                    addTriggerView(nextToElementView)
                }
            }
        }
    }

    /**
     * The position reported by the view picks the header, middle or footer container, and those
     * containers are sized by the safe-area insets.
     */
    private fun addTriggerView(triggerView: NextToElementView) {
        when (triggerView.position) {
            TriggerContainerPosition.HEADER -> {
                getHeaderQuarorixViewGroup()?.addView(triggerView)
            }

            TriggerContainerPosition.MIDDLE -> {
                getMiddleQuarorixViewGroup()?.addView(triggerView)
            }

            TriggerContainerPosition.FOOTER -> {
                getFooterQuarorixViewGroup()?.addView(triggerView)
            }
        }
    }

    private fun updateTriggersPositions() {
        val triggersToDelete = mutableListOf<NextToElementView>()
        // Trigger views with a target such as "Element trigger" are updated here
        triggerViews.values.forEach { trigger ->
            if (trigger is NextToElementView) {
                // updatePosition reports whether the anchor can currently be shown, and that
                // result switches the view between VISIBLE and GONE on every frame.
                val visible = trigger.updatePosition()
                trigger.visibility = if (visible) View.VISIBLE else View.GONE
            }
        }
        triggersToDelete.forEach { trigger ->
            triggerViews = triggerViews.filterValues { trigger != it }.toMutableMap()
            deleteTriggerView(trigger)
        }
    }

    private fun deleteTriggerView(trigger: NextToElementView) {
        if (getTriggerViewGroup()?.let { it.indexOfChild(trigger) != -1 } == true) {
            getTriggerViewGroup()?.removeView(trigger)
        }
    }

    /**
     * Stores the configuration, builds the scheme from the package name and the activity, requests
     * the triggers, and then starts observing the activity for screenshots.
     */
    fun requestActivityTriggers(activity: Activity, configuration: TrackerConfiguration) {
        this.trackerConfiguration = configuration
        val scheme = triggerInteractor.createScheme(application.packageName, activity)
        requestTriggers(activity, null, scheme, configuration)
        observeView(activity)
    }

    /**
     * Unlike the activity path, this does not call observeView. The fragment is recorded so that
     * getTriggerViewGroup can search its root view.
     */
    fun requestFragmentTriggers(fragment: Fragment, configuration: TrackerConfiguration) {
        this.trackerConfiguration = configuration
        val scheme = triggerInteractor.createScheme(application.packageName, fragment)
        requestTriggers(fragment.activity, fragment, scheme, configuration)
    }

    private fun requestTriggers(
        activity: Activity?,
        fragment: Fragment?,
        scheme: String,
        trackerConfiguration: TrackerConfiguration,
    ) {
        fragment?.let { fragments.add(it) }
        this.activity = activity
        val act = activity
        // No fetch happens without an activity, for example when a fragment is not attached yet.
        act?.let {
            triggerInteractor.triggers(scheme, key, trackerConfiguration)
        }
    }

    /**
     * Removes all trigger views before dropping the activity and appView, because clearView looks
     * the container up through the activity.
     */
    fun clearActivity() {
        clearView()
        activity = null
        appView = null
    }

    /**
     * Does nothing unless wizardEnable is on. It serializes the content root, takes a screenshot,
     * and streams only when a token exists and the tree text differs from lastStream; lastStream
     * is updated before the upload starts. Two frames with identical tree strings are sent once
     * even if their pixels differ. A null screenshot still updates lastStream, and
     * StreamInteractor then sends nothing.
     */
    open fun takeScreenShot(activity: Activity) {
        if (wizardEnable) {
            val viewGroup = activity.decorView().getChildAt(0) as ViewGroup
            MainScope().launch{
                val stream = treeStructureInteractor.captureDom(activity, null, viewGroup)
                treeStructureInteractor.takeScreenShot(activity) { screenShot ->
                    val currentToken = token
                    if (currentToken != null && stream != lastStream) {
                        if (stream.contains("React")) framework = "react"
                        lastStream = stream
                        CoroutineScope(Dispatchers.IO).launch {
                            streamInteractor.stream(currentToken, key, application.packageName, stream, screenShot, framework)
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears every trigger view, not only this fragment's, and then forgets the fragment, matching
     * it by identity.
     */
    fun clearFragment(fragment: Fragment) {
        val fragmentToClear = fragments.find { it === fragment }
        clearView()
        fragmentToClear?.let { fragments.remove(it) }
    }

    /**
     * Cancels pending delayed auto-launches, forgets all trigger views, and then empties the
     * container found through getTriggerViewGroup.
     */
    private fun clearView() {
        triggerRuleInteractor.clearCoroutines()
        triggerViews.clear()
        getTriggerViewGroup()?.clearView()
    }

    fun clearCache() {
        triggerInteractor.clearCache()
    }

    fun saveWidgetLanguage(language: String) {
        triggerInteractor.saveWidgetLanguage(language)
    }
}
