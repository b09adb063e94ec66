/*
 * Size and on-screen position helpers for radiography's ScannableView, which handle Android and
 * Compose views and return 0 for any other kind. Android positions are summed up the parent chain,
 * while Compose positions come from the bounds of the first semantics node.
 */
@file:OptIn(radiography.ExperimentalRadiographyComposeApi::class)
package com.quarorix.quarorix.utils

import android.view.View
import android.widget.ScrollView
import radiography.ScannableView

fun ScannableView.width() = when (this) {
    is ScannableView.AndroidView -> view.width
    is ScannableView.ComposeView -> this.width
    else -> 0
}

fun ScannableView.height() = when (this) {
    is ScannableView.AndroidView -> view.height
    is ScannableView.ComposeView -> this.height
    else -> 0
}

/**
 * This adds view.x at each level until the parent is the root view. For example, x 10 inside a
 * parent at x 40 that sits directly under the root gives 50.
 */
fun ScannableView.getAbsoluteLeft(): Float {
    return when (this) {
        is ScannableView.AndroidView -> if (view.parent === view.rootView) view.x else view.x + ((view.parent as? View)?.let { ScannableView.AndroidView(it).getAbsoluteLeft() } ?: 0f)
        is ScannableView.ComposeView -> this.left
        else -> 0f
    }
}

/**
 * This is the same walk as getAbsoluteLeft but subtracts the parent's scrollY when the parent is a
 * ScrollView. For example, y 300 in a ScrollView at top 0 scrolled by 120 gives 180.
 */
fun ScannableView.getAbsoluteTop(): Float {
    return when (this) {
        is ScannableView.AndroidView -> if (view.parent === view.rootView) view.y else view.y + ((view.parent as? View)?.let { ScannableView.AndroidView(it).getAbsoluteTop() } ?: 0f) - if (view.parent is ScrollView) (view.parent as ScrollView).scrollY else 0
        is ScannableView.ComposeView -> this.top
        else -> 0f
    }
}

/**
 * radiography 2.7's ComposeView has no offsets or position of its own: they come from its first
 * semantics node (its bounds in the root and its id), or 0 when it has none.
 */
val ScannableView.ComposeView.left: Float get() = semanticsNodes.firstOrNull()?.boundsInRoot?.left ?: 0f
val ScannableView.ComposeView.top: Float get() = semanticsNodes.firstOrNull()?.boundsInRoot?.top ?: 0f
/**
 * The semantics node id, used as the last segment of path().
 */
val ScannableView.ComposeView.position: Int get() = semanticsNodes.firstOrNull()?.id ?: 0

/**
 * JvmName keeps these getters from clashing on the JVM with the getAbsoluteLeft and getAbsoluteTop
 * functions, which have the same signature.
 */
@get:JvmName("absoluteLeft") val ScannableView.absoluteLeft: Float get() = getAbsoluteLeft()
@get:JvmName("absoluteTop") val ScannableView.absoluteTop: Float get() = getAbsoluteTop()

/**
 * Builds a path such as ComposeView/Button/7 from the class simple name, displayName and position.
 */
fun ScannableView.ComposeView.path(): String {
    return "${ScannableView.ComposeView::class.java.simpleName}/$displayName/$position"
}
