/*
 * Immutable record pairing optional step ids and navigation type with a non-null list of
 * navigation widgets.
 */
package com.quarorix.quarorix.utils.model

data class TourNavigationSettingsWidget(
    val stepNextId: Int?,
    val navigationType: String?,
    val tourNavigation: List<TourNavigationWidget>,
    val followingStepId: Int?
)
