/*
 * Draws a checkbox from an inflated layout whose icon reflects isChecked, which starts true. Taps
 * flip the flag, redraw the icon, run the onClick hook for subclasses and then notify
 * onCheckedChanged, in that order, so both see the new state.
 */
package com.drarolia.consumer.components

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.drarolia.consumer.R

open class MyCheckbox : LinearLayout {
    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    var isChecked = true
    var onCheckedChanged: ((Boolean) -> Unit)? = null

    fun init(context: Context, attrs: AttributeSet? = null) {
        inflate(context, R.layout.checkbox_base, this)


        // set text
        if (attrs != null) {
            val styles = context.obtainStyledAttributes(attrs, R.styleable.MyCheckbox)
            val text = styles.getString(0)
            if (text != null) findViewById<TextView>(R.id.text).text = text
            styles.recycle()
        }
        // Draws the initial icon, so a fresh checkbox shows ticked before any tap.
        refresh()

        setOnClickListener {
            isChecked = !isChecked
            refresh()
            onClick()
            onCheckedChanged?.invoke(isChecked)
        }

    }

    /**
     * Code that sets isChecked directly must call this itself, and onCheckedChanged is not invoked
     * on that path.
     */
    fun refresh() {
        findViewById<ImageView>(R.id.icon).setImageResource(if (isChecked) R.drawable.checkbox_selected_3x else R.drawable.checkbox_deselected_3x)
    }

    open fun onClick() {}
}
