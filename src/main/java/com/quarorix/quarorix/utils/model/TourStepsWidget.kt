/*
 * Immutable description of one tour step, combining its overlay and widget display settings with
 * lists of highlighted elements and navigation settings.
 */
package com.quarorix.quarorix.utils.model

data class TourStepsWidget(
    val stepId: Int?,
    val ordering: String?,
    val stepModuleId: String?,
    val widgetFormat: String?,
    val overlayOpacity: Int?,
    val widgetSizeType: WidgetSize?,
    val widgetPlacement: WidgetPlacement?,
    val isOverlayEnabled: Int?,
    val highlightedElement: List<HighlightedElementWidget>,
    val tourNavigationSettings: List<TourNavigationSettingsWidget>
)
