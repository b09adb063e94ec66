/*
 * Pairs each gender preference with a short code used for the API and a display label. toApiString
 * turns a constant into its code, and fromApiString turns a code back into a constant.
 */
package com.drarolia.consumer.data;

public enum GenderPreference {
    Both("b", "Either gender"),
    Male("m", "Male only"),
    Female("f", "Female only"),
    MalePreferred("mp", "Male preferred"),
    FemalePreferred("fp", "Female preferred");

    private final String apiValue;
    private final String text;

    GenderPreference(String apiValue, String text) {
        this.apiValue = apiValue;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String toApiString() {
        return apiValue;
    }

    /**
     * Scans the five constants in order, comparing codes exactly. For example, "mp" gives
     * MalePreferred. A null code, an unknown code or one with different case matches nothing, and
     * the method returns null.
     */
    public static GenderPreference fromApiString(String apiValue) {
        for (GenderPreference gp : GenderPreference.values()) {
            if (gp.apiValue.equals(apiValue)) {
                return gp;
            }
        }
        return null;
    }
}
