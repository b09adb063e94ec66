/*
 * Three refresh intervals: every time, every half day, or daily.
 */
package com.quarorix.quarorix.utils

public enum class RefreshDataMode {
    EveryTime,
    HalfDay,
    Day
}
