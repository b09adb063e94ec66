/*
 * Holds a frame's integer width and height with floating-point left and top offsets.
 */
package com.quarorix.quarorix.utils.model

data class QuarorixFrame(
    val width: Int,
    val height: Int,
    val left: Float,
    val top: Float
)
