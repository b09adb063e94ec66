package com.quarorix.quarorix.utils.helper

/**
 * Represent the possible navigations in a mobile device.
 * Either 2 button navigation, 3 buttons or gestures.
 */
enum class SystemNavigation {
    /**
     * Ordinals 0, 1 and 2 match the navigation_mode setting values; do not reorder.
     */
    THREE_BUTTON,
    TWO_BUTTON,
    GESTURE
}
