/*
 * Declares an enum type with no constants, so it has no values.
 */
package com.quarorix.quarorix.utils.model

enum class PillTypeIcon {
}
