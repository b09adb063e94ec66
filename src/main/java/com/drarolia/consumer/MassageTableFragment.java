/*
 * Lets the user page through massage table options and reports the option on the current page. A
 * ViewPager adapter builds one TableOptionFragment per position, and a page listener turns the
 * selected index into a ZeelotTableType, which getTableType returns. When hosted by
 * ZeelotMembershipActivity with a month-to-month contract, the pager shows a single fixed promo
 * page instead.
 */
package com.drarolia.consumer;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.common.collect.ImmutableList;
import com.drarolia.consumer.data.ZeelotTableType;

import java.util.List;

public class MassageTableFragment extends Fragment {
    /**
     * Indexed by pager position, in the same order as TABLE_TYPES and the string arrays read by
     * TableOptionFragment.
     */
    private static final List<Integer> TABLE_IMAGES = ImmutableList.of(
        R.drawable.ngr_free_table,
        R.drawable.ic_zeelot_table2,
        R.drawable.ic_gift_card_package
    );

    private static final List<ZeelotTableType> TABLE_TYPES = ImmutableList.of(
        ZeelotTableType.FREE,
        ZeelotTableType.PREMIUM,
        ZeelotTableType.NO_TABLE
    );

    private ZeelotTableType mTableType;
    private MultiViewPager mViewPager;

    public MassageTableFragment() {
        // ViewPager does not report its first page as selected, so FREE, the type of page 0, is
        // set here.
        mTableType = ZeelotTableType.FREE;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.card_massage_table, container, false);

        mViewPager = rootView.findViewById(R.id.table_pager);
        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                args.putInt("position", position);
                TableOptionFragment fragment = new TableOptionFragment();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                // A month-to-month membership gets one page. Otherwise there is one page for each
                // of the three table types.
                if (getActivity() instanceof ZeelotMembershipActivity &&
                    ZeelotContractTypeTracker.getZeelotContractType() ==
                        ZeelotContractTypeTracker.ZeelotContractType.MONTH_TO_MONTH) {
                    return 1;
                }
                return 3;
            }
        });
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                // Maps the page index to its table type, for example index 1 to PREMIUM.
                mTableType = TABLE_TYPES.get(index);
            }
        });

        return rootView;
    }

    public ZeelotTableType getTableType() {
        return mTableType;
    }

    public static class TableOptionFragment extends Fragment {
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_table_option, container, false);

            // The position selects the entry in TABLE_IMAGES and in each string array, so each
            // array needs at least three entries in the same order.
            final int position = getArguments().getInt("position");
            Resources resources = getResources();
            String[] titles = resources.getStringArray(R.array.table_option_titles);
            String[] descriptions = resources.getStringArray(R.array.table_option_descriptions);
            String[] prices = resources.getStringArray(R.array.table_option_prices);

            ImageView img = rootView.findViewById(R.id.image);
            TextView title = rootView.findViewById(R.id.title);
            TextView description = rootView.findViewById(R.id.description);
            TextView price = rootView.findViewById(R.id.price);

            if (getActivity() instanceof ZeelotMembershipActivity &&
                ZeelotContractTypeTracker.getZeelotContractType() ==
                    ZeelotContractTypeTracker.ZeelotContractType.MONTH_TO_MONTH) {
                // The single month-to-month page shows fixed text and no price, and has no click
                // action.
                img.setPadding(70, 70, 70, 70);
                img.setImageResource(R.drawable.ic_zeelot_promo);
                title.setText("I Already Have a Table");
                description.setText("The month-to-month Zeelot membership is available only to clients who already have access to a massage table.");
                price.setText("");
            } else {
                img.setImageResource(TABLE_IMAGES.get(position));
                title.setText(titles[position]);
                description.setText(Html.fromHtml(descriptions[position]));
                price.setText(prices[position]);

                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only FREE and PREMIUM, at positions 0 and 1, open an info dialog. A tap
                        // on NO_TABLE at position 2 does nothing.
                        if (position < 2) {
                            showMassageTableInfo(position);
                        }
                    }
                });
            }

            return rootView;
        }

        private void showMassageTableInfo(int position) {
            Bundle args = new Bundle();
            args.putInt("position", position);
            MassageTableInfoDialogFragment dialog = new MassageTableInfoDialogFragment();
            dialog.setArguments(args);
            dialog.show(getFragmentManager(), "massageTableInfo");
        }
    }
}
