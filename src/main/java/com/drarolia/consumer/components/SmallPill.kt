/*
 * Builds a pill showing a label and an optional icon, created only from code through its single
 * constructor.
 */
package com.drarolia.consumer.components

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.drarolia.consumer.R

open class SmallPill: LinearLayout {
    /**
     * An iconRes of -1, the default, leaves the image view as inflated.
     */
    constructor(context: Context, label: String, iconRes: Int = -1) : super(context) {
        init(context, label, iconRes)
    }

    fun init(context: Context, title: String, iconRes: Int = -1, attrs: AttributeSet? = null) {
            inflate(context, R.layout.small_pill, this)

            if (iconRes != -1) {
                findViewById<ImageView>(R.id.image).setImageResource(iconRes)
            }
            setOnClickListener {

            }
            findViewById<TextView>(R.id.label).text = title
    }

    open fun onClick() {}
}
