/*
 * Holds one tour step as read from JSON by Gson, with each property tied by @SerializedName to its
 * JSON key.
 */
package com.quarorix.quarorix.utils.model.api

import com.google.gson.annotations.SerializedName

/**
 * Every scalar is nullable, so a missing key gives null. isOverlayEnabled is kept as an Int rather
 * than a Boolean, and ordering is kept as a String. highlightedElementName maps string keys to
 * entries, and the items in tourNavigationSettings may be null.
 */
data class TourSteps(
    @SerializedName("stepId"               ) val stepId               : Int?,
    @SerializedName("ordering"             ) val ordering             : String?,
    @SerializedName("stepModuleId"         ) val stepModuleId         : String?,
    @SerializedName("widgetFormat"         ) val widgetFormat         : String?,
    @SerializedName("overlayOpacity"       ) val overlayOpacity       : Int?,
    @SerializedName("widgetSizeType"       ) val widgetSizeType       : String?,
    @SerializedName("widgetPlacement"      ) val widgetPlacement      : String?,
    @SerializedName("isOverlayEnabled"     ) val isOverlayEnabled     : Int?,
    @SerializedName("highlightedElement"   ) val highlightedElement   : List<HighlightedElement>,
    @SerializedName("highlightedElementName"   ) val highlightedElementName   : Map<String, HighlightedElementName>?,
    @SerializedName("tourNavigationSettings"   ) val tourNavigationSettings   : List<TourNavigationSettings?>
)
