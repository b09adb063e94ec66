/*
 * Gson fills these display options (size, colours, icon type, placement, shifts and flags) from a
 * JSON object, every field nullable.
 */
package com.quarorix.quarorix.utils.model.api

import com.google.gson.annotations.SerializedName

/**
 * A plain class rather than a data class, so instances compare by identity and have no copy.
 */
class DesignSettings(
    @field:SerializedName("size")
    val size: Int?,
    @field:SerializedName("color")
    val color: String?,
    @field:SerializedName("textColor")
    val textColor: String?,
    @field:SerializedName("iconType")
    val iconType: String?,
    @field:SerializedName("placement")
    val placement: String?,
    @field:SerializedName("underline")
    val underline: Boolean?,
    @field:SerializedName("verticalShift")
    val verticalShift: Int?,
    @field:SerializedName("horizontalShift")
    val horizontalShift: Int?,
    @field:SerializedName("customDesignEnabled")
    val customDesignEnabled: Boolean?
)
