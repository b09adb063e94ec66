/*
 * Gson maps the JSON envelope's result flag and content array to a list of guided tours.
 */
package com.quarorix.quarorix.core.data.network

import com.google.gson.annotations.SerializedName
import com.quarorix.quarorix.utils.model.api.GuidedTour

data class GuidedTourResponse(
    @SerializedName("result")
    val result: Boolean?,
    @SerializedName("content")
    val guidedTours: List<GuidedTour>
)
