/*
 * Gson parses a string-to-string caption map and a default language here, both nullable.
 */
package com.quarorix.quarorix.utils.model.api

import com.google.gson.annotations.SerializedName

data class CaptionSettings(
    @field:SerializedName("caption")
    val caption: Map<String, String>?,
    @field:SerializedName("defaultLanguage")
    val defaultLanguage: String?
)
