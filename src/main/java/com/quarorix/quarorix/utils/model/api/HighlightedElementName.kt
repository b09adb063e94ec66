/*
 * Wraps one nullable name that Gson reads from the "highlightedElementName" key.
 */
package com.quarorix.quarorix.utils.model.api

import com.google.gson.annotations.SerializedName

data class HighlightedElementName(
    @SerializedName("highlightedElementName") val highlightedElementName: String?
)
