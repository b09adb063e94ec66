/*
 * Switches a widget view into sheet placement and later shrinks the sheet. toSheetWidgetView
 * clears the padding, turns on layout animations, hides the arrow and adds the toggle that fits
 * the orientation. It then zeroes the container's margins, paints a white background and finally
 * anchors the view to one parent edge at a fixed 250 passed through toDp. updateSheetSize picks
 * which toggle is visible and may lower the height, keeping lastSheetHeight, which
 * toSheetWidgetView reads for its first portrait height. Both functions read layoutParams as
 * ConstraintLayout.LayoutParams, so the view must sit in a ConstraintLayout.
 */
package com.quarorix.quarorix.widget

import android.animation.LayoutTransition
import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.quarorix.quarorix.utils.ext.height
import com.quarorix.quarorix.utils.ext.toDp
import com.quarorix.quarorix.utils.helper.SafeAreaHelper
import com.quarorix.quarorix.utils.model.WidgetPlacement

/**
 * This casts context to Activity, so the widget must be created with an Activity context.
 */
fun BaseWidgetView.toSheetWidgetView(activity: Activity, isTop: Boolean, shouldDismiss: Boolean) {
    currentPlacement = WidgetPlacement.SHEET
    // Padding is cleared so children are laid out from the view's own edges.
    setPadding(0, 0, 0, 0)

    // Animate the window when resizing
    layoutTransition = LayoutTransition()
    // CHANGING is off by default in LayoutTransition; without it, children moved by a resize would
    // jump instead of animating.
    layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
    layoutTransition.enableTransitionType(LayoutTransition.CHANGE_APPEARING)

    hideArrow()

    // Read once and used by both orientation checks; any value other than portrait, including an
    // undefined orientation, takes the landscape path.
    val currentOrientation = context.resources.configuration.orientation
    if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
        val params = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            lastSheetHeight
        )

        // Tied to all four parent edges with a fixed height, the sheet is centred vertically until
        // the block below unsets one side.
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        params.setMargins(0, 0, 0, 0)
        layoutParams = params

        // Only the portrait toggle receives shouldDismiss; the landscape call below leaves it out.
        addHorizontalToggle(activity, isTop, shouldDismiss)
    } else {
        val params = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )

        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        params.setMargins(0, 0, 0, 0)
        layoutParams = params

        addVerticalToggle(activity, isTop)
    }

    // Reset the container's margins
    val container = container
    // The container must already be attached with ConstraintLayout params. The !! and the cast
    // throw if it is missing or uses another layout type.
    val containerParams = container!!.layoutParams as ConstraintLayout.LayoutParams
    containerParams.setMargins(0, 0, 0, 0)
    // Reassigning the params, not just editing them, is what makes the view request a new layout.
    container.layoutParams = containerParams

    // Set the background
    setBackgroundColor(Color.WHITE)

    // Update widget
    val params = layoutParams as ConstraintLayout.LayoutParams
    // Everything set in the orientation branches above is overwritten here. Only the anchor side
    // chosen by isTop survives, so the sheet hugs the top or bottom edge in portrait and the start
    // or end edge in landscape.
    if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
        params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
        params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        params.width = ConstraintLayout.LayoutParams.MATCH_PARENT

        // A fixed 250 here replaces the lastSheetHeight used a few lines above.
        params.height = 250.toDp(context)

        // Unsetting the opposite edge drops the centring: with isTop false the sheet hangs from
        // the bottom edge and its height extends upward.
        if (isTop) {
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
        } else {
            params.topToTop = ConstraintLayout.LayoutParams.UNSET
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        }
    } else {
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID

        params.width = 250.toDp(context)
        params.height = ConstraintLayout.LayoutParams.MATCH_PARENT

        // In landscape, isTop picks the start edge, which is the left one in a left-to-right
        // layout, and false picks the end edge.
        if (isTop) {
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            params.endToEnd = ConstraintLayout.LayoutParams.UNSET
        } else {
            params.startToStart = ConstraintLayout.LayoutParams.UNSET
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        }
    }
    layoutParams = params
}

fun BaseWidgetView.updateSheetSize(nHeight: Int) {
    // Exactly one toggle is left visible: the vertical one when not horizontal, the horizontal one
    // otherwise.
    if (!isHorizontal) {
        sheetToggleHorizontal.visibility = View.GONE
        sheetToggleVertical.visibility = View.VISIBLE
    } else {
        sheetToggleHorizontal.visibility = View.VISIBLE
        sheetToggleVertical.visibility = View.GONE
    }

    var newHeight = nHeight.toDp(context)

    // If the requested height is over 90% of the activity height, it is cut to 80%. For an
    // activity 2000 px high, anything above 1800 shrinks to 1600, which leaves a margin instead of
    // sitting right at the limit.
    if (newHeight > ((context as Activity).height() * 0.9).toInt()) newHeight = ((context as Activity).height() * 0.8).toInt()
    else newHeight = nHeight.toDp(context)

    // The sheet only ever shrinks here, and only while horizontal. A larger value never grows it,
    // so a taller request is ignored once the sheet is smaller.
    if (newHeight < lastSheetHeight && isHorizontal) {
        // lastSheetHeight also counts the bottom actions height, but the layout height below does
        // not. The next call therefore compares against a value larger than the view itself.
        lastSheetHeight = SafeAreaHelper(rootView).bottomActionsHeight() + newHeight

        val params = layoutParams as ConstraintLayout.LayoutParams
        params.height = newHeight
        // As in toSheetWidgetView, the params are reassigned so the new height takes effect.
        layoutParams = params
    }
}
