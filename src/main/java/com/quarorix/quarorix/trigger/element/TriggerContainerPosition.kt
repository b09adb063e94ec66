/*
 * The screen region of an anchor: under a toolbar, under a navigation bar, or neither.
 */
package com.quarorix.quarorix.trigger.element

internal enum class TriggerContainerPosition {
    HEADER, MIDDLE, FOOTER
}
