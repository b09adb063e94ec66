// Stand-in for the legacy Places API (com.google.android.gms.location.places, removed from play-services-location): Google's Places server can't be reached here, so predictions come from the typed text.
package com.google.android.gms.location.places;

public final class Places {
    public static final GeoDataApi GeoDataApi = new GeoDataApi();

    private Places() {}
}
