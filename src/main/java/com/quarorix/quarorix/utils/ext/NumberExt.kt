/*
 * Converts sizes by screen density, scales the alpha of a color, and maps booleans to 1 and 0.
 */
package com.quarorix.quarorix.utils.ext

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorInt
import kotlin.math.roundToInt

/**
 * Multiplies by density and truncates: 10 at density 2.625 gives 26.
 */
fun Int.toDp(context: Context): Int = (this * context.resources.displayMetrics.density).toInt()

/**
 * Divides by density and truncates: 100 at density 2.625 gives 38.
 */
fun Int.toPixelWeb(context: Context): Int = (this / context.resources.displayMetrics.density).toInt()

fun Float.toPixelWeb(context: Context): Float = this / context.resources.displayMetrics.density

@ColorInt
fun Int.alpha(ratio: Float): Int {
    // Only alpha is scaled: ratio 0.5 on alpha 255 rounds 127.5 to 128.
    val alpha = (Color.alpha(this) * ratio).roundToInt()
    val red = Color.red(this)
    val green = Color.green(this)
    val blue = Color.blue(this)
    return Color.argb(alpha, red, green, blue)
}

/**
 * Any value other than 1, such as 2 or -1, gives false.
 */
fun Int.toBoolean(): Boolean = this == 1

fun Boolean.toInt(): Int = if (this) 1 else 0
