/*
 * Immutable value holder: the three fields are set once by the constructor and only read through
 * getters; resId is the image's resource id.
 */
package com.drarolia.consumer;

/**
 * One page of MassageTypeSelectorAlt's pager: a header, a short description and an image.
 */
public class CustomPageData {
    private final String headerText;
    private final String text;
    private final int resId;

    public CustomPageData(String headerText, String text, int resId) {
        this.headerText = headerText;
        this.text = text;
        this.resId = resId;
    }

    public String getHeaderText() {
        return headerText;
    }

    public String getText() {
        return text;
    }

    public int getResId() {
        return resId;
    }
}
