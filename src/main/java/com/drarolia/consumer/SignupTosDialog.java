/*
 * Shows the signup intro dialog, whose text holds two tappable links to the terms of use and the
 * privacy policy, each opened in WebViewActivity. The verify button dismisses the dialog and has
 * the host activity start VerifyActivity with only the ACCOUNT1 step. The links are marked by
 * fixed character offsets into the intro sentence, so editing that text means recomputing them.
 */
package com.drarolia.consumer;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.drarolia.consumer.verification.VerificationStep;
import com.drarolia.consumer.verification.VerifyActivity;
import com.drarolia.consumer.membership.WebViewActivity;

public class SignupTosDialog extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run here in onCreate, before the dialog is created, for the AppCompat
        // light dialog theme to apply.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_signup, container, true);
        TextView textView = (TextView) v.findViewById(R.id.intro_text);
        // LinkMovementMethod makes the ClickableSpan ranges respond to taps; without it the links
        // would render but do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        Button verifyButton = (Button) v.findViewById(R.id.button_verify);
        verifyButton.setText("Get Started");
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        textView.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableString loginText = new SpannableString(
                "We need a few pieces of information to continue. By creating a Sola account, you agree to Sola's Terms of Use and Privacy Policy.");
        loginText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The anonymous Intent subclass adds the url extra in its instance initializer.
                startActivity(new Intent(getActivity(), WebViewActivity.class) {{
                    putExtra("url", "https://www.sola.example/app/view/terms-of-use");
                }});
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Drawn in the app's orange with no underline instead of the default link look.
                ds.setColor(getResources().getColor(R.color.zeel_orange));
                ds.setUnderlineText(false);
            }
        }, 97, 110, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        loginText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(new Intent(getActivity(), WebViewActivity.class) {{
                    putExtra("url", "https://www.sola.example/view/privacy-policy");
                }});
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.zeel_orange));
                ds.setUnderlineText(false);
            }
        }, 114, 128, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(loginText);
        // Replaces the dismiss-only listener set earlier on the same button, so a tap dismisses
        // and then launches verification.
        v.findViewById(R.id.button_verify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Intent intent = new Intent(getActivity(), VerifyActivity.class);
                intent.putExtra("steps", new String[]{ VerificationStep.ACCOUNT1.name() });
                // Started through the activity with request code 1000, so the result goes to the
                // host rather than to this dismissed fragment.
                getActivity().startActivityForResult(intent, 1000);
            }
        });
        return v;
    }
}
