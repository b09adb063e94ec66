/*
 * A read-only dialog listing membership details. Each label-and-text pair in the helper_list of a
 * NewZeelPricing passed under PRICING_KEY becomes one row in the info list container, and a Done
 * button closes the dialog. All rows are built inside onCreateDialog before the dialog object is
 * created.
 */
package com.drarolia.consumer;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.drarolia.consumer.data.NewZeelPricing;
import com.drarolia.consumer.data.ZeelHelperListItem;

import java.util.List;

public class MonthlyMembershipInfoDialog extends DialogFragment {
    public static final String PRICING_KEY = "pricing";
    /**
     * Holds the inflated content so the loop can find the container; it is replaced each time
     * onCreateDialog runs.
     */
    private       View         view;

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        view = inflater.inflate(R.layout.dialog_monthly_membership_details, null);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .titleGravity(GravityEnum.CENTER)
                .customView(view, false)
                .positiveText("Done");

        NewZeelPricing pricing = (NewZeelPricing) getArguments().getSerializable(PRICING_KEY);
        // Must be non-null; an empty list leaves the container with no rows.
        List<ZeelHelperListItem> helperList = pricing.helper_list;
        for (ZeelHelperListItem helperListItem : helperList) {
            View item = inflater.inflate(R.layout.monthly_membeship_list_item, null);
            ((TextView) item.findViewById(R.id.title)).setText(helperListItem.label);
            ((TextView) item.findViewById(R.id.text)).setText(helperListItem.text);

            // Looked up on every pass but is the same container each time, so rows are appended in
            // list order.
            ViewGroup parent = (ViewGroup) view.findViewById(R.id.infoListContainer);
            parent.addView(item);
        }

        return builder.build();
    }
}
