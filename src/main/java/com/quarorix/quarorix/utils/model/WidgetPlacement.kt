/*
 * Lists the places a widget can be shown; TriggerWidget holds one as a nullable value.
 */
package com.quarorix.quarorix.utils.model

enum class WidgetPlacement {
    TOP, BOTTOM, LEFT, RIGHT, DIALOG, SHEET, POPOVER, FULL_SCREEN, BOTTOM_RIGHT, BOTTOM_LEFT, INTEGRATED, NEXT_TO_TRIGGER
}
