/*
 * Carries a page element to highlight, parsed by Gson from JSON: a CSS selector plus the type,
 * color, border width and border radius used to draw it.
 */
package com.quarorix.quarorix.utils.model.api

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so a key missing from the JSON arrives as null.
 */
data class HighlightedElement(
    @SerializedName("cssSelector") val cssSelector: String?,
    @SerializedName("highlightType") val highlightType: String?,
    @SerializedName("highlightColor") val highlightColor: String?,
    @SerializedName("multipleCssElements") val multipleCssElements: Int?,
    @SerializedName("highlightBorderWidth") val highlightBorderWidth: Int?,
    @SerializedName("highlightBorderRadius") val highlightBorderRadius: Int?
)
