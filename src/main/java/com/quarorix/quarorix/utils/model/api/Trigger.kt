/*
 * Holds one trigger record decoded from JSON by Gson, with each JSON key named in @SerializedName
 * mapped onto a property. Nested objects decode into PageRules, BaseSettings, DesignSettings and
 * CaptionSettings. The class only carries data and has no logic beyond what Kotlin generates for a
 * data class.
 */
package com.quarorix.quarorix.utils.model.api

import com.google.gson.annotations.SerializedName

data class Trigger(
    @SerializedName("widgetIntegrationTriggerId") val widgetIntegrationTriggerId: Int?,
    @SerializedName("name") val name: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("type") val type: String?,
    @SerializedName("pageRules") val pageRules: List<PageRules>,
    @SerializedName("pageRulesQuantifier") val pageRulesQuantifier: String?,
    @SerializedName("contentType") val contentType: String?,
    @SerializedName("guideId") val guideId: String?,
    @SerializedName("guideName") val guideName: String?,
    @SerializedName("teamKnowledgeBaseId") val teamKnowledgeBaseId: String?,
    @SerializedName("teamKnowledgeBaseFolderId") val teamKnowledgeBaseFolderId: Int?,
    @SerializedName("sequenceId") val sequenceId: String?,
    @SerializedName("guidedTourId") val guidedTourId: String?,
    @SerializedName("stepName") val stepName: String?,
    @SerializedName("stepId") val stepId: Int?,
    @SerializedName("widgetPlacement") val widgetPlacement: String?,
    @SerializedName("baseSettings") val baseSettings: BaseSettings?,
    @SerializedName("designSettings") val designSettings: DesignSettings?,
    @SerializedName("customIcon") val customIcon: String?,
    @SerializedName("screenshot") val screenshot: String?,
    @SerializedName("captionSettings") val captionSettings: CaptionSettings?,
    @SerializedName("targetingEnabled") val targetingEnabled: Boolean?,
    @SerializedName("targetingPropertySet") val targetingPropertySet: String?,
    @SerializedName("targetingEventSet") val targetingEventSet: String?,
    @SerializedName("enabled") val enabled: Boolean?,
    @SerializedName("updateDate") val updateDate: Long?,
    @SerializedName("ordering") val ordering: Int?,
    @SerializedName("widgetTriggerGroupId") val widgetTriggerGroupId: String?,
    @SerializedName("knowledgeBaseUrl") val knowledgeBaseUrl: String?
)
