/*
 * Holds the price components of one gift product and turns the base component into display text,
 * with a fixed label for the ZeelGifts.GIFT_ZEELOT id.
 */
package com.drarolia.consumer.data;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.List;

public class ZeelGiftPricing implements Serializable {
    public long id;
    public PriceComponent base;
    public PriceComponent sub_total;
    public PriceComponent total;
    public PriceComponent credit;
    public PriceComponent reimbursement;
    public List<NewZeelPricing.NewPriceComponent> list = Lists.newArrayList();

    public String getSubTotal() {
        // Requires sub_total to be set; a null component throws NullPointerException here.
        return sub_total.getAmount();
    }

    public String toString() {
        if ((base != null) && (base.description != null)) {
            return base.description;
        } else {
            return super.toString();
        }
    }

    public String getDescription() {
        if (base != null) {
            if (base.description != null) {
                return base.description;
            } else {
                // Without a description the base price is formatted as currency with no fraction
                // digits and suffixed, e.g. 100 in a dollar format gives "$100 Gift Card".
                NumberFormat format = base.currency();
                format.setMaximumFractionDigits(0);
                return format.format(base.prc) + " Gift Card";
            }
        }

        return null;
    }

    public String getFormattedDescription() {
        if (id == ZeelGifts.GIFT_ZEELOT) {
            return "Zeelot Starter Kit";
        }

        String description = getDescription();
        if (description == null) {
            return null;
        }

        // Edits apply in order: "a 60 minute massage in town" loses "a ", gains capitals, and the
        // regex then drops everything from the first " in ", giving "60 Minute Massage".
        return description
                .replace("a ", "")
                .replace("minute", "Minute")
                .replace("massage", "Massage")
                .replace("couples", "Couples")
                .replaceAll(" in .*", "");
    }
}
