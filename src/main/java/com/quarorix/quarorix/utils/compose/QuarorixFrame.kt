/*
 * Holds an element's integer width and height and its float left and top position.
 */
package com.quarorix.quarorix.utils.compose

data class QuarorixFrame(
    val width : Int,
    val height : Int,
    val left : Float,
    val top : Float,
)
