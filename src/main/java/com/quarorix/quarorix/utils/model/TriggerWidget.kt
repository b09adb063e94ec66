/*
 * Holds one trigger's widget data; every field is nullable, and placement is typed as
 * WidgetPlacement rather than a raw string.
 */
package com.quarorix.quarorix.utils.model

data class TriggerWidget(
    val guideId: String?,
    val guidedTourId: String?,
    val stepId: Int?,
    val triggerId: Int?,
    val widgetPlacement: WidgetPlacement?,
    val widgetFormat: String?,
    val widgetColor: Int?,
    val kbURL: String?,
    val kbFolderId: Int?,
    val language: String?
)
