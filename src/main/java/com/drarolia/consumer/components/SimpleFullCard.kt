/*
 * Builds a selectable card whose subtitle, body text and image can be set from XML attributes,
 * read by index from the SimpleFullCard styleable. The cardSelected flag and the background
 * drawable are kept in step: a tap toggles both, and select sets both to a given value without
 * raising any callback.
 */
package com.drarolia.consumer.components

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import com.drarolia.consumer.R

class SimpleFullCard: MaterialCardView {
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


        inflate(context, R.layout.simple_full_card, this)

            // set text and image
            if (attrs != null) {
                val styles = context.obtainStyledAttributes(attrs, R.styleable.SimpleFullCard)
                val headerText = styles.getString(2)
                val bodyText = styles.getString(0)
                // A missing image attribute yields the default -1, so the check below leaves the
                // image view as inflated.
                val image = styles.getResourceId(1, -1)
                if (headerText != null) findViewById<TextView>(R.id.subtitle).text = headerText
                if (bodyText != null) findViewById<TextView>(R.id.body).text = bodyText
                if (image > -1) findViewById<ImageView>(R.id.image).setImageResource(image)
                styles.recycle()
            }

        // Sets the unselected look after inflation, matching cardSelected starting false.
        setBackgroundResource(R.drawable.card_round_background)

        setOnClickListener {
            cardSelected = !cardSelected
            this.setBackgroundResource(if (cardSelected) R.drawable.card_round_background_selected else R.drawable.card_round_background)
        }
    }

    var cardSelected = false

    /**
     * Forces the state from code; select(true) sets the flag and the selected background together.
     */
    fun select(selected: Boolean) {
        cardSelected = selected
        this.setBackgroundResource(if (selected) R.drawable.card_round_background_selected else R.drawable.card_round_background)
    }
}
