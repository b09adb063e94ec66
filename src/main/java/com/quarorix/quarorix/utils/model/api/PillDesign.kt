/*
 * Styling values for a pill, parsed by Gson. Three properties have shorter Kotlin names than their
 * JSON keys (pillColor, customIconPath, pillSize), so the annotations must stay if they are
 * renamed.
 */
package com.quarorix.quarorix.utils.model.api

import com.google.gson.annotations.SerializedName

data class PillDesign(
        @SerializedName("iconType") val iconType: String?,
        @SerializedName("placement") val placement: String?,
        @SerializedName("pillColor") val color: String?,
        @SerializedName("customIconPath") val iconPath: String?,
        @SerializedName("pillSize") val size: Int?,
        @SerializedName("iconColor") val iconColor: String?)
