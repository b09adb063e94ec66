/*
 * Wraps a Gson-decoded reply holding a nullable result flag and a nullable Content payload.
 */
package com.quarorix.quarorix.utils.model.api

import com.google.gson.annotations.SerializedName

data class WidgetResponse(
    @SerializedName("result") val result: Boolean?,
    @SerializedName("content") val content: Content?
)
