package com.quarorix.quarorix.utils.ext

import android.graphics.Color
import androidx.annotation.ColorInt

// Expands short "#rgb" colors to "#rrggbb" before parsing
@ColorInt
fun String.toColor(): Int {
    // Any four-character string is treated as "#rgb", so "#abc" becomes "#aabbcc".
    return if (this.length == 4) {
        Color.parseColor(
            "#" + this[1] + this[1]
                    + this[2] + this[2]
                    + this[3] + this[3]
        )
    } else {
        Color.parseColor(this)
    }
}
