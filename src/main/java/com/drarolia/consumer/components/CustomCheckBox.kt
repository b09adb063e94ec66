/*
 * Plain AppCompatCheckBox subclass that adds no behaviour of its own; the two constructors let it
 * be created in code or inflated from XML, where attrs carries the layout's attributes.
 */
package com.drarolia.consumer.components

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatCheckBox

/**
 * The check box of a filter row in the list settings (service type, therapist gender); its label
 * is set in code to the order's current choice.
 */
class CustomCheckBox : AppCompatCheckBox {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
