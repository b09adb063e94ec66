/*
 * Immutable styling values for a trigger; only size and placement may be null.
 */
package com.quarorix.quarorix.utils.model

data class TriggerDesignSettings(
    val icon: TypeIcon,
    val size: Int?,
    val color: String,
    val textColor: String,
    val placement: WidgetPlacement?,
    val verticalShift: Int,
    val horizontalShift: Int,
    val customDesignEnabled: Boolean,
    val underline: Boolean
)
