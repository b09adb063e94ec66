/*
 * Loads the display triggers for one app screen and hands them to a listener, taking them from the
 * repository cache while it is fresh and non-empty, or else from the server. createScheme turns
 * the current package, activity or fragment, and screenInfo route into the key string that
 * triggers uses for both cache and request. After a successful fetch, each raw Trigger is turned
 * into a TypeTrigger by transformTrigger, which joins display rules, widget data, a matching
 * guided tour, design settings and, for pill and banner kinds, a caption. Set screenInfo before
 * createScheme and listener before triggers, or the route and results are lost.
 */
package com.quarorix.quarorix.trigger

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.util.Log

import androidx.fragment.app.Fragment

import com.quarorix.quarorix.data.TriggerRepository
import com.quarorix.quarorix.data.network.ApiResponse
import com.quarorix.quarorix.utils.RefreshDataMode
import com.quarorix.quarorix.utils.helper.Constants
import com.quarorix.quarorix.utils.helper.transformGuidedTours
import com.quarorix.quarorix.utils.model.GuidedTourWidget
import com.quarorix.quarorix.utils.model.ScreenInfo
import com.quarorix.quarorix.utils.model.TrackerConfiguration
import com.quarorix.quarorix.utils.model.TriggerCaption
import com.quarorix.quarorix.utils.model.TriggerDesignSettings
import com.quarorix.quarorix.utils.model.TriggerDisplayRuleSetting
import com.quarorix.quarorix.utils.model.TriggerType
import com.quarorix.quarorix.utils.model.TriggerWidget
import com.quarorix.quarorix.utils.model.TypeIcon
import com.quarorix.quarorix.utils.model.WidgetPlacement
import com.quarorix.quarorix.utils.model.WidgetSize
import com.quarorix.quarorix.utils.model.api.Content
import com.quarorix.quarorix.utils.model.api.Trigger
import com.quarorix.quarorix.utils.model.api.WidgetResponse
import com.quarorix.quarorix.utils.model.trigger.TypeTrigger

import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * refreshDataMode picks how long cached triggers stay usable in isNeedToRefresh; repository
 * supplies the cache, the language and the network call.
 */
internal class TriggerInteractor(
    private val repository: TriggerRepository,
    private val refreshDataMode: RefreshDataMode
) {
    private val mainDispatcher = Dispatchers.Main
    private val workDispatcher = Dispatchers.IO
    private val parentJob = Job()
    /**
     * Coroutines started from this scope run on the main dispatcher, so listener callbacks arrive
     * on the main thread.
     */
    private val scope = CoroutineScope(parentJob + mainDispatcher)

    /**
     * Its screenName becomes the route parameter of createScheme; null or blank leaves the route
     * out of the scheme.
     */
    var screenInfo: ScreenInfo? = null
    /**
     * Receives each result of triggers, including an empty list on API errors; when null, results
     * are dropped because every call uses a safe call.
     */
    var listener: TriggerInteractorListener? = null

    /**
     * Returns null, so the trigger is left out, when baseSettings or its cssSelector is null. All
     * helper calls run before the type switch, so a bad launcher color, an unknown placement, size
     * or icon name throws here too and is handled by the same catch in triggers.
     */
    private fun transformTrigger(
        content: Content,
        trigger: Trigger,
        guidedTours: List<GuidedTourWidget>
    ): TypeTrigger? {
        val cssSelector = trigger.baseSettings?.cssSelector ?: return null
        val settings = transformTriggerSettings(trigger)
        val widget = transformTriggerWidget(content, trigger)
        val guidedTour = findGuidedTours(widget, guidedTours)
        val design = transformTriggerDesignSettings(content, trigger)

        // TriggerType.valueOf throws IllegalArgumentException for a type name it does not know.
        // That exception is caught around this call in triggers, and only this trigger is
        // skipped.
        return when (TriggerType.valueOf(trigger.type.toString())) {
            // Only the pill and banner kinds carry a caption; the other four kinds are built
            // without one.
            TriggerType.IN_PAGE_PILL ->
                TypeTrigger.PageTrigger.PillTrigger(
                    cssSelector,
                    settings,
                    widget,
                    guidedTour,
                    design,
                    transformTriggerCaption(trigger)
                )

            TriggerType.BANNER ->
                TypeTrigger.PageTrigger.BannerTrigger(
                    cssSelector,
                    settings,
                    widget,
                    guidedTour,
                    design,
                    transformTriggerCaption(trigger)
                )

            TriggerType.DIRECT ->
                TypeTrigger.PageTrigger.DirectTrigger(
                    cssSelector,
                    settings,
                    widget,
                    guidedTour,
                    design
                )

            TriggerType.TOOLTIP ->
                TypeTrigger.ElementTrigger.ToolTipTrigger(
                    cssSelector,
                    settings,
                    widget,
                    guidedTour,
                    design
                )

            TriggerType.CLICKABLE_ELEMENT ->
                TypeTrigger.ElementTrigger.ClickableElementTrigger(
                    cssSelector,
                    settings,
                    widget,
                    guidedTour,
                    design
                )

            TriggerType.HOTSPOT ->
                TypeTrigger.ElementTrigger.HotSpotTrigger(
                    cssSelector,
                    settings,
                    widget,
                    guidedTour,
                    design
                )
        }
    }

    /**
     * Matches on guidedTourId and returns the first tour with that id, so with duplicate ids the
     * earliest in the list wins; null when the widget has no tour id or no tour matches.
     */
    private fun findGuidedTours(
        widget: TriggerWidget,
        guidedTours: List<GuidedTourWidget>
    ): GuidedTourWidget? {
        return widget.guidedTourId?.let { id ->
            guidedTours.firstOrNull { it.guidedTourId == id }
        }
    }

    private fun transformTriggerWidget(content: Content, trigger: Trigger): TriggerWidget {
        val guideId = trigger.guideId
        val guidedTourId = trigger.guidedTourId
        val stepId = trigger.stepId
        val inlineTriggerId = trigger.widgetIntegrationTriggerId
        // WidgetPlacement.valueOf throws for any name that is not an enum constant; a missing
        // placement just stays null.
        val placement = trigger.widgetPlacement?.let { WidgetPlacement.valueOf(it) }
        val widgetFormat = trigger.baseSettings?.widgetFormat
        // Every trigger of one response gets the same color from content.launcherColor;
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, which
        // drops the trigger.
        val widgetColor = Color.parseColor(content.launcherColor)
        val knowledgeBaseUrl = trigger.knowledgeBaseUrl
        val knowledgeBaseId = trigger.teamKnowledgeBaseFolderId
        // The language is read from the repository at conversion time, the same value
        // transformTriggerCaption uses.
        val language = repository.getTriggerLanguage()

        return TriggerWidget(
            guideId = guideId,
            guidedTourId = guidedTourId,
            stepId = stepId,
            triggerId = inlineTriggerId,
            widgetPlacement = placement,
            widgetFormat = widgetFormat,
            widgetColor = widgetColor,
            kbURL = knowledgeBaseUrl,
            kbFolderId = knowledgeBaseId,
            language = language
        )
    }

    /**
     * Picks the caption for the current language, then for captionSettings.defaultLanguage, then
     * falls back to an empty string. Example: map {"en": "Help"}, current language "de", default
     * "en" gives "Help"; with default "fr" it gives "".
     */
    private fun transformTriggerCaption(trigger: Trigger): TriggerCaption {
        val langMap = trigger.captionSettings?.caption
        val currentLang = repository.getTriggerLanguage()
        var captionValue = langMap?.get(currentLang)
        if (langMap != null && captionValue == null) {
            // captionSettings cannot be null here, because langMap was read from it and is
            // non-null.
            val defaultLang = trigger.captionSettings!!.defaultLanguage
            captionValue = langMap[defaultLang]
        }

        return TriggerCaption(captionValue ?: "")
    }

    /**
     * Builds design settings by trigger kind. A pill with custom design turned on uses the
     * trigger's own designSettings, the QUESTION_MARK_PILL icon and no size; otherwise a pill
     * takes the shared content.pillDesign. All non-pill kinds use the trigger's designSettings and
     * always report customDesignEnabled as true.
     */
    private fun transformTriggerDesignSettings(
        content: Content,
        trigger: Trigger
    ): TriggerDesignSettings {
        val designSettings = trigger.designSettings
        return when (TriggerType.valueOf(trigger.type.toString())) {
            TriggerType.IN_PAGE_PILL -> {
                if (designSettings?.customDesignEnabled == true) {
                    return TriggerDesignSettings(
                        icon = TypeIcon.QUESTION_MARK_PILL,
                        size = null,
                        color = designSettings.color ?: "#FFFFFF",
                        textColor = designSettings.textColor ?: "#FFFFFF",
                        placement = designSettings.placement?.let {
                            WidgetPlacement.valueOf(
                                it
                            )
                        },
                        verticalShift = designSettings.verticalShift ?: 0,
                        horizontalShift = designSettings.horizontalShift ?: 0,
                        customDesignEnabled = true,
                        underline = designSettings.underline == true
                    )
                } else {
                    val pillDesign = content.pillDesign
                    // Only BOTTOM_RIGHT and BOTTOM_LEFT are kept; any other value or null becomes
                    // BOTTOM_RIGHT. Example: "TOP_LEFT" gives "BOTTOM_RIGHT", while "BOTTOM_LEFT"
                    // is kept.
                    val placement =
                        if (pillDesign?.placement == "BOTTOM_RIGHT" || content.pillDesign?.placement == "BOTTOM_LEFT") {
                            pillDesign?.placement ?: "BOTTOM_RIGHT"
                        } else {
                            "BOTTOM_RIGHT"
                        }
                    TriggerDesignSettings(
                        icon = TypeIcon.values().firstOrNull { it.stringValue == pillDesign?.iconType }
                            ?: TypeIcon.LOGO,
                        size = pillDesign?.size ?: 50,
                        color = pillDesign?.color ?: "#FFFFFF",
                        textColor = pillDesign?.iconColor ?: "#000000",
                        placement = WidgetPlacement.valueOf(placement),
                        verticalShift = designSettings?.verticalShift ?: 0,
                        horizontalShift = designSettings?.horizontalShift ?: 0,
                        customDesignEnabled = false,
                        underline = designSettings?.underline == true
                    )
                }
            }

            else -> {
                when {
                    TriggerType.valueOf(trigger.type.toString()) ==
                            TriggerType.HOTSPOT -> {
                        // Hotspots always use the TARGET icon, whatever iconType the settings
                        // give.
                        TriggerDesignSettings(
                            icon = TypeIcon.TARGET,
                            size = designSettings?.size,
                            color = designSettings?.color ?: "#FFFFFF",
                            textColor = designSettings?.textColor ?: "#000000",
                            placement = designSettings?.placement?.let {
                                WidgetPlacement.valueOf(
                                    it
                                )
                            },
                            verticalShift = designSettings?.verticalShift ?: 0,
                            horizontalShift = designSettings?.horizontalShift ?: 0,
                            customDesignEnabled = true,
                            underline = designSettings?.underline == true
                        )
                    }

                    TriggerType.valueOf(trigger.type.toString()) ==
                            TriggerType.TOOLTIP -> {
                        TriggerDesignSettings(
                            icon = TypeIcon.valueOf(designSettings?.iconType ?: "INFO"),
                            size = designSettings?.size,
                            color = designSettings?.color ?: "#FFFFFF",
                            textColor = designSettings?.textColor ?: "#000000",
                            placement = designSettings?.placement?.let {
                                WidgetPlacement.valueOf(
                                    it
                                )
                            },
                            verticalShift = designSettings?.verticalShift ?: 0,
                            horizontalShift = designSettings?.horizontalShift ?: 0,
                            customDesignEnabled = true,
                            underline = designSettings?.underline == true
                        )
                    }

                    else -> {
                        // Reached for BANNER, DIRECT and CLICKABLE_ELEMENT, and builds the same
                        // settings as the tooltip branch.
                        TriggerDesignSettings(
                            icon = TypeIcon.valueOf(designSettings?.iconType ?: "INFO"),
                            size = designSettings?.size,
                            color = designSettings?.color ?: "#FFFFFF",
                            textColor = designSettings?.textColor ?: "#000000",
                            placement = designSettings?.placement?.let {
                                WidgetPlacement.valueOf(
                                    it
                                )
                            },
                            verticalShift = designSettings?.verticalShift ?: 0,
                            horizontalShift = designSettings?.horizontalShift ?: 0,
                            customDesignEnabled = true,
                            underline = designSettings?.underline == true
                        )
                    }
                }
            }
        }
    }

    /**
     * Turns baseSettings into display rules. With no baseSettings, maxTriggerOccurrences is 0 and
     * disableClose, tapping outside to close and the close button all default to true, while the
     * remaining optional values stay null.
     */
    private fun transformTriggerSettings(trigger: Trigger): TriggerDisplayRuleSetting {
        val inlineTriggerId = trigger.widgetIntegrationTriggerId
        val baseSettings = trigger.baseSettings
        val cssAllElements = baseSettings?.multipleCssElements
        val maxOccurrences = baseSettings?.maxTriggerOccurrences ?: 0
        val disableOnOccurrences = baseSettings?.disableOnTriggerOccurrencesEnabled
        var disableClose = baseSettings?.disableClose ?: true
        var closeOnOutSide = baseSettings?.tappingOutsideToClose ?: true
        var disabledClosedTriggerButton = baseSettings?.enableCloseTrigger ?: true
        val widgetFormat = baseSettings?.widgetFormat
        val overlayOpacity = baseSettings?.overlayOpacity
        val stepStartType = baseSettings?.stepStartType
        // WidgetSize.valueOf throws for an unknown size name, which drops the trigger in triggers.
        val widgetSize = baseSettings?.widgetSizeType?.let {
            WidgetSize.valueOf(it)
        }
        val preserveState = baseSettings?.preserveWidgetState
        val maxDelaySeconds = baseSettings?.customAutoLaunchDelay
        // DIRECT triggers always auto launch, even when customAutoLaunchEnabled is false or
        // missing.
        val autoLaunch = (baseSettings?.customAutoLaunchEnabled ?: false) ||
                TriggerType.valueOf(trigger.type.toString()) == TriggerType.DIRECT
        val autoLaunchMaxOccurrences = baseSettings?.customAutoLaunchMaxOccurrences
        // An enforced tour overrides the three close options whatever baseSettings say: closing is
        // disabled, tapping outside does not close, and the close button is turned off.
        val forceTour = baseSettings?.enforceTourEnabled == true
        if (forceTour) {
            disableClose = true
            closeOnOutSide = false
            disabledClosedTriggerButton = false
        }

        // The names do not all match: closeOnOutSide is passed as tappingOutsideToClose,
        // disabledClosedTriggerButton as enableCloseTrigger and maxDelaySeconds as customAutoLaunchDelay. Keep
        // this mapping when renaming either side.
        return TriggerDisplayRuleSetting(
            id = inlineTriggerId,
            multipleCssElements = cssAllElements,
            maxTriggerOccurrences = maxOccurrences,
            disableOnTriggerOccurrencesEnabled = disableOnOccurrences,
            disableClose = disableClose,
            tappingOutsideToClose = closeOnOutSide,
            enableCloseTrigger = disabledClosedTriggerButton,
            widgetFormat = widgetFormat,
            overlayOpacity = overlayOpacity,
            stepStartType = stepStartType,
            widgetSizeType = widgetSize,
            preserveWidgetState = preserveState,
            customAutoLaunchDelay = maxDelaySeconds,
            customAutoLaunchEnabled = autoLaunch,
            customAutoLaunchMaxOccurrences = autoLaunchMaxOccurrences
        )
    }

    /**
     * Create scheme for screen
     *
     * @param packageName - current package name applicaton
     * @param activity - current activity
     * @return String
     */
    fun createScheme(packageName: String, activity: Activity): String {
        val screenPackageName =
            "android-material://" + packageName.split(".").reversed().joinToString(separator = ".") + "?activityClass=${activity.localClassName}"
        val route = screenInfo?.screenName
        return if (route.isNullOrBlank()) {
            screenPackageName
        } else {
            // Slashes are removed from the route, so screenName "home/detail" adds
            // "&route=homedetail".
            return "$screenPackageName&route=${route.replace("/", "")}"
        }
    }

    /**
     * Create scheme for screen
     *
     * @param packageName - current package name applicaton
     * @param fragment - current fragment
     * @return String
     */
    fun createScheme(packageName: String, fragment: Fragment): String {
        // Same scheme as the activity variant with a fragmentClass parameter added;
        // fragment.activity!! throws when the fragment is not attached to an activity.
        val fragmentClassName = "fragmentClass=" + Constants.getFragmentName(fragment)
        val screenPackageName =
            "android-material://" + packageName.split(".")
                .reversed()
                .joinToString(separator = ".") +
                    "?activityClass=${fragment.activity!!.localClassName}&$fragmentClassName"

        val route = screenInfo?.screenName
        return if (route.isNullOrBlank()) {
            screenPackageName
        } else {
            return "$screenPackageName&route=${route.replace("/", "")}"
        }
    }

    /**
     * Get trigger info for current screen
     *
     * @param scheme - current application scheme
     * @param key - current application api key
     * @param configuration - default tracker configuration
     */
    fun triggers(
        scheme: String,
        key: String,
        configuration: TrackerConfiguration
    ) {
        // Everything in this block, including the repository calls, is started on the main
        // dispatcher.
        scope.launch(mainDispatcher) {
            try {
                // check local cache
                val triggerResponse = repository.getLocalTriggers(scheme)
                val lastSaveDate = repository.getLastRequestDate(scheme)
                val needRefresh = isNeedToRefresh(lastSaveDate)
                // The cache is used only when it is both fresh and non-empty; an empty cached list
                // always leads to a server request.
                if (!needRefresh && triggerResponse.isNotEmpty()) {
                    listener?.onTriggersSuccess(triggerResponse)
                } else {
                    // get triggers from server
                    val result = repository.getTriggers(
                        key,
                        scheme,
                        configuration
                    )

                    when (result) {
                        is ApiResponse.ErrorMessage -> {
                            listener?.onTriggersSuccess(emptyList())
                        }

                        is ApiResponse.Error -> {
                            listener?.onTriggersSuccess(emptyList())
                        }

                        is ApiResponse.Success -> {
                            // If data is not a WidgetResponse the cast throws and only the outer
                            // catch logs it, with no callback; if content is null, nothing is
                            // saved and the listener is not called.
                            val content = (result.data as WidgetResponse).content
                            content?.run {
                                val triggers = ArrayList<TypeTrigger>()
                                // get guided tours
                                val guidedTours = transformGuidedTours(content.guidedTours)
                                content.triggers.forEach { trigger ->
                                    // transform trigger
                                    val preparedTrigger = try {
                                        transformTrigger(
                                            this,
                                            trigger,
                                            guidedTours
                                        )
                                    } catch (e: Exception) {
                                        Log.d("QUARORIX", "TriggerInteractor: $e",)
                                        null
                                    }
                                    preparedTrigger?.let { trigger ->
                                        triggers.add(trigger)
                                    }
                                }
                                // The date and the list are saved even when every trigger was
                                // skipped, but an empty saved list still forces a server request
                                // on the next call.
                                repository.saveLastRequestDate(scheme, Date())
                                repository.saveRequestTriggers(scheme, triggers.toList())
                                listener?.onTriggersSuccess(triggers.toList())
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                Log.d("QUARORIX", "TriggerInteractor: $e",)
            }
        }
    }

    /**
     * Calculate needed refresh data
     *
     * @param lastSaveDate - last trigger data save
     * @return Boolean
     */
    fun isNeedToRefresh(lastSaveDate: Date?): Boolean {
        // Below API 26 (Android O), or with no saved date, this always returns true and the server
        // is asked every time. Otherwise the saved time plus the mode's lifetime must be strictly
        // before now.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && lastSaveDate != null) {
            return when (refreshDataMode) {
                // Example: saved at 12:00:00, a check at 12:00:05 compares 12:00:10 with now and
                // returns false, so the cache is used; at 12:00:11 it returns true. At exactly
                // 12:00:10 isBefore is false, so there is no refresh yet.
                RefreshDataMode.EveryTime -> {
                    LocalDateTime.ofInstant(lastSaveDate.toInstant(), ZoneId.systemDefault())
                        .plusSeconds(10)
                        .isBefore(LocalDateTime.ofInstant(Date().toInstant(), ZoneId.systemDefault()))
                }
                RefreshDataMode.Day -> {
                    // The day is added to a local date-time in the system zone, so the lifetime is
                    // one calendar day of wall-clock time rather than a fixed number of seconds.
                    LocalDateTime.ofInstant(lastSaveDate.toInstant(), ZoneId.systemDefault())
                        .plusDays(1)
                        .isBefore(LocalDateTime.ofInstant(Date().toInstant(), ZoneId.systemDefault()))
                }
                // Same comparison with a 12 hour lifetime, for example saved at 08:00 means a
                // refresh only after 20:00.
                RefreshDataMode.HalfDay -> {
                    LocalDateTime.ofInstant(lastSaveDate.toInstant(), ZoneId.systemDefault())
                        .plusHours(12)
                        .isBefore(LocalDateTime.ofInstant(Date().toInstant(), ZoneId.systemDefault()))
                }
            }
        }
        return true
    }

    /**
     * Clear cach triggers
     */
    fun clearCache() {
        // Delegates to the repository; after this, triggers finds no cached list and fetches from
        // the server.
        repository.clearCache()
    }

    /**
     * Save new widget language
     *
     * @param language - new language
     */
    fun saveWidgetLanguage(language: String) {
        // The stored language is read by transformTriggerWidget and transformTriggerCaption the
        // next time triggers are converted from a server response.
        repository.saveTriggersLanguage(language)
    }

    /**
     * One callback serves success and API failure alike; failures arrive as an empty list.
     */
    interface TriggerInteractorListener {
        fun onTriggersSuccess(triggers: List<TypeTrigger>)
    }
}
