/*
 * Static drawing helpers for text placed around a point, anti-aliased paints, text measurement,
 * font sizing by search, and screen and density conversions. None keeps state. Each call creates
 * its own Paint or Rect, except that the render methods take a caller's Paint and change its
 * alignment.
 */
package com.drarolia.consumer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Display;

public class GfxUtils {
    public static void renderTextVCenteredHCentered(int cx, int cy, String text, Paint paint, Canvas canvas) {
        paint.setTextAlign(Paint.Align.CENTER);

        //vertical center
        float fontHeight = (paint.descent()+paint.ascent()) / 2.0f;
        // Ascent is negative and descent positive, so their mean is the offset of the text's
        // middle from the baseline; with ascent -20 and descent 6 it is -7, and drawing at cy+7
        // centres the text on cy.
        canvas.drawText(text, cx, cy - fontHeight, paint);
    }

    public static void renderTextVCenteredRightAligned(int cx, int cy, String text, Paint paint, Canvas canvas) {
        paint.setTextAlign(Paint.Align.RIGHT);

        //vertical center
        float fontHeight = (paint.descent()+paint.ascent()) / 2.0f;
        canvas.drawText(text, cx, cy - fontHeight, paint);
    }

    public static Paint getAAPaintWithColor(int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        // STROKE draws outlines only; the fill variant below uses FILL_AND_STROKE.
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }

    public static Paint getAAFillPaintWithColor(int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        return paint;
    }

    public static float getTextWidth(String text, Paint paint) {

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Width of the tight glyph bounds, not the advance width that measureText would give.
        return bounds.width();
    }

    public static float getFontSizeForTargetHeight(float height) {
        Paint paint = new Paint();
        Rect bounds = new Rect();
        int index = 1;
        // Tries sizes 1, 2, 3 and so on and returns the first whose bounds for the first two
        // sample characters reach the target height, so the result can overshoot by up to one size
        // step.
        while (true) {
            paint.setTextSize(index);
            paint.getTextBounds("AAA", 0, 2, bounds);
            if (bounds.height() >= height) {
                return index;
            }
            index++;
        }
    }

    public static float getFontSizeForTargetWidth(float width, String text) {
        Paint paint = new Paint();
        Rect bounds = new Rect();
        int index = 1;
        // Same upward search as above, but compares the full text's bound width with the target
        // width.
        while (true) {
            paint.setTextSize(index);
            paint.getTextBounds(text, 0, text.length(), bounds);
            if (bounds.width() >= width) {
                return index;
            }
            index++;
        }
    }

    public static int getScreenWidth(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // Returns the shorter side, so the value is the same in portrait and landscape.
        return (width < height) ? width : height;
    }

    public static float convertDpToPixels(float dp, Context context) {
        // Multiplies by the display density; 16 dp at density 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
