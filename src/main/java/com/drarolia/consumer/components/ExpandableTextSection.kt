/*
 * Builds a collapsible section whose header row, when tapped, shows or hides a details text and
 * swaps its arrow icon to match. Every constructor funnels into init, which inflates the layout,
 * copies an optional string attribute into the large text and wires the header listener.
 */
package com.drarolia.consumer.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.drarolia.consumer.R

class ExpandableTextSection : RelativeLayout {
    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    fun init(context: Context, attrs: AttributeSet? = null) {

        inflate(context, R.layout.expandable_text_section, this)

        // set text
        if (attrs != null) {
            val styles = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextSection)
            val text = styles.getString(0)
            if (text != null) findViewById<TextView>(R.id.bigText).text = text
            styles.recycle()
        }

        findViewById<RelativeLayout>(R.id.headerLayout).setOnClickListener {
            // The flag is read back on the next two lines, so setting expanded from code changes
            // no view until the next tap flips it.
            expanded = !expanded
            findViewById<ImageView>(R.id.arrowIcon).setImageResource(if (expanded) R.drawable.icon_up else R.drawable.icon_down)
            findViewById<TextView>(R.id.detailsText).visibility = if (expanded) View.VISIBLE else View.GONE
        }
    }

    var expanded = false
}
