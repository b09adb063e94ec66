// Stand-in for the legacy Places API (com.google.android.gms.location.places, removed from play-services-location): Google's Places server can't be reached here, so predictions come from the typed text.
package com.google.android.gms.location.places;

/**
 * Which kinds of place to predict; the stand-in predicts only the typed text, so it holds nothing.
 */
public class AutocompleteFilter {
}
