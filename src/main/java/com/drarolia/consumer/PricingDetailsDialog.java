/*
 * Shows a pricing breakdown dialog: one row for each price component in the NewZeelPricing
 * argument, then the total from getTotal. onCreateDialog fills the view field first, because every
 * createPricingRow call appends its row to that view's priceListContainer. The createPricingRow
 * overloads chain from a numeric price with no colour, to a formatted price string, to the
 * inflated row.
 */
package com.drarolia.consumer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.drarolia.consumer.data.NewZeelPricing;

import java.text.NumberFormat;
import java.util.Locale;

@SuppressLint("ValidFragment")
public class PricingDetailsDialog extends DialogFragment {

    private View view;
    /**
     * Text size in sp applied to every amount cell.
     */
    private float amountSize = 12;

    public static final String PRICING_KEY = "pricing";
    @Nullable

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_pricing_details, null);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .titleGravity(GravityEnum.CENTER)
                .customView(view, false)
                .positiveText("Done");

        final NewZeelPricing pricing = (NewZeelPricing)getArguments().getSerializable(PRICING_KEY);
        // Without a pricing argument the dialog still builds, with no rows and the layout's
        // default total.
        if (pricing != null) {

            // Labels containing "total" in any letter case are skipped because the total has its
            // own cell, so a label such as "Subtotal" is skipped too.
            for (NewZeelPricing.NewPriceComponent c : pricing.list) {
                if (c.label.toLowerCase().contains("total")) {
                    continue;
                }
                createPricingRow(c.label, c.prc);
            }

            ((TextView)view.findViewById(R.id.totalAmount)).setText(
                    NumberFormat.getCurrencyInstance(Locale.US).format(pricing.getTotal()));

        }


        return builder.build();
    }

    /**
     * A colour of 0 means the row keeps the layout's text colours.
     */
    private View createPricingRow(String title, double price) {
        return createPricingRow(title, price, 0);
    }

    private View createPricingRow(String title, double price, int color) {
        String priceStr;
        // Negative amounts show in parentheses without a minus sign: -5 becomes "($5.00)", while
        // 12.5 becomes "$12.50".
        if (price >= 0) {
            priceStr = "$" + String.format("%.2f", price);
        } else {
            priceStr = "(" + "$" + String.format("%.2f", -price) + ")";
        }

        return createPricingRow(title, priceStr, color);
    }

    private View createPricingRow(String title, String priceStr, int color) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.row_pricing_item, null, false);
        TextView tvTitle = (TextView)v.findViewById(R.id.priceTitle);
        TextView tvAmount = (TextView)v.findViewById(R.id.priceAmount);
        tvAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, amountSize);
        tvTitle.setText(title);
        tvAmount.setText(priceStr);
        // A non-zero colour is treated as a colour resource id, resolved before it is applied to
        // both cells.
        if (color != 0) {
            color = getResources().getColor(color);
            tvTitle.setTextColor(color);
            tvAmount.setTextColor(color);
        }

        ((ViewGroup)view.findViewById(R.id.priceListContainer)).addView(v);
        return v;
    }
}
