/*
 * Fetches trigger definitions for a widget and scheme and caches them per scheme in memory. It
 * also keeps related state in SharedPreferences: the last request date per scheme, per-trigger
 * auto-launch counts and occurrence limits, and the trigger language. The in-memory cache lasts
 * only as long as this instance, while the preference values outlive it until they are removed.
 */
package com.quarorix.quarorix.data

import android.content.SharedPreferences

import com.quarorix.quarorix.data.network.ApiResponse
import com.quarorix.quarorix.data.network.ApiWrapper
import com.quarorix.quarorix.data.network.TriggerApi
import com.quarorix.quarorix.utils.model.TrackerConfiguration
import com.quarorix.quarorix.utils.model.api.WidgetResponse
import com.quarorix.quarorix.utils.model.trigger.TypeTrigger

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

/**
 * Class that handles trigger requests and their locally stored state.
 */
internal class TriggerRepository(private val triggerApi: TriggerApi, private val sharedPreferences: SharedPreferences) : ApiWrapper {

    /**
     * Keyed by scheme; it is filled only through saveRequestTriggers and emptied by clearCache.
     */
    private var triggersMap: MutableMap<String, List<TypeTrigger>> = mutableMapOf()

    suspend fun getTriggers(widgetId: String, scheme: String, configuration: TrackerConfiguration): ApiResponse<WidgetResponse> = manageResponse(triggerApi.getTriggers(widgetId, scheme, configuration))

    /**
     * Replaces any list already stored for the scheme.
     */
    fun saveRequestTriggers(scheme: String, triggers: List<TypeTrigger>) {
        triggersMap[scheme] = triggers
    }

    /**
     * Returns an empty list when nothing was saved for the scheme.
     */
    fun getLocalTriggers(scheme: String): List<TypeTrigger> {
        triggersMap[scheme]?.let {
            return it
        }
        return listOf()
    }

    fun saveLastRequestDate(scheme: String, date: Date) {
        val editor = sharedPreferences.edit()
        // The pattern includes a time zone, and getLastRequestDate parses with the same pattern,
        // so the stored string reads back as the same instant.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss z")

        editor.putString(triggersDateKey + scheme, format.format(date))
        editor.apply()
    }

    /**
     * Returns null when no date was stored for the scheme; a stored string that does not match the
     * pattern throws ParseException.
     */
    @Throws(ParseException::class)
    fun getLastRequestDate(scheme: String): Date? {
        sharedPreferences.getString(triggersDateKey + scheme, null)?.let {
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss z")
            return format.parse(it)
        }
        return null
    }

    /**
     * The key is the prefix plus the trigger id, so id 7 becomes QuarorixAutoLaunchTriggerKey7;
     * the stored count is overwritten, not added to.
     */
    fun saveAutoLaunchTrigger(idTrigger: Int, autoLaunchCount: Int) {
        val editor = sharedPreferences.edit()

        editor.putInt(autoLaunchTriggerKey + idTrigger, autoLaunchCount)
        editor.apply()
    }

    /**
     * Defaults to 0 for a trigger with no saved count.
     */
    fun getAutoLaunchTrigger(idTrigger: Int): Int {
        return sharedPreferences.getInt(autoLaunchTriggerKey + idTrigger, 0)
    }

    /**
     * Also 0 when nothing was saved for this trigger id.
     */
    fun getMaxTriggerOccurrences(idTrigger: Int): Int {
        return sharedPreferences.getInt(maxTriggerOccurrencesKey + idTrigger, 0)
    }

    fun saveMaxTriggerOccurrences(idTrigger: Int, autoLaunchCount: Int) {
        val editor = sharedPreferences.edit()

        editor.putInt(maxTriggerOccurrencesKey + idTrigger, autoLaunchCount)
        editor.apply()
    }

    fun saveTriggersLanguage(language: String){
        val editor = sharedPreferences.edit()

        editor.putString(triggersLanguageKey, language)
        editor.apply()
    }

    fun getTriggerLanguage(): String{
        // Falls back to the device locale's language when unset, and to "en" only if the stored
        // value is null.
        return sharedPreferences.getString(triggersLanguageKey, Locale.getDefault().language)?: "en"
    }

    /**
     * Removes every key starting with "QuarorixTriggersKey", which includes the language key. The
     * date, auto-launch and max-occurrence keys use other prefixes and are kept.
     */
    fun clearCache(){
        // After this, getLocalTriggers returns an empty list for every scheme until new triggers
        // are saved.
        triggersMap.clear()
        val keys: MutableList<String> = ArrayList()
        // All preference keys are gathered first, then filtered by prefix, then removed.
        for (entry in sharedPreferences.all) {
            keys.add(entry.key)
        }

        val keysToRemove: MutableList<String> = ArrayList()
        var key: String
        for (k in keys) {
            key = k
            if (key.startsWith(triggersKey)) {
                keysToRemove.add(key)
            }
        }

        // Iterate over keys to remove
        for (k in keysToRemove) {
            key = k
            // Each key gets its own editor and apply, so the removals are written asynchronously,
            // one commit per key.
            val editor = sharedPreferences.edit()
            editor.remove(key)
            editor.apply()
        }
    }

    companion object {
        const val triggersKey = "QuarorixTriggersKey"
        const val triggersDateKey = "StonlytriggersDateKey"
        const val autoLaunchTriggerKey = "QuarorixAutoLaunchTriggerKey"
        const val maxTriggerOccurrencesKey = "QuarorixMaxTriggerOccurrencesKey"
        const val triggersLanguageKey = "QuarorixTriggersKeyLanguage"

        /**
         * Lives in the companion object, so it is one list shared by every TriggerRepository
         * instance.
         */
        val shouldDisplayTrigger: MutableList<Int> = mutableListOf()
    }
}
