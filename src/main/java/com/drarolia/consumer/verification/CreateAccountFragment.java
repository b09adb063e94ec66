/*
 * Collects name, phone, email, ZIP and password on one form and signs the user up with them in a
 * single request. Tapping the next button runs createAccount. It stops if validate finds a bad
 * field; otherwise it copies all six fields, shows a blocking progress dialog and passes the
 * values to Api2.signupUser. When the request answers, the hosting VerifyActivity receives the ZIP
 * and is told to move to its next step, and onFinished closes the dialog.
 */
package com.drarolia.consumer.verification;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.drarolia.api.Api2;
import com.drarolia.api.ApiHandler;
import com.drarolia.api.Response;
import com.drarolia.consumer.R;
import com.drarolia.consumer.util.CrashlyticsUpdater;

public class CreateAccountFragment extends Fragment {

    private EditText mEmailField;
    private EditText mFirstNameField;
    private EditText mLastNameField;
    private EditText mPhoneField;
    private EditText mPasswordField;
    private Button mNextButton;
    private EditText mZip;

    /**
     * Inflates the layout and binds every field. The fields must be bound here before
     * createAccount or validate can read them.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate( R.layout.fragment_create_account, container, false);
        mFirstNameField = (EditText) view.findViewById(R.id.first_name);
        mLastNameField = (EditText) view.findViewById(R.id.last_name);
        mPhoneField = (EditText) view.findViewById(R.id.phone);
        mEmailField = (EditText) view.findViewById(R.id.email);
        mZip = (EditText) view.findViewById(R.id.zip);
        mPasswordField = (EditText) view.findViewById(R.id.password);

        mNextButton = (Button) view.findViewById(R.id.next);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                createAccount();
            }
        });

        return view;
    }

    /**
     * The host must be a VerifyActivity, or the cast below throws. Field text is copied into final
     * locals so that the callback can still use the ZIP after the request returns.
     */
    private void createAccount() {
        if (!validate()) return;

        final VerifyActivity activity = (VerifyActivity) getActivity();

        final String fname = mFirstNameField.getText().toString();
        final String lname = mLastNameField.getText().toString();
        final String email = mEmailField.getText().toString();
        final String phone = mPhoneField.getText().toString();
        final String password = mPasswordField.getText().toString();
        final String zip = mZip.getText().toString();

        final ProgressDialog progressDialog = ProgressDialog.show(activity, "Sign Up", "Processing…");


        // The ZIP typed here is handed to the activity in response, before showNextStep, and
        // onFinished dismisses the dialog opened above.
        Api2.signupUser(fname, lname, email, phone, zip, password, new ApiHandler(activity) {
            @Override
            public void response(Response resp, String errorMessage) {
                CrashlyticsUpdater.updateCrashlyticsUserIdentifierOnResponse(resp);

                activity.setAddressWithZip(zip);
                activity.showNextStep();
            }

            @Override
            public void onFinished() {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Runs every check without stopping at the first failure, so each bad field shows its own
     * error at once, and returns true only when none failed. An empty email gets the required
     * message, and only non-empty text is matched against Patterns.EMAIL_ADDRESS. The password
     * needs at least 5 characters and the ZIP exactly 5, so a 4-character ZIP shows 'Invalid ZIP'
     * while an empty one shows the required message.
     */
    private boolean validate() {
        boolean valid = true;

        if (mFirstNameField.getText().length() == 0) {
            mFirstNameField.setError("This field is required");
            valid = false;
        }

        if (mLastNameField.getText().length() == 0) {
            mLastNameField.setError("This field is required");
            valid = false;
        }

        if (mPhoneField.getText().length() == 0) {
            mPhoneField.setError("This field is required");
            valid = false;
        }

        Editable email = mEmailField.getText();
        if (email.length() == 0) {
            mEmailField.setError("This field is required");
            valid = false;
        }
        else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmailField.setError("Invalid email address");
            valid = false;
        }

        Editable password = mPasswordField.getText();

        if (password.length() == 0) {
            mPasswordField.setError("This field is required");
            valid = false;
        }
        else if (password.length() < 5) {
            mPasswordField.setError("Password must be at least 5 characters");
            valid = false;
        }

        if (mZip.length() == 0) {
            mZip.setError("This field is required");
            valid = false;
        }
        else if (mZip.length() != 5) {
            mZip.setError("Invalid ZIP");
            valid = false;
        }

        return valid;
    }

}
