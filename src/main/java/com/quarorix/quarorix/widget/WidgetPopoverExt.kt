/*
 * Converts a BaseWidgetView into a popover placed beside an anchor view, and later resizes it.
 * toPopOverWidgetView puts the popover above or below the anchor depending on which half of the
 * activity height the anchor sits in, and chooses its horizontal alignment from the anchor's left
 * edge. It then registers a global layout listener that keeps passing a horizontal position to
 * setPopoverPosition. updatePopOverHeight stores lastHeight and applies it, converted with toDp,
 * to both the view and containerWidget. toPopOverWidgetView also reads lastHeight for the initial
 * height, so the two functions share that field.
 */
package com.quarorix.quarorix.widget

import android.animation.LayoutTransition
import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.view.View
import android.view.View.NO_ID
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
import com.quarorix.quarorix.utils.ext.absoluteLeft
import com.quarorix.quarorix.utils.ext.absoluteTop
import com.quarorix.quarorix.utils.ext.height
import com.quarorix.quarorix.utils.ext.toDp
import com.quarorix.quarorix.utils.ext.width
import com.quarorix.quarorix.utils.model.WidgetPlacement

/**
 * The context must be an Activity, because the screen size comes from casting it. Both this view's
 * new params and the container's existing params are handled as ConstraintLayout.LayoutParams.
 */
fun BaseWidgetView.toPopOverWidgetView(anchorView: View) {
    layoutTransition = LayoutTransition().apply {
        enableTransitionType(LayoutTransition.CHANGING)
        // CHANGING animations on this view start only after a 1000 ms delay.
        setStartDelay(LayoutTransition.CHANGING, 1000)
    }

    currentPlacement = WidgetPlacement.POPOVER


    setBackgroundColor(Color.TRANSPARENT)
    setPadding(0, 0, 0, 0)
    containerWidget.layoutParams = containerWidget.layoutParams.apply {
        height = lastHeight.toDp(context)
    }
    val maxWidth = (context as Activity).width()
    val maxHeight = (context as Activity).height()
    val anchorAbsoluteTop = anchorView.absoluteTop
    val anchorAbsoluteLeft = anchorView.absoluteLeft
    // For example, with a height of 2000 and an anchor top of 600, topPopover is true and the
    // popover is placed below the anchor.
    val topPopover = anchorAbsoluteTop < maxHeight / 2
    // Below the anchor, this is a top margin equal to the anchor's bottom plus 5. Above it, this
    // is a bottom margin: a height of 2000 and an anchor top of 1500 give 495.
    val popoverMarginY =
        (if (topPopover) anchorAbsoluteTop + anchorView.height + 5 else maxHeight - anchorAbsoluteTop - 5).toInt()

    // Only an anchor left edge exactly at half the width yields Middle.
    val popoverPosition = when {
        anchorAbsoluteLeft < maxWidth / 2 -> PopoverPosition.Left
        anchorAbsoluteLeft > maxWidth / 2 -> PopoverPosition.Right
        else -> PopoverPosition.Middle
    }
    //BUILD THE PARAMS
    val popoverWidth = (context as Activity).width() / 4 * 3
    val newLayoutParams =
        ConstraintLayout.LayoutParams(popoverWidth, lastHeight.toDp(context)).apply {
            // Constraining both start and end to the parent centres the popover, and the branches
            // below adjust from there.
            startToStart = PARENT_ID
            endToEnd = PARENT_ID
            marginEnd = NO_ID
            marginStart = NO_ID
        }
    when (popoverPosition) {
        PopoverPosition.Left -> {
            newLayoutParams.apply {
                startToStart = PARENT_ID
                marginEnd = NO_ID
                // For example, with a maxWidth of 1080 and a lastWidth of 600, the start margin is
                // -120.
                marginStart = -(maxWidth - lastWidth) / 4
            }
        }
        PopoverPosition.Middle -> {
            newLayoutParams.apply {
                startToStart = PARENT_ID
                marginEnd = NO_ID
                marginStart = NO_ID
            }
        }
        PopoverPosition.Right -> {
            val test = anchorView.width
            newLayoutParams.apply {
                marginEnd = 10
                marginStart = NO_ID
                // With the start constraint dropped, the popover is pinned only to the parent's
                // end, with a 10 px margin.
                startToStart = NO_ID
                endToEnd = PARENT_ID
            }
        }
    }

    if (topPopover) {
        newLayoutParams.topToTop = PARENT_ID
        newLayoutParams.topMargin = popoverMarginY
        newLayoutParams.bottomToBottom = NO_ID
        newLayoutParams.bottomMargin = NO_ID
    } else {
        newLayoutParams.topToTop = NO_ID
        newLayoutParams.topMargin = NO_ID
        newLayoutParams.bottomToBottom = PARENT_ID
        // The bottom margin gets an extra 20 on top of popoverMarginY.
        newLayoutParams.bottomMargin = popoverMarginY + 20
    }

    layoutParams = newLayoutParams

    container.layoutParams = (container.layoutParams as ConstraintLayout.LayoutParams).apply {
        setMargins(20, 20, 20, 20)
    }
    sheetToggleVertical.visibility = View.GONE
    sheetToggleHorizontal.visibility = View.GONE
    updateWidth()

    if (isLoading) {
        layoutParams = layoutParams as ConstraintLayout.LayoutParams
    }
    // This listener is never removed, so every global layout pass reapplies the position.
    this.viewTreeObserver.addOnGlobalLayoutListener {
        val translationEndX = when (popoverPosition) {
            PopoverPosition.Left -> {
                x
            }
            PopoverPosition.Middle -> 0f
            PopoverPosition.Right -> {
                -(this.x / 2 + 40)
            }
        }
        // The horizontal argument is the anchor's centre plus the offset. For Middle, an anchor
        // left of 500 and a width of 100 give 550.
        this.setPopoverPosition(
            topPopover,
            0f,
            anchorView.absoluteLeft +
                    (anchorView.width / 2) + translationEndX
        )
    }
}


/**
 * Despite its name, this returns the window-relative position from getLocationInWindow.
 */
fun View.getLocationOnScreen(): Point {
    val location = IntArray(2).also { getLocationInWindow(it) }

    return Point(location[0], location[1])
}

// Portrait caps the height at 700; landscape falls back to 250 once the height reaches 500.
fun BaseWidgetView.updatePopOverHeight(nHeight: Int) {
    if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
        if (nHeight < 700) {
            lastHeight = nHeight
            layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
                height = nHeight.toDp(context)
            }
            containerWidget.layoutParams =
                (containerWidget.layoutParams as ConstraintLayout.LayoutParams).apply {
                    height = nHeight.toDp(context)
                }
        } else if (lastHeight != 700) {

            lastHeight = 700
            layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
                height = lastHeight.toDp(context)
            }
            containerWidget.layoutParams =
                (containerWidget.layoutParams as ConstraintLayout.LayoutParams).apply {
                    height = lastHeight.toDp(context)
                }
        }
    } else if (nHeight < 500) {

        lastHeight = nHeight
        layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
            height = nHeight.toDp(context)
        }
        containerWidget.layoutParams =
            (containerWidget.layoutParams as ConstraintLayout.LayoutParams).apply {
                height = nHeight.toDp(context)
            }

    } else {
        // A landscape height of 500 or more drops to 250 rather than being capped at 500.
        lastHeight = 250
        layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
            height = lastHeight.toDp(context)
        }
        containerWidget.layoutParams =
            (containerWidget.layoutParams as ConstraintLayout.LayoutParams).apply {
                height = lastHeight.toDp(context)
            }
    }
}
