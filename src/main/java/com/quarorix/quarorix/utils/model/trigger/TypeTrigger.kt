/*
 * Models the kinds of trigger as a two-level sealed hierarchy: page-level variants sit under
 * PageTrigger and element-level variants under ElementTrigger. Every leaf takes the same five
 * values and passes them unchanged up to TypeTrigger, which holds them as its properties, so code
 * can read them from any trigger without casting. BannerTrigger and PillTrigger also keep a
 * caption of their own. Because every class is sealed or final, a when over TypeTrigger or either
 * group can be exhaustive, and adding a leaf stops such expressions compiling until they handle
 * it.
 */
package com.quarorix.quarorix.utils.model.trigger

import com.quarorix.quarorix.utils.model.GuidedTourWidget
import com.quarorix.quarorix.utils.model.TriggerCaption
import com.quarorix.quarorix.utils.model.TriggerDesignSettings
import com.quarorix.quarorix.utils.model.TriggerDisplayRuleSetting
import com.quarorix.quarorix.utils.model.TriggerWidget

/**
 * Holds the settings shared by every trigger; guidedTour is the only nullable one, so callers must
 * handle a trigger without a guided tour.
 */
internal sealed class TypeTrigger (
    val cssSelector: String,
    val triggerDisplayRuleSetting: TriggerDisplayRuleSetting,
    val triggerWidget: TriggerWidget,
    val guidedTour: GuidedTourWidget?,
    val designSettings: TriggerDesignSettings,
) {
    /**
     * Takes plain parameters rather than properties and only forwards them, so each value is
     * stored once, on TypeTrigger.
     */
    internal sealed class PageTrigger(
        cssSelector: String,
        triggerDisplayRuleSetting: TriggerDisplayRuleSetting,
        triggerWidget: TriggerWidget,
        guidedTour: GuidedTourWidget?,
        designSettings: TriggerDesignSettings,
    ) : TypeTrigger(
        cssSelector,
        triggerDisplayRuleSetting,
        triggerWidget,
        guidedTour,
        designSettings
    ) {
        class DirectTrigger(
            cssSelector: String,
            triggerDisplayRuleSetting: TriggerDisplayRuleSetting,
            triggerWidget: TriggerWidget,
            guidedTour: GuidedTourWidget?,
            designSettings: TriggerDesignSettings,
        ) : PageTrigger(
            cssSelector,
            triggerDisplayRuleSetting,
            triggerWidget,
            guidedTour,
            designSettings
        )

        /**
         * Unlike DirectTrigger, keeps a TriggerCaption as its own property, so code that needs the
         * caption must first narrow to this class or PillTrigger.
         */
        class BannerTrigger(
            cssSelector: String,
            triggerDisplayRuleSetting: TriggerDisplayRuleSetting,
            triggerWidget: TriggerWidget,
            guidedTour: GuidedTourWidget?,
            designSettings: TriggerDesignSettings,
            val caption: TriggerCaption
        ) : PageTrigger(
            cssSelector,
            triggerDisplayRuleSetting,
            triggerWidget,
            guidedTour,
            designSettings
        )

        /**
         * Has the same fields as BannerTrigger, caption included, and differs from it only by
         * class, so a when must tell the two apart by type.
         */
        class PillTrigger(
            cssSelector: String,
            triggerDisplayRuleSetting: TriggerDisplayRuleSetting,
            triggerWidget: TriggerWidget,
            guidedTour: GuidedTourWidget?,
            designSettings: TriggerDesignSettings,
            val caption: TriggerCaption
        ) : PageTrigger(
            cssSelector,
            triggerDisplayRuleSetting,
            triggerWidget,
            guidedTour,
            designSettings
        )
    }

    /**
     * Element-level group; none of its leaves adds a field, so they are told apart only by class.
     */
    internal sealed class ElementTrigger(
        cssSelector: String,
        triggerDisplayRuleSetting: TriggerDisplayRuleSetting,
        triggerWidget: TriggerWidget,
        guidedTour: GuidedTourWidget?,
        designSettings: TriggerDesignSettings,
    ) : TypeTrigger(
        cssSelector,
        triggerDisplayRuleSetting,
        triggerWidget,
        guidedTour,
        designSettings
    ) {
        class ToolTipTrigger(
            cssSelector: String,
            triggerDisplayRuleSetting: TriggerDisplayRuleSetting,
            triggerWidget: TriggerWidget,
            guidedTour: GuidedTourWidget?,
            designSettings: TriggerDesignSettings,
        ) : ElementTrigger(
            cssSelector,
            triggerDisplayRuleSetting,
            triggerWidget,
            guidedTour,
            designSettings
        )

        class ClickableElementTrigger(
            cssSelector: String,
            triggerDisplayRuleSetting: TriggerDisplayRuleSetting,
            triggerWidget: TriggerWidget,
            guidedTour: GuidedTourWidget?,
            designSettings: TriggerDesignSettings,
        ) : ElementTrigger(
            cssSelector,
            triggerDisplayRuleSetting,
            triggerWidget,
            guidedTour,
            designSettings
        )

        class HotSpotTrigger(
            cssSelector: String,
            triggerDisplayRuleSetting: TriggerDisplayRuleSetting,
            triggerWidget: TriggerWidget,
            guidedTour: GuidedTourWidget?,
            designSettings: TriggerDesignSettings,
        ) : ElementTrigger(
            cssSelector,
            triggerDisplayRuleSetting,
            triggerWidget,
            guidedTour,
            designSettings
        )
    }
}
