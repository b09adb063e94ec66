/*
 * Table choices, each with a server value string, a price and a display title.
 */
package com.drarolia.consumer.data;

public enum ZeelotTableType {
    /**
     * Only PREMIUM has a nonzero price (400); the dollar amounts in getTitle are fixed text, not
     * derived from price.
     */
    FREE("free", 0), PREMIUM("premium", 400), NO_TABLE("none", 0);

    private final String value;
    private final double price;

    ZeelotTableType(String value, double price) {
        this.value = value;
        this.price = price;
    }

    public String getValue() {
        return value;
    }

    public String getTitle() {
        switch (this) {
            case FREE:
                return "Free Massage Table ($204 value)";
            case PREMIUM:
                return "Premium Massage Table ($848 value)";
            case NO_TABLE:
                return "Have Table - Extra $99 Credit";
        }
        return null;
    }

    public double getTablePrice() {
        return price;
    }
}
