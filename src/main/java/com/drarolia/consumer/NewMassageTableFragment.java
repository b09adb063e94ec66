/*
 * Lets the user choose a massage-table option in a swipeable pager, then reports the choice
 * through getTableType. The contract type from the hosting activity's intent extra sets the first
 * header text and the page count: two pages for STANDARD, one for any other type. Each page is a
 * TableOptionFragment built from its position. A page change maps that position through
 * TABLE_TYPES into mTableType and rewrites the shared static header views. The host must be a
 * NewZeelotMembershipActivity, because onCreateView casts getActivity to it.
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
import com.drarolia.analytics.ZeelAnalytics;
import com.drarolia.consumer.ZeelotContractTypeTracker.ZeelotContractType;
import com.drarolia.consumer.data.ZeelotTableType;

import java.util.List;

public class NewMassageTableFragment extends Fragment {
    /**
     * Images are indexed by pager position, so position 0 uses the table image and 1 uses the
     * second image; the two entries match the two pages STANDARD allows.
     */
    private static final List<Integer> TABLE_IMAGES = ImmutableList.of(R.drawable.earthlite_table,
            R.drawable.gift_card_100_credit);
    /**
     * Static, so the header text is shared across instances; each onCreateView rebinds it to the
     * newest inflated view, and the page listener writes to whatever it points at by then.
     */
    public static TextView header;
    public static TextView subheader;
    /**
     * Maps pager position to the saved choice: 0 means FREE and 1 means NO_TABLE.
     */
    private static final List<ZeelotTableType> TABLE_TYPES = ImmutableList.of(ZeelotTableType.FREE,
            ZeelotTableType.NO_TABLE);

    public NewMassageTableFragment() {
    }

    private MultiViewPager mViewPager;
    /**
     * Starts as FREE and changes only when the pager reports a page selection, so a user who never
     * swipes keeps FREE.
     */
    private ZeelotTableType mTableType = ZeelotTableType.FREE;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.new_card_massage_table, container, false);

        final NewZeelotMembershipActivity activity = (NewZeelotMembershipActivity) getActivity();

        header = view.findViewById(R.id.header);
        subheader = view.findViewById(R.id.subheader);
        // A missing or unrecognised type matches none of the branches below, so the layout's own
        // header text stays and the pager gets one page.
        final ZeelotContractType type = (ZeelotContractType)activity.getIntent().getSerializableExtra(ZeelotInfoScreenActivity.TYPE);

        if (type == ZeelotContractType.STANDARD) {
            header.setText("YOUR FREE MASSAGE TABLE");
            subheader.setText(
                "We will ship you your massage table immediately after signup. Already have a table? Swipe left to choose a $100 credit instead."
            );
        }
        else if (type == ZeelotContractType.MONTH_TO_MONTH) {
            header.setText("YOUR MASSAGE TABLE");
            subheader.setText(
                "The month-to-month membership is exclusively available to those who already have a massage table."
            );
        }
        else if (type == ZeelotContractType.TRIAL) {
            header.setText("YOUR FREE MASSAGE TABLE");
            subheader.setText(
                "After your 90-day risk free trial, we will ship your free massage table."
            );
        }

        mViewPager = view.findViewById(R.id.table_pager);
        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                // Each page receives only its index; TableOptionFragment derives its image, texts
                // and click behaviour from it.
                Bundle bundle = new Bundle();
                bundle.putInt("position", position);
                TableOptionFragment fragment = new TableOptionFragment();
                fragment.setArguments(bundle);
                return fragment;
            }

            @Override
            public int getCount() {
                if (type == ZeelotContractType.STANDARD) return 2;
                else return 1;
            }
        });
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Position 1 exists only for STANDARD, so TABLE_TYPES.get never goes past index 1.
                mTableType = TABLE_TYPES.get(position);

                // This check reads the static tracker rather than the local type, while the inner
                // choice of subheader still reads the local type; on position 1 the header becomes
                // "$100 ZEEL CREDIT".
                if (getActivity() instanceof NewZeelotMembershipActivity && ZeelotContractTypeTracker.getZeelotContractType() == ZeelotContractType.STANDARD) {
                    header.setText(position == 0 ? "YOUR FREE MASSAGE TABLE" : "$100 Zeel Credit".toUpperCase());
                    subheader.setText(position == 0 ?
                            type == ZeelotContractType.STANDARD ?
                            "We will ship you your massage table immediately after signup. Already have a table? Swipe left to choose a $100 credit instead."
                            :"We will ship you your massage table immediately after signup."

                            : "If you already have a massage table, you can opt for an additional $100 Zeel credit instead of a free table. Don't have a table? Swipe right to go back to the free table option.");
                }
            }
        });

        ZeelAnalytics.log("Screen Zeelot Table Selection");

        return view;
    }

    public ZeelotTableType getTableType() {
        return mTableType;
    }

    /**
     * One pager page, driven by the "position" argument, which indexes the string arrays and
     * TABLE_IMAGES; the arrays need at least as many entries as there are pages.
     */
    public static class TableOptionFragment extends Fragment {
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_table_option, container, false);
            final int position = getArguments().getInt("position");

            Resources res = getResources();
            String[] titles = res.getStringArray(R.array.table_option_titles2);
            String[] descriptions = res.getStringArray(R.array.table_option_descriptions2);
            String[] prices = res.getStringArray(R.array.table_option_prices);

            ImageView imageView = (ImageView)view.findViewById(R.id.image);
            TextView tvTitle = (TextView)view.findViewById(R.id.title);
            TextView tvDescription = (TextView)view.findViewById(R.id.description);
            TextView tvPrice = (TextView)view.findViewById(R.id.price);

            // For MONTH_TO_MONTH the page always shows the own-table card and returns early, so it
            // ignores position and gets no click listener.
            if (getActivity() instanceof NewZeelotMembershipActivity && ZeelotContractTypeTracker.getZeelotContractType() == ZeelotContractType.MONTH_TO_MONTH) {
                imageView.setPadding(40,40,40,40);
                imageView.setImageResource(R.drawable.table_hr);
                tvTitle.setText("I Have My Own Massage Table");
                tvDescription.setText("By continuing to the next step in the sign-up process, you assure Zeel that you already own a massage table.");
                tvPrice.setText("");

                return view;
            }

            // Default content comes from the resource arrays at this position, and descriptions
            // are parsed as HTML.
            imageView.setImageResource(TABLE_IMAGES.get(position));
            tvTitle.setText(titles[position]);
            tvDescription.setText(Html.fromHtml(descriptions[position]));
            tvPrice.setText(prices[position]);

            // On the STANDARD credit page the array content is replaced by the own-table wording
            // with an empty price.
            if (getActivity() instanceof NewZeelotMembershipActivity && ZeelotContractTypeTracker.getZeelotContractType() == ZeelotContractType.STANDARD
                && position == 1) {
                tvTitle.setText("I Have My Own Massage Table");
                tvDescription.setText("By continuing to the next step in the sign-up process, you assure Zeel that you already own a massage table.");
                tvPrice.setText("");
            }


            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the first page, the free table, opens the info dialog; taps on the
                    // credit page do nothing.
                    if (position < 1)
                        showMassageTableInfo(position);

                }
            });

            // For STANDARD the price shows only on page 0 and is removed from the layout on page
            // 1.
            if (getActivity() instanceof NewZeelotMembershipActivity && ZeelotContractTypeTracker.getZeelotContractType() == ZeelotContractType.STANDARD)
                tvPrice.setVisibility(position != 0 ? View.GONE : View.VISIBLE);

            return view;
        }

        /**
         * Passes the page position to the info dialog and shows it through getFragmentManager
         * under the tag "massageTableInfo".
         */
        private void showMassageTableInfo(int position) {
            Bundle b = new Bundle();
            b.putInt("position", position);
            MassageTableInfoDialogFragment f = new MassageTableInfoDialogFragment();
            f.setArguments(b);
            f.show(getFragmentManager(), "massageTableInfo");
        }
    }

}
