/*
 * Lists six trigger kinds, and declaration order sets each constant's ordinal.
 */
package com.quarorix.quarorix.utils.model

enum class TriggerType {
    IN_PAGE_PILL,
    BANNER,
    DIRECT,
    TOOLTIP,
    CLICKABLE_ELEMENT,
    HOTSPOT,
}
