/*
 * A pseudo-class with its operator, inner attribute conditions and an optional class.
 */
package com.quarorix.quarorix.parser

data class CSSPseudoClass(val operator: PseudoClassOperator,
                          val attributes: List<CSSAttribute>,
                          val classElement: String? = null)
