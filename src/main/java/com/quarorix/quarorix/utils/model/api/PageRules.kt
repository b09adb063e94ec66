/*
 * Gson model pairing an id with a list of URL fragments and a match type string; any missing key
 * stays null.
 */
package com.quarorix.quarorix.utils.model.api

import com.google.gson.annotations.SerializedName

data class PageRules(
    @SerializedName("id") val id: String?,
    @SerializedName("urlPart") val urlPart: List<String>?,
    @SerializedName("matchType") val matchType: String?
)
