/*
 * Gson envelope whose content field holds the knowledge base as one string.
 */
package com.quarorix.quarorix.core.data.network

import com.google.gson.annotations.SerializedName

data class KnowledgeBaseResponse(
    @SerializedName("result")
    val result: Boolean?,
    @SerializedName("content")
    val knowledgeBase: String
)
