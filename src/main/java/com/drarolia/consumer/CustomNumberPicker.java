/*
 * NumberPicker whose constructors all funnel into the three-argument one, which clears the
 * will-not-draw flag so the framework calls this view's onDraw; measuring is left to NumberPicker.
 */
package com.drarolia.consumer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

public class CustomNumberPicker extends NumberPicker {
    public CustomNumberPicker(Context context){
        this(context, null);
    }

    public CustomNumberPicker(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public CustomNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
