/*
 * Looks up one zip at a time: a tap on the button checks for five characters, shows the spinner
 * and asks the server for that zip's pricing. The handler puts describePricing's text into the
 * result view and hides the spinner when the call finishes. The three view fields are set in
 * onCreate, before any tap can reach lookUp. describePricing is static and touches no view, so it
 * turns a response body into text on its own.
 */
package com.drarolia.consumer;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.drarolia.api.Api;
import com.drarolia.api.ApiHandler;
import com.drarolia.api.Response;

import java.util.Iterator;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.json.JSONObject;

/**
 * "Pricing & Locations": whether the service reaches a zip, and its prices there. The views are
 * built here; there is no layout.
 */
public class PricingLookupActivity extends AppCompatActivity {

    private EditText mZip;
    private ProgressBar mProgressBar;
    private TextView mResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        Toolbar toolbar = new Toolbar(this);
        toolbar.setTitle("Pricing & Locations");
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(toolbar);

        mZip = new EditText(this);
        mZip.setHint("Zip code");
        mZip.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The filter stops input at five characters, so lookUp's length check fails only on
        // shorter entries, such as "9021" or an empty field.
        mZip.setFilters(new InputFilter[] {new InputFilter.LengthFilter(5)});
        layout.addView(mZip);

        Button lookUp = new Button(this);
        lookUp.setText("See Pricing");
        lookUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lookUp();
            }
        });
        layout.addView(lookUp);

        mProgressBar = new ProgressBar(this);
        mProgressBar.setVisibility(View.GONE);
        layout.addView(mProgressBar);

        mResult = new TextView(this);
        layout.addView(mResult);

        setContentView(layout);
    }

    private void lookUp() {
        // Final so the callback names the zip that was asked for, even if the field is edited
        // while the call runs.
        final String zip = mZip.getText().toString();
        if (zip.length() != 5) {
            mZip.setError("Invalid Zip Code");
            return;
        }

        // Clears the last answer so it is not shown next to the spinner for a different zip.
        mResult.setText("");
        mProgressBar.setVisibility(View.VISIBLE);
        Api.getPricingForZip(zip, new ApiHandler(this) {
            @Override
            public void response(Response response, String responseBody) {
                mResult.setText(describePricing(zip, responseBody));
            }

            @Override
            public void onFinished() {
                super.onFinished();
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            protected boolean isSimpleRequest() {
                return true;
            }
        });
    }

    /**
     * As in the booking flow, a zip is served when its pricing preview has a "standard" price.
     * Each pricing type of the preview is listed with its entries.
     */
    static String describePricing(String zip, String responseBody) {
        try {
            // Each optJSONObject returns null when its key is absent, and the next call on that
            // null throws, which the catch below turns into the not-available text.
            JSONObject pricing = new JSONObject(responseBody).optJSONObject("response")
                    .optJSONObject("pricing_preview").optJSONObject("pricing");
            // Example: for zip 12345, pricing {"standard":{"a":1}} gives "Available in 12345", a
            // blank line, "standard", then "a: 1"; with no standard object it falls through to the
            // text at the end.
            if (pricing.optJSONObject("standard") != null) {
                StringBuilder text = new StringBuilder("Available in " + zip + "\n");
                for (Iterator<String> types = pricing.keys(); types.hasNext(); ) {
                    String type = types.next();
                    JSONObject prices = pricing.optJSONObject(type);
                    // Entries of pricing that are not objects, such as a plain number, are left
                    // out of the list.
                    if (prices == null) continue;
                    text.append("\n").append(type).append("\n");
                    for (Iterator<String> keys = prices.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        // opt gives the raw value, so a JSON null prints as null and a nested
                        // object prints as its JSON text.
                        text.append(key).append(": ").append(prices.opt(key)).append("\n");
                    }
                }
                return text.toString();
            }
        } catch (Exception e) {
            // A missing level counts as not served, as in ZipViewActivity.
        }
        return "Not yet available in " + zip;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the ViewPump interceptors set up in ZeelApplication, including
        // the default font, apply to views inflated for this screen.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
