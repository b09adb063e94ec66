/*
 * Collects into the receiving list the views found by walking a view tree depth-first. A nested
 * group is added after its own descendants, so the deeper matches come first in the list.
 */
package com.quarorix.quarorix.utils.ext

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

// View groups are always collected; leaf views only when they contain the point
fun MutableList<View>.findViewAt(viewGroup: ViewGroup, x: Int, y: Int){
    val childCount = viewGroup.childCount
    for (i in 0 until childCount) {
        val child = viewGroup.getChildAt(i)
        if (child is ViewGroup) {
            findViewAt(child, x, y)
            this.add(child)
        } else {
            // The view's bounds are taken in screen coordinates, so x and y must be screen
            // coordinates too; a 50x40 view at (100,200) matches x 100..149 and y 200..239.
            val location = IntArray(2)
            child.getLocationOnScreen(location)
            val childLeft = location[0]
            val childTop = location[1]
            val childRight = childLeft + child.width
            val childBottom = childTop + child.height

            val screenRect = Rect(childLeft, childTop, childRight, childBottom)
            if (screenRect.contains(x, y)) {
                this.add(child)
            }
        }
    }
}
