// Stand-in for Google Places SDK for Android (new API, com.google.android.libraries.places): Google's Places server can't be reached here, so the user types the address and it is parsed locally.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A place made from a typed address. fromTypedAddress reads "123 Main St, Springfield, IL 62701"
 * as street_number 123, route "Main St", locality Springfield, administrative_area_level_1 IL and
 * postal_code 62701; parts that are missing are left out. The id is made from the text, so the
 * same address always gets the same id. There are no coordinates without Google's server.
 */
public final class Place {
    public enum Field { ID, NAME, ADDRESS_COMPONENTS, LAT_LNG }

    private static final Pattern STREET = Pattern.compile("^(\\d+[A-Za-z]?)\\s+(.+)$");
    private static final Pattern ZIP_AT_END = Pattern.compile("^(.*?)\\s*(\\d{5}(?:-\\d{4})?)?$");
    private static final Pattern STATE_CODE_AT_END = Pattern.compile("^(.*?)\\s*\\b([A-Za-z]{2})$");

    private final String id;
    private final AddressComponents addressComponents;

    private Place(String id, AddressComponents addressComponents) {
        this.id = id;
        this.addressComponents = addressComponents;
    }

    public String getId() {
        return id;
    }

    public AddressComponents getAddressComponents() {
        return addressComponents;
    }

    public LatLng getLatLng() {
        return null;
    }

    /**
     * This method exists only in the stub; a real Place comes from a Places server response.
     */
    public static Place fromTypedAddress(String typed) {
        String text = typed == null ? "" : typed.trim().replaceAll("\\s+", " ");
        String[] parts = text.split("\\s*,\\s*");
        List<AddressComponent> components = new ArrayList<>();

        Matcher street = STREET.matcher(parts[0]);
        if (street.matches()) {
            components.add(new AddressComponent(street.group(1), "street_number"));
            components.add(new AddressComponent(street.group(2), "route"));
        } else if (!parts[0].isEmpty()) {
            components.add(new AddressComponent(parts[0], "route"));
        }

        if (parts.length >= 2) {
            // The last part holds the state and zip ("IL 62701"); with only two parts and no zip
            // or state code it is the city ("123 Main St, Springfield").
            Matcher zipMatch = ZIP_AT_END.matcher(parts[parts.length - 1]);
            zipMatch.matches();
            String head = zipMatch.group(1).trim();
            String zip = zipMatch.group(2);
            String state = null;
            Matcher stateMatch = STATE_CODE_AT_END.matcher(head);
            if (stateMatch.matches()) {
                state = stateMatch.group(2).toUpperCase(Locale.US);
                head = stateMatch.group(1).trim();
            } else if (parts.length > 2 || zip != null) {
                state = head.isEmpty() ? null : head;
                head = "";
            }
            String locality = parts.length > 2 ? parts[parts.length - 2] : head;

            if (!locality.isEmpty()) components.add(new AddressComponent(locality, "locality"));
            if (state != null) components.add(new AddressComponent(state, "administrative_area_level_1"));
            if (zip != null) components.add(new AddressComponent(zip, "postal_code"));
        }

        // Real place ids are opaque strings issued by Google; this one hashes the lower-cased
        // text, so letter case does not change it.
        String id = "stub-place-" + Integer.toHexString(text.toLowerCase(Locale.US).hashCode());
        return new Place(id, new AddressComponents(components));
    }
}
