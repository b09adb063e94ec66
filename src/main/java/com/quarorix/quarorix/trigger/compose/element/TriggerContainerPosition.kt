/*
 * Where an anchor sits: toolbar header, navigation footer, or middle.
 */
package com.quarorix.quarorix.trigger.compose.element

enum class TriggerContainerPosition {
    HEADER, MIDDLE, FOOTER
}
