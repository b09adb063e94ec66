/*
 * Shows a list of gift regions from the API's gifts data, and lets the user pick one to open the
 * county screen. onStart chooses one of three paths: it does nothing if this instance already
 * built its rows, it replays a response cached in static fields if that is under five minutes old,
 * or else it fetches and caches a fresh one. loadGiftsDataFromResponse parses that string, keeps
 * the gifts array in the static giftsCache and adds one clickable row per entry. Each row starts
 * the county screen with the row's index, after storing this activity in a static field of that
 * screen. The public static helpers turn a location's category JSON into NewZeelGifts with
 * per-product pricing.
 */
package com.drarolia.consumer.giftcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.common.collect.Lists;
import com.drarolia.analytics.ZeelAnalytics;
import com.drarolia.api.Api;
import com.drarolia.api.Response;
import com.drarolia.api.SimpleApiHandler;
import com.drarolia.consumer.MainActivitySimple;
import com.drarolia.consumer.R;
import com.drarolia.consumer.data.NewZeelGift;
import com.drarolia.consumer.data.NewZeelGifts;
import com.drarolia.consumer.data.NewZeelPricing;
import com.drarolia.consumer.data.PriceComponent;
import com.drarolia.consumer.data.ZeelGiftLocation;
import com.drarolia.consumer.data.ZeelGiftPricing;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GiftCardSelectLocationStateActivity extends MainActivitySimple {

    /**
     * Per-instance flag, so a fresh activity always rebuilds its rows, even when the static cache
     * is reused.
     */
    private boolean dataLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_card_select_location_state);

        // Setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String titleText = "Select State";
        toolbar.setTitle(titleText);
        ZeelAnalytics.log("Screen Giftcard Metro Area");
    }

    /**
     * Last parsed gifts array, shared by every instance while the process lives; the
     * "locationIndex" a row passes on is a position in this array.
     */
    static JSONArray giftsCache;

    @Override
    protected void onStart() {
        super.onStart();

        final ProgressBar progressBar = findViewById(R.id.progress_bar);
        // onStart also runs when the user comes back from the county screen; without this return,
        // the rows would be added to the container a second time.
        if (dataLoaded){
            return;
        }
        else if (getGiftsDataCachedResponse != null && new Date().getTime() - getGiftsDataLastResponseTime < VALID_CACHE_TIME){
            progressBar.setVisibility(View.INVISIBLE);
            findViewById(R.id.row_container).setVisibility(View.INVISIBLE);
            loadGiftsDataFromResponse(getGiftsDataCachedResponse);
            findViewById(R.id.row_container).setVisibility(View.VISIBLE);
        }
        else {
            // The network path shows the spinner and hides the rows until onFinished runs.
            progressBar.setVisibility(View.VISIBLE);
            findViewById(R.id.row_container).setVisibility(View.INVISIBLE);
            Api.getGiftsData(new SimpleApiHandler(this) {
                @Override
                public void response(Response response, String content) {
                    loadGiftsDataFromResponse(content);
                    // Time and content are stored only in the response callback, so a request that
                    // never reaches it leaves any older cache entry as it was.
                    getGiftsDataLastResponseTime = new Date().getTime();
                    getGiftsDataCachedResponse = content;
                }

                @Override
                public void onFinished() {
                    progressBar.setVisibility(View.GONE);
                    findViewById(R.id.row_container).setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void loadGiftsDataFromResponse(String content){
        try {
            // The flag is set before parsing, so a later onStart on this instance skips loading
            // even if parsing below throws.
            dataLoaded = true;
            // Expects {"response":{"gifts":[{"name":...},...]}}; a missing key yields null and the
            // resulting exception ends in the catch below, keeping whatever rows were already
            // added.
            JSONObject dataResponse = (new JSONObject(content)).optJSONObject("response");
            JSONArray giftsJson = dataResponse.optJSONArray("gifts");
            giftsCache = giftsJson;
            List<String> metroareas = Lists.newArrayList();
            for (int i = 0; i < giftsJson.length(); i++) {
                JSONObject gift = giftsJson.optJSONObject(i);
                gift.optString("id");
                String name = gift.optString("name");
                metroareas.add(name);
                // Inflated with no parent and then added to the container one by one, in the order
                // of the JSON array.
                LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.location_selector_row, null);
                TextView rowText = (TextView) row.findViewById(R.id.text);
                rowText.setText(name);
                ViewGroup container = (ViewGroup) findViewById(R.id.row_container);
                container.addView(row);
                // The loop index is copied into a final local so each click listener keeps its own
                // row position.
                final int index = i;
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The static back-reference is set before the county screen starts, so
                        // that screen can reach this activity.
                        GiftCardSelectLocationCountyActivity.stateSelectorActivity = GiftCardSelectLocationStateActivity.this;
                        Intent intent = new Intent(GiftCardSelectLocationStateActivity.this, GiftCardSelectLocationCountyActivity.class);
                        intent.putExtra("locationIndex", index);
                        startActivity(intent);
                    }
                });
            }
        } catch (Exception e) {
            // Something went wrong referencing the API response
        }
    }

    private void setPageData(final JSONArray giftsJson, final int index){
        LinearLayout locationsContainer = (LinearLayout) findViewById(R.id.locationsContainer);
        locationsContainer.removeAllViews();
        final JSONArray locations = giftsJson.optJSONObject(index).optJSONArray("children");
        for (int i = 0; i < locations.length(); i++) {
            final LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.location_row_item, null);
            TextView rowText = (TextView) row.findViewById(R.id.locationRowName);
            String locationElementName = locations.optJSONObject(i).optString("name");
            rowText.setText(locationElementName);
            final int elIndex = i;
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NewZeelGifts giftsData = getGiftsFromJson(locations.optJSONObject(elIndex).optString("name"), locations.optJSONObject(elIndex).optJSONArray("categories"));
                    Intent intent = new Intent(GiftCardSelectLocationStateActivity.this, GiftCardActivity.class);
                    intent.putExtra("giftsData", giftsData);
                    GiftCardActivity.giftsData = giftsData;
                    finish();

                }
            });

            locationsContainer.addView(row);
        }
    }

    /**
     * Builds one NewZeelGift per category entry, each with a single ZeelGiftLocation named
     * locationName whose product list gets one ZeelGiftPricing per product; for example, 2
     * categories with 3 products each give 2 gifts and 6 pricings. A null giftIds or a category
     * without a "products" array throws, because nothing here catches it.
     */
    public static NewZeelGifts getGiftsFromJson(String locationName, JSONArray giftIds){
        NewZeelGifts singleLocationGiftsData = new NewZeelGifts();

        for (int i = 0; i < giftIds.length(); i++) {
            JSONObject gift = giftIds.optJSONObject(i);
            int id = gift.optInt("id");
            String giftName = gift.optString("name");

            NewZeelGift giftData = new NewZeelGift();
            giftData.id = id;
            giftData.name = giftName;
            ZeelGiftLocation giftLocation = new ZeelGiftLocation();
            giftLocation.name = locationName;
            giftData.locations.add(giftLocation);
            // This is the location's own list object, so the pricings added below end up inside
            // giftLocation.
            List<ZeelGiftPricing> giftPricings = giftLocation.products;

            JSONArray products = gift.optJSONArray("products");

            for (int j = 0; j < products.length(); j++) {
                JSONObject product = products.optJSONObject(j);

                int productId = product.optInt("id");
                // base, credit and total are all passed to priceComponentFromObj, which reads them
                // without a null check, so each must be present.
                JSONObject basePrices = product.optJSONObject("base");
                JSONObject creditPrice = product.optJSONObject("credit");
                JSONObject totalPrice = product.optJSONObject("total");
                JSONArray priceList = product.optJSONArray("list");

                ZeelGiftPricing zeelGiftPricing = new ZeelGiftPricing();
                zeelGiftPricing.id = productId;
                zeelGiftPricing.base = priceComponentFromObj(basePrices);
                zeelGiftPricing.credit = priceComponentFromObj(creditPrice);
                zeelGiftPricing.total = priceComponentFromObj(totalPrice);
                zeelGiftPricing.list = priceListFromObj(priceList);

                giftPricings.add(zeelGiftPricing);

            }
            singleLocationGiftsData.add(giftData);

        }
        return singleLocationGiftsData;
    }

    /**
     * Converts each "list" entry into a NewPriceComponent; a missing "prc" becomes NaN through
     * optDouble, and missing strings become empty.
     */
    public static List<NewZeelPricing.NewPriceComponent> priceListFromObj(JSONArray products){
        List<NewZeelPricing.NewPriceComponent> productList = Lists.newArrayList();
        for (int i = 0; i < products.length(); i++) {
            JSONObject priceItem = products.optJSONObject(i);
            NewZeelPricing.NewPriceComponent component = new NewZeelPricing.NewPriceComponent();
            component.label = priceItem.optString("label");
            component.prc = priceItem.optDouble("prc");
            component.sym = priceItem.optString("sym");
            JSONObject priceClasses = priceItem.optJSONObject("classes");
                // classes is created for every entry, so readers never see it null; its flags are
                // set only when the JSON has a "classes" object.
                component.classes = new NewZeelPricing.PriceItemClass();
            if (priceClasses != null) {
                component.classes.credit = priceClasses.optBoolean("credit");
                component.classes.highlight = priceClasses.optBoolean("highlight");
            }
            productList.add(component);
        }
        return productList;
    }

    /**
     * Missing numeric keys become NaN ("per", "prc") or 0 ("shipping_address_needed"), and missing
     * strings become "". The exception is "text", which defaults to null so that an absent value
     * can be told apart from an empty one.
     */
    public static PriceComponent priceComponentFromObj(JSONObject priceItem){
        PriceComponent component = new PriceComponent();
        component.label = priceItem.optString("label");
        component.per = priceItem.optDouble("per");
        component.prc = priceItem.optDouble("prc");
        component.sym = priceItem.optString("sym");
        component.description = priceItem.optString("description");
        component.text = priceItem.optString("text", null);
        component.shipping_address_needed = priceItem.optInt("shipping_address_needed");
        component.name = priceItem.optString("name");
        return component;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_booking, menu);
        return true;
    }

    /**
     * The cache lives in static fields, so every instance shares it until the process ends.
     */
    private static long getGiftsDataLastResponseTime = -1;
    private static String getGiftsDataCachedResponse;
    /**
     * 1000 * 60 * 5 = 300000 ms, which is five minutes.
     */
    private static long VALID_CACHE_TIME = 1000 * 60 * 5; //milliseconds * seconds * minutes

    @Override
    protected void attachBaseContext(Context newBase){
        // Wrapping the base context lets ViewPump intercept the view inflation done by this
        // activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

}
