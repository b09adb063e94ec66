/*
 * Holds optional attributes describing one UI element, with Gson @SerializedName mapping
 * properties to differently named JSON keys.
 */
package com.quarorix.quarorix.utils.model

import com.google.gson.annotations.SerializedName

/**
 * Every property defaults to null, so callers pass only the values they have; Gson leaves null
 * fields out when writing unless serializeNulls is enabled.
 */
data class QuarorixAttribute(
    @SerializedName("reuse-identifier") val id: String? = null,
    @SerializedName("class") val className: String? = null,
    @SerializedName("page-url") val pageURL: String? = null,
    val position: Int? = null,
    @SerializedName("font-name") val fontName: String? = null,
    @SerializedName("fontsize") val fontSize: Float? = null,
    @SerializedName("font-style") val fontStyle: String? = null,
    val text: String? = null,
    @SerializedName("text-i18n") val textI18n: String? = null,
    @SerializedName("image-fingerprint") val imageFingerprint: String? = null,
    @SerializedName("viewControllerNibName") val viewControllerNibName: String? = null,
    @SerializedName("viewControllerTitle") val viewTitle: String? = null,
    @SerializedName("path") val path: String? = null
)
