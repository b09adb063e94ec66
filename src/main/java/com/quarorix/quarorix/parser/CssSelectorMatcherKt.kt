/*
 * Holds top-level helpers for matching view text against selector attribute values.
 */
@file:JvmName("CssSelectorMatcherKt")

package com.quarorix.quarorix.parser

import com.quarorix.quarorix.parser.AttributeOperator.CONTAINS
import com.quarorix.quarorix.parser.AttributeOperator.CONTAINSORSTART
import com.quarorix.quarorix.parser.AttributeOperator.CONTAINSWORD
import com.quarorix.quarorix.parser.AttributeOperator.ENDWITH
import com.quarorix.quarorix.parser.AttributeOperator.EQUALS
import com.quarorix.quarorix.parser.AttributeOperator.STARTWITH
import kotlin.ranges.IntRange

/**
 * Builds 0..size inclusive, ignoring the receiver; a null size gives 0..0. Kotlin picks this over
 * the member rangeTo only for an Int? argument.
 */
operator fun Int.rangeTo(size: Int?) = IntRange(0, size?: 0)

/**
 * Quotes are stripped from pseudoValue. EQUALS is case-sensitive and the rest ignore case.
 * CONTAINSWORD tests substrings, so "Sign In" contains "in".
 */
internal fun CharSequence.matches(operator: AttributeOperator, pseudoValue: String): Boolean =
    when(operator) {
        EQUALS -> toString() == pseudoValue.replace("\"", "")
        CONTAINS -> toString().contains(pseudoValue.replace("\"", ""), true)
        ENDWITH -> toString().endsWith(pseudoValue.replace("\"", ""), true)
        STARTWITH -> toString().startsWith(pseudoValue.replace("\"", ""), true)
        CONTAINSORSTART -> toString().contains(pseudoValue.replace("\"", ""), true) || toString().startsWith(pseudoValue, true)
        CONTAINSWORD -> toString().contains(pseudoValue.replace("\"", ""), true)
    }
