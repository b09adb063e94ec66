/*
 * Quarorix is a process-wide entry point that wires the SDK's managers together and routes events
 * between them. setWidgetId stores the Application and key, and setupModules then builds the
 * managers through QuarorixModule, attaches this object's listener objects to them and starts
 * network observation. Lifecycle callbacks arriving through listenerEventManager request triggers.
 * TriggerManager callbacks then open widgets or guided tours through WidgetManager, and closing a
 * widget shows the triggers again. The flags isWidgetShowing and isGuidedTourShowing are set when
 * something opens, cleared on close and passed back to WidgetManager on each resume. Every path
 * picks the compose or the view-based trigger manager from isComposeSupported, and every manager
 * is reached through a safe call, so a null manager turns that call into a no-op.
 */
package com.quarorix.quarorix

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.NavHostController

import com.quarorix.quarorix.di.QuarorixModule
import com.quarorix.quarorix.event.EventManager
import com.quarorix.quarorix.event.EventManagerListener
import com.quarorix.quarorix.event.compose.EventManagerCompose
import com.quarorix.quarorix.trigger.TriggerManager
import com.quarorix.quarorix.trigger.TriggerManagerListener
import com.quarorix.quarorix.trigger.compose.TriggerManagerCompose
import com.quarorix.quarorix.trigger.ui.TriggerContainer
import com.quarorix.quarorix.utils.RefreshDataMode
import com.quarorix.quarorix.utils.ext.clearView
import com.quarorix.quarorix.utils.ext.decorView
import com.quarorix.quarorix.utils.helper.SchemeHost
import com.quarorix.quarorix.utils.model.GuidedTourWidget
import com.quarorix.quarorix.utils.model.ScreenInfo
import com.quarorix.quarorix.utils.model.TriggerDisplayRuleSetting
import com.quarorix.quarorix.utils.model.TriggerWidget
import com.quarorix.quarorix.utils.model.WidgetPlacement
import com.quarorix.quarorix.utils.model.widget.ExternalAppScheme
import com.quarorix.quarorix.widget.IntegratedWidgetView
import com.quarorix.quarorix.widget.WidgetContainer
import com.quarorix.quarorix.widget.WidgetManager
import com.quarorix.quarorix.widget.WidgetManagerListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import timber.log.Timber

object Quarorix {
    /**
     * Stays null until setWidgetId, so the container getters, setupModules and networkObserver all
     * do nothing before then.
     */
    private var application: Application? = null
    private var key: String = ""
    /**
     * Handed to QuarorixModule.provide at setup and switched on by register for wizard links;
     * requestTriggers reads it to choose screen capture over a trigger request.
     */
    private var wizardEnable = false
    /**
     * Only passed to QuarorixModule.provide; nothing in this object changes it.
     */
    private var refreshDataMode: RefreshDataMode = RefreshDataMode.EveryTime
    private var quarorixListener: QuarorixListener? = null
    private var domains: List<String> = emptyList()
    private var monitoringEnabled = true
    /**
     * Set when a non-integrated widget is shown, cleared by onCloseWidget, and passed to
     * onWidgetResume and onGuidedTourResume whenever an activity or fragment regains focus.
     */
    private var isWidgetShowing = false
    private var isGuidedTourShowing = false
    private var debugEnabled = false
    /**
     * Checked by listenerTrackerManager before it requests triggers, so refreshes while disabled
     * only clear state.
     */
    internal var enabled: Boolean = true
    /**
     * Read at each call rather than once, so setupModules wires the compose managers only if this
     * is already true when setWidgetId runs.
     */
    internal var isComposeSupported = false

    fun getDebugEnabled() = debugEnabled

    /**
     * Each call builds a new container view bound to the Application context.
     */
    private fun getQuarorixWidgetContainer(): ConstraintLayout? = application?.let { WidgetContainer(it) }

    private fun getQuarorixTriggerContainer() = application?.let { TriggerContainer(it) }

    /**
     * Needs both a trigger manager and a current tracker configuration; if either is null, no
     * fragment triggers are requested.
     */
    private fun requestTriggers(fragment: Fragment) {
        if (isComposeSupported) {
            getTriggerManagerCompose()?.let { tm ->
                getTrackerManager()?.currentConfiguration()?.let { tracker ->
                    tm.requestFragmentTriggers(fragment, tracker)
                }
            }
        } else {
            getTriggerManager()?.let { tm ->
                getTrackerManager()?.currentConfiguration()?.let { tracker ->
                    tm.requestFragmentTriggers(fragment, tracker)
                }
            }
        }
    }

    /**
     * Works on the activity WidgetManager currently holds, so it does nothing until
     * setViewActivity has run for some activity.
     */
    internal fun requestTriggers() {
        getWidgetManager()?.getActivity()?.let { activity ->
            val decorView = activity.decorView()

            // The container is added only when no view with this id is in the decor view, so
            // repeated calls such as network reconnects and refreshes do not stack containers.
            if (decorView.findViewById<View>(R.id.quarorix_trigger_container) == null) {
                decorView.addView(getQuarorixTriggerContainer())
            }

            // addView appends, so index 0 is still the app's own content root rather than the
            // trigger container; this root is given to both trigger and widget managers.
            val topView = decorView.getChildAt(0) as ViewGroup
            if (isComposeSupported) {
                getTriggerManagerCompose()?.setAppView(topView)
            } else {
                getTriggerManager()?.setAppView(topView)
            }

            getWidgetManager()?.setViewContext(activity, topView)
            // In wizard mode the screen is captured for the token set by register instead of
            // fetching triggers: compose takes a screenshot and the view path observes the view
            // tree.
            if (wizardEnable) {
                if (isComposeSupported) {
                    getTriggerManagerCompose()?.takeScreenShot(activity)
                } else {
                    getTriggerManager()?.observeView(activity)
                }
            } else {
                if (isComposeSupported) {
                    getTriggerManagerCompose()?.let { tm ->
                        getTrackerManager()?.currentConfiguration()?.let { tracker ->
                            tm.requestActivityTriggers(activity, tracker)
                        }
                    }
                } else {
                    getTriggerManager()?.let { tm ->
                        getTrackerManager()?.currentConfiguration()?.let { tracker ->
                            tm.requestActivityTriggers(activity, tracker)
                        }
                    }
                }
            }
        }
    }

    /**
     * Only onAvailable and onLost act here: the first requests triggers and identifies the
     * tracker, and the second clears the trigger activity and notifies the app listener.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            // NetworkCallback methods are not called on the main thread when registered without a
            // Handler, so the view work in requestTriggers is moved to Dispatchers.Main.
            CoroutineScope(Job() + Dispatchers.Main).launch {
                requestTriggers()
            }
            getTracker()?.identify()
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        }

        override fun onLost(network: Network) {
            super.onLost(network)

            // Clearing trigger state touches views, so it runs on the main dispatcher before the
            // app is told through LOST_NETWORK.
            CoroutineScope(Job() + Dispatchers.Main).launch(Dispatchers.Main) {
                if (isComposeSupported) {
                    getTriggerManagerCompose()?.clearActivity()
                } else {
                    getTriggerManager()?.clearActivity()
                }
                quarorixListener?.onQuarorixEvent(QuarorixEvent.LOST_NETWORK)
            }
        }
    }

    /**
     * Asks only for internet-capable Wi-Fi or cellular networks. It is registered once from
     * setupModules; a callback registered by an earlier call to setWidgetId is replaced.
     */
    private fun networkObserver() {
        application?.let { context ->
            val networkRequest: NetworkRequest = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build()

            val connectivityManager =
                ContextCompat.getSystemService(context, ConnectivityManager::class.java)!!
            // unregisterNetworkCallback throws IllegalArgumentException for a callback that was
            // never registered, so the first setup swallows that failure here.
            runCatching { connectivityManager.unregisterNetworkCallback(networkCallback) }
            connectivityManager.requestNetwork(networkRequest, networkCallback)
        }
    }

    /**
     * Gives WidgetManager a way back into this object: re-show triggers on close, forward scheme
     * links to the app listener, and read the allowed domains.
     */
    private val listenerWidgetManager = object : WidgetManagerListener {
        override fun onCloseWidget() {
            if (isComposeSupported) {
                getTriggerManagerCompose()?.showTriggersView()
            } else {
                getTriggerManager()?.showTriggersView()
            }
            // Both flags are reset so that later focus or resume callbacks do not reopen a widget
            // or tour the user closed.
            isWidgetShowing = false
            isGuidedTourShowing = false
        }

        override fun webViewEvent(scheme: ExternalAppScheme, data: Map<Any, Any?>) {
            quarorixListener?.onQuarorixEvent(QuarorixEvent.OPEN_EXTERNAL_APP, scheme, data)
        }

        // Returns the list last passed to authorizedDomains, or an empty list if it was never
        // called.
        override fun getDomains(): List<String> {
            return domains
        }
    }

    private val listenerTriggerManager = object : TriggerManagerListener {
        override fun showWidget(
            activity: Activity,
            appView: ViewGroup?,
            anchorView: View,
            trigger: TriggerWidget,
            triggerRule: TriggerDisplayRuleSetting,
        ) {
            // Integrated widgets are placed inside the page, so they do not set the flag that
            // later resume calls receive.
            if (trigger.widgetPlacement != WidgetPlacement.INTEGRATED) isWidgetShowing = true
            getWidgetManager()?.showWidget(activity, appView, anchorView, trigger, triggerRule)
        }

        override fun showGuidedTour(
            activity: Activity,
            appView: ViewGroup?,
            guidedTour: GuidedTourWidget,
            trigger: TriggerWidget,
            triggerRule: TriggerDisplayRuleSetting
        ) {
            // Set before the tour opens, so a focus change during opening already sees it as
            // showing.
            isGuidedTourShowing = true
            getWidgetManager()?.showGuidedTour(activity, appView, guidedTour, trigger, triggerRule)
        }

        // Uses the decor view's first child as the content root, the same root requestTriggers
        // uses, and then takes a screenshot through the active trigger manager.
        override fun captureView(activity: Activity) {
            val content = activity.decorView().getChildAt(0) as ViewGroup
            captureView(activity, content)
        }

        override fun captureView(fragment: Fragment) {
        }
    }

    private fun captureView(activity: Activity, content: ViewGroup) {
        if (isComposeSupported) {
            getTriggerManagerCompose()?.takeScreenShot(activity)
        } else {
            getTriggerManager()?.takeScreenShot(activity)
        }
    }

    /**
     * Turns activity and fragment lifecycle events into trigger requests, clean-up and widget
     * resumes.
     */
    private val listenerEventManager = object : EventManagerListener {
        override fun onActivityDisplayed(activity: Activity) {
            when (activity) {
                // For an app activity: make it current in WidgetManager first, because
                // requestTriggers reads that activity, then request triggers, then replay any open
                // widget or tour.
                !is IntegratedWidgetView -> {
                    getWidgetManager()?.setViewActivity(activity)
                    requestTriggers()
                    getWidgetManager()?.onWidgetResume(isWidgetShowing)
                    getWidgetManager()?.onGuidedTourResume(isGuidedTourShowing, isWidgetShowing)
                }
                else -> {
                    // The widget's own IntegratedWidgetView screen is showing, so triggers are
                    // shown again and WidgetManager state is reset instead of requesting triggers.
                    if (isComposeSupported) {
                        getTriggerManagerCompose()?.showTriggersView()
                    } else {
                        getTriggerManager()?.showTriggersView()
                    }
                    val manager = getWidgetManager()
                    manager?.resetState()
                }
            }
        }

        // A pause drops the trigger manager's activity; a stop also clears its cache, so triggers
        // are fetched again on the next display.
        override fun onActivityPaused(activity: Activity) {
            if (isComposeSupported) {
                getTriggerManagerCompose()?.clearActivity()
            } else {
                getTriggerManager()?.clearActivity()
            }
        }

        override fun onActivityStopped(activity: Activity) {
            if (isComposeSupported) {
                getTriggerManagerCompose()?.clearCache()
            } else {
                getTriggerManager()?.clearCache()
            }
        }

        override fun onFragmentDisplayed(fragment: Fragment) {
            // Empties the trigger container in the fragment's window before requesting fragment
            // triggers, so the previous screen's triggers do not stay on top.
            val decorView = fragment.view?.rootView as? ViewGroup
            decorView?.findViewById<ViewGroup>(R.id.quarorix_trigger_container)?.clearView()

            requestTriggers(fragment)
            fragment.view?.let {
                // When the window regains focus, for example after a dialog closes, any open
                // widget or tour is resumed with the current flags.
                it.viewTreeObserver?.addOnWindowFocusChangeListener { hasFocus ->
                    if (hasFocus) {
                        getWidgetManager()?.onWidgetResume(isWidgetShowing)
                        getWidgetManager()?.onGuidedTourResume(isGuidedTourShowing, isWidgetShowing)
                    }
                }
            }
        }

        override fun onFragmentStarted(fragment: Fragment) {}

        override fun onFragmentPaused(fragment: Fragment) {
            if (isComposeSupported) {
                getTriggerManagerCompose()?.clearFragment(fragment)
            } else {
                getTriggerManager()?.clearFragment(fragment)
            }
        }

        // Back closes the widget; the flags are reset when WidgetManager reports the close through
        // onCloseWidget.
        override fun onBackPressed(activity: Activity) {
            getWidgetManager()?.closeWidget()
        }

        override fun onScreenChanged(screen: String) {
            this@Quarorix.onScreenChanged(screen)
        }

        override fun onFragmentDestroyed(fragment: Fragment) {}

        // Same focus-based resume as for fragments, attached to the activity's whole window.
        override fun onActivityStarted(activity: Activity) {
            activity.window?.decorView?.viewTreeObserver?.addOnWindowFocusChangeListener { hasFocus ->
                if (hasFocus) {
                    getWidgetManager()?.onWidgetResume(isWidgetShowing)
                    getWidgetManager()?.onGuidedTourResume(isGuidedTourShowing, isWidgetShowing)
                }
            }
        }
    }

    /**
     * Order matters: provide must build the managers before listeners can be attached, and network
     * observation starts last so its callbacks find the listeners set.
     */
    private fun setupModules() {
        application?.let {
            QuarorixModule.provide(key, it, wizardEnable, refreshDataMode)
            QuarorixModule.eventManager?.listenerEventManager = listenerEventManager
            QuarorixModule.widgetManager?.widgetManagerListener = listenerWidgetManager
            QuarorixModule.triggerManager?.setTriggerManagerListener(listenerTriggerManager)
            QuarorixModule.trackerInteractor?.trackerManagerListener = listenerTrackerManager
            if (isComposeSupported) {
                QuarorixModule.eventManagerCompose?.listenerEventManager = listenerEventManager
                QuarorixModule.triggerManagerCompose?.setTriggerManagerListener(
                    listenerTriggerManager
                )
                QuarorixModule.triggerManagerCompose?.provideListener()
            }
            networkObserver()
            Timber.plant(Timber.DebugTree())
        }
    }

    /**
     * These getters return whatever QuarorixModule currently holds, so they are null until
     * setupModules has run provide.
     */
    internal fun getTriggerManager(): TriggerManager? {
        return QuarorixModule.triggerManager
    }

    internal fun getTriggerManagerCompose(): TriggerManagerCompose? {
        return QuarorixModule.triggerManagerCompose
    }

    internal fun getWidgetManager(): WidgetManager? {
        return QuarorixModule.widgetManager
    }

    private fun getEventManager(): EventManager? {
        return QuarorixModule.eventManager
    }

    private fun getEventManagerCompose(): EventManagerCompose? {
        return QuarorixModule.eventManagerCompose
    }

    private fun getRegisterManager(): RegisterManager? {
        return QuarorixModule.registerManager
    }

    private fun getTrackerManager(): TrackerManager? {
        return QuarorixModule.trackerManager
    }


/** Public functions **/

    fun setListener(listener: QuarorixListener) {
        this.quarorixListener = listener
    }

    fun getTracker() = getTrackerManager()

    /**
     * Takes everything after "token=" in the query: for "a=1&token=xyz" the token is "xyz", and a
     * query without "token=" is returned whole, so the token is null only when there is no data or
     * no query.
     */
    fun register(intent: Intent) {
        val schemeData = intent.data
        val token = schemeData?.query?.substringAfter("token=")
        if (token != null) {
            // A Register link is checked first; only otherwise can a Wizard link turn on wizard
            // mode and hand the token to the active trigger manager.
            if (schemeData.toString().contains(SchemeHost.Register.apiString)) {
                getRegisterManager()?.register(token)
            } else {
                if (schemeData.toString().contains(SchemeHost.Wizard.apiString)) {
                    wizardEnable = true
                    if (isComposeSupported) {
                        getTriggerManagerCompose()?.wizardEnable = wizardEnable
                        getTriggerManagerCompose()?.setToken(token)
                    } else {
                        getTriggerManager()?.wizardEnable = wizardEnable
                        getTriggerManager()?.setToken(token)
                    }
                }
            }
        }
    }

    fun setWidgetLanguage(language: String) {
        if (isComposeSupported) {
            getTriggerManagerCompose()?.saveWidgetLanguage(language)
        } else {
            getTriggerManager()?.saveWidgetLanguage(language)
        }
    }

    /**
     * Must run before the other public calls take effect; calling it again stores the new key and
     * runs setupModules once more.
     */
    fun setWidgetId(key: String, application: Application) {
        this.application = application
        this.key = key
        setupModules()
    }

    /**
     * Stores the screen name on the active trigger manager; the view-based manager also receives
     * the framework string "react".
     */
    fun onScreenChanged(screenName: String) {
        if (isComposeSupported) {
            getTriggerManagerCompose()?.screenInfo = ScreenInfo(screenName)
        } else {
            getTriggerManager()?.screenInfo = ScreenInfo(screenName)
            getTriggerManager()?.framework = "react"
        }
    }

    fun setDebugEnabled(enabled: Boolean) {
        debugEnabled = enabled
    }

    fun setMonitoringEnabled(enabled: Boolean) {
        monitoringEnabled = enabled
    }

    fun setSegmentAnonymousId(segmentAnonymousId: String) {
        getTracker()?.setSegmentAnonymousId(segmentAnonymousId)
    }

    /**
     * The flag is set before the tour opens, so focus-based resume calls treat the tour as
     * showing.
     */
    fun openGuidedTour(guideId: String, stepId: Int? = null, activity: Activity) {
        isGuidedTourShowing = true
        getWidgetManager()?.openGuidedTour(activity, guideId, stepId)
    }

    fun openKnowledgeBase(
        teamKnowledgeBaseId: String,
        folderId: Int?,
        activity: Activity,
    ) {
        getWidgetManager()?.openKnowledgeBase(activity, teamKnowledgeBaseId, folderId)
    }

    /**
     * Only the compose event manager receives the controller; this call does nothing for the
     * view-based path.
     */
    fun setNavController(navController: NavHostController) {
        getEventManagerCompose()?.navController = navController
    }

    /**
     * The flag changes at once, but the view work runs on the main thread. Disabling closes the
     * widget and clears trigger state; enabling refreshes, and the refresh requests triggers
     * because the flag is already true.
     */
    fun setQuarorixEnabled(enabled: Boolean) {
        this.enabled = enabled
        MainScope().launch {
            if (!enabled) {
                getWidgetManager()?.closeWidget()
                if (isComposeSupported) {
                    getTriggerManagerCompose()?.clearActivity()
                    getTriggerManagerCompose()?.clearCache()
                } else {
                    getTriggerManager()?.clearActivity()
                    getTriggerManager()?.clearCache()
                }
            } else {
                listenerTrackerManager.onRefreshTriggers()
            }
        }
    }

    /**
     * Replaces the list that listenerWidgetManager.getDomains returns to WidgetManager.
     */
    fun authorizedDomains(domains: List<String>) {
        this.domains = domains
    }

    fun sendData(dataObject: Any) {
    }

    fun clearSentData() {
    }

    /**
     * Clears the cache and activity before requesting triggers, so a refresh never mixes old and
     * new triggers; when disabled it only clears.
     */
    internal val listenerTrackerManager = object : TrackerManagerListener {
        override fun onRefreshTriggers() {
            if (isComposeSupported) {
                getTriggerManagerCompose()?.clearCache()
                getTriggerManagerCompose()?.clearActivity()
            } else {
                getTriggerManager()?.clearCache()
                getTriggerManager()?.clearActivity()
            }
            if (enabled) {
                requestTriggers()
            }
        }
    }
}
