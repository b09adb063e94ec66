// Stand-in for Google Places SDK for Android (new API, com.google.android.libraries.places): Google's Places server can't be reached here, so the user types the address and it is parsed locally.
package com.google.android.libraries.places.widget.model;

/**
 * The real enum also has FULLSCREEN.
 */
public enum AutocompleteActivityMode { OVERLAY }
