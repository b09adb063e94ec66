/*
 * ConstraintLayout that fills its parent and carries a fixed resource id.
 */
package com.quarorix.quarorix.trigger.ui

import android.annotation.SuppressLint
import android.content.Context
import androidx.constraintlayout.widget.ConstraintLayout
import com.quarorix.quarorix.R

@SuppressLint("ViewConstructor")
internal class TriggerContainer(context: Context) : ConstraintLayout(context) {

    init {
        // Every instance gets the same id, so a lookup by this id finds a container.
        id = R.id.quarorix_trigger_container
        layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        )
    }
}
