/*
 * Vertical scroll view that reports its new vertical scroll offset to an optional listener object
 * each time the scroll position changes.
 */
package com.drarolia.consumer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MyVerticalScrollView extends ScrollView {

    public MyVerticalScrollView(Context context) {
        super(context);
    }

    public MyVerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyVerticalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs the base scroll handling first, then forwards getScrollY() only when verticalListener
     * is set; with no listener this behaves as a plain scroll view.
     */
    protected void onScrollChanged(int l, int t, int oldl, int oldt){
        super.onScrollChanged(l, t, oldl, oldt);

        if (verticalListener != null) {
            int offsetY = getScrollY();
            verticalListener.onScrollY(offsetY);
        }
    }

    public VerticalScrollListener verticalListener;
    /**
     * A class rather than an interface: callers subclass it and override onScrollY, whose default
     * body does nothing.
     */
    public static class VerticalScrollListener {
        void onScrollY(int scrollY) {

        }
    }
}
