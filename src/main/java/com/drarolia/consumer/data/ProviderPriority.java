/*
 * Three provider priority levels, each paired with the lowercase string that getValue returns.
 */
package com.drarolia.consumer.data;

public enum ProviderPriority {
    BLOCKED("blocked"), STANDARD("standard"), PRIORITY("priority");

    private final String value;
    ProviderPriority(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
