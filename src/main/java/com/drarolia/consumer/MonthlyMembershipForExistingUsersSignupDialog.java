/*
 * A membership signup dialog for existing users. It shows bullet points from a NewZeelPricing
 * passed under PRICING_KEY and an agreement sentence with a tappable link. The signup button
 * dismisses the dialog, logs two analytics events and calls into ReviewActivity, so the dialog
 * must be hosted by that activity. populateInfoListContainer is static and public and takes its
 * context and container as parameters.
 */
package com.drarolia.consumer;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.drarolia.analytics.ZeelAnalytics;
import com.drarolia.consumer.data.NewZeelPricing;
import com.drarolia.consumer.membership.WebViewActivity;

import java.util.List;

public class MonthlyMembershipForExistingUsersSignupDialog extends DialogFragment {
    public static final String PRICING_KEY = "pricing";

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_zeelot_signup_for_existing_users, null);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .titleGravity(GravityEnum.CENTER)
                .customView(content, false);

        content.findViewById(R.id.button_signup).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Dismisses first, then logs and starts the pending appointment flow on the host.
                // The cast below throws ClassCastException if the host is a different activity.
                dismiss();
                ZeelAnalytics.logFbEvent("fb_mobile_content_view");
                ZeelAnalytics.log("Screen Zeelot Booking Signup");
                ((ReviewActivity) getActivity()).startPendingAppointmentActivityWithOrder();
            }
        });

        // Read back as a Serializable. The pricing and its signup_list must be non-null for the
        // list step below.
        NewZeelPricing pricing = (NewZeelPricing) getArguments().getSerializable(PRICING_KEY);

        List<String> signup_list = pricing.signup_list;
        populateInfoListContainer(getActivity(), (ViewGroup) content.findViewById(R.id.signupListContainer), signup_list);

        TextView intro_text = ((TextView) content.findViewById(R.id.intro_text));
        SpannableString spanString = new SpannableString("By creating a membership account, you agree to Calmora's Membership Agreement.");
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override public void onClick(View textView) {
                // Double-brace initialisation: an anonymous Intent subclass adds the agreement
                // address under "url" for WebViewActivity to load.
                startActivity(new Intent(getActivity(), WebViewActivity.class) {{
                    putExtra("url", "https://www.membership.example/app/agreement");
                }});
            }

            @Override public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // The link is drawn in the app's orange with no underline.
                ds.setColor(getResources().getColor(R.color.zeel_orange));
                ds.setUnderlineText(false);
            }
        };
        // The span runs from the possessive name up to the final character, so the link covers "…
        // Membership Agreement" but not the closing period. If the sentence no longer contains
        // that word, indexOf returns -1 and setSpan throws.
        spanString.setSpan(clickableSpan, spanString.toString().indexOf("Calmora's"), spanString.toString().length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        intro_text.setText(spanString);
        // Without LinkMovementMethod, the ClickableSpan would not react to taps.
        intro_text.setMovementMethod(LinkMovementMethod.getInstance());

        return builder.build();
    }

    public static void populateInfoListContainer(Context context, ViewGroup infoListContainer, List<String> pricingHelperList) {
        for (String helperListItem : pricingHelperList) {
            // Inflated with a null parent, so the row gets default layout params from the
            // container's addView.
            View item = LayoutInflater.from(context).inflate(R.layout.monthly_membeship_list_item2, null);
            ((TextView) item.findViewById(R.id.title)).setText("\u2022 " + helperListItem);
            infoListContainer.addView(item);
        }
    }
}
