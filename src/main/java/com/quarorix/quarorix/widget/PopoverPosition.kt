/*
 * Three horizontal placements for a popover.
 */
package com.quarorix.quarorix.widget

enum class PopoverPosition {
    Left,
    Middle,
    Right,
}
