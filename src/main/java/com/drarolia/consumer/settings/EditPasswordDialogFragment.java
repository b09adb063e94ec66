/*
 * Shows a title-less dialog with current, new and confirm password fields and Cancel and Save
 * buttons. Save first validates locally, then sends all three values to Api.changePassword with
 * the progress bar visible; a successful response dismisses the dialog and onFinished hides the
 * bar. The keyboard is asked to appear once the dialog window exists.
 */
package com.drarolia.consumer.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.drarolia.api.Api;
import com.drarolia.api.ApiHandler;
import com.drarolia.api.Response;
import com.drarolia.consumer.R;

public class EditPasswordDialogFragment extends DialogFragment {
    private TextView mCurrent;
    private TextView mNewPassword;
    private TextView mConfirmPassword;
    private ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_edit_password, container, false);
        mCurrent = (TextView) v.findViewById(R.id.current_password);
        mNewPassword = (TextView) v.findViewById(R.id.new_password);
        mConfirmPassword = (TextView) v.findViewById(R.id.confirm_password);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar);

        Button cancel = (Button) v.findViewById(R.id.cancel);
        Button save = (Button) v.findViewById(R.id.save);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNewPassword();
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog is created before onActivityCreated, so getDialog() is available here;
        // SOFT_INPUT_STATE_VISIBLE asks for the keyboard to open along with the dialog.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void saveNewPassword() {
        if (!validate()) {
            return;
        }
        String current = mCurrent.getText().toString();
        String newPassword = mNewPassword.getText().toString();
        String confirmPassword = mConfirmPassword.getText().toString();

        mProgressBar.setVisibility(View.VISIBLE);

        // Save stays enabled while this request runs, unlike on the card and person screens.
        Api.changePassword(current, newPassword, confirmPassword, new ApiHandler(getActivity()) {
            @Override
            public void response(Response response, String message) {
                // dismissAllowingStateLoss is used because the response can arrive after the host
                // has saved its state, where plain dismiss() would throw.
                dismissAllowingStateLoss();
            }

            @Override
            public void onFinished() {
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    private boolean validate() {
        boolean valid = true;
        // Because &= runs every call, all empty fields are flagged at once. Length is checked only
        // when none is empty, so a field never gets both errors in one pass.
        valid &= ensureNotEmpty(mCurrent);
        valid &= ensureNotEmpty(mNewPassword);
        valid &= ensureNotEmpty(mConfirmPassword);
        if (valid) {
            valid &= ensureMinLength(mCurrent, 5);
            valid &= ensureMinLength(mNewPassword, 5);
            valid &= ensureMinLength(mConfirmPassword, 5);
        }
        return valid;
    }

    private boolean ensureNotEmpty(TextView tv) {
        if (tv.getText().length() == 0) {
            tv.setError("Required");
            return false;
        }
        return true;
    }

    /**
     * Fails for text shorter than length: with 5, "abcd" fails and "abcde" passes.
     */
    private boolean ensureMinLength(TextView tv, int length) {
        if (tv.getText().length() < length) {
            tv.setError("Password must be at least 5 characters");
            return false;
        }
        return true;
    }
}
