/*
 * Payload whose type defaults to goToNextStep, carrying three step ids.
 */
package com.quarorix.quarorix.utils.model.widget

internal data class GoToNextStepMessage(
    val type: String = "goToNextStep",
    val frameStepId: Int,
    val stepNextId: Int,
    val toStepId: Int,
)
