/*
 * Registration payload that Gson writes under the shown JSON keys. platform and icon have
 * defaults, so callers supply only the bundle, token and widget fields.
 */
package com.quarorix.quarorix.data.network

import com.google.gson.annotations.SerializedName

internal data class RegisterRequest(
    @SerializedName("bundleId")
    val bundleId: String,
    @SerializedName("bundleName")
    val bundleName: String,
    @SerializedName("platform")
    val platform: String = "ANDROID",
    @SerializedName("token")
    val token: String,
    @SerializedName("widgetId")
    val widgetId: String,
    @SerializedName("icon")
    val icon: String = ""
)
