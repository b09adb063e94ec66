/*
 * Lists the child locations of one region, taken from the array in
 * GiftCardSelectLocationStateActivity.giftsCache at the "locationIndex" extra (default 0). Tapping
 * a row converts that child's categories into NewZeelGifts and stores them in the static giftsData
 * of GiftCardActivity, SelectGiftTypeActivity and SelectGiftDetailsActivity. It then finishes this
 * screen and, if registered, the state selector. The screen closes at once when the shared cache
 * is still null. The JSON-to-model helpers build the same structures as those in
 * GiftCardSelectLocationActivity.
 */
package com.drarolia.consumer.giftcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.common.collect.Lists;
import com.drarolia.consumer.MainActivitySimple;
import com.drarolia.consumer.R;
import com.drarolia.consumer.data.NewZeelGift;
import com.drarolia.consumer.data.NewZeelGifts;
import com.drarolia.consumer.data.NewZeelPricing;
import com.drarolia.consumer.data.PriceComponent;
import com.drarolia.consumer.data.ZeelGiftLocation;
import com.drarolia.consumer.data.ZeelGiftPricing;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GiftCardSelectLocationCountyActivity extends MainActivitySimple {

    /**
     * When non-null, this activity is finished together with the current one after a selection, so
     * both selector screens close at once.
     */
    public static GiftCardSelectLocationStateActivity stateSelectorActivity = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_card_select_location_county);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        myToolbar.setTitle("Select Location");

        final Intent intent = getIntent();

        final int locationIndex = intent.getIntExtra("locationIndex", 0);
        // initView dereferences the cache, so without parsed data the screen closes before
        // building anything.
        if (GiftCardSelectLocationStateActivity.giftsCache == null) {
            finish();
            return;
        }
        initView(locationIndex);
    }

    /**
     * Clears the list first, then adds one row per entry of giftsCache[locationIndex].children in
     * array order; the index must be within the cached array.
     */
    private void initView(int locationIndex) {
        ((ViewGroup)findViewById(R.id.locations)).removeAllViews();

        final JSONArray children = GiftCardSelectLocationStateActivity.giftsCache.optJSONObject(locationIndex).optJSONArray("children");

        for (int i = 0; i < children.length(); i++) {
            LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.location_selector_row, null);
            final TextView text = ll.findViewById(R.id.text);
            text.setText(children.optJSONObject(i).optString("name"));

            ((ViewGroup)findViewById(R.id.locations)).addView(ll);

            // Copies the loop index into a final local so each row's listener reads its own child.
            final int position = i;
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String locationName = children.optJSONObject(position).optString("name");
                    JSONArray locationCategories = children.optJSONObject(position).optJSONArray("categories");

                    NewZeelGifts data = getGiftsFromJson(locationName, locationCategories);
                    // Each of the three screens reads the selection from its own static giftsData
                    // field.
                    GiftCardActivity.giftsData = data;
                    SelectGiftTypeActivity.giftsData = data;
                    SelectGiftDetailsActivity.giftsData = data;

                    // Closes the state selector below first, so finishing this screen skips back
                    // past it.
                    if (stateSelectorActivity != null) stateSelectorActivity.finish();
                    finish();
                }
            });
        }
    }

    /**
     * For each category, builds one NewZeelGift with a single ZeelGiftLocation named locationName,
     * plus one ZeelGiftPricing per product. A missing "products", "base", "credit", "total" or
     * "list" makes the helpers throw.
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
     * A missing "prc" gives NaN; classes always gets a new PriceItemClass, filled only when a
     * classes object is present.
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
            item.classes =  new NewZeelPricing.PriceItemClass();
            if (classesJson != null) {
                item.classes.credit = classesJson.optBoolean("credit");
                item.classes.highlight = classesJson.optBoolean("highlight");
            }
            mNewPriceComponentList.add(item);
        }

        return mNewPriceComponentList;
    }

    /**
     * Missing numbers give NaN (per, prc) or 0 (shipping_address_needed); missing strings give
     * empty strings, except text, which falls back to null.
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
        // Inflates the booking menu resource; returning true shows it.
        getMenuInflater().inflate(R.menu.menu_booking, menu);
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so ViewPump's interceptors apply to views inflated in this
        // activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
