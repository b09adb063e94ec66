/*
 * Horizontal scroll view that reports its new horizontal scroll offset to an optional listener
 * object each time the scroll position changes.
 */
package com.drarolia.consumer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class MyHorizontalScrollView extends HorizontalScrollView {

    public MyHorizontalScrollView(Context context) {
        super(context);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs the base scroll handling first, then forwards getScrollX() only when horizontalListener
     * is set; with no listener this behaves as a plain scroll view.
     */
    protected void onScrollChanged(int l, int t, int oldl, int oldt){
        super.onScrollChanged(l, t, oldl, oldt);

        if (horizontalListener != null) {
            int offsetX = getScrollX();
            horizontalListener.onScrollX(offsetX);
        }
    }

    public HorizontalScrollListener horizontalListener;
    /**
     * A class rather than an interface: callers subclass it and override onScrollX, whose default
     * body does nothing.
     */
    public static class HorizontalScrollListener {
        void onScrollX(int scrollX) {

        }
    }
}
