/*
 * Gson maps one guided tour object here: its id, two Long timestamps, a first step id and its tour
 * steps.
 */
package com.quarorix.quarorix.utils.model.api

import com.google.gson.annotations.SerializedName

data class GuidedTour(
    @field:SerializedName("creationDate")
    val creationDate: Long?,
    @field:SerializedName("guidedTourId")
    val guidedTourId: String?,
    @field:SerializedName("updateDate")
    val updateDate: Long?,
    @field:SerializedName("firstStepId")
    val firstStepId: Int?,
    @field:SerializedName("tourSteps")
    val tourSteps: List<TourSteps>
)
