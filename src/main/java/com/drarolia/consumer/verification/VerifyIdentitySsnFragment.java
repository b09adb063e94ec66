/*
 * Collects a full name, the last four SSN digits, a typed birth date and a gender, and sends them
 * with an address taken from the fragment arguments to an identity-verification request. A
 * TextWatcher on the birth-date field passes each growing edit through formatBirthDate, which
 * inserts slashes and drops impossible parts to build MM/dd/yyyy text. getDateOfBirth later parses
 * that text strictly. On Next, verifyIdentity runs validate, splits the name at the first space,
 * shows a progress bar and calls Api2.verifyIdentity. Success tells the host VerifyActivity to
 * show its next step, an error carrying a prompt opens a dialog, and the handler's onFinished
 * hides the progress bar.
 */
package com.drarolia.consumer.verification;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.drarolia.analytics.ZeelAnalytics;
import com.drarolia.api.Api2;
import com.drarolia.api.ApiHandler;
import com.drarolia.api.Message;
import com.drarolia.api.Response;
import com.drarolia.api.User;
import com.drarolia.api.ZeelPrompt;
import com.drarolia.consumer.R;
import com.drarolia.consumer.data.ZeelAddress;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.LocalDate;

public class VerifyIdentitySsnFragment extends Fragment {

    /**
     * Set in onCreate from the "address" argument and passed unchanged into the verification
     * request.
     */
    private ZeelAddress mAddress;
    private EditText mNameField;
    private EditText mSsn;
    private EditText mBirthDateField;
    private RadioButton mMaleButton;
    private RadioButton mFemaleButton;
    private ProgressBar mProgressBar;
    private Button mNextButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Requires an arguments bundle, because getArguments() is dereferenced directly here.
        mAddress = (ZeelAddress) args.getSerializable("address");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_verify_ssn, container, false);

        mNameField = (EditText) view.findViewById(R.id.name);
        mSsn = (EditText) view.findViewById(R.id.ssn);
        mBirthDateField = (EditText) view.findViewById(R.id.birth_date);
        mMaleButton = (RadioButton) view.findViewById(R.id.radio_male);
        mFemaleButton = (RadioButton) view.findViewById(R.id.radio_female);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        mNextButton = (Button) view.findViewById(R.id.next);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyIdentity();
            }
        });

        mMaleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mMaleButton.setError(null); // clear the gender error, which is shown on the male button
            }
        });

        mFemaleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mMaleButton.setError(null); // clear the gender error, which is shown on the male button
            }
        });

        mBirthDateField.addTextChangedListener(new TextWatcher() {

            // Text as it was before each edit, so afterTextChanged can tell typing from deleting.
            String prevValue;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                prevValue = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only growth is reformatted. Without this, a backspace over an inserted slash
                // would be undone at once: deleting "03/" down to "03" would be turned back into
                // "03/".
                if (s.length() > prevValue.length()) {
                    String oldValue = s.toString();
                    String newValue = formatBirthDate(oldValue);
                    if (!newValue.equals(oldValue)) {
                        // The watcher is detached during setText so the programmatic change does
                        // not run this method again on its own output.
                        mBirthDateField.removeTextChangedListener(this);
                        mBirthDateField.setText(newValue);
                        // Puts the cursor after the rewritten text, so typing continues at the
                        // end.
                        mBirthDateField.setSelection(newValue.length());
                        mBirthDateField.addTextChangedListener(this);
                    }
                }
            }

        });

        User user = User.getUser();
        // The name is prefilled only on first creation, so a restored instance keeps what the user
        // typed.
        if (savedInstanceState == null) {
            mNameField.setText(user.getFullName());
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        ZeelAnalytics.log("Viewed Identity Verification Screen", "Verification Type", "Experian");

        mNameField.requestFocus();


        // SHOW_IMPLICIT asks for the keyboard without forcing it, to go with the focus given to
        // the name field.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mNameField, InputMethodManager.SHOW_IMPLICIT);
    }

    private void verifyIdentity() {
        // validate marks every bad field, and nothing is sent while any field fails.
        if (!validate()) {
            return;
        }

        String fullName = mNameField.getText().toString();
        final String ssn = mSsn.getText().toString();
        // Not null here, since validate rejects a birth date that getDateOfBirth cannot parse.
        LocalDate dob = getDateOfBirth();

        // parse first and last names from full name
        String firstName;
        String lastName;
        // Splits at the first space only. "Mary Ann Smith" gives "Mary" and "Ann Smith", and a
        // single word gives an empty last name.
        int idx = fullName.indexOf(" ");
        if (idx != -1) {
            firstName = fullName.substring(0, idx);
            lastName = fullName.substring(idx+1);
        } else {
            firstName = fullName;
            lastName = "";
        }

        // validate guarantees that one radio button is checked, so false here means female.
        final boolean isMale = mMaleButton.isChecked();

        // The host must be a VerifyActivity. It is captured before the asynchronous call so the
        // callback can use it.
        final VerifyActivity activity = (VerifyActivity) getActivity();
        mProgressBar.setVisibility(View.VISIBLE);

        Api2.verifyIdentity(firstName, lastName, dob, ssn, isMale, mAddress, new ApiHandler(getActivity()) {

            @Override
            public void response(Response response, String raw) {
                ZeelAnalytics.log("Identity Verified", "User Gender", (isMale ? "male" : "female"));
                activity.showNextStep();
            }

            @Override
            public void apiError(Message message, retrofit.client.Response response) {
                // Only errors whose response carries a prompt get the custom dialog. All others go
                // to ApiHandler's default handling.
                if (message.response.prompt != null) {
                    showCustomErrorDialog(message.response.prompt);
                } else {
                    super.apiError(message, response);
                }
            }

            @Override
            public void onFinished() {
                mProgressBar.setVisibility(View.INVISIBLE);
            }

        });
    }

    /**
     * Shows a fixed title and message. "Scan ID" triggers the host activity's back handling, and
     * "Cancel" only dismisses the dialog.
     */
    private void showCustomErrorDialog(ZeelPrompt prompt) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle("Oops...")
                .setMessage("Sorry! The information provided doesn't match the records of our verification partner, Experian. Their records can be out-of-date or incomplete. Tap Scan ID to verify your identity by taking a photo of your state-issued ID instead.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Scan ID", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        VerifyIdentitySsnFragment.this.getActivity().onBackPressed();
                    }
                })
                .show();
    }

    /**
     * Every check runs, without stopping at the first failure, so all errors appear at once. The
     * SSN is checked for length only, which must be exactly 4 characters.
     */
    private boolean validate() {
        boolean valid = true;
        if (mNameField.length() == 0) {
            mNameField.setError("This field is required");
            valid = false;
        }

        if (mSsn.length() == 0) {
            mSsn.setError("This field is required");
            valid = false;
        } else if (mSsn.length() != 4) {
            mSsn.setError("Invalid last four digits of SSN");
            valid = false;
        }

        // An empty field reports "required". Any other text must parse through getDateOfBirth.
        if (mBirthDateField.getText().length() == 0) {
            mBirthDateField.setError("This field is required");
            valid = false;
        } else if (getDateOfBirth() == null) {
            mBirthDateField.setError("Invalid date");
            valid = false;
        }

        if (!mMaleButton.isChecked() && !mFemaleButton.isChecked()) {
            // The gender error sits on the male button, and the checked-change listeners of both
            // buttons clear it.
            mMaleButton.setError("Gender required");
            valid = false;
        }

        return valid;
    }

    private LocalDate getDateOfBirth() {
        try {
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
            // Strict parsing rejects "02/30/1990" instead of rolling it over into March.
            format.setLenient(false);
            String text = mBirthDateField.getText().toString();
            // The year must have all four digits; a shorter one would parse as an ancient year.
            if (text.substring(text.lastIndexOf('/') + 1).length() != 4) {
                return null;
            }
            // Text with no slash, such as "1990", passes the year-length check because lastIndexOf
            // returns -1 and the whole text is taken. It then fails here and yields null.
            Date date = format.parse(text);
            // Converted to a LocalDate using the default time zone.
            return new LocalDate(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Rewrites the current field text for its length: it pads the month, inserts slashes,
     * truncates out-of-range parts and returns "" when a part is not numeric.
     */
    private String formatBirthDate(String text) {
        try {
            switch (text.length()) {
                // "5" becomes "05/" because no month starts with 5. "0" and "1" are kept, since a
                // second digit can still follow.
                case 1:
                    if (Integer.parseInt(text) < 2) {
                        return text;
                    } else {
                        return "0" + text + "/";
                    }
                case 2:
                    // "13" and "00" fall back to their first digit, and a valid month such as "12"
                    // gains a slash: "12/".
                    int month = Integer.parseInt(text);
                    if (month > 12 || month < 1) {
                        return text.substring(0, 1);
                    } else {
                        return text + "/";
                    }
                case 3:
                    // A digit typed straight after the month is separated by a slash: "123"
                    // becomes "12/3".
                    if (text.substring(2, 3).equalsIgnoreCase("/")) {
                        return text;
                    } else {
                        return text.substring(0, 2) + "/" + text.substring(2, 3);
                    }
                case 4:
                    // A doubled slash is dropped: "12//" becomes "12/".
                    if (text.substring(3, 4).equalsIgnoreCase("/")) {
                        return text.substring(0, 3);
                    } else {
                        return text;
                    }
                case 5:
                    // Checks only the range 1 to 31, so "12/31" becomes "12/31/" and "12/45" goes
                    // back to "12/". A day such as February 31 is left for the strict parse.
                    int day = Integer.parseInt(text.substring(3, 5));
                    if (day > 31 || day < 1) {
                        return text.substring(0, 3);
                    } else {
                        return text + "/";
                    }
                case 6:
                    // "12/312" becomes "12/31/2".
                    if (text.substring(5, 6).equalsIgnoreCase("/")) {
                        return text;
                    } else {
                        return text.substring(0, 5) + "/" + text.substring(5, 6);
                    }
                case 7:
                    if (text.substring(6, 7).equalsIgnoreCase("/")) {
                        return text.substring(0, 6);
                    } else {
                        // A first year digit above 2 is taken as the 1900s: "12/31/5" becomes
                        // "12/31/195". A 1 or 2 is left for the user to finish.
                        if (Integer.parseInt(text.substring(6, 7)) > 2) {
                            return text.substring(0, 6) + "19" + text.substring(6);
                        } else {
                            return text;
                        }
                    }
                // Lengths 8 and 9 pass unchanged, and anything longer is cut to 10 characters. The
                // case 10 below is still matched by value, even though it comes after default.
                default:
                    if (text.length() > 10) {
                        return text.substring(0, 10);
                    } else {
                        return text;
                    }
                case 10:
                    // A complete date is parsed strictly. A future date loses its year, so
                    // "12/31/2999" becomes "12/31/", while an impossible date throws and clears
                    // the field.
                    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
                    format.setLenient(false);
                    Date d = format.parse(text);
                    Date now = new Date();
                    if (d.after(now)) {
                        // date that is greater than the current date
                        return text.substring(0, 6);
                    } else {
                        return text;
                    }
            }
        } catch (ParseException e) {
            // Unparsable or non-numeric input returns "". The watcher then writes the empty text,
            // because it differs from what was typed.
            return "";
        } catch (NumberFormatException e) {
            return "";
        }
    }

}
