/*
 * A ConstraintLayout that fills its parent and carries a fixed resource id, so other code can look
 * it up by that id.
 */
package com.quarorix.quarorix.widget

import android.content.Context

import androidx.constraintlayout.widget.ConstraintLayout

import com.quarorix.quarorix.R

class WidgetContainer(
    context: Context
) : ConstraintLayout(context) {

    init {
        this.id = R.id.quarorix_widget_container
        this.layoutParams =
            LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
            )
    }
}
