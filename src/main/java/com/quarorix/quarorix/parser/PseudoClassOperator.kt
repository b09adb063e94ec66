/*
 * Pseudo-class tokens, tried in declaration order; the first token found decides.
 */
package com.quarorix.quarorix.parser

enum class PseudoClassOperator(val operator: String) {
    NTH_OF_TYPE(":nth-of-type("),
    WHERE(":where("),
    HAS("has"),
    EQ(":eq("),
}
