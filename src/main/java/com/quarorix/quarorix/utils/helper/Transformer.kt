/*
 * Maps API tour models onto widget models in nested steps: tours map their steps, and each step
 * maps its highlighted elements and navigation settings. Each setting then maps its navigation
 * entries. Every output list keeps its input's order and size, except navigation settings, where
 * null entries are dropped first. Enum fields are resolved by exact constant name and colors are
 * parsed into ARGB ints. Missing highlight fields become empty strings, false, zero or
 * transparent, and each setting's step ids are copied onto every navigation entry beneath it.
 */
package com.quarorix.quarorix.utils.helper

import android.graphics.Color
import com.quarorix.quarorix.utils.ext.toBoolean
import com.quarorix.quarorix.utils.model.GuidedTourWidget
import com.quarorix.quarorix.utils.model.HighlightedElementWidget
import com.quarorix.quarorix.utils.model.TourNavigationSettingsWidget
import com.quarorix.quarorix.utils.model.TourNavigationWidget
import com.quarorix.quarorix.utils.model.TourStepsWidget
import com.quarorix.quarorix.utils.model.WidgetPlacement
import com.quarorix.quarorix.utils.model.WidgetSize
import com.quarorix.quarorix.utils.model.api.GuidedTour
import com.quarorix.quarorix.utils.model.api.HighlightedElement
import com.quarorix.quarorix.utils.model.api.TourNavigation
import com.quarorix.quarorix.utils.model.api.TourNavigationSettings
import com.quarorix.quarorix.utils.model.api.TourSteps

/**
 * Transforms a list of [GuidedTour] objects into a list of [GuidedTourWidget].
 */
internal fun transformGuidedTours(guidedTours: List<GuidedTour>): List<GuidedTourWidget> {
    // Dates and ids pass through unchanged, and only the steps are transformed. An empty list
    // gives an empty list.
    return guidedTours.map { guidedTour ->
        GuidedTourWidget(
            creationDate = guidedTour.creationDate,
            guidedTourId = guidedTour.guidedTourId,
            updateDate = guidedTour.updateDate,
            firstStepId = guidedTour.firstStepId,
            tourSteps = transformTourSteps(guidedTour.tourSteps)
        )
    }
}

/**
 * Transforms a list of [TourSteps] objects into a list of [TourStepsWidget].
 */
internal fun transformTourSteps(tourSteps: List<TourSteps>): List<TourStepsWidget> {
    // widgetSizeType is turned into a string before WidgetSize.valueOf, so a raw value must match
    // a constant name exactly, including case. An unknown name throws IllegalArgumentException and
    // stops the whole tour mapping, while null enum inputs stay null. Navigation settings go
    // through filterNotNull first, so [a, null, b] gives two widgets.
    return tourSteps.map { step ->
        TourStepsWidget(
            stepId = step.stepId,
            ordering = step.ordering,
            stepModuleId = step.stepModuleId,
            widgetFormat = step.widgetFormat,
            overlayOpacity = step.overlayOpacity,
            widgetSizeType = step.widgetSizeType?.let { WidgetSize.valueOf("$it") },
            widgetPlacement = step.widgetPlacement?.let { WidgetPlacement.valueOf(it) },
            isOverlayEnabled = step.isOverlayEnabled,
            highlightedElement = transformHighlightedElement(step.highlightedElement),
            tourNavigationSettings = transformTourNavigationSettings(step.tourNavigationSettings.filterNotNull())
        )
    }
}

/**
 * Transforms a list of [HighlightedElement] objects into a list of [HighlightedElementWidget].
 */
internal fun transformHighlightedElement(highlightedElement: List<HighlightedElement>): List<HighlightedElementWidget> {
    // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
    // IllegalArgumentException on other input. For example, "#FF0000" gives 0xFFFF0000, and a null
    // color falls back to TRANSPARENT, which is 0.
    return highlightedElement.map {
        // A null multipleCssElements becomes false, and a null border width or radius becomes 0.
        HighlightedElementWidget(
            cssSelector = it.cssSelector ?: "",
            highlightType = it.highlightType ?: "",
            highlightColor = it.highlightColor?.let { color -> Color.parseColor(color) } ?: Color.TRANSPARENT,
            multipleCssElements = it.multipleCssElements?.toBoolean() ?: false,
            highlightBorderWidth = it.highlightBorderWidth ?: 0,
            highlightBorderRadius = it.highlightBorderRadius ?: 0,
        )
    }
}

/**
 * Transforms a list of [TourNavigationSettings] objects into a list of [TourNavigationSettingsWidget].
 */
internal fun transformTourNavigationSettings(tourNavigationSettings: List<TourNavigationSettings>): List<TourNavigationSettingsWidget> {
    return tourNavigationSettings.map {
        // The setting's stepNextId and followingStepId are passed down so that every nested
        // navigation entry carries them.
        TourNavigationSettingsWidget(
            stepNextId = it.stepNextId,
            navigationType = it.navigationType,
            tourNavigation = transformTourNavigation(it.tourNavigation, it.stepNextId, it.followingStepId),
            followingStepId = it.followingStepId
        )
    }
}

/**
 * Transforms a list of [TourNavigation] objects into a list of [TourNavigationWidget].
 */
internal fun transformTourNavigation(tourNavigations: List<TourNavigation>,
                            stepNextId: Int?,
                            followingStepId: Int?): List<TourNavigationWidget> {
    // Every entry gets its parent setting's stepNextId and followingStepId. A setting with
    // stepNextId 4 and two entries gives two widgets, both with stepNextId 4, and all other fields
    // are copied unchanged.
    return tourNavigations.map {
        TourNavigationWidget(
            stepNextId = stepNextId,
            cssSelector = it.cssSelector,
            interactionType = it.interactionType,
            multipleCssElements = it.multipleCssElements,
            navigationType = it. navigationType,
            onNextStepClickElement = it.onNextStepClickElement,
            followingStepId = followingStepId
        )
    }
}
