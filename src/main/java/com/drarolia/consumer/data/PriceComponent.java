/*
 * Price line that formats its own values. prc is shown as currency and per as a percentage, using
 * the default locale's formatters. A nested classes object supplies a highlight flag.
 */
package com.drarolia.consumer.data;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Currency;

public class PriceComponent implements Serializable {
    public String text;
    public String label;
    public String description;
    public String name;
    public String sym;
    public double per;
    public double prc;
    public PriceComponentClasses classes;
    public int shipping_address_needed;

    public static class PriceComponentClasses implements Serializable {
        public boolean highlight;
    }

    /**
     * Formats prc with the formatter from currency(), so the output depends on the default locale
     * and on sym.
     */
    public String getAmount() {
        return currency().format(prc);
    }

    /**
     * Multiplies before formatting; for example, prc 45.5 with multiplier 2 formats 91.0.
     */
    public String getAmountMultiple(int multiplier) {
        return currency().format(prc * multiplier);
    }

    /**
     * per holds a whole percentage, so it is divided by 100 before formatting. For example, per
     * 8.875 becomes 0.08875 and, in a US locale, prints as 8.875%, keeping up to three fraction
     * digits.
     */
    public String getPercent() {
        NumberFormat formatter = NumberFormat.getPercentInstance();
        formatter.setMaximumFractionDigits(3);
        return formatter.format(per / 100d);
    }

    /**
     * Builds a new currency formatter on each call for the default locale. Only a "$" symbol
     * forces USD; any other symbol, or null, keeps the locale's own currency.
     */
    public NumberFormat currency() {
        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        if ("$".equals(sym)) {
            formatter.setCurrency(Currency.getInstance("USD"));
        }
        return formatter;
    }

    /**
     * Null-safe: a missing classes object counts as not highlighted.
     */
    public boolean isHighlighted() {
        return classes != null && classes.highlight;
    }
}
