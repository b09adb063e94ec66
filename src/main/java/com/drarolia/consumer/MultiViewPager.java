/*
 * Adds no behaviour of its own: both constructors only pass through to ViewPager, the second being
 * the one used when the view is inflated from XML.
 */
package com.drarolia.consumer;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that shows several pages at once: its callers set a negative page margin, so the
 * neighbouring pages overlap into view at the edges.
 */
public class MultiViewPager extends ViewPager {

    public MultiViewPager(Context context) {
        super(context);
    }

    public MultiViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
