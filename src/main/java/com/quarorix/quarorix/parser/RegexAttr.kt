/*
 * Patterns the parser uses to extract class, attribute and pseudo-class text.
 */
package com.quarorix.quarorix.parser

enum class RegexAttr(val pattern: String) {
    CLASS("[.](\\w+[-]*)*"),
    ATTRS("[\\[].*[\\]]"),
    ID("[\\[].*[\\]]"),
    DESCENDANT("[ ]*[\\n.][^\\n]*[]]*"),
    PSEUDO("[ ]*[\\n.][^\\)]*"),
}
