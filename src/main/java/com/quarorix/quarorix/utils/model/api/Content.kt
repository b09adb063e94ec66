/*
 * Gson builds this record from one JSON object, matching each field to its SerializedName key and
 * nesting trigger, guided tour and pill design records inside it; the scalar fields are nullable,
 * so a missing key reads as null.
 */
package com.quarorix.quarorix.utils.model.api

import com.google.gson.annotations.SerializedName

data class Content(
    @field:SerializedName("teamId")
    val teamId: Int?,
    @field:SerializedName("widgetId")
    val widgetId: String?,
    @field:SerializedName("enabled")
    val enabled: Int?,
    @field:SerializedName("integrationType")
    val integrationType: String?,
    @field:SerializedName("buttonColor")
    val buttonColor: String?,
    @field:SerializedName("launcherColor")
    val launcherColor: String?,
    @field:SerializedName("launcherPlacement")
    val launcherPlacement: String?,
    @field:SerializedName("widgetPlacement")
    val widgetPlacement: String?,
    @field:SerializedName("launcherDesign")
    val launcherDesign: String?,
    @field:SerializedName("roundedCorners")
    val roundedCorners: Int?,
    @field:SerializedName("allowedUrl")
    val allowedUrl: String?,
    @field:SerializedName("firstActivity")
    val firstActivity: String?,
    @field:SerializedName("trackingInstalled")
    val trackingInstalled: String?,
    @field:SerializedName("segmentInstalled")
    val segmentInstalled: String?,
    @field:SerializedName("serverInstalled")
    val serverInstalled: String?,
    @field:SerializedName("triggers")
    val triggers: List<Trigger>,
    @field:SerializedName("guidedTours")
    val guidedTours: List<GuidedTour>,
    @field:SerializedName("defaultPillDesign")
    val pillDesign: PillDesign?
)
