/*
 * Groups highlight settings for elements matched by cssSelector, with colour, border width and
 * radius stored as Ints.
 */
package com.quarorix.quarorix.utils.model

data class HighlightedElementWidget(
    val cssSelector: String,
    val highlightType: String,
    val highlightColor: Int,
    val multipleCssElements: Boolean,
    val highlightBorderWidth: Int,
    val highlightBorderRadius: Int
)
