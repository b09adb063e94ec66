// Stand-in for Google Places SDK for Android (new API, com.google.android.libraries.places): Google's Places server can't be reached here, so the user types the address and it is parsed locally.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

/**
 * The intent opens AutocompleteActivity, where the user types an address; its RESULT_OK intent
 * carries the text, which getPlaceFromIntent turns into a Place.
 */
public final class Autocomplete {
    static final String EXTRA_TYPED_ADDRESS = "com.google.android.libraries.places.widget.TYPED_ADDRESS";

    private Autocomplete() {}

    public static Place getPlaceFromIntent(Intent intent) {
        return Place.fromTypedAddress(intent.getStringExtra(EXTRA_TYPED_ADDRESS));
    }

    public static class IntentBuilder {
        /**
         * Mode and fields are ignored; the real builder uses them for the screen style and for
         * which Place fields come back.
         */
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {}

        public Intent build(Context context) {
            return new Intent(context, AutocompleteActivity.class);
        }
    }
}
