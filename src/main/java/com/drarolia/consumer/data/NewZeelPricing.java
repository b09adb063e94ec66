/*
 * Price breakdown with a list of components plus a total, and named components such as base, tax,
 * tip and credit. It also carries display extras: a price card, signup and helper lists, a tip and
 * tax label, and a nullable monthly charge. getTotal reads the price of the total component.
 */
package com.drarolia.consumer.data;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class NewZeelPricing implements Serializable {
    public List<NewPriceComponent> list = Lists.newArrayList();
    public NewPriceComponent total;
    public ZeelPriceCard price_card;
    public List<String> signup_list;
    public List<ZeelHelperListItem> helper_list;
    public String tip_tax_label;
    public Double monthly_charge;

    /**
     * Reads total.prc directly, so total must be set first; a null total throws
     * NullPointerException.
     */
    public double getTotal() {
        return total.prc;
    }

    /**
     * One line of the breakdown. prc is the value getTotal reports; the entry also has display
     * text, symbol, label, an optional footnote, and style flags in classes.
     */
    public static class NewPriceComponent implements Serializable {
        public String text;
        public String sym;
        public String label;
        public String footnote_title;
        public String footnote;
        public double prc;
        public double per;
        public PriceItemClass classes;
    }

    public static class PriceItemClass implements Serializable {
        public boolean credit;
        public boolean highlight;
        public boolean parking;
    }

    /**
     * Numbered base components, each a separate nullable field alongside base.
     */
    public NewPriceComponent base;
    public NewPriceComponent base0;
    public NewPriceComponent base1;
    public NewPriceComponent base2;
    public NewPriceComponent base3;
    public NewPriceComponent base4;
    public NewPriceComponent base5;
    public NewPriceComponent base6;

    public NewPriceComponent tax;
    public NewPriceComponent total_credit_applied;
    public NewPriceComponent tip;
    public NewPriceComponent credit_user;

}
