/*
 * Enumerates interaction kinds; CLICK is the only constant declared here.
 */
package com.quarorix.quarorix.utils.model

enum class InteractionType {
    CLICK
}
