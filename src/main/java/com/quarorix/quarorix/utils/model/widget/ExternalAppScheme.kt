/*
 * Enumerates named actions and events, such as opening chat providers and NPS, checklist and
 * fullscreen events, and converts incoming strings into these constants.
 */
package com.quarorix.quarorix.utils.model.widget

enum class ExternalAppScheme {
    OpenCrispChat,
    OpenFreshChat,
    OpenFrontChat,
    OpenGorgiasChat,
    OpenHelpshift,
    OpenHubspotChat,
    OpenIntercom,
    OpenLiveChat,
    OpenZendeskChat,
    NpsScoreClicked,
    NpsScoreSubmitted,
    NpsScoreSkipped,
    ChecklistSkipped,
    ChecklistCompleted,
    ChecklistViewed,
    ChecklistItemCompleted,
    QuarorixWidgetFullscreenClose,
    QuarorixWidgetFullscreenOpen,
    CustomEvent
    ;

    companion object {
        /**
         * Matches the exact, case-sensitive lower-camel form of each name, so "openIntercom"
         * yields OpenIntercom while "OpenIntercom", null or any unlisted text yields null, which
         * callers must handle. CustomEvent has no string here, so this function never returns it.
         */
        fun value(value: String?): ExternalAppScheme? =
            when (value) {
                "openGorgiasChat" -> OpenGorgiasChat
                "openIntercom" -> OpenIntercom
                "npsScoreSubmitted" -> NpsScoreSubmitted
                "openZendeskChat" -> OpenZendeskChat
                "checklistSkipped" -> ChecklistSkipped
                "checklistItemCompleted" -> ChecklistItemCompleted
                "openLiveChat" -> OpenLiveChat
                "checklistViewed" -> ChecklistViewed
                "openFreshChat" -> OpenFreshChat
                "openFrontChat" -> OpenFrontChat
                "openHubspotChat" -> OpenHubspotChat
                "openCrispChat" -> OpenCrispChat
                "npsScoreClicked" -> NpsScoreClicked
                "openHelpshift" -> OpenHelpshift
                "quarorixWidgetFullscreenOpen" -> QuarorixWidgetFullscreenOpen
                "checklistCompleted" -> ChecklistCompleted
                "npsScoreSkipped" -> NpsScoreSkipped
                "quarorixWidgetFullscreenClose" -> QuarorixWidgetFullscreenClose
                else -> null
            }
    }
}
