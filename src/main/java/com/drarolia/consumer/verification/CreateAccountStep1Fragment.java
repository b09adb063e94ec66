/*
 * Runs the first sign-up step. It checks an email and password, sends them through
 * Api2.updatedSignupUpdateUser, marks step one done on the User from User.getUser() and asks the
 * hosting VerifyActivity for the next step. The next button drives createAccount, which calls
 * validate first and shows a progress dialog that onFinished closes. A second button leaves the
 * flow and opens MainActivity with the LOGIN launch extra. When
 * ZeelApplication.TESTING_NEW_SIGNUP_FLOW is set, the fields start filled with a timestamp-based
 * email and a fixed password.
 */
package com.drarolia.consumer.verification;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.common.collect.Maps;
import com.drarolia.api.Api2;
import com.drarolia.api.ApiHandler;
import com.drarolia.api.Message;
import com.drarolia.api.Response;
import com.drarolia.api.User;
import com.drarolia.consumer.MainActivity;
import com.drarolia.consumer.R;
import com.drarolia.consumer.ZeelApplication;
import com.drarolia.consumer.util.CrashlyticsUpdater;

import java.util.Date;
import java.util.Map;

public class CreateAccountStep1Fragment extends Fragment {
    static final int REQUEST_CONTACTS_PERMISSION_CODE = 10001;

    private EditText mEmailField;
    private EditText mPasswordField;
    private Button mNextButton;
    /**
     * Validation errors are shown on these TextInputLayout wrappers rather than on the EditTexts
     * themselves.
     */
    private TextInputLayout mPasswordContainer;
    private TextInputLayout mEmailContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate( R.layout.fragment_create_account_step1, container, false);
        mEmailField = (EditText) view.findViewById(R.id.email);
        mPasswordField = (EditText) view.findViewById(R.id.password);

        mNextButton = (Button) view.findViewById(R.id.next);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                createAccount();
            }
        });

        mPasswordContainer = (TextInputLayout) view.findViewById(R.id.passwordContainer);
        mEmailContainer = (TextInputLayout) view.findViewById(R.id.emailContainer);

        if(ZeelApplication.TESTING_NEW_SIGNUP_FLOW){
            // The current time in milliseconds makes the generated email differ on each run.
            mEmailField.setText(new Date().getTime()+"@fsdfsdf.com");
            mPasswordField.setText("11111111");
        }

        view.findViewById(R.id.alreadyHaveAccountButton)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.putExtra("launchExtra", MainActivity.LaunchExtra.LOGIN);
                        startActivity(intent);
                    }
                });
        return view;
    }

    /**
     * The request body is a plain map. The password goes under both 'password' and 'password1',
     * and 'transaction_terms' is sent as '1'.
     */
    private void createAccount() {
        if (!validate()) return;

        final VerifyActivity activity = (VerifyActivity) getActivity();

        final String email = mEmailField.getText().toString();
        final String password = mPasswordField.getText().toString();
        final ProgressDialog progressDialog = ProgressDialog.show(activity, "Sign Up", "Processing…");

        Map<String, String> p = Maps.newHashMap();
        p.put("email", email);
        p.put("password", password);
        p.put("password1", password);
        p.put("transaction_terms", "1");

        Api2.updatedSignupUpdateUser(p, new ApiHandler(activity) {
            // Sets step1done on the User from User.getUser() before calling showNextStep. The
            // apiError and onApiCallFailure overrides below only pass through to ApiHandler.
            @Override public void response(Response response, String errorMessage) {
                CrashlyticsUpdater.updateCrashlyticsUserIdentifierOnResponse(response);
                User.getUser().step1done = true;
                activity.showNextStep();
            }

            @Override
            public void apiError(Message message, retrofit.client.Response statusCode) {
                super.apiError(message, statusCode);
            }

            @Override
            public void onApiCallFailure(Throwable error) {
                super.onApiCallFailure(error);
            }

            @Override
            public void onFinished() {
                progressDialog.dismiss();
            }
        });
    }
    /**
     * Checks both fields without stopping early and returns true only if both pass. The email must
     * match Patterns.EMAIL_ADDRESS, and the password needs at least 5 characters, so '1234' is
     * rejected with the length message.
     */
    private boolean validate() {
        boolean valid = true;

        Editable email = mEmailField.getText();
        if (email.length() == 0) {
            mEmailContainer.setError("This field is required");
            valid = false;
        }
        else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmailContainer.setError("Invalid email address");
            valid = false;
        }

        Editable password = mPasswordField.getText();

        if (password.length() == 0) {
            mPasswordContainer.setError("This field is required");
            valid = false;
        }
        else if (password.length() < 5) {
            mPasswordContainer.setError("Password must be at least 5 characters");
            valid = false;
        }

        return valid;
    }

}
