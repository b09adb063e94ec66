/*
 * Page indicator that runs the usual CirclePageIndicator handling, then forwards each selected
 * page index to an optional callback set with setPageSelectedFn.
 */
package com.drarolia.consumer;

import android.content.Context;
import android.util.AttributeSet;

import com.viewpagerindicator.CirclePageIndicator;

public class CustomCirclePageIndicator extends CirclePageIndicator {
    public CustomCirclePageIndicator(Context context) {
        super(context);
    }

    public CustomCirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Plain class with a no-op default, so callers override only pageSelected.
     */
    static class Fn {
        public void pageSelected(int page) {}
    }

    private Fn pageSelectedFn;

    public void setPageSelectedFn(Fn pageSelectedFn) {
        this.pageSelectedFn = pageSelectedFn;
    }

    @Override
    public void onPageSelected(int i) {
        super.onPageSelected(i);
        if (pageSelectedFn != null)
            pageSelectedFn.pageSelected(i);
    }
}
