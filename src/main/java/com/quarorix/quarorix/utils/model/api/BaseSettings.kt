/*
 * Holds base settings read from JSON by Gson, one nullable property per key, covering the target
 * element selector, occurrence limits, close behaviour, widget format and size type, overlay
 * opacity, auto-launch delay and limits, and tour enforcement.
 */
package com.quarorix.quarorix.utils.model.api

import com.google.gson.annotations.SerializedName

data class BaseSettings(
    @SerializedName("cssSelector")
    val cssSelector: String?,
    @SerializedName("multipleCssElements")
    val multipleCssElements: Boolean?,
    @SerializedName("maxTriggerOccurrences")
    val maxTriggerOccurrences: Int?,
    @SerializedName("disableOnTriggerOccurrencesEnabled")
    val disableOnTriggerOccurrencesEnabled: Boolean?,
    @SerializedName("disableClose")
    val disableClose: Boolean?,
    @SerializedName("tappingOutsideToClose")
    val tappingOutsideToClose: Boolean?,
    @SerializedName("enableCloseTrigger")
    val enableCloseTrigger: Boolean?,
    @SerializedName("widgetFormat")
    val widgetFormat: String?,
    @SerializedName("stepStartType")
    val stepStartType: String?,
    @SerializedName("overlayOpacity")
    val overlayOpacity: Int?,
    @SerializedName("widgetSizeType")
    val widgetSizeType: String?,
    @SerializedName("preserveWidgetState")
    val preserveWidgetState: Boolean?,
    @SerializedName("customAutoLaunchDelay")
    val customAutoLaunchDelay: Int?,
    @SerializedName("customAutoLaunchEnabled")
    val customAutoLaunchEnabled: Boolean?,
    @SerializedName("customAutoLaunchMaxOccurrences")
    val customAutoLaunchMaxOccurrences: Int?,
    @SerializedName("enforceTourEnabled")
    val enforceTourEnabled: Boolean?
)
