/*
 * Draws one chat bubble: a FrameLayout holding a single TextView, with a rounded rectangle and a
 * small triangular pointer painted behind the text in onDraw. The constructor sizes the padding
 * and margins from the screen width and display density. It also calls rightAlign and setFont,
 * which subclasses override to pick the side margin and font. Inbound bubbles use a dark fill with
 * white text and a pointer on the left, while outbound ones use a light fill with black text and a
 * pointer on the right. When rightAlign is true, onLayout shifts the bubble toward the right edge
 * of the screen.
 */
package com.drarolia.consumer.chat;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class ChatMessageLayout extends FrameLayout {

    private TextView messageView;
    private int screenW;
    /**
     * Horizontal margin in pixels, which onLayout also uses to keep a right-aligned bubble off the
     * screen edge.
     */
    private int sideMargin;
    /**
     * spacing is 7% of the screen width in pixels and arrowWidth is half of it. Both feed the text
     * padding and the pointer drawn in drawBackground.
     */
    private int spacing;
    private int arrowWidth;
    private boolean outbound;

    final Paint lightBubblePaint = new Paint() {
        {
            setStyle(Style.FILL_AND_STROKE);
            setColor(Color.LTGRAY);
            setAntiAlias(true);
        }
    };

    final Paint darkBubblePaint = new Paint() {
        {
            setStyle(Style.FILL_AND_STROKE);
            setColor(0xFF606060);
            setAntiAlias(true);
        }
    };

    public ChatMessageLayout(Context ctx, boolean outb) {
        super(ctx);
        outbound = outb;
        initDimensions();
        // This 8 is overwritten a few lines below by the density-scaled margin.
        sideMargin = 8;
        // 40 dp for right-aligned bubbles and 8 dp otherwise; at a density of 2.0, 40 dp becomes
        // 80 px.
        float newValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                rightAlign() ?  40 : 8,
                ctx.getResources().getDisplayMetrics());

        float newVValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                8,
                ctx.getResources().getDisplayMetrics());
        int margin = sideMargin = (int)newValue;
        int vmargin = (int)newVValue;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(margin, vmargin, margin, vmargin);
        setLayoutParams(lp);
        // A screen 1080 px wide gives spacing 75 (from 75.6 truncated) and arrowWidth 37 (integer
        // half).
        spacing = (int)(screenW*0.07f);
        arrowWidth = spacing/2;
        messageView = new TextView(ctx);
        messageView.setMinWidth(spacing*2);
        messageView.setTextAppearance(ctx, android.R.style.TextAppearance_Small);
        messageView.setMinHeight(spacing);
        // The left padding includes arrowWidth, the width set aside for the pointer.
        messageView.setPadding(arrowWidth + spacing, spacing/2, spacing, spacing/2);
        messageView.setIncludeFontPadding(true);
        messageView.setTextColor(Color.BLACK);
        messageView.setText("lorem ipsum\nloremipsum\nlorem ipsum");
        messageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(messageView);
        // setFont runs from the constructor, so an override runs before any subclass fields are
        // initialized.
        setFont(messageView);
        // FrameLayout skips onDraw by default, and clearing this flag lets onDraw paint the
        // bubble.
        setWillNotDraw(false);
        // Inbound bubbles get white text to stand out against the dark fill.
        if (!outb)
            messageView.setTextColor(Color.WHITE);
    }

    public boolean rightAlign() {
        return false;
    }

    protected void setFont(TextView view) {

    }

    private void initDimensions() {
        screenW = getScreenWidth(getContext());
    }


    @SuppressWarnings("deprecation")
    private static int getScreenWidth(Context context) {
        Display display = ((WindowManager)context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int screenW = metrics.widthPixels;
        int screenH = metrics.heightPixels;
        return screenW;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (rightAlign()) {
            // Translation moves the drawn view without changing its layout bounds. With a screen
            // of 1080, a right edge of 600 and a margin of 80, the shift is 400, which puts the
            // right edge at 1000.
            setTranslationX(getScreenWidth(getContext()) - right - sideMargin);
        }
    }

    /**
     * Returns null when the asset cannot be opened or decoded, because the IOException is
     * swallowed.
     */
    public static Bitmap getBitmapFromAsset(Context context, String filePath) {
        AssetManager assetManager = context.getAssets();
        Bitmap bitmap = null;
        try {
            InputStream istr = assetManager.open(filePath);
            bitmap = BitmapFactory.decodeStream(istr);
        } catch (final IOException e) {

        }
        return bitmap;
    }

    /**
     * Paints the pointer and the rounded rectangle, with the side chosen by outbound. The
     * pointer's base is a fifth of the view height: at height 100, threshold is 20, so the base
     * spans y 40 to 60 at arrowWidth in from the edge, and the tip sits at y 50 on the outer edge.
     */
    void drawBackground(Canvas c) {
        if (!outbound) {
            int bw = this.arrowWidth;
            int height = getHeight();
            int factor = 5;
            int threshold = (int)(height/factor);
            {
                Path p = new Path();
                int halfBubbleHeight = threshold/2;
                p.moveTo(0, height/2);
                p.lineTo(bw, height/2 - halfBubbleHeight);
                p.lineTo(bw, height/2 + halfBubbleHeight);
                p.lineTo(0, height/2);
                c.drawPath(p, outbound ? lightBubblePaint : darkBubblePaint);
            }
            {
                RectF r1 = new RectF(bw, 0, getWidth(), getHeight());
                c.drawRoundRect(r1, 10.f, 10.f, outbound ? lightBubblePaint : darkBubblePaint);
            }
        }
        else {
            int bw = this.arrowWidth;
            int height = getHeight();
            int factor = 5;
            int threshold = (int)(height/factor);
            {
                Path p = new Path();
                int halfBubbleHeight = threshold/2;
                p.moveTo(getWidth(), height/2);
                p.lineTo(getWidth()- bw, height/2 - halfBubbleHeight);
                p.lineTo(getWidth()- bw, height/2 + halfBubbleHeight);
                p.lineTo(getWidth(), height/2);
                c.drawPath(p, outbound ? lightBubblePaint : darkBubblePaint);
            }
            {
                RectF r1 = new RectF(0, 0, getWidth() - bw, getHeight());
                c.drawRoundRect(r1, 10.f, 10.f, outbound ? lightBubblePaint : darkBubblePaint);
            }
        }
        c.save();
        c.translate(arrowWidth, 0);
        c.restore();
    }

    /**
     * Mirrors the bitmap horizontally with an x-scale of -1 and marks the copy with the default
     * density.
     */
    Bitmap flip(Bitmap bm) {
        Matrix m = new Matrix();
        m.preScale(-1, 1);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, false);
        rotatedBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        return rotatedBitmap;
    }

    @Override
    protected void onDraw(Canvas c) {
        // onDraw runs before the children are drawn, so the TextView always appears on top of the
        // bubble.
        drawBackground(c);
        super.onDraw(c);

    }

    /**
     * Replaces the text set in the constructor, and the bubble re-measures to fit because both
     * views wrap their content.
     */
    public void setMessage(String text) {
        messageView.setText(text);
    }

}
