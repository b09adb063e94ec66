/*
 * A selectable card whose title, texts, icons and images are filled from XML attributes when the
 * card is inflated from a layout. Clicking toggles the selected background only, while select sets
 * the state from code and fires onCardSelected when the new state is selected. With the
 * showOnlyImage attribute set, the secondary and tertiary texts and the icon views are removed
 * from layout, so the card shows its image content without them.
 */
package com.drarolia.consumer.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import com.drarolia.consumer.R

class ComplexFullCard : MaterialCardView {

    constructor(context: Context) : super(context) {
        init(context)
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs)
    }

    /**
     * Shared by the click listener and select; both derive the background from it.
     */
    var cardSelected = false

    fun init(context: Context, attrs: AttributeSet? = null) {
        inflate(context, R.layout.complex_full_card, this)
        setBackgroundResource(R.drawable.card_round_background)
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.ComplexFullCard)
            val title = a.getString(8)
            val body = a.getString(0)
            val secondaryText = a.getString(2)
            val tertiaryText = a.getString(4)
            // -1 marks an absent attribute, and the > -1 checks below then skip setImageResource,
            // so the layout's own drawable stays.
            val icon1 = a.getResourceId(3, -1)
            val icon2 = a.getResourceId(5, -1)
            val image = a.getResourceId(7, -1)
            val showOnlyImage = a.getBoolean(1, false)
            val imageThumbnail = a.getResourceId(6, -1)
            title?.let {
                findViewById<TextView>(R.id.title).text = it
            }
            body?.let {
                findViewById<TextView>(R.id.body).text = it
            }
            secondaryText?.let {
                findViewById<TextView>(R.id.secondaryText).text = it
            }
            tertiaryText?.let {
                findViewById<TextView>(R.id.tertiaryText).text = it
            }
            if(icon1 > -1) {
                findViewById<ImageView>(R.id.icon1).setImageResource(icon1)
            }
            if(icon2 > -1) {
                findViewById<ImageView>(R.id.icon2).setImageResource(icon2)
            }
            if(image > -1) {
                findViewById<ImageView>(R.id.image).setImageResource(image)
            }
            if (imageThumbnail > -1) {
                findViewById<ImageView>(R.id.imageThumbnail).setImageResource(imageThumbnail)
            }
            // Views set to GONE take no space, so the remaining views lay out as if these were
            // absent.
            if (showOnlyImage) {
                listOf(R.id.secondaryText, R.id.tertiaryText, R.id.icon1, R.id.icon2, R.id.iconsContainer).forEach {
                    findViewById<View>(it).visibility = View.GONE
                }
            }
            a.recycle()
        }
        // A click flips the state and background but never invokes onCardSelected.
        setOnClickListener {
            cardSelected = !cardSelected
            setBackgroundResource(if(cardSelected) R.drawable.card_round_background_selected else R.drawable.card_round_background)
        }
    }

    fun select(selected: Boolean) {
        cardSelected = selected
        setBackgroundResource(if(cardSelected) R.drawable.card_round_background_selected else R.drawable.card_round_background)
        // The callback fires on select(true) even when the card was already selected, and never on
        // deselection.
        if (cardSelected) onCardSelected()
    }

    /**
     * Assigned by callers. The default does nothing.
     */
    var onCardSelected: () -> Unit = {}
}
