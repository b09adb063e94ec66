/*
 * Lets the user pick a gift location in two steps: a horizontal pager of top-level regions, with a
 * list of the selected region's child locations below it. onStart either reuses the raw server
 * response, which is kept in static fields for up to five minutes, or fetches it;
 * loadGiftsDataFromResponse then parses it, builds one LocationNameFragment per region, wires the
 * pager and shows region 0. Each page change rebuilds the child list and restyles the region
 * labels. The parsed array is also stored in static giftsCache, so each fragment can build its own
 * child rows in onCreateView. Tapping a child converts its categories into NewZeelGifts, hands the
 * result to other activities through their static giftsData fields and finishes this screen.
 */
package com.drarolia.consumer.giftcard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.common.collect.Lists;
import com.drarolia.api.Api;
import com.drarolia.api.Response;
import com.drarolia.api.SimpleApiHandler;
import com.drarolia.consumer.MainActivitySimple;
import com.drarolia.consumer.MultiViewPager;
import com.drarolia.consumer.R;
import com.drarolia.consumer.data.NewZeelGift;
import com.drarolia.consumer.data.NewZeelGifts;
import com.drarolia.consumer.data.NewZeelPricing;
import com.drarolia.consumer.data.PriceComponent;
import com.drarolia.consumer.data.ZeelGiftLocation;
import com.drarolia.consumer.data.ZeelGiftPricing;
import com.drarolia.consumer.GfxUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GiftCardSelectLocationActivity extends MainActivitySimple {

    private FragmentStatePagerAdapter mLocationAdapter;
    private MultiViewPager mLocationPager;

    /**
     * Holds the "gifts" array from the most recent parse and is shared with LocationNameFragment;
     * it stays null until a response has been parsed.
     */
    static JSONArray giftsCache;

    /**
     * Set per instance at the very start of parsing, so later onStart calls skip loading even if
     * parsing then threw.
     */
    private boolean dataLoaded = false;

    /**
     * Only the presence of this extra is checked, and it only changes the toolbar title; its value
     * is never read.
     */
    public static String NEW_LOCATION_SELECTOR = "newLocationSelector";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_card_select_location);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        String title = "Gift Zeel";


        if (getIntent().hasExtra(NEW_LOCATION_SELECTOR)) {
            title = "Select Location";
        }

        myToolbar.setTitle(title);


        mLocationPager = findViewById(R.id.location_pager);
        // Keeps up to three pages on each side of the current one built, so their fragments hold
        // views that highlightSelectedLocation can restyle.
        mLocationPager.setOffscreenPageLimit(3);

        // Screen width in pixels minus a flat 16 pixels; this is not converted from dp.
        int w = GfxUtils.getScreenWidth(this) - 16;

        float pixels = GfxUtils.convertDpToPixels(180, this);

        // Negative margin pulls neighbouring pages in. Example: a 1080px screen at density 3 gives
        // 180dp = 540px and w = 1064, so the margin is -524, and if the pager spans 1080px the
        // pages step 1080 - 524 = 556px apart.
        mLocationPager.setPageMargin((int) pixels - w);
    }

    public ViewPager getLocationPager() {
        return mLocationPager;
    }

    @Override
    protected void onStart() {
        super.onStart();

        final ProgressBar progressBar = findViewById(R.id.progress_bar);

        // Returning to this activity calls onStart again; once any response has been parsed, the
        // pager already built is kept.
        if (dataLoaded) { // Don't load from server if already loaded
            return;
        }

        // The cache is static and shared by every instance in the process. It is used only when a
        // body exists and is under VALID_CACHE_TIME old; the -1 start time never matters, because
        // the body is null until a time is stored.
        if (getGiftsDataCachedResponse != null &&
                (new Date().getTime() - getGiftsDataLastResponseTime) < VALID_CACHE_TIME ) {

            progressBar.setVisibility(View.INVISIBLE);
            // The container is hidden while the pager and list are rebuilt, then shown again; no
            // spinner is needed because no request is made.
            findViewById(R.id.container).setVisibility(View.INVISIBLE);
            loadGiftsDataFromResponse(getGiftsDataCachedResponse);
            findViewById(R.id.container).setVisibility(View.VISIBLE);
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        findViewById(R.id.container).setVisibility(View.INVISIBLE);

        Api.getGiftsData(new SimpleApiHandler(this) {
            @Override
            public void response(Response response, String responseBody) {
            // The body is parsed first, then stamped and cached, so another opening within five
            // minutes rebuilds from it without a request.
            loadGiftsDataFromResponse(responseBody);
            getGiftsDataLastResponseTime = new Date().getTime();
            getGiftsDataCachedResponse = responseBody;
            }


            @Override
            public void onFinished() {
                // Runs as the handler's final step, replacing the spinner with the container.
                progressBar.setVisibility(View.GONE);
                findViewById(R.id.container).setVisibility(View.VISIBLE);

            }
        });

    }

    /**
     * 5 * 60 * 1000 = 300000 ms, which is five minutes.
     */
    private static long VALID_CACHE_TIME = 5 * 60 * 1000;
    private static String getGiftsDataCachedResponse = null;
    private static long getGiftsDataLastResponseTime = -1;

    private void loadGiftsDataFromResponse(String responseBody) {
        try {
            // Set before parsing, so a body that fails to parse still stops onStart from loading
            // again on this instance.
            dataLoaded = true;
            JSONObject jsonObject = new JSONObject(responseBody);
            // Expects {"response":{"gifts":[...]}}. A missing key yields null and a
            // NullPointerException, which the catch below absorbs, leaving the pager unchanged.
            jsonObject = jsonObject.optJSONObject("response");
            final JSONArray gifts = jsonObject.optJSONArray("gifts");
            giftsCache = gifts;

            List<String> names = Lists.newArrayList();
            // Collects region names in array order, so pager position i always corresponds to
            // gifts[i].
            for (int i = 0; i < gifts.length(); i++) {
                JSONObject geoObj = gifts.optJSONObject(i);
                final String geoId = geoObj.optString("id");
                names.add(geoObj.optString("name"));

            }

            // All fragments are built up front, and each carries its position, name and whether it
            // starts highlighted (only position 0).
            List<LocationNameFragment> fragmentList = Lists.newArrayList();
            for (int i = 0; i < names.size(); i++) {
                Bundle vpBundle = new Bundle();
                vpBundle.putInt("position", i);
                vpBundle.putString("name", names.get(i));
                vpBundle.putBoolean("highlight", i == 0);

                LocationNameFragment fragment = new LocationNameFragment();
                fragment.setArguments(vpBundle);

                fragmentList.add(fragment);
            }

            // getItem hands back the prebuilt instance for each position instead of creating a new
            // one.
            mLocationAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {

                @Override
                public int getCount() {
                    return names.size();
                }

                @Override
                public Fragment getItem(int position) {
                    return fragmentList.get(position);
                }
            };
            mLocationPager.setAdapter(mLocationAdapter);
            mLocationPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int i) {
                    // The child list is rebuilt before the labels are restyled, both keyed by the
                    // same pager index.
                    setPageData(gifts, i);
                    highlightSelectedLocation(fragmentList, i);
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });

            // Setting the adapter makes page 0 current without a page-change callback, so the
            // first region is populated and highlighted explicitly.
            setPageData(gifts, 0);
            highlightSelectedLocation(fragmentList, 0);

        } catch (Exception e) {
            // ignore
        }
    }


    /**
     * The selected page's label turns orange and shows its bar, and every other page turns black
     * and hides it. Fragments whose views do not exist yet have null fields and are skipped; when
     * created later, they show the bar only from their highlight argument.
     */
    private void highlightSelectedLocation(List<LocationNameFragment> fragmentList, int selectedPosition) {
        for (int i = 0; i < fragmentList.size(); i++) {
            LocationNameFragment fragment = fragmentList.get(i);
            if (fragment.textView != null) {
                fragment.textView.setTextColor(
                        i == selectedPosition ?
                                ContextCompat.getColor(getBaseContext(), R.color.zeel_orange) : Color.BLACK
                );
            }

            if (fragment.selectionBar != null) {
                fragment.selectionBar.setVisibility(
                        i == selectedPosition ?
                                View.VISIBLE : View.INVISIBLE
                );
            }
        }

        // Dims every unselected page to 10% opacity, leaving the selected one fully opaque.
        for (int i = 0; i < fragmentList.size(); i++) {
            if (fragmentList.get(i).pageContainer != null) {
                fragmentList.get(i).pageContainer.setAlpha(
                        i == selectedPosition ?
                                1f : 0.1f
                );
            }
        }
    }

    /**
     * Replaces the rows in locationsContainer with one row per entry of gifts[index].children;
     * clearing first stops rows from piling up across page changes.
     */
    private void setPageData(final JSONArray gifts, int index) {
        LinearLayout container = findViewById(R.id.locationsContainer);
        container.removeAllViews();

        JSONObject jsonObject = gifts.optJSONObject(index);
        final JSONArray children = jsonObject.optJSONArray("children");

        for (int i = 0; i < children.length(); i++) {
            LinearLayout record = (LinearLayout) getLayoutInflater().inflate(R.layout.location_row_item, null);
            final TextView txtLocationRowName = record.findViewById(R.id.locationRowName);
            txtLocationRowName.setText(children.optJSONObject(i).optString("name"));

            // Copies the loop index into a final local so each click listener reads its own child.
            final int position = i;
            record.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String locationName = children.optJSONObject(position).optString("name");
                    JSONArray locationCategories = children.optJSONObject(position).optJSONArray("categories");

                    NewZeelGifts data = getGiftsFromJson(locationName, locationCategories);
                    Intent intent = new Intent(GiftCardSelectLocationActivity.this, GiftCardActivity.class);
                    intent.putExtra("giftsData", data);
                    // The selection reaches GiftCardActivity through its static giftsData field;
                    // finishing returns to the screen below this one.
                    GiftCardActivity.giftsData = data;
                    finish();
                }
            });
            container.addView(record);
        }
    }

    /**
     * One pager page: the region name, upper-cased, with a selection bar, plus a pageContainer of
     * child rows built from the static giftsCache. The view fields are public so the activity can
     * restyle pages directly.
     */
    public static class LocationNameFragment extends Fragment {

        public static final String EXTRA_POSITION = "position";
        public static final String EXTRA_NAME = "name";
        public static final String EXTRA_HIGHLIGHT = "highlight";

        private int mPosition;
        private String mName;
        private boolean mHighlight = false;

        public TextView textView;
        public View selectionBar;
        public LinearLayout pageContainer;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Arguments are required here; the activity always sets them before adding the
            // fragment to the adapter.
            mPosition = getArguments().getInt(EXTRA_POSITION);
            mName = getArguments().getString(EXTRA_NAME);
            mHighlight = getArguments().getBoolean(EXTRA_HIGHLIGHT);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View retView = inflater.inflate(R.layout.fragment_location_item, container, false);
            TextView textView = retView.findViewById(R.id.locationName);
            // mName comes from optString, which yields an empty string rather than null for a
            // missing name, so toUpperCase is always safe to call.
            textView.setText(mName.toUpperCase());

            this.textView = retView.findViewById(R.id.locationName);

            selectionBar = retView.findViewById(R.id.selectionBar);
            // Initial state only; afterwards the activity's highlightSelectedLocation sets this
            // bar directly.
            selectionBar.setVisibility(mHighlight ? View.VISIBLE : View.INVISIBLE);

            // Tapping the label scrolls the pager to this page, which fires onPageSelected and
            // updates the list and highlights.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((GiftCardSelectLocationActivity) getActivity()).getLocationPager().setCurrentItem(mPosition);
                }
            });

            pageContainer = retView.findViewById(R.id.pageContainer);

            // A page restored before any response is parsed has no list yet; it is replaced once
            // the response loads.
            if (giftsCache == null) {
                return retView;
            }

            // mPosition matches the pager index, and so the index into the gifts array this
            // fragment was built from.
            final JSONArray children = giftsCache.optJSONObject(mPosition).optJSONArray("children");

            for (int i = 0; i < children.length(); i++) {
                LinearLayout record = (LinearLayout) inflater.inflate(R.layout.location_row_item, null);
                final TextView txtLocationRowName = record.findViewById(R.id.locationRowName);
                txtLocationRowName.setText(children.optJSONObject(i).optString("name"));
                final int position = i;
                record.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String locationName = children.optJSONObject(position).optString("name");
                        JSONArray locationCategories = children.optJSONObject(position).optJSONArray("categories");

                        NewZeelGifts data = getGiftsFromJson(locationName, locationCategories);
                        Intent intent = new Intent(getActivity(), GiftCardActivity.class);
                        intent.putExtra("giftsData", data);
                        GiftCardActivity.giftsData = data;
                        // Unlike the activity's own list rows, this path also fills the giftsData
                        // fields of the gift type and gift details screens.
                        SelectGiftTypeActivity.giftsData = data;
                        SelectGiftDetailsActivity.giftsData = data;

                        getActivity().finish();
                    }
                });
                pageContainer.addView(record);
            }

            return retView;
        }
    }

    /**
     * Turns one location's categories into NewZeelGifts: one NewZeelGift per category, each
     * holding a single ZeelGiftLocation named locationName whose products list gets one
     * ZeelGiftPricing per product. Example: categories with 3 and 1 products give 2 gifts whose
     * locations hold 3 and 1 pricings. A missing "products", "base", "credit", "total" or "list"
     * returns null from org.json's opt methods and the helpers then throw.
     */
    public static NewZeelGifts getGiftsFromJson(String locationName, JSONArray locationCategories) {
        NewZeelGifts giftsData = new NewZeelGifts();
        for (int j = 0; j < locationCategories.length(); j++) {
            JSONObject geoProductObj = locationCategories.optJSONObject(j);
            final int giftId = geoProductObj.optInt("id");
            final String giftName = geoProductObj.optString("name");

            NewZeelGift zeelGift = new NewZeelGift();
            zeelGift.id = giftId;
            zeelGift.name = giftName;

            ZeelGiftLocation zeelGiftLocation = new ZeelGiftLocation();
            zeelGiftLocation.name = locationName;
            zeelGift.locations.add(zeelGiftLocation);

            List<ZeelGiftPricing> zeelGiftPricings = zeelGiftLocation.products;

            final JSONArray products = geoProductObj.optJSONArray("products");
            for (int k = 0; k < products.length(); k++) {
                JSONObject geoInnerProductObj = products.optJSONObject(k);
                final int productId = geoInnerProductObj.optInt("id");

                JSONObject baseJsonObj = geoInnerProductObj.optJSONObject("base");
                JSONObject creditJsonObj = geoInnerProductObj.optJSONObject("credit");
                JSONObject totalJsonObj = geoInnerProductObj.optJSONObject("total");

                ZeelGiftPricing zeelGiftPricing = new ZeelGiftPricing();
                zeelGiftPricing.id = productId;
                zeelGiftPricing.base = priceComponentFromObj(baseJsonObj);
                zeelGiftPricing.credit = priceComponentFromObj(creditJsonObj);
                zeelGiftPricing.total = priceComponentFromObj(totalJsonObj);
                zeelGiftPricing.list = priceListFromObj(geoInnerProductObj.optJSONArray("list"));

                zeelGiftPricings.add(zeelGiftPricing);
            }

            giftsData.add(zeelGift);
        }

        return giftsData;
    }

    /**
     * Builds one NewPriceComponent per array entry. A missing "prc" gives NaN and missing strings
     * give empty strings; "classes" is always set to a new PriceItemClass, whose flags are filled
     * only when the JSON has a classes object.
     */
    public static List<NewZeelPricing.NewPriceComponent> priceListFromObj(JSONArray jsonArray) {
        List<NewZeelPricing.NewPriceComponent> mNewPriceComponentList = Lists.newArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);

            NewZeelPricing.NewPriceComponent item = new NewZeelPricing.NewPriceComponent();
            item.label = jsonObject.optString("label");
            item.prc = jsonObject.optDouble("prc");
            item.sym = jsonObject.optString("sym");

            JSONObject classesJson = jsonObject.optJSONObject("classes");
            item.classes = new NewZeelPricing.PriceItemClass();
            if (classesJson != null) {
                item.classes.credit = classesJson.optBoolean("credit");
                item.classes.highlight = classesJson.optBoolean("highlight");
            }
            mNewPriceComponentList.add(item);
        }

        return mNewPriceComponentList;
    }

    /**
     * Missing numbers become NaN (per, prc) or 0 (shipping_address_needed). Missing strings become
     * empty, except text, which falls back to null.
     */
    public static PriceComponent priceComponentFromObj(JSONObject jsonObject) {
        PriceComponent component = new PriceComponent();
        component.label = jsonObject.optString("label");
        component.per = jsonObject.optDouble("per");
        component.prc = jsonObject.optDouble("prc");
        component.sym = jsonObject.optString("sym");
        component.description = jsonObject.optString("description");
        component.text = jsonObject.optString("text", null);
        component.shipping_address_needed = jsonObject.optInt("shipping_address_needed");
        component.name = jsonObject.optString("name");

        return component;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the booking screen's menu resource; returning true shows it.
        getMenuInflater().inflate(R.menu.menu_booking, menu);
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so ViewPump's inflation interceptors apply to every view this
        // activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
