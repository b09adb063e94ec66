/*
 * Onboarding pager of four pages built from parallel headline, body and image resource arrays,
 * with a circle indicator and a book button. Each page is a WelcomeFragment driven only by its
 * argument bundle. The first page is "large", with the big headline and a login link that calls
 * the host MainActivity. The second page repoints the link to the pricing lookup screen. Selecting
 * a page through the indicator calls that page's refresh.
 */
package com.drarolia.consumer;

import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class WelcomeNewUserFragment extends Fragment {

    private static final String WHERE_WE_ZEEL_PAGE = "whereWeZeel";

    /**
     * Single welcome page; image, headline, body, "large" and "index" all come from the arguments
     * set by the outer fragment.
     */
    public static class WelcomeFragment extends Fragment {
        private TextView body;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_welcome, container, false);

            final Bundle args = getArguments();

            ImageView iv = (ImageView) root.findViewById(R.id.image);
            TextView d = (TextView) root.findViewById(R.id.display);
            TextView h = (TextView) root.findViewById(R.id.headline);
            body = (TextView) root.findViewById(R.id.body);
            TextView l = (TextView) root.findViewById(R.id.link);

            // Adds the underline flag to the paint flags already set, so the link looks like a
            // hyperlink.
            l.setPaintFlags(l.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            // Default link action, which requires the host activity to be a MainActivity; any
            // other host makes this cast throw.
            l.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) getActivity()).onLogin();
                }
            });

            iv.setImageResource(args.getInt("image"));
            // The same headline goes into both the large and the normal headline views, and the
            // "large" flag decides which one is visible.
            d.setText(Html.fromHtml(args.getString("headline")));
            h.setText(Html.fromHtml(args.getString("headline")));
            body.setText(Html.fromHtml(args.getString("body")));

            if (args.getBoolean("large")) {
                d.setVisibility(View.VISIBLE);
                h.setVisibility(View.GONE);
                l.setVisibility(View.VISIBLE);
            } else {
                d.setVisibility(View.GONE);
                h.setVisibility(View.VISIBLE);
                l.setVisibility(View.GONE);
            }

            // The second page always shows the link, whatever "large" says, and replaces the login
            // action with the pricing lookup.
            if (args.getInt("index") == 1) {
                l.setVisibility(View.VISIBLE);
                l.setText("See pricing in your location");
                l.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), PricingLookupActivity.class);
                        startActivity(intent);
                    }
                });
            }

            args.getInt("index");

            return root;
        }

        /**
         * Acts only after onCreateView has set body, so a call before the view exists is a no-op.
         */
        public void refresh() {
            if (body != null) {
                getArguments().containsKey(WHERE_WE_ZEEL_PAGE);
            }
        }
    }

    private ViewPager mViewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_welcome_new_user, container, false);

        Resources r = getResources();
        // Each array needs at least four entries, because the loop below indexes 0 to 3 directly;
        // fewer would throw ArrayIndexOutOfBoundsException.
        final String[] headlines = r.getStringArray(R.array.welcome_headline);
        final String[] bodies = r.getStringArray(R.array.welcome);
        final TypedArray images = r.obtainTypedArray(R.array.welcome_images);

        final List<Fragment> fragments = new ArrayList<>();
        // The page count is fixed at four, regardless of the array lengths.
        for (int i = 0; i < 4; i++) {
            Bundle args = new Bundle();
            args.putString("headline", headlines[i]);
            args.putString("body", bodies[i]);
            // The default of 0 is used when an entry is not a resource reference.
            args.putInt("image", images.getResourceId(i, 0));
            args.putBoolean("large", i == 0);
            args.putInt("index", i);

            if (i == 1) {
                // Tags the second page with the same key as WHERE_WE_ZEEL_PAGE.
                args.putBoolean("whereWeZeel", true);
            }

            Fragment f = new WelcomeFragment();
            f.setArguments(args);
            fragments.add(f);
        }

        mViewPager = (ViewPager) root.findViewById(R.id.welcome_pager);
        // The adapter serves the prebuilt instances, so a page position maps directly to the same
        // fragment in the list.
        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });

        CustomCirclePageIndicator mIndicator = (CustomCirclePageIndicator) root.findViewById(R.id.indicator);
        mIndicator.setViewPager(mViewPager);
        // Lets the page that just became visible update itself.
        mIndicator.setPageSelectedFn(new CustomCirclePageIndicator.Fn() {
            @Override
            public void pageSelected(int position) {
                ((WelcomeFragment) fragments.get(position)).refresh();
            }
        });

        root.findViewById(R.id.welcome_book).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBooking();
            }
        });
        return root;
    }

    private void startBooking() {
        // Opens booking with no extras, unlike the slot tap in the calendar, which passes the
        // therapist and slot times.
        startActivity(new Intent(getActivity(), BookingActivity.class));
    }

}
