/*
 * Shows the user's mobile number and a code field, sends the entered code to the server, and once
 * the code is accepted starts an identity check whose result moves the hosting VerifyActivity on
 * to its next step. The resend link and the change-number view share one dialog, which either
 * resends the code or updates the number depending on whether the edited text still equals
 * currentPhone. The code field, next button, button layout and progress bar are static fields set
 * in onCreateView, so the static identity-check method depends on a view having been created
 * first. While the code is checked a modal progress dialog is shown; while the identity check
 * runs, the inputs are disabled and the progress bar is shown.
 */
package com.drarolia.consumer.verification;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.common.base.Joiner;
import com.drarolia.analytics.ZeelAnalytics;
import com.drarolia.api.Api;
import com.drarolia.api.Api2;
import com.drarolia.api.ApiHandler;
import com.drarolia.api.Message;
import com.drarolia.api.Response;
import com.drarolia.api.User;
import com.drarolia.consumer.R;
import com.drarolia.consumer.ReenterEmailDialog;

public class VerifyPhoneFragment extends Fragment {

    /**
     * Static, so it is shared across instances; it is assigned in onCreateView and read by the
     * static identity-check method.
     */
    private static EditText mCodeField;
    private static Button mNextButton;
    private TextView mResendCode;
    /**
     * Number currently on screen; the resend dialog compares its edited text against this value to
     * choose between resending and updating.
     */
    private String currentPhone;
    private static View mButtonsLayout;
    private static View mProgressBar;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_verify_phone, container, false);

        mCodeField = (EditText) rootView.findViewById(R.id.verification_code);
        mNextButton = (Button) rootView.findViewById(R.id.next);
        mResendCode = (TextView) rootView.findViewById(R.id.resend_code);
        mButtonsLayout = rootView.findViewById(R.id.buttonsLayout);
        mProgressBar = rootView.findViewById(R.id.progressBar);

        currentPhone = User.getUser().mobile;
        // A placeholder is shown when the user has no mobile number on file.
        if (currentPhone == null) currentPhone = "###-###-####";
        final TextView phoneTextView = (TextView) rootView.findViewById(R.id.confirm_phone_number);
        phoneTextView.setText(currentPhone);

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyPhone();
            }
        });

        // One listener serves both the resend link and the change-number view, so both open the
        // same dialog.
        View.OnClickListener resendClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText phoneInput = new EditText(getContext());
                phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
                // Prefilling the current number means that leaving the text untouched takes the
                // resend path.
                phoneInput.setText(currentPhone);

                new AlertDialog.Builder(getContext())
                        .setTitle("Resend Confirmation Code")
                        .setMessage("We'll resend a verification code to this number")
                        .setView(phoneInput)
                        .setPositiveButton("Resend", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final String number = phoneInput.getText().toString();

                                //If phone number hasn't changed, just resend mobile verification
                                if (number.equals(currentPhone)) {
                                    // The handler body is empty, so a successful resend changes
                                    // nothing on screen.
                                    Api.sendMobileVerification(new ApiHandler(getContext()) {
                                        @Override
                                        public void response(Response response, String payload) {

                                        }
                                    });
                                }
                                //If they changed the phone number, update it
                                else {
                                    Api.updateMobileNumber(number, new ApiHandler(getContext()) {
                                        @Override
                                        public void response(Response response, String payload) {
                                            // The label and currentPhone change only in the
                                            // response callback, so a later resend compares
                                            // against the number the server accepted.
                                            phoneTextView.setText(number);
                                            currentPhone = number;
                                        }
                                    });
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        };
        mResendCode.setOnClickListener(resendClickListener);
        rootView.findViewById(R.id.change_phone_number).setOnClickListener(resendClickListener);

        SpannableString content = new SpannableString("RESEND MY CODE");
        // Underline and bold each cover the whole text, from 0 to its length.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        content.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length(), 0);
        mResendCode.setText(content);
        mCodeField.requestFocus();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        ZeelAnalytics.log("Viewed Mobile Phone Verification Screen");
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asks for the keyboard on the code field each time the fragment starts.
        imm.showSoftInput(mCodeField, 0);
    }

    /**
     * Validates first, then shows a modal dialog and sends the code; the response hides the
     * keyboard and chains the identity check, and onFinished closes the dialog. The cast requires
     * the host activity to be a VerifyActivity.
     */
    private void verifyPhone() {
        if (!validate())
            return;
        final VerifyActivity activity = (VerifyActivity) getActivity();
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        String code = mCodeField.getText().toString();
        final ProgressDialog progressDialog = ProgressDialog.show(activity, "Confirm Phone", "Processing…");
        Api2.validateMobile(code, new ApiHandler(getActivity()) {
            @Override
            public void response(final Response response, String payload) {
                imm.hideSoftInputFromWindow(mCodeField.getWindowToken(), 0);
                // The identity check starts only from the response callback, so it runs only after
                // the server has answered the code check.
                verifyIdentityWithEmailageFromActivity(activity);
            }

            @Override
            public void onFinished() {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Disables the code field and next button and shows the progress bar for the length of the
     * request; onFinished undoes all three whatever the outcome.
     */
    public static void verifyIdentityWithEmailageFromActivity(final VerifyActivity activity) {
        mCodeField.setEnabled(false);
        mNextButton.setEnabled(false);
        mProgressBar.setVisibility(View.VISIBLE);

        Api2.verifyIdentityWithEmailage(new ApiHandler(activity) {
            @Override
            public void response(Response response, String payload) {
                // On success the identity steps are removed before advancing, so showNextStep no
                // longer sees them.
                activity.removeIdentityVerificationSteps();
                activity.showNextStep();
            }

            @Override
            public void apiError(Message msg, retrofit.client.Response retro) {
                // The error keys are joined with spaces and searched as one string; this test runs
                // first, so a bad-email key shows the re-entry dialog and keeps the user here even
                // if the values would also match a later test.
                if (Joiner.on(" ").join(msg.errors.keySet()).contains("bad_email")) {
                    new ReenterEmailDialog().show(activity.getFragmentManager(), "");
                    return;
                }

                //If the errors mention jumio, move them on to the next step.
                if (Joiner.on(" ").join(msg.errors.values()).toLowerCase().contains("jumio")) {
                    activity.showNextStep();
                    return;
                }

                //If emailage failed, remember it and move them on to the next step
                if (Joiner.on(" ").join(msg.errors.values()).toLowerCase().contains("failed to verify identity")) {
                    User.getUser().failedToVerifyIdentityForEmailage = true;
                    User.getUser().save();
                    activity.showNextStep();
                    return;
                }

                // Any other error falls back to the handler's default error handling.
                super.apiError(msg, retro);
            }

            @Override
            public void onFinished() {
                // The parent's cleanup runs before the controls are re-enabled.
                super.onFinished();
                mCodeField.setEnabled(true);
                mNextButton.setEnabled(true);
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Only the length is checked: "123" fails and puts an error on the field, while "1234" or any
     * longer text passes, whatever its characters.
     */
    private boolean validate() {
        boolean valid = true;
        if (mCodeField.getText().length() < 4) {
            valid = false;
            mCodeField.setError("Invalid verification code");
        }

        return valid;
    }
}
