/*
 * One attribute condition, where a null operator and value mean a bare attribute.
 */
package com.quarorix.quarorix.parser

data class CSSAttribute(val attribute: String,
                        val operator: AttributeOperator? = null,
                        val value: String? = null)
