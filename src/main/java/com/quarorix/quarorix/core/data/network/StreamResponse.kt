package com.quarorix.quarorix.core.data.network

import com.google.gson.annotations.SerializedName

/** JSON body envelope from the mobile stream endpoint. */
data class StreamResponse(
    @SerializedName("result")
    val result: Boolean,
    @SerializedName("content")
    val content: Any?
)
