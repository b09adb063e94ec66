/*
 * Holds a guided tour's nullable id, dates, first step id and steps.
 */
package com.quarorix.quarorix.utils.model

data class GuidedTourWidget(
    val creationDate: Long?,
    val guidedTourId: String?,
    val updateDate: Long?,
    val firstStepId: Int?,
    val tourSteps: List<TourStepsWidget>
)
