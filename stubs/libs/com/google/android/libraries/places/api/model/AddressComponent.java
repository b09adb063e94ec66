// Stand-in for Google Places SDK for Android (new API, com.google.android.libraries.places): Google's Places server can't be reached here, so the user types the address and it is parsed locally.
package com.google.android.libraries.places.api.model;

import java.util.Collections;
import java.util.List;

/**
 * One part of an address with its type, e.g. "62701" of type postal_code.
 */
public final class AddressComponent {
    private final String shortName;
    private final List<String> types;

    AddressComponent(String shortName, String type) {
        this.shortName = shortName;
        // Always exactly one type here; real components often carry several, such as locality and
        // political.
        this.types = Collections.singletonList(type);
    }

    public String getShortName() {
        return shortName;
    }

    public List<String> getTypes() {
        return types;
    }
}
