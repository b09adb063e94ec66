/*
 * Names three widget sizes as plain constants with no attached values.
 */
package com.quarorix.quarorix.utils.model

enum class WidgetSize {
    LIGHT, MEDIUM, FULL_SCREEN
}
