/*
 * A card-shaped pill that flips a selected state on each click, restyling its background, title
 * colour and title font, then calling the overridable onClick hook. Every constructor funnels into
 * init, which sets the corner radius, inflates the layout, applies the unselected background and
 * copies optional XML text into the title and body views. select applies a state directly without
 * firing onClick, and funSetSubtitleAndBody fills the texts after construction.
 */
package com.drarolia.consumer.components

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import com.drarolia.consumer.R

open class ChoicePill : MaterialCardView {

    /**
     * Selection state read by the click listener to decide the next state, and written only by
     * select.
     */
    var cardSelected = false
    /**
     * When true, funSetSubtitleAndBody leaves the body view alone; only the two-argument
     * constructor sets it.
     */
    var isTitleOnly = false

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
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs)
    }

    fun init(context: Context, attrs: AttributeSet? = null) {
        radius = 6f
        inflate(context, R.layout.choice_pill, this)
        setBackgroundResource(R.drawable.choice_pill_background)
        if (attrs != null) {
            // A missing attribute reads as null, so the matching view keeps its layout text.
            val a = context.obtainStyledAttributes(attrs, R.styleable.SimpleHalfCard)
            val title = a.getString(3)
            val body = a.getString(0)
            title?.let {
                findViewById<TextView>(R.id.title).text = it
            }
            body?.let {
                findViewById<TextView>(R.id.body).text = it
            }
            a.recycle()
        }

        // The toggle runs before onClick, so the hook already sees the new cardSelected value.
        setOnClickListener {
            select(!cardSelected)
            onClick()
        }
    }

    /**
     * Background, title colour and title typeface all follow the given state, and onClick is not
     * called here.
     */
    fun select(selected: Boolean) {
        cardSelected = selected
        setBackgroundResource(if(selected) R.drawable.choice_pill_background_selected else R.drawable.choice_pill_background)
        findViewById<TextView>(R.id.title).setTextColor(resources.getColor(if(cardSelected) R.color.lush else R.color.midnight))
        findViewById<TextView>(R.id.title).typeface = Typeface.createFromAsset(resources.assets,"fonts/" +  if(selected) "hhgrotesk_bold.otf" else "hkgrotesk_regular.otf")

    }

    // Called after each click toggles the selection; subclasses react here.
    open fun onClick() {}

    /**
     * A null body hides the body view with GONE; a later call with a body sets its text but does
     * not change its visibility back.
     */
    fun funSetSubtitleAndBody(subtitle: String?, body: String?) {
        subtitle?.let {
            findViewById<TextView>(R.id.title).text = it
        }
        if (!isTitleOnly) {
            body?.let {
                findViewById<TextView>(R.id.body).text = it
            } ?: run {
                findViewById<TextView>(R.id.body).visibility = View.GONE
            }

        }
    }
}
