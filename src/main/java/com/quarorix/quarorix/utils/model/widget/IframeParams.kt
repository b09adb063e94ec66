/*
 * Settings for a widget iframe; only widgetRuleId, placement and widgetSizeType lack defaults.
 */
package com.quarorix.quarorix.utils.model.widget

internal data class IframeParams(
    val hostOrigin: String = "",
    val widgetRuleId: String,
    val autoResizable: Boolean = true,
    val compact: Boolean = true,
    val placement: String?,
    val widgetFormat: String = "LIGHT",
    val widgetSizeType: String?,
)
