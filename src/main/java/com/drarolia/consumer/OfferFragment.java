/*
 * Renders one price offer card, for either pay-as-you-go or membership, from pricing objects in
 * its arguments. It uses the regular pricing when present and otherwise the membership pricing. It
 * shows the card texts, the base price in large type, a line with the tip percentage and total,
 * and any applied credit. The help icon opens PricingDetailsDialog with the same pricing. The
 * ZEELOT type adds the subheader, orange price colouring and a link to
 * MonthlyMembershipInfoDialog.
 */
package com.drarolia.consumer;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.drarolia.consumer.data.NewZeelPricing;

import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.Locale;

public class OfferFragment extends Fragment {

    /**
     * onCreateView and getTitle both read the offer type under this key, so arguments must be set
     * before either runs.
     */
    public static final String OFFER_TYPE_KEY = "offerType";
    public static final String PRICING_KEY = "pricing";
    public static final String MEMBERSHIP_PRICING_KEY = "membership_pricing";

    /**
     * Chooses the card styling: ZEELOT adds the membership extras, STANDARD keeps the plain card.
     */
    enum OfferType {
        STANDARD,
        ZEELOT
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_offer, null);

        final Bundle args = getArguments();
        final OfferType offerType = (OfferType)args.getSerializable(OFFER_TYPE_KEY);
        final NewZeelPricing pricing = (NewZeelPricing)args.getSerializable(PRICING_KEY);
        final NewZeelPricing membershipPricing = (NewZeelPricing)args.getSerializable(MEMBERSHIP_PRICING_KEY);

        TextView priceTotal = v.findViewById(R.id.priceTotalAmount);
        // Regular pricing takes precedence; membership pricing is used only when no regular
        // pricing was passed.
        final NewZeelPricing am = pricing == null ? membershipPricing : pricing;
        // Without a price card the header and body are blanked, while the subheader keeps its
        // layout text.
        if (am.price_card != null) {
            ((TextView)v.findViewById(R.id.header)).setText(am.price_card.title);
            ((TextView)v.findViewById(R.id.subheader)).setText(am.price_card.sub_title);
            ((TextView)v.findViewById(R.id.textView)).setText(am.price_card.text);
        } else {
            ((TextView)v.findViewById(R.id.header)).setText("");
            ((TextView)v.findViewById(R.id.textView)).setText("");
        }

        if (offerType == OfferType.ZEELOT) {
            v.findViewById(R.id.subheader).setVisibility(View.VISIBLE);
        }

        double total, base;

        // The total feeds only the descriptor line; with tax present, tip.per 19.6 and total 123.4
        // that line reads "+ tax and 20% tip = $123.40 total".
        total = am.getTotal();
        base = am.base != null ? am.base.prc : 0;

        if (am.base == null) {
            // Without a single base component, sum the numbered base0..base6 fields instead
            for(int i=0; i< 7; i++) {
                // getField finds public fields only; a field that doesn't exist or holds null
                // throws and is skipped, so base0 at 40 and base2 at 10 with the rest absent sum
                // to 50.
                try {
                    Field f = NewZeelPricing.class.getField("base"+i);
                    NewZeelPricing.NewPriceComponent nc = (NewZeelPricing.NewPriceComponent) f.get(am);
                    base += nc.prc;
                } catch (Exception ex) {

                }
            }
        }


        ((TextView)v.findViewById(R.id.priceDescriptorLabel)).setText(
                "+ "
                + (am.tax != null ? "tax and " : "")
                + Math.round(am.tip.per)
                + "% tip = "
                + "$"
                + NumberFormat.getCurrencyInstance(Locale.US).format(total).replace("$", "")
                + " total"
        );

        // The US currency format is stripped of its dollar sign, so a base of 45 shows as 45.00.
        priceTotal.setText(NumberFormat.getCurrencyInstance(Locale.US).format(base).replace("$", ""));

        if (offerType == OfferType.ZEELOT) {
            int color = getResources().getColor(R.color.zeel_orange);
            priceTotal.setTextColor(color);
            ((TextView)v.findViewById(R.id.priceLeftLabel)).setTextColor(color);
        }

        // PricingDetailsDialog is a platform DialogFragment, so it is shown through the activity's
        // platform fragment manager, with the same pricing object.
        v.findViewById(R.id.helpIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PricingDetailsDialog pricingDetailsDialog = new PricingDetailsDialog();
                Bundle bundle = new Bundle();
                bundle.putSerializable(PricingDetailsDialog.PRICING_KEY, am);
                pricingDetailsDialog.setArguments(bundle);
                pricingDetailsDialog.show(getActivity().getFragmentManager(),"");
            }
        });

        // The credit row appears only when the pricing carries an applied credit; a credit of 20
        // shows "$20.00 Credit Applied".
        if (am.total_credit_applied != null) {
            v.findViewById(R.id.creditAppliedSeparator).setVisibility(View.VISIBLE);
            v.findViewById(R.id.creditApplied).setVisibility(View.VISIBLE);
            ((TextView)v.findViewById(R.id.creditApplied)).setText(
                    NumberFormat.getCurrencyInstance(Locale.US).format(am.total_credit_applied.prc)
                            + " Credit Applied"
            );
        }

        if (!TextUtils.isEmpty(am.tip_tax_label)) {
            ((TextView)v.findViewById(R.id.tipTaxLabel)).setText(am.tip_tax_label);
        }

        ((TextView)v.findViewById(R.id.tipTaxLabel)).setText("Price for this booking");


        // The info link exists only on membership cards and hands the dialog the chosen pricing
        // under the "pricing" key.
        if (offerType == OfferType.ZEELOT) {
            TextView infoLink = v.findViewById(R.id.okay_link);
            infoLink.setVisibility(View.VISIBLE);
            infoLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle b = new Bundle();
                    b.putSerializable("pricing", am);
                    MonthlyMembershipInfoDialog f = new MonthlyMembershipInfoDialog();
                    f.setArguments(b);
                    f.show(getActivity().getFragmentManager(), "");
                }
            });

            infoLink.setPaintFlags(infoLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }



        return v;
    }

    public String getTitle() {
        final Bundle args = getArguments();
        final OfferType offerType = (OfferType)args.getSerializable(OFFER_TYPE_KEY);

        // Any type other than STANDARD, including null, is labelled "Membership".
        return offerType == OfferType.STANDARD ? "Pay As You Go" : "Membership";
    }
}
