// Stand-in for ViewTooltip (com.github.florent37:viewtooltip): not on Maven Central; a small tooltip added to the activity's decor view.
package com.github.florent37.viewtooltip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A bubble of text with an arrow, shown above the view (Position.TOP) with its start edge at the
 * view's start (ALIGN.START), moved left when it would run off the screen. Sizes are in pixels.
 * autoHide removes it after the given time; clickToHide removes it on a tap.
 */
public class ViewTooltip {
    public enum ALIGN { START }

    public enum Position { TOP }

    private final Activity activity;
    private final View view;
    private boolean autoHide = false;
    private long duration = 0;
    private boolean clickToHide = false;
    private String text = "";
    private int color = Color.BLACK;
    private int textColor = Color.WHITE;
    private int corner = 0;
    private int arrowWidth = 15;
    private int arrowHeight = 15;
    private int distanceWithView = 0;

    private ViewTooltip(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    public static ViewTooltip on(Activity activity, View view) {
        return new ViewTooltip(activity, view);
    }

    public ViewTooltip autoHide(boolean autoHide, long duration) {
        this.autoHide = autoHide;
        this.duration = duration;
        return this;
    }

    public ViewTooltip clickToHide(boolean clickToHide) {
        this.clickToHide = clickToHide;
        return this;
    }

    /**
     * Ignores the alignment: show always lines the bubble's start up with the view's start, where
     * the real library places it by the alignment given.
     */
    public ViewTooltip align(ALIGN align) {
        return this;
    }

    /**
     * Ignores the position too: show always puts the bubble above the view, where the real library
     * can place it on any side.
     */
    public ViewTooltip position(Position position) {
        return this;
    }

    public ViewTooltip text(String text) {
        this.text = text;
        return this;
    }

    public ViewTooltip color(int color) {
        this.color = color;
        return this;
    }

    public ViewTooltip textColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public ViewTooltip corner(int corner) {
        this.corner = corner;
        return this;
    }

    public ViewTooltip arrowWidth(int arrowWidth) {
        this.arrowWidth = arrowWidth;
        return this;
    }

    public ViewTooltip arrowHeight(int arrowHeight) {
        this.arrowHeight = arrowHeight;
        return this;
    }

    public ViewTooltip distanceWithView(int distanceWithView) {
        this.distanceWithView = distanceWithView;
        return this;
    }

    public void show() {
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        final TooltipView tip = new TooltipView(activity, color, corner, arrowWidth, arrowHeight);
        tip.setText(text);
        tip.setTextColor(textColor);

        int margin = (int) (8 * activity.getResources().getDisplayMetrics().density);
        int[] viewAt = new int[2];
        int[] decorAt = new int[2];
        view.getLocationInWindow(viewAt);
        decor.getLocationInWindow(decorAt);
        int viewLeft = viewAt[0] - decorAt[0];
        int viewTop = viewAt[1] - decorAt[1];

        int maxWidth = decor.getWidth() - 2 * margin;
        tip.measure(maxWidth > 0 ? View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST)
                        : View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
        int left = viewLeft;
        if (maxWidth > 0) {
            left = Math.max(margin, Math.min(viewLeft, decor.getWidth() - margin - tip.getMeasuredWidth()));
        }
        tip.arrowCenterX = viewLeft + view.getWidth() / 2f - left;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        params.leftMargin = left;
        params.rightMargin = margin;
        params.topMargin = Math.max(0, viewTop - distanceWithView - tip.getMeasuredHeight());
        decor.addView(tip, params);

        final Runnable hide = () -> {
            if (tip.getParent() != null) {
                decor.removeView(tip);
            }
        };
        if (clickToHide) {
            tip.setOnClickListener(v -> hide.run());
        }
        if (autoHide) {
            tip.postDelayed(hide, duration);
        }
    }

    private static class TooltipView extends TextView {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path arrow = new Path();
        private final RectF bubble = new RectF();
        private final int corner;
        private final int arrowWidth;
        private final int arrowHeight;
        float arrowCenterX;

        TooltipView(Context context, int color, int corner, int arrowWidth, int arrowHeight) {
            super(context);
            this.corner = corner;
            this.arrowWidth = arrowWidth;
            this.arrowHeight = arrowHeight;
            paint.setColor(color);
            int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
            setPadding(padding, padding, padding, padding + arrowHeight);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float bottom = getHeight() - arrowHeight;
            bubble.set(0, 0, getWidth(), bottom);
            canvas.drawRoundRect(bubble, corner, corner, paint);
            float x = Math.max(corner + arrowWidth / 2f, Math.min(arrowCenterX, getWidth() - corner - arrowWidth / 2f));
            arrow.reset();
            arrow.moveTo(x - arrowWidth / 2f, bottom);
            arrow.lineTo(x, getHeight());
            arrow.lineTo(x + arrowWidth / 2f, bottom);
            arrow.close();
            canvas.drawPath(arrow, paint);
            super.onDraw(canvas);
        }
    }
}
