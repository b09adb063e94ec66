// Stand-in for Google Places SDK for Android (new API, com.google.android.libraries.places): Google's Places server can't be reached here, so the user types the address and it is parsed locally.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The address screen: an address field (android.R.id.edit) and an OK button (android.R.id.button1).
 * OK with some text returns RESULT_OK with the text; Back returns RESULT_CANCELED.
 */
public class AutocompleteActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        final EditText address = new EditText(this);
        address.setId(android.R.id.edit);
        address.setHint("Address, e.g. 123 Main St, Springfield, IL 62701");
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        layout.addView(address, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button ok = new Button(this);
        ok.setId(android.R.id.button1);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            String text = address.getText().toString().trim();
            if (text.isEmpty()) {
                return;
            }
            // Only RESULT_OK, or RESULT_CANCELED on Back, ever comes back; the real activity can
            // also return AutocompleteActivity.RESULT_ERROR.
            setResult(RESULT_OK, new Intent().putExtra(Autocomplete.EXTRA_TYPED_ADDRESS, text));
            finish();
        });
        layout.addView(ok, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
    }
}
