package com.drarolia.consumer.data;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.List;

public class ZeelPricing implements Serializable {
    public long id;

    public List<PriceComponent> list;
    /**
     * Base price component.
     */
    public PriceComponent base;

    /**
     * Credit component.
     */
    public PriceComponent credit;

    /**
     * Reimbursement component.
     */
    public PriceComponent reimbursement;

    public PriceComponent sub_total;
    /**
     * Total the patron is to be charged.
     */
    public PriceComponent total;

    /**
     * Starts with an empty list so callers can iterate without a null check.
     */
    public ZeelPricing() {
        list = Lists.newArrayList();
    }

    /**
     * Get the sub-total amount of this pricing as a string.
     *
     * @return the sub-total amount without any formatting
     */
    public String getSubTotal() {
        // Throws NullPointerException when sub_total was not set.
        return sub_total.getAmount();
    }

    /**
     * Return the description of this price.
     */
    @Override
    public String toString() {
        if (base != null && base.description != null) {
            return base.description;
        }
        return super.toString();
    }

    /**
     * Returns null only when base is absent; a base with no description yields a gift card label
     * built from its amount.
     */
    public String getDescription() {
        if (base != null) {
            if (base.description != null) {
                return base.description;
            }
            // No description of the base price, display the amount for gift card.
            NumberFormat currencyFormat = base.currency();
            // Drops cents, so a base of 50.00 shows as the currency amount "$50 Gift Card" in a US
            // locale.
            currencyFormat.setMaximumFractionDigits(0);
            return currencyFormat.format(base.prc) + " Gift Card";
        }
        return null;
    }

    /**
     * Returns the base price description formatted for display.
     *
     * @return the formatted description for base price
     */
    public String getFormattedDescription() {
        // Id 3 always returns the fixed starter kit label, whatever the base says.
        if (id == 3) {
            // Hard-coded description for the Zeelot starter kit.
            return "Zeelot Starter Kit";
        }
        String description = getDescription();
        if (description == null) {
            return null;
        }
        // Replacements run in order and on every occurrence: "a 60 minute massage in Boston"
        // becomes "60 Minute Massage". The "a " removal also hits words ending in "a" followed by
        // a space.
        return description
                .replace("a ", "")
                .replace("minute", "Minute")
                .replace("massage", "Massage")
                .replace("couples", "Couples")
                .replaceAll(" in .*", "");
    }
}
