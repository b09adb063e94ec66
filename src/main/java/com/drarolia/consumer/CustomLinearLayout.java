/*
 * LinearLayout that calls an optional LayoutChangedFn after each layout pass, whether or not its
 * bounds changed. This lets owners react once children are positioned, as the chat screen does to
 * scroll to the bottom.
 */
package com.drarolia.consumer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CustomLinearLayout extends LinearLayout {
    public CustomLinearLayout(Context context) {
        super(context);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    static class LayoutChangedFn {
        public void onLayoutChanged(){

        }
    }

    private LayoutChangedFn layoutChangedFn;

    public void setLayoutChangedFn(LayoutChangedFn layoutChangedFn) {
        this.layoutChangedFn = layoutChangedFn;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Super runs first so children have their final positions when the callback fires.
        super.onLayout(changed, l, t, r, b);
        if (layoutChangedFn != null) {
            layoutChangedFn.onLayoutChanged();
        }
    }
}
