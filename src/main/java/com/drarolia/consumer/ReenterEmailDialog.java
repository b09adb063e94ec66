/*
 * Shows a dialog, prefilled with the current user's email, that sends an edited email to the
 * server through Api2.updatedSignupUpdateUser and then restarts emailage identity verification in
 * the host screen. Tapping continue locks the field and button and shows a progress bar. The
 * ApiHandler callbacks dismiss the dialog on a response and undo the lock in onFinished. The
 * follow-up step is chosen by the host activity's type.
 */
package com.drarolia.consumer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.common.collect.Maps;
import com.drarolia.api.Api2;
import com.drarolia.api.ApiHandler;
import com.drarolia.api.Message;
import com.drarolia.api.Response;
import com.drarolia.api.User;
import com.drarolia.consumer.verification.VerifyActivity;
import com.drarolia.consumer.verification.VerifyPhoneFragment;

import java.util.Map;

public class ReenterEmailDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated with a null parent because the AlertDialog builder, not a container, hosts this
        // view; it is handed over in setView below.
        ViewGroup view = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.dialog_reenter_email, null);
        final View progressBar = view.findViewById(R.id.progressBar);
        final Button continueBtn = (Button) view.findViewById(R.id.continuebtn);
        final EditText emailField = (EditText) view.findViewById(R.id.emailField);
        emailField.setText(User.getUser().email);
        continueBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The update carries only the email key, read from the field at the moment of the
                // tap rather than the prefilled value.
                Map<String, String> userInfo = Maps.newHashMap();
                userInfo.put("email", emailField.getText().toString());
                emailField.setEnabled(false);
                continueBtn.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                Api2.updatedSignupUpdateUser(userInfo, new ApiHandler(getActivity()) {
                    @Override
                    public void response(Response response, String responseString) {
                        // Dismissed first; a host that is neither VerifyActivity nor
                        // ReviewActivity gets only the dismissal and no verification step.
                        dismiss();
                        if (getActivity() instanceof VerifyActivity) {
                            VerifyPhoneFragment.verifyIdentityWithEmailageFromActivity((VerifyActivity)getActivity());
                        }
                        if (getActivity() instanceof ReviewActivity) {
                            ((ReviewActivity) getActivity()).verifyIdentityWithEmailage();
                        }
                    }

                    @Override
                    public void apiError(Message message, retrofit.client.Response rawResponse) {
                        super.apiError(message, rawResponse);
                    }

                    @Override
                    public void onApiCallFailure(Throwable error) {
                        super.onApiCallFailure(error);
                    }

                    @Override
                    public void onFinished() {
                        super.onFinished();
                        // Re-enables the controls disabled in onClick and hides the progress bar,
                        // so another attempt is possible while the dialog is still showing.
                        emailField.setEnabled(true);
                        continueBtn.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        });
        builder.setView(view);
        return builder.create();
    }
}
