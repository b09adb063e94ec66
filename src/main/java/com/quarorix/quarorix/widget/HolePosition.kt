package com.quarorix.quarorix.widget

/**
 * Root-relative top-left corner and size of a highlighted view, in pixels.
 */
data class HolePosition(val x: Float, val y: Float, val width: Int, val height: Int)
