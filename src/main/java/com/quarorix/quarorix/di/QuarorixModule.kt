/*
 * Builds and holds, in one singleton, the object graph the library runs on. Helpers, API clients
 * and view repositories are created when the object is first touched. Repositories, interactors
 * and managers are created by provide in a fixed order, and each step reads members that earlier
 * steps set. Managers and the tracker chain are exposed through nullable public properties that
 * stay null until provide runs. The trigger and widget managers are attached back to their
 * interactors as listeners, and the trigger and tracker repositories share one SharedPreferences
 * instance.
 */
package com.quarorix.quarorix.di

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import com.quarorix.quarorix.RegisterManager
import com.quarorix.quarorix.TrackerManager
import com.quarorix.quarorix.core.RegisterInteractor
import com.quarorix.quarorix.core.TrackerInteractor
import com.quarorix.quarorix.core.data.network.StreamApi
import com.quarorix.quarorix.core.data.network.TrackerApi
import com.quarorix.quarorix.core.data.network.WidgetApi
import com.quarorix.quarorix.data.RegisterRepository
import com.quarorix.quarorix.data.StreamRepository
import com.quarorix.quarorix.data.TrackerRepository
import com.quarorix.quarorix.data.TriggerRepository
import com.quarorix.quarorix.data.ViewRepository
import com.quarorix.quarorix.data.WidgetRepository
import com.quarorix.quarorix.data.compose.ViewRepositoryCompose
import com.quarorix.quarorix.data.network.RegisterApi
import com.quarorix.quarorix.data.network.TriggerApi
import com.quarorix.quarorix.event.EventManager
import com.quarorix.quarorix.event.compose.EventManagerCompose
import com.quarorix.quarorix.parser.CssSelectorMatcher
import com.quarorix.quarorix.parser.CssSelectorParser
import com.quarorix.quarorix.parser.compose.CssSelectorComposeMatcher
import com.quarorix.quarorix.trigger.StreamInteractor
import com.quarorix.quarorix.trigger.TreeStructureInteractor
import com.quarorix.quarorix.trigger.TriggerInteractor
import com.quarorix.quarorix.trigger.TriggerManager
import com.quarorix.quarorix.trigger.TriggerRuleInteractor
import com.quarorix.quarorix.trigger.compose.TreeStructureInteractorCompose
import com.quarorix.quarorix.trigger.compose.TriggerManagerCompose
import com.quarorix.quarorix.utils.RefreshDataMode
import com.quarorix.quarorix.utils.compose.JsonHelperCompose
import com.quarorix.quarorix.utils.helper.JsonHelper
import com.quarorix.quarorix.widget.WidgetFactory
import com.quarorix.quarorix.widget.WidgetFactoryHelper
import com.quarorix.quarorix.widget.WidgetInteractor
import com.quarorix.quarorix.widget.WidgetManager

/**
 * Reading any lateinit member here before provide has set it throws
 * UninitializedPropertyAccessException, while the nullable members just read null.
 */
internal object QuarorixModule {

    /**
     * Both provideTriggerRepository and provideTrackerRepository pass this on, so it must be set
     * before either of them runs.
     */
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * These stay null until provide assigns them, so callers have to null-check.
     */
    var trackerManager: TrackerManager? = null
    var triggerManager: TriggerManager? = null
    var triggerManagerCompose: TriggerManagerCompose? = null
    var eventManager: EventManager? = null
    var eventManagerCompose: EventManagerCompose? = null
    var widgetManager: WidgetManager? = null
    var registerManager: RegisterManager? = null

    private lateinit var triggerRepository: TriggerRepository
    private lateinit var widgetRepository: WidgetRepository
    var trackerRepository: TrackerRepository? = null
    private lateinit var streamRepository: StreamRepository
    private lateinit var registerRepository: RegisterRepository

    private lateinit var triggerInteractor: TriggerInteractor
    /**
     * This is a separate instance from triggerInteractor, though it is built from the same
     * repository and refresh mode. Only triggerInteractor gets its listener set in this object.
     */
    private lateinit var triggerInteractorCompose: TriggerInteractor
    var trackerInteractor: TrackerInteractor? = null
    private lateinit var widgetInteractor: WidgetInteractor
    private lateinit var streamInteractor: StreamInteractor
    private lateinit var registerInteractor: RegisterInteractor

    /**
     * It is created once and shared by both tree structure interactors, the Compose matcher
     * wrapper and the widget factory.
     */
    private val cssSelectorMatcher = CssSelectorMatcher()

    private val cssSelectorParser = CssSelectorParser()

    /**
     * Used by the view repository, both trigger managers and the widget factory; jsonHelperCompose
     * feeds only the Compose view repository.
     */
    private val jsonHelper = JsonHelper()

    private val jsonHelperCompose = JsonHelperCompose()

    private val triggerApi = TriggerApi()

    private val widgetApi = WidgetApi()

    private val streamApi = StreamApi()

    private val registerApi = RegisterApi()

    /**
     * Property initializers run top to bottom, so jsonHelper is already set when this repository
     * is built.
     */
    private val viewRepository = ViewRepository(jsonHelper)

    private val viewRepositoryCompose = ViewRepositoryCompose(jsonHelperCompose)

    private lateinit var treeStructureInteractor: TreeStructureInteractor

    private lateinit var treeStructureInteractorCompose: TreeStructureInteractorCompose

    lateinit var triggerRuleInteractor: TriggerRuleInteractor

    /**
     * The same instance is passed to both WidgetFactory and WidgetManager.
     */
    val widgetFactoryHelper = WidgetFactoryHelper()

    /**
     * Set by provideWidgetFactory, the first step of provide, and read later by
     * provideWidgetManager.
     */
    lateinit var widgetFactory: WidgetFactory

    private val trackerApi = TrackerApi()

    /**
     * MODE_PRIVATE keeps the file to this app. Because the name is fixed, every provide call opens
     * the same preferences.
     */
    private fun provideSharedPreferences(context: Context) {
        sharedPreferences = context.getSharedPreferences("Quarorix_prefs", Context.MODE_PRIVATE)
    }

    private fun provideTreeStructureInteractor(application: Application) {
        treeStructureInteractor = TreeStructureInteractor(
            context = application,
            viewRepository = viewRepository,
            cssSelectorParser = cssSelectorParser,
            cssSelectorMatcher = cssSelectorMatcher
        )
    }

    /**
     * Takes the Compose view repository plus a CssSelectorComposeMatcher that wraps the shared
     * matcher; a new wrapper is built on each call.
     */
    private fun provideTreeStructureInteractorCompose(application: Application) {
        treeStructureInteractorCompose = TreeStructureInteractorCompose(
            context = application,
            viewRepository = viewRepositoryCompose,
            cssSelectorParser = cssSelectorParser,
            cssSelectorMatcher = cssSelectorMatcher,
            cssSelectorComposeMatcher = CssSelectorComposeMatcher(cssSelectorMatcher)
        )
    }

    private fun provideEventManager(application: Application) {
        eventManager = EventManager(application)
    }

    private fun provideEventManagerCompose(application: Application) {
        eventManagerCompose = EventManagerCompose(application)
    }

    /**
     * Requires triggerInteractor, treeStructureInteractor, streamInteractor and
     * triggerRuleInteractor to be set already.
     */
    private fun provideTriggerManager(key: String, application: Application, wizardEnable: Boolean) {
        triggerManager = TriggerManager(
            key = key,
            jsonHelper = jsonHelper,
            application = application,
            wizardEnable = wizardEnable,
            triggerInteractor = triggerInteractor,
            treeStructureInteractor = treeStructureInteractor,
            streamInteractor = streamInteractor,
            triggerRuleInteractor = triggerRuleInteractor
        )
        // The manager takes the interactor in its constructor, so the interactor's listener can
        // only point back at the manager once the manager exists.
        triggerInteractor.listener = triggerManager?.getListenerTriggerInteractor()
    }

    /**
     * Gets the second trigger interactor and both tree structure interactors. It shares
     * triggerRuleInteractor and streamInteractor with the view-based manager.
     */
    private fun provideTriggerManagerCompose(key: String, application: Application, wizardEnable: Boolean) {
        triggerManagerCompose = TriggerManagerCompose(
            key = key,
            application = application,
            jsonHelper = jsonHelper,
            wizardEnable = wizardEnable,
            triggerInteractor = triggerInteractorCompose,
            triggerRuleInteractor = triggerRuleInteractor,
            treeStructureInteractor = treeStructureInteractor,
            treeStructureInteractorCompose = treeStructureInteractorCompose,
            streamInteractor = streamInteractor
        )
    }

    private fun provideWidgetManager(key: String) {
        widgetManager = WidgetManager(
            key = key,
            interactor = widgetInteractor,
            factory = widgetFactory,
            widgetFactoryHelper = widgetFactoryHelper
        )
        // Same back-reference pattern as the trigger manager: the listener is assigned after the
        // manager is built.
        widgetInteractor.listener = widgetManager?.listenerWidgetInteractor
    }

    private fun provideTriggerInteractor(refreshDataMode: RefreshDataMode) {
        triggerInteractor = TriggerInteractor(triggerRepository, refreshDataMode)
    }

    private fun provideTriggerInteractorCompose(refreshDataMode: RefreshDataMode) {
        triggerInteractorCompose = TriggerInteractor(triggerRepository, refreshDataMode)
    }

    /**
     * Reads sharedPreferences, so provideSharedPreferences must run first or the lateinit access
     * throws.
     */
    private fun provideTriggerRepository() {
        triggerRepository = TriggerRepository(triggerApi, sharedPreferences)
    }


    private fun provideWidgetRepository() {
        widgetRepository = WidgetRepository(widgetApi)
    }

    private fun provideStreamRepository() {
        streamRepository = StreamRepository(streamApi)
    }

    private fun provideStreamInteractor() {
        streamInteractor = StreamInteractor(streamRepository)
    }

    private fun provideWidgetInteractor() {
        widgetInteractor = WidgetInteractor(widgetRepository)
    }

    private fun provideRegisterRepository() {
        registerRepository = RegisterRepository(registerApi)
    }

    private fun provideRegisterInteractor() {
        registerInteractor = RegisterInteractor(registerRepository)
    }

    private fun provideRegisterManager(
        quarorixKey: String,
        application: Application,
    ) {
        registerManager = RegisterManager(
            key = quarorixKey,
            registerInteractor = registerInteractor,
            application = application
        )
    }

    /**
     * Wraps the same triggerRepository as both trigger interactors.
     */
    private fun provideTriggerRuleInteractor() {
        triggerRuleInteractor = TriggerRuleInteractor(triggerRepository)
    }

    /**
     * Depends only on fields built at object init, which is why provide can call it before
     * anything else.
     */
    private fun provideWidgetFactory() {
        widgetFactory = WidgetFactory(
            jsonHelper,
            cssSelectorParser,
            cssSelectorMatcher,
            widgetFactoryHelper
        )
    }

    /**
     * Unlike the other repositories, this one also receives the key, and it is stored in a
     * nullable field.
     */
    private fun provideTrackerRepository(key: String) {
        trackerRepository = TrackerRepository(trackerApi, sharedPreferences, key)
    }

    /**
     * If trackerInteractor is null this does nothing and leaves trackerManager as it was, rather
     * than throwing.
     */
    private fun provideTrackerManager(application: Application) {
        trackerInteractor?.let { interactor ->
            trackerManager = TrackerManager(interactor, application)
        }
    }

    /**
     * The interactor is built only when trackerRepository exists; within provide it always does,
     * because provideTrackerRepository runs just before.
     */
    private fun provideTrackerInteractor() {
        trackerRepository?.let { repository ->
            trackerInteractor = TrackerInteractor(repository)
        }
    }

    /**
     * Must run before any public manager is used. The steps go repositories, then interactors,
     * then tree structure interactors, then managers, so each constructor sees its dependencies
     * already set.
     */
    fun provide(
        key: String,
        application: Application,
        wizardEnable: Boolean,
        refreshDataMode: RefreshDataMode
    ) {

        provideWidgetFactory()

        application.applicationContext.let {
            provideSharedPreferences(it)
        }

        // Placed after provideSharedPreferences because the trigger repository reads it.
        provideTriggerRepository()
        provideWidgetRepository()
        provideRegisterRepository()
        provideStreamRepository()

        provideRegisterInteractor()
        provideStreamInteractor()
        provideWidgetInteractor()
        provideTriggerInteractor(refreshDataMode)
        provideTriggerInteractorCompose(refreshDataMode)
        provideTriggerRuleInteractor()

        // Both trigger managers take treeStructureInteractor, so both tree structure interactors
        // are built before them.
        provideTreeStructureInteractor(application)
        provideTreeStructureInteractorCompose(application)
        provideTriggerManager(key, application, wizardEnable)
        provideTriggerManagerCompose(key, application, wizardEnable)
        provideEventManager(application)
        provideEventManagerCompose(application)
        // Relies on widgetFactory and widgetInteractor, which were set in earlier steps.
        provideWidgetManager(key)
        provideRegisterManager(quarorixKey = key, application = application)
        // The tracker chain comes last: repository, then interactor, then manager, each guarded by
        // a null check on the one before.
        provideTrackerRepository(key)
        provideTrackerInteractor()
        provideTrackerManager(application)
    }

}
