/*
 * Applies display rules for each trigger, backed by TriggerRepository: auto-launch counts, maximum
 * trigger occurrences and a process-wide set of closed triggers. Auto-launch calls
 * listener.launchWidget() after an optional delay in a new main scope. Scopes with a delay are
 * kept so clearCoroutines can cancel them when TriggerManager clears its views.
 */
package com.quarorix.quarorix.trigger

import android.app.Activity

import com.quarorix.quarorix.data.TriggerRepository
import com.quarorix.quarorix.utils.model.TriggerDisplayRuleSetting

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class TriggerRuleInteractor(
    private val repository: TriggerRepository,
    var activity: Activity? = null
) {

    var listener: TriggerRuleListener? = null
    var coroutines = arrayListOf<CoroutineScope>()

    fun applyTriggerDisplayRules(triggerRule: TriggerDisplayRuleSetting) {
        checkAutoLaunch(triggerRule)
    }

    /**
     * When the cached count is below the maximum, it launches and stores count+1: with a maximum
     * of 3 and a cached 2, it launches and saves 3, and the next check fails because 3 < 3 is
     * false. A maximum of 0 launches every time without counting. With no id or no cached value,
     * nothing happens unless the maximum is 0.
     */
    private fun checkAutoLaunch(triggerRule: TriggerDisplayRuleSetting) {
        if (triggerRule.customAutoLaunchEnabled == true) {
            val cacheValue = triggerRule.id?.let {
                repository.getAutoLaunchTrigger(it)
            }
            if (triggerRule.customAutoLaunchMaxOccurrences != null && cacheValue != null && cacheValue < triggerRule.customAutoLaunchMaxOccurrences) {
                launchWidget(triggerRule.customAutoLaunchDelay?.toLong() ?: 0)
                triggerRule.id?.let { repository.saveAutoLaunchTrigger(it, cacheValue + 1) }
            } else if (triggerRule.customAutoLaunchMaxOccurrences != null && triggerRule.customAutoLaunchMaxOccurrences == 0) {
                launchWidget(triggerRule.customAutoLaunchDelay?.toLong() ?: 0)
            }
        }
    }
    private fun launchWidget(timer: Long) {
        MainScope().launch {
            // A zero delay does not register the scope, so clearCoroutines can cancel only delayed
            // launches.
            if(timer > 0L) coroutines.add(this)
            delay(timer)
            listener?.launchWidget()
        }
    }

    fun saveMaxTriggerOccurrences(triggerId: Int?) {
        triggerId?.let {
            val cacheValue = repository.getMaxTriggerOccurrences(it)
            repository.saveMaxTriggerOccurrences(it, cacheValue + 1)
        }
    }

    /**
     * Returns false when the rule has no id. A maxTriggerOccurrences of 0 means no limit. With a
     * maximum of 2 and 2 saved occurrences, the result is false.
     */
    fun isActivated(triggerRule: TriggerDisplayRuleSetting): Boolean {
        triggerRule.id?.let {
            val cacheValue = repository.getMaxTriggerOccurrences(it)
            return if (triggerRule.maxTriggerOccurrences == 0 || cacheValue < triggerRule.maxTriggerOccurrences) {
                true
            } else {
                false
            }
        } ?: return false
    }

    fun saveCloseTrigger(triggerId: Int) {
        // The closed-id set is reached through the TriggerRepository type itself, not the injected
        // repository, so every instance shares it.
        TriggerRepository.shouldDisplayTrigger.add(triggerId)
    }

    fun shouldDisplay(triggerId: Int): Boolean {
        return !TriggerRepository.shouldDisplayTrigger.contains(triggerId)
    }

    fun clearCoroutines() = coroutines.forEach { it.cancel() }
}
