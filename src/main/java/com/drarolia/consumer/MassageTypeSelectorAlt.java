/*
 * A swipeable pager of massage modality cards with a dot indicator, built from three parallel
 * resource arrays. Every constructor inflates the container layout and then calls initAdapter.
 * initAdapter fills a CustomPagerAdapter, hooks page changes so the current card is highlighted,
 * adds padding so neighbouring cards show at the sides, and binds the indicator. The adapter
 * tracks the page views that currently exist, with null for the others, so selectPage restyles
 * only live pages. Tapping a card's help icon opens ModalityInfoDialog for that card's index.
 */
package com.drarolia.consumer;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class MassageTypeSelectorAlt extends LinearLayout {

    /**
     * Assigned in initAdapter. setSelectedIndex checks it for null; getSelectedIndex does not.
     */
    private ViewPager                         mViewPager;

    public MassageTypeSelectorAlt(Context context) {
        super(context);
        initView();
    }

    public MassageTypeSelectorAlt(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MassageTypeSelectorAlt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        RelativeLayout content = (RelativeLayout) inflate(getContext(), R.layout.massage_type_selector, null);
        content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Must come before initAdapter, because its findViewById calls search only the views
        // already added under this layout.
        addView(content);
        initAdapter();
    }

    /**
     * Select page by index
     */
    public void setSelectedIndex(int index) {
        if (mViewPager != null) {
            mViewPager.setCurrentItem(index);
        }
    }

    /**
     * Get current view selection
     */
    int getSelectedIndex() {
        return mViewPager.getCurrentItem();
    }

    /***************************************************************************
     * Fills the pager with the modalities and wires up the page indicator
     **************************************************************************/
    void initAdapter() {

        mViewPager = (ViewPager) findViewById(R.id.pager);
        final CustomPagerAdapter adapter = new CustomPagerAdapter(mViewPager);
        // Titles, subtitles and images are parallel arrays. The loop runs over titles, so the
        // other two need at least as many entries.
        String[] titles = getResources().getStringArray(R.array.modality_labels);
        String[] subtitles = getResources().getStringArray(R.array.modality_descriptor_short);
        TypedArray images = getResources().obtainTypedArray(R.array.modality_images);

        for (int i = 0; i < titles.length; i++) {
            // An image entry that is not a resource reference gives the default 0.
            adapter.addCustomPageData(new CustomPageData(titles[i], subtitles[i], images.getResourceId(i, 0)));
        }

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override public void onPageSelected(int position) {
                // Puts the active background on the newly selected card and the inactive one on
                // every other live card.
                adapter.selectPage(position);
            }

            @Override public void onPageScrollStateChanged(int state) {

            }
        });

        mViewPager.setAdapter(adapter);

        // With clipToPadding off, the side padding shows parts of the previous and next pages
        // instead of blank space.
        mViewPager.setClipToPadding(false);
        int padding = getResources().getDimensionPixelOffset(R.dimen.viewpager_padding);

        mViewPager.setPadding(padding, 0, padding, 0);
        // The page gap is a twelfth of the side padding; for example, 48 px of padding gives a 4
        // px margin.
        mViewPager.setPageMargin(padding / 12);

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(mViewPager);

        // Starts on the first card; from then on getSelectedIndex reports the pager's current
        // item.
        mViewPager.setCurrentItem(0);
    }

    public class CustomPagerAdapter extends PagerAdapter {

        /**
         * The order of mData sets the page positions.
         */
        private List<CustomPageData> mData  = new ArrayList<>();
        /**
         * Same length as mData; each slot holds the view of an instantiated page, or null when
         * that page is not in the pager.
         */
        private List<View>           mViews = new ArrayList<>();

        private ViewPager parent;

        public CustomPagerAdapter(ViewPager parent) {
            this.parent = parent;
        }

        public void addCustomPageData(CustomPageData aData) {
            // Keeps mViews the same size as mData, so set(position, …) in instantiateItem and
            // destroyItem stays in range.
            mViews.add(null);
            mData.add(aData);
        }

        @Override public int getCount() {
            return mData.size();
        }

        @Override public Object instantiateItem(final ViewGroup container, final int position) {
            // Inflated with attachToRoot false and then added explicitly, so the view can be
            // returned as the page's key object.
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.viewpager_item, container, false);
            container.addView(view);
            bind(mData.get(position), view);
            mViews.set(position, view);
            view.findViewById(R.id.helpIcon).setOnClickListener(new OnClickListener() {
                @Override public void onClick(View view) {
                    // position is a final parameter, so each help icon opens the info dialog for
                    // the card it was created with.
                    ModalityInfoDialog.showInActivity(position);
                }
            });
            // A newly created page gets the right active or inactive background at once, even if
            // onPageSelected fired before the page existed.
            selectPage(parent.getCurrentItem());

            return view;
        }

        @Override public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
            // Clearing the slot stops selectPage from restyling a view the pager has removed.
            mViews.set(position, null);
        }

        private void bind(CustomPageData aData, View aView) {
            ((TextView) aView.findViewById(R.id.header)).setText(aData.getHeaderText());
            ((ImageView) aView.findViewById(R.id.image)).setImageResource(aData.getResId());
            ((TextView) aView.findViewById(R.id.shortDescription)).setText(aData.getText());
        }

        @Override public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page's key object is its own view, as returned by instantiateItem.
            return arg0 == arg1;
        }

        /**
         * An index outside the list leaves every live page styled as inactive.
         */
        public void selectPage(int index) {
            for (int i = 0; i < mViews.size(); i++) {
                if (mViews.get(i) != null) {
                    if (i == index) {
                        mViews.get(i).findViewById(R.id.page_indicator)
                                .setBackgroundResource(R.drawable.massage_type_selector_active_background);
                    } else {
                        mViews.get(i).findViewById(R.id.page_indicator)
                                .setBackgroundResource(R.drawable.massage_type_selector_non_active_background);
                    }
                }
            }
        }
    }

}
