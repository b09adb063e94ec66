package com.quarorix.quarorix.core.data.network

import com.google.gson.annotations.SerializedName

/** DTO sent to the mobile stream endpoint. */
data class StreamRequest(
    @SerializedName("token")
    val token: String,
    @SerializedName("widgetId")
    val widgetId: String,
    @SerializedName("bundleId")
    val bundleId: String,
    @SerializedName("image")
    val image: String,
    @SerializedName("data")
    val data: String,
    @SerializedName("framework")
    val framework: String,
    @SerializedName("platform")
    val platform: String = "Android"
)
