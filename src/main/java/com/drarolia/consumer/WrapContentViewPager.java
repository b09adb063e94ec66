/*
 * Sizes the pager's height to its first child when the parent does not fix the height. onMeasure
 * runs the normal pager measure, re-measures child 0 with the pager's own specs, then
 * measureHeight picks the final height from the height spec mode and that child's measured height.
 */
package com.drarolia.consumer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class WrapContentViewPager extends ViewPager
{

    public WrapContentViewPager(Context context)
    {
        super(context);
    }

    public WrapContentViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        View mChildAt = getChildAt(0);
        if (mChildAt != null) {
            mChildAt.measure(widthMeasureSpec, heightMeasureSpec);
        }

        int height = measureHeight(heightMeasureSpec, mChildAt);
        setMeasuredDimension(getMeasuredWidth(), height);
    }
    private int measureHeight(int heightSpec, View mChildAt) {

        int height = 0;
        int specMode = MeasureSpec.getMode(heightSpec);
        int specSize = MeasureSpec.getSize(heightSpec);
        // EXACTLY keeps the given size. AT_MOST caps the child's height, so a child of 500 under a
        // spec of 400 gives 400. UNSPECIFIED takes the child's height, or 0 when there is no
        // child.
        if (specMode != MeasureSpec.EXACTLY) {
            int mChildAtHeight = 0;
            if (mChildAt != null) mChildAtHeight = mChildAt.getMeasuredHeight();
            if (specMode == MeasureSpec.AT_MOST) {
                height = Math.min(mChildAtHeight, specSize);
            } else {
                height = mChildAtHeight;
            }
        } else {
            height = specSize;
        }
        return height;
    }



}
