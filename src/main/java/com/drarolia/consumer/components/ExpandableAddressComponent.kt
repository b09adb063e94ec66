/*
 * Shows a section with a title, where tapping the header expands it to show the detail text or
 * collapses it to hide that text. The title can come from the ExpandableTextSection XML attribute.
 * Each tap flips the expanded flag and updates the arrow icon and the details visibility together.
 */
package com.drarolia.consumer.components

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.drarolia.consumer.R
import kotlinx.android.synthetic.main.expandable_address_component.view.*

class ExpandableAddressComponent : RelativeLayout {
    var expanded = false

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context, attrs)
    }

    fun init(context: Context, attrs: AttributeSet? = null) {
        inflate(context, R.layout.expandable_address_component, this)

        // Only the first attribute in ExpandableTextSection is read; if it is missing, the
        // layout's title is kept, and the typed array is recycled once read.
        if (attrs != null) {
            val styledAttributes = context.obtainStyledAttributes(
                attrs,
                R.styleable.ExpandableTextSection
            )
            styledAttributes.getString(0)?.let {
                titleText.text = it
            }
            styledAttributes.recycle()
        }

        // Icon and visibility both follow the new flag, so the first tap expands the section when
        // it starts with expanded set to false.
        headerLayout.setOnClickListener {
            expanded = !expanded
            arrowIcon.setImageResource(if (expanded) R.drawable.icon_up else R.drawable.icon_down )
            detailsText.visibility = if (expanded) VISIBLE else GONE
        }
    }
}
