/*
 * Builds a selectable card that inflates either a title-only or a full layout, fills its texts
 * from XML attributes or from code, and tracks selection. Taps route through select, which keeps
 * cardSelected and the background drawable in step, and then through the open onClick hook that
 * subclasses override.
 */
package com.drarolia.consumer.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import com.drarolia.consumer.R

open class SimpleHalfCard: MaterialCardView {
    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, isTitleOnly: Boolean) : super(context) {
        // Must be set before init, since init picks the layout from it; the XML constructors never
        // set it, so they always get the full layout.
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

        inflate(context, if (isTitleOnly) R.layout.simple_half_card_title_only else R.layout.simple_half_card, this)

        this.setBackgroundResource(R.drawable.card_round_background)

            // set text
            if (attrs != null) {
                val styles = context.obtainStyledAttributes(attrs, R.styleable.SimpleHalfCard)
                // Indices 3 and 0 of the styleable supply subtitle and body; absent attributes
                // return null and leave the layout's text.
                val headerText = styles.getString(3)
                val bodyText = styles.getString(0)
                if (headerText != null) findViewById<TextView>(R.id.subtitle).text = headerText
                if (bodyText != null) findViewById<TextView>(R.id.body).text = bodyText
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

    /**
     * A null subtitle keeps the current text. With the full layout, a null body hides the body
     * view, and a later non-null body sets text without making it visible again; title-only cards
     * never touch the body.
     */
    fun funSetSubtitleAndBody(subtitle: String?, body: String?) {
        if (subtitle != null) findViewById<TextView>(R.id.subtitle).text = subtitle
        if (!isTitleOnly) {
            if (body != null) findViewById<TextView>(R.id.body).text = body
            else findViewById<TextView>(R.id.body).visibility = View.GONE
        }
    }

    open fun onClick() {}
}
