/*
 * Collects a full name, the last four SSN digits, a gender and a birth date picked from month, day
 * and year spinners, and sends them with an address from the fragment arguments to an
 * identity-verification request. onCreateView fills the spinners, with years running from
 * START_YEAR up to the year 18 years before today. getDateOfBirth turns the selected positions
 * into a LocalDate, or null when that day does not exist in that month. On Next, verifyIdentity
 * runs validate, splits the name at the first space, shows a progress bar and calls
 * Api2.verifyIdentity. Success advances the host VerifyActivity, and an error carrying a prompt
 * opens a dialog.
 */
package com.drarolia.consumer.verification;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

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

import org.joda.time.IllegalFieldValueException;
import org.joda.time.LocalDate;

public class VerifyIdentitySsnFragmentAlt extends Fragment {

    private ZeelAddress mAddress;
    private EditText mNameField;
    private EditText mSsn;
    /**
     * Header above the date spinners. It carries the date error, because a Spinner has no
     * setError.
     */
    private TextView mDateOfBithField;
    private RadioButton mMaleButton;
    private RadioButton mFemaleButton;
    private ProgressBar mProgressBar;
    private Button mNextButton;
    private Spinner mMonthSpinner;
    private Spinner mDaySpinner;
    private Spinner mYearSpinner;
    /**
     * The year at spinner position 0. getDateOfBirth adds it to the selected position, so the year
     * list must stay ascending from this value.
     */
    final int START_YEAR = 1900;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception while reading the arguments is swallowed, leaving mAddress null for the
        // request.
        try{
            Bundle args = getArguments();
            mAddress = (ZeelAddress) args.getSerializable("address");
        }catch (Exception ignore){}

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_verify_ssn_updated, container, false);

        mNameField = (EditText) view.findViewById(R.id.name);
        mSsn = (EditText) view.findViewById(R.id.ssn);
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

        mDateOfBithField = (TextView) view.findViewById(R.id.dateOfBirthHeader);

        mMonthSpinner = (Spinner) view.findViewById(R.id.monthSpinner);
        // Position i stands for month i + 1, and getDateOfBirth relies on this order.
        String[] monthsArray = new String[] { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" };
        setSpinnerFromArray(mMonthSpinner, monthsArray);

        mDaySpinner = (Spinner)  view.findViewById(R.id.daySpinner);
        // Every month offers days 1 to 31. A combination that does not exist, such as April 31, is
        // caught in getDateOfBirth.
        String[] daysArray = new String[31];
        for (int i = 0; i < daysArray.length; i++) {
            daysArray[i] = ""+ (i+1);
        }
        setSpinnerFromArray(mDaySpinner, daysArray);

        mYearSpinner = (Spinner)  view.findViewById(R.id.yearSpinner);
        // With current year Y, maxAge is Y - 17. The list then holds Y - 1917 entries, from 1900
        // up to Y - 18.
        int maxAge = LocalDate.now().minusYears(18).getYear() + 1;
        String[] yearsArray = new String[maxAge - START_YEAR];
        for (int i = 0; i < yearsArray.length; i++) {yearsArray[i] = "" + (START_YEAR + i);}
        setSpinnerFromArray(mYearSpinner, yearsArray);
        // The middle year starts selected. Month and day default to position 0, so the initial
        // date is January 1 of that year.
        mYearSpinner.setSelection(yearsArray.length / 2);

        User user = User.getUser();
        if (savedInstanceState == null) {
            // The name is prefilled only on first creation, so a restored instance keeps the
            // user's edits.
            mNameField.setText(user.getFullName());
        }

        return view;
    }

    private void setSpinnerFromArray(Spinner inSpinner, String[] inArray){
        // Uses getContext(), so the fragment must be attached when this runs, as it is during
        // onCreateView.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, inArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        inSpinner.setAdapter(spinnerArrayAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();

        ZeelAnalytics.log("Viewed Identity Verification Screen", "Verification Type", "Experian");

        mNameField.requestFocus();


        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT requests the keyboard for the focused name field without forcing it.
        imm.showSoftInput(mNameField, InputMethodManager.SHOW_IMPLICIT);
    }

    private void verifyIdentity() {
        // validate marks every failing field, and no request is sent unless all of them pass.
        if (!validate()) {
            return;
        }

        String fullName = mNameField.getText().toString();
        final String ssn = mSsn.getText().toString();
        // Not null here, since validate has already rejected a day that does not exist in its
        // month.
        LocalDate dob = getDateOfBirth();

        // parse first and last names from full name
        String firstName;
        String lastName;
        // Splits at the first space only. "Mary Ann Smith" gives "Mary" and "Ann Smith", and one
        // word leaves the last name empty.
        int idx = fullName.indexOf(" ");
        if (idx != -1) {
            firstName = fullName.substring(0, idx);
            lastName = fullName.substring(idx+1);
        } else {
            firstName = fullName;
            lastName = "";
        }

        // validate requires one of the two buttons to be checked, so false means female.
        final boolean isMale = mMaleButton.isChecked();

        // The host must be a VerifyActivity. It is captured before the asynchronous call so the
        // success callback can use it.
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
                // A prompt in the error response selects the custom dialog. Other errors fall
                // through to ApiHandler's default handling.
                if (message.response.prompt != null) {
                    showCustomErrorDialog(message.response.prompt);
                } else {
                    super.apiError(message, response);
                }
            }

            @Override
            public void onFinished() {
                // Hides the progress bar that was made visible just before the request.
                mProgressBar.setVisibility(View.INVISIBLE);
            }

        });
    }

    /**
     * Fixed title and message. "Scan ID" triggers the host activity's back handling, and "Cancel"
     * only dismisses the dialog.
     */
    private void showCustomErrorDialog(ZeelPrompt prompt) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle("Oops...")
                .setMessage("Sorry! The information provided doesn't match the records of our verification partner, Experian. Their records can be out-of-date or incomplete. Tap Scan ID to verify your identity by taking a photo of your state-issued ID instead.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Scan ID", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        VerifyIdentitySsnFragmentAlt.this.getActivity().onBackPressed();
                    }
                })
                .show();
    }

    /**
     * Runs every check, without stopping at the first failure, so all errors show together. The
     * SSN is checked for length only, which must be exactly 4.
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

        // The spinners always hold a selection, so there is no "required" case. Only an impossible
        // day and month pair fails.
        if (getDateOfBirth() == null) {
            mDateOfBithField.setError("Invalid date");
            valid = false;
        }

        if (!mMaleButton.isChecked() && !mFemaleButton.isChecked()) {
            // Shown on the male button, and cleared by the listener on either radio button.
            mMaleButton.setError("Gender required");
            valid = false;
        }

        return valid;
    }

    private LocalDate getDateOfBirth() {
        try {
            // Converts positions to fields. Year position 90, month position 3 and day position 30
            // give 1990, 4 and 31, and April 31 throws IllegalFieldValueException.
            LocalDate birthdate = new LocalDate(mYearSpinner.getSelectedItemPosition() + START_YEAR, mMonthSpinner.getSelectedItemPosition() + 1, mDaySpinner.getSelectedItemPosition() + 1);
            return birthdate;
        } catch (IllegalFieldValueException e) {
            return null;
        }
    }

    /**
     * Rewrites typed MM/dd/yyyy text according to its length: it pads the month, inserts slashes,
     * truncates out-of-range parts and returns "" on non-numeric input.
     */
    private String formatBirthDate(String text) {
        try {
            switch (text.length()) {
                case 1:
                    // "5" becomes "05/", and "0" or "1" waits for a second digit.
                    if (Integer.parseInt(text) < 2) {
                        return text;
                    } else {
                        return "0" + text + "/";
                    }
                case 2:
                    int month = Integer.parseInt(text);
                    // "13" and "00" revert to their first digit, and "12" becomes "12/".
                    if (month > 12 || month < 1) {
                        return text.substring(0, 1);
                    } else {
                        return text + "/";
                    }
                case 3:
                    // "123" becomes "12/3", so a slash is inserted when the user skips it.
                    if (text.substring(2, 3).equalsIgnoreCase("/")) {
                        return text;
                    } else {
                        return text.substring(0, 2) + "/" + text.substring(2, 3);
                    }
                case 4:
                    // "12//" becomes "12/", dropping the extra slash.
                    if (text.substring(3, 4).equalsIgnoreCase("/")) {
                        return text.substring(0, 3);
                    } else {
                        return text;
                    }
                case 5:
                    // Only the range 1 to 31 is checked: "12/45" goes back to "12/", and "12/31"
                    // becomes "12/31/".
                    int day = Integer.parseInt(text.substring(3, 5));
                    if (day > 31 || day < 1) {
                        return text.substring(0, 3);
                    } else {
                        return text + "/";
                    }
                case 6:
                    if (text.substring(5, 6).equalsIgnoreCase("/")) {
                        return text;
                    } else {
                        return text.substring(0, 5) + "/" + text.substring(5, 6);
                    }
                case 7:
                    if (text.substring(6, 7).equalsIgnoreCase("/")) {
                        return text.substring(0, 6);
                    } else {
                        // A first year digit above 2 is read as the 1900s: "12/31/5" becomes
                        // "12/31/195".
                        if (Integer.parseInt(text.substring(6, 7)) > 2) {
                            return text.substring(0, 6) + "19" + text.substring(6);
                        } else {
                            return text;
                        }
                    }
                // Lengths 8 and 9 pass unchanged, and longer text is cut to 10 characters. Case 10
                // is still matched by value even though it follows default.
                default:
                    if (text.length() > 10) {
                        return text.substring(0, 10);
                    } else {
                        return text;
                    }
                case 10:
                    // A full date is parsed strictly. A future date loses its year, so
                    // "12/31/2999" becomes "12/31/", and an impossible date throws.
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
            // A parse failure or a non-numeric part yields "", which clears the text.
            return "";
        } catch (NumberFormatException e) {
            return "";
        }
    }

}
