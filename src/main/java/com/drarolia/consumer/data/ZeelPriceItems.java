/*
 * A list of price items that sums one field, or a pair of fields, across every item; an empty list
 * gives 0 for each total.
 */
package com.drarolia.consumer.data;

import com.drarolia.api.ZeelPriceItem;

import java.util.ArrayList;

public class ZeelPriceItems extends ArrayList<ZeelPriceItem> {
    public double getSubTotal() {
        double total = 0;
        for (ZeelPriceItem item : this) {
            total += item.subtotal;
        }
        return total;
    }

    public double getCredits() {
        double total = 0;
        for (ZeelPriceItem item : this) {
            // Both credit kinds count, so an item with 5 purchased and 10 standard credit used
            // adds 15.
            total += item.purchased_credit_used + item.standard_credit_used;
        }
        return total;
    }

    public double getTax() {
        double total=0;
        for (ZeelPriceItem item : this){
            total+=item.tax;
        }
        return total;
    }

    public double getTip(){
        double total=0;
        for (ZeelPriceItem item : this){
            total+=item.tip;
        }
        return total;
    }

    /**
     * Sums transaction_amount as sent; it is not rebuilt from subtotal, tax, tip and credits.
     */
    public double getGrandTotal(){
        double total=0;
        for (ZeelPriceItem item : this){
            total+=item.transaction_amount;
        }
        return total;
    }
}
