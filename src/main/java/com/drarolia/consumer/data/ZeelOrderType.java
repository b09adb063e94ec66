/*
 * Names the four order types and maps them to API strings and display names.
 */
package com.drarolia.consumer.data;

public enum ZeelOrderType {
    SINGLE,
    CONSECUTIVE,
    COUPLES,
    CHAIR;

    /**
     * CHAIR has no API string and reaches the default branch, which throws IllegalStateException.
     */
    public String toApiString() {
        switch (this) {
            case SINGLE:
                return "single";
            case CONSECUTIVE:
                return "back_to_back";
            case COUPLES:
                return "couples";
            default:
                throw new IllegalStateException("Invalid order type: " + this);
        }
    }

    public String getDisplayName() {
        switch (this) {
            case SINGLE:
                return "Single Massage";
            case CONSECUTIVE:
                return "Back-to-back Massage";
            case COUPLES:
                return "Couples Massage";
            case CHAIR:
                return "Chair Massage";
        }
        // Every constant returns above; this throw exists because Java requires a return or throw
        // after a switch with no default.
        throw new IllegalStateException("Invalid order type: " + this);
    }
}
