/*
 * Immutable display rules for a trigger, covering occurrence limits, closing behaviour, widget
 * format and size, and custom auto-launch options.
 */
package com.quarorix.quarorix.utils.model

/**
 * Only enableCloseTrigger has a default (true), so every other value must be passed at
 * construction, nullable ones included.
 */
data class TriggerDisplayRuleSetting(
    val id: Int?,
    val multipleCssElements: Boolean?,
    val maxTriggerOccurrences: Int,
    val disableOnTriggerOccurrencesEnabled: Boolean?,
    val disableClose: Boolean,
    val tappingOutsideToClose: Boolean,
    val enableCloseTrigger: Boolean = true,
    val widgetFormat: String?,
    val overlayOpacity: Int?,
    val stepStartType: String?,
    val widgetSizeType: WidgetSize?,
    val preserveWidgetState: Boolean?,
    val customAutoLaunchDelay: Int?,
    val customAutoLaunchEnabled: Boolean?,
    val customAutoLaunchMaxOccurrences: Int?
)
