/*
 * Module-internal Gson model holding one nullable name from the "highlightedElementName" key.
 */
package com.quarorix.quarorix.utils.model.api

import com.google.gson.annotations.SerializedName

internal data class Region(
    @SerializedName("highlightedElementName") val highlightedElementName: String?
)
