/*
 * Builds a selectable card whose inner content is a layout chosen in XML, inflated into a
 * container view, with an optional corner icon. It reads the SimpleHalfCard styleable, taking
 * index 2 as that layout and index 1 as the icon. Selection works as in the other cards: select
 * keeps cardSelected and the background in step, and a tap calls it with the opposite state and
 * then the onClick hook.
 */
package com.drarolia.consumer.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import com.drarolia.consumer.R

open class SimpleHalfCardGeneric: MaterialCardView {
    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, isTitleOnly: Boolean) : super(context) {
        this.isTitleOnly = isTitleOnly

        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    var isTitleOnly = false

    fun init(context: Context, attrs: AttributeSet? = null) {
        radius = 6f

        // One layout is used whatever isTitleOnly holds; that flag only changes how
        // funSetSubtitleAndBody treats the body.
        inflate(context, R.layout.simple_half_card_generic, this)

        this.setBackgroundResource(R.drawable.card_round_background)

            // inflate the custom content and set the corner icon
            if (attrs != null) {
                val styles = context.obtainStyledAttributes(attrs, R.styleable.SimpleHalfCard)
                val container = styles.getResourceId(2, -1)
                val cornerIcon = styles.getResourceId(1, -1)
                // Attaches the custom layout under the container; -1 means the attribute was
                // absent and nothing is added.
                if (container > -1) inflate(context, container, findViewById(R.id.container))
                if (cornerIcon > -1) findViewById<ImageView>(R.id.cornerImage).setImageResource(cornerIcon)
                styles.recycle()
            }

        setOnClickListener {
            select(!cardSelected)
            onClick()
        }
    }

    var cardSelected = false

    fun select(selected: Boolean) {
        cardSelected = selected
        this.setBackgroundResource(if (selected) R.drawable.card_round_background_selected else R.drawable.card_round_background)
    }

    fun funSetSubtitleAndBody(subtitle: String?, body: String?) {
        if (subtitle != null) findViewById<TextView>(R.id.subtitle).text = subtitle
        if (!isTitleOnly) {
            if (body != null) findViewById<TextView>(R.id.body).text = body
            else findViewById<TextView>(R.id.body).visibility = View.GONE
        }
    }

    open fun onClick() {}
}
