/*
 * View that fills its whole area with a rounded rectangle in the calendar's timeslot background
 * colour.
 */
package com.drarolia.consumer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CustomRoundView extends View {
    public CustomRoundView(Context context) {
        super(context);
    }

    public CustomRoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRoundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF rectangle = new RectF(0,0,this.getWidth(),this.getHeight());
        // Corner radii are a tenth of width and height using integer division; a 95 by 40 view
        // gets radii 9 and 4.
        canvas.drawRoundRect(rectangle, this.getWidth() / 10, this.getHeight() / 10,
                GfxUtils.getAAFillPaintWithColor(TherapistCalendarActivity.TIMESLOT_BUTTON_BACKGROUND_COLOR_WITH_ALPHA));
    }
}
