/*
 * Marker strings the parser looks for to detect each selector part.
 */
package com.quarorix.quarorix.parser

enum class CssSelectorOperator(val operator: String) {
    ID("#"),
    CLASS("."),
    ATTRIBUTE("["),
    PSEUDOCLASS(":")
}
