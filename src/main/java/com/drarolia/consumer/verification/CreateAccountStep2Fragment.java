/*
 * Runs the second sign-up step. It collects first and last name, phone, ZIP, birth date and
 * gender, validates them and sends them through Api2.updatedSignupUpdateUser, then marks step two
 * done and asks VerifyActivity for the next step. The chosen gender lives in genderSelectionValue,
 * which the two gender buttons set and which setGenderButtons, validate and createAccount read. A
 * TextWatcher passes the birth date text to formatBirthDate as the user types. getDateOfBirth
 * parses the finished MM/dd/yyyy text for both validation and the request. Fields already known on
 * the User are filled in and locked by prefillExistingValues.
 */
package com.drarolia.consumer.verification;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.drarolia.api.Api2;
import com.drarolia.api.ApiHandler;
import com.drarolia.api.Response;
import com.drarolia.api.User;
import com.drarolia.consumer.R;
import com.drarolia.consumer.ZeelApplication;
import com.drarolia.consumer.util.CrashlyticsUpdater;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.joda.time.LocalDate;

public class CreateAccountStep2Fragment extends Fragment {
    static final int REQUEST_CONTACTS_PERMISSION_CODE = 10001;
    final int START_YEAR = 1900;
    private EditText mFirstNameField;
    private EditText mLastNameField;
    private EditText mPhoneField;
    private EditText mZip;
    private Button mNextButton;
    private EditText mBirthDateField;
    private View buttonMale;
    private View buttonFemale;
    /**
     * -1 means no gender is chosen, 0 the male button and 1 the female button. validate rejects
     * -1, and createAccount sends 0 as 'm' and any other value as 'f'.
     */
    private int genderSelectionValue = -1;
    /**
     * TextView that carries the missing-gender error; tapping either gender button clears it.
     */
    private TextView genderValidationErrorField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate( R.layout.fragment_create_account_step2, container, false);
        mFirstNameField = (EditText) view.findViewById(R.id.first_name);
        mLastNameField = (EditText) view.findViewById(R.id.last_name);
        mPhoneField = (EditText) view.findViewById(R.id.phone);
        mZip = (EditText) view.findViewById(R.id.zip);

        mNextButton = (Button) view.findViewById(R.id.next);
        mBirthDateField = (EditText) view.findViewById(R.id.birth_date);
        buttonMale = view.findViewById(R.id.buttonMale);
        buttonFemale = view.findViewById(R.id.buttonFemale);
        buttonMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                genderSelectionValue = 0;
                setGenderButtons();
                genderValidationErrorField.setError(null);
            }
        });

        buttonFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                genderSelectionValue = 1;
                setGenderButtons();
                genderValidationErrorField.setError(null);
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                createAccount();
            }
        });

        mBirthDateField.addTextChangedListener(new TextWatcher() {
            // Text before the current edit, captured in beforeTextChanged and compared by length
            // in afterTextChanged.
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
                // Reformats only when the text grew, so deleting characters never calls
                // formatBirthDate and the user can back out past an auto-inserted slash.
                if(s.length()>prevValue.length()) {
                    String newValue = s.toString();
                    String processedValue = formatBirthDate(newValue);
                    if (!processedValue.equals(newValue)) {
                        // The watcher is removed around setText because setting the text would
                        // otherwise fire afterTextChanged on this same watcher again. The cursor
                        // is then moved to the end of the new text.
                        mBirthDateField.removeTextChangedListener(this);
                        mBirthDateField.setText(processedValue);
                        mBirthDateField.setSelection(processedValue.length());
                        mBirthDateField.addTextChangedListener(this);
                    }
                }
            }
        });

        mFirstNameField.requestFocus();

        genderValidationErrorField = (TextView) view.findViewById(R.id.genderValidationErrorField);
        setGenderButtons();

        if(ZeelApplication.TESTING_NEW_SIGNUP_FLOW){
            setTestVals();
        }

        // Runs after the test values, so non-empty values from the User overwrite them.
        prefillExistingValues();

        return view;
    }

    /**
     * Copies each non-empty first name, last name, mobile and ZIP from User.getUser() into its
     * field and disables that field. Null or empty values leave the field editable. The soft
     * keyboard is then hidden, and any exception thrown while doing so is ignored.
     */
    private void prefillExistingValues() {
        User user = User.getUser();
        if(user!=null){
            if(!Strings.isNullOrEmpty(user.fname)){
                mFirstNameField.setText(user.fname);
                mFirstNameField.setEnabled(false);
            }
            if(!Strings.isNullOrEmpty(user.lname)){
                mLastNameField.setText(user.lname);
                mLastNameField.setEnabled(false);
            }
            if(!Strings.isNullOrEmpty(user.mobile)){
                mPhoneField.setText(user.mobile);
                mPhoneField.setEnabled(false);
            }
            if(!Strings.isNullOrEmpty(user.zip)){
                mZip.setText(user.zip);
                mZip.setEnabled(false);
            }

            //hide keyboard
            try {
                getActivity().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Fills the form with fixed values and a phone number whose last digits come from the
     * TEST_PHONE preference. That value starts at 1330 and is raised by one on each call, so
     * consecutive runs end in 1330, 1331 and so on. commit writes the new value before returning.
     */
    void setTestVals() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        mFirstNameField.setText("495834095");
        mLastNameField.setText("495834095");
        mZip.setText("93003");
        int phoneTestVal = prefs.getInt("TEST_PHONE", 1330);
        mPhoneField.setText("805655"+phoneTestVal);
        prefs.edit().putInt("TEST_PHONE", phoneTestVal+1).commit();
        mBirthDateField.setText("07/07/1970");
        buttonMale.callOnClick();
    }

    /**
     * Returns the birth date as a LocalDate, or null when the text is not a complete, real
     * MM/dd/yyyy date. Lenient parsing is off, so a day that does not exist in its month, such as
     * 02/30, throws ParseException and yields null.
     */
    private LocalDate getDateOfBirth(){
        try{
            String text = mBirthDateField.getText().toString();
            // The year must have all four digits; a shorter one would parse as an ancient year.
            if (text.substring(text.lastIndexOf('/') + 1).length() != 4) {
                return null;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            sdf.setLenient(false);
            Date date = sdf
                    .parse(mBirthDateField.getText()
                            .toString());

            LocalDate ld = new LocalDate(date);
            return ld;
        } catch(ParseException e){

        }

        return null;
    }

    /**
     * Reshapes the text after each keystroke that lengthens the field. The switch on length
     * decides what to insert or trim so the text follows MM/dd/yyyy. A non-digit where a number is
     * parsed, or an unparseable full date, returns an empty string, which the watcher then sets,
     * clearing the field.
     */
    private String formatBirthDate(String date){
        try {
            switch (date.length()) {
                // A single month digit from 2 to 9 becomes '0N/', so '7' turns into '07/'. 0 and 1
                // are left alone because a second digit may follow.
                case 1:
                    int dateDigit = Integer
                            .parseInt(date);

                    // Checking if month day is more than 1
                    if (dateDigit < 2) {
                    } else {
                        // Adding 0 before number when it has only 1 single digit
                        date = "0" + date
                                + "/";
                    }

                    break;
                // Two digits from 01 to 12 get a slash appended, so '11' becomes '11/'. Any other
                // value, such as '13' or '00', loses its last digit.
                case 2:
                    /**
                     * Adding "/" with after date or
                     * month
                     */
                    int dateDigit1 = Integer
                            .parseInt(date);

                    if (dateDigit1 <= 12 && dateDigit1 >= 1) {
                        date = date + "/";
                    } else {
                        date = date.substring(0, 1);
                    }
                    break;
                // If the third character is a digit rather than a slash, a slash is inserted
                // before it, so '123' becomes '12/3'.
                case 3:
                    boolean slashLeftOut = !date.substring(2, 3).equalsIgnoreCase("/");
                    if(slashLeftOut) {
                        date = date.substring(0, 2) + "/" + date.substring(2, 3);
                    }
                    break;
                // A slash typed right after the automatic one is dropped, so '12//' goes back to
                // '12/'.
                case 4:
                    boolean slashDoubled = date.substring(3, 4).equalsIgnoreCase("/");
                    if(slashDoubled) {
                        date = date.substring(0, 3);
                    }
                    break;
                // Characters 4 and 5 are the day. A day from 1 to 31 gets a slash, so '12/05'
                // becomes '12/05/', while '12/45' is cut back to '12/'. The day is not checked
                // against its month here; getDateOfBirth does that.
                case 5:
                    int dateDigit2 = Integer
                            .parseInt(date.substring(3, 5));

                    if (dateDigit2 <= 31 && dateDigit2 >= 1) {
                        date = date + "/";
                    } else {
                        date = date.substring(0, 3);
                    }
                    break;
                case 6:
                    boolean slashLeftOut3 = !date.substring(5, 6).equalsIgnoreCase("/");
                    if(slashLeftOut3) {
                        date = date.substring(0, 5) + "/" + date.substring(5, 6);
                    }
                    break;

                // Handles the first year character. A doubled slash is removed, and a digit from 3
                // to 9 gets '19' put in front, so '12/05/8' becomes '12/05/198'; 0, 1 and 2 are
                // kept as typed.
                case 7:
                    boolean slashDoubled2 = date.substring(6, 7).equalsIgnoreCase("/");
                    if(slashDoubled2){
                        date = date.substring(0, 6);
                    }
                    else {
                        // a leading year digit above 2 is taken as 19xx
                        boolean dateIs9800sCutOff = Integer.parseInt(date.substring(6, 7)) > 2;
                        if (dateIs9800sCutOff) {
                            date = date.substring(0, 6) + "19" + date.substring(6);
                        }
                    }
                    break;
                // A full date later than now is cut back to its month, day and trailing slash, so
                // the year has to be typed again.
                case 10:
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                    sdf.setLenient(false);
                    Date date1 = sdf.parse(date);
                    if(date1.after(new Date())){
                        date = date.substring(0, 6);
                    }
                    break;
                // Lengths 8 and 9 pass through unchanged. Anything over 10 characters, such as
                // pasted text, is cut to its first 10.
                default:
                    if (date.length() > 10) {
                        date = date.substring(0, 10);
                    }
                    break;
            }
            return date;
        } catch (ParseException | NumberFormatException e) {
            return "";
        }
    }


    private void setSpinnerFromArray(Spinner spinner, String[] arr){
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, arr);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Resets both buttons to the unselected background, then highlights only the chosen one.
     * Labels are white on the selected button and black otherwise, so -1 shows both as unselected.
     */
    private void setGenderButtons(){
        buttonMale .setBackgroundResource(R.drawable.gender_selection_unselected_background);
        buttonFemale .setBackgroundResource(R.drawable.gender_selection_unselected_background);

        if(genderSelectionValue == 0){
            buttonMale.setBackgroundResource(R.drawable.background_round_button);
        }
        else if(genderSelectionValue == 1){
            buttonFemale.setBackgroundResource(R.drawable.background_round_button);
        }

        ((TextView)buttonFemale.findViewById(R.id.fLabel)).setTextColor(genderSelectionValue == 1 ? Color.WHITE : Color.BLACK);
        ((TextView)buttonMale.findViewById(R.id.mLabel)).setTextColor(genderSelectionValue == 0 ? Color.WHITE : Color.BLACK);
    }

    /**
     * Runs only after validate passes, which guarantees getDateOfBirth returns a date here. The
     * day, month and year are sent as separate fields, with the month numbered 1 to 12 by
     * LocalDate.
     */
    private void createAccount() {
        if (!validate()) return;

        final VerifyActivity activity = (VerifyActivity) getActivity();


        Map<String, String> p = Maps.newHashMap();
        p.put("fname", mFirstNameField.getText().toString());
        p.put("lname", mLastNameField.getText().toString());
        p.put("mobile", mPhoneField.getText().toString());
        p.put("zip", mZip.getText().toString());
        p.put("birthdate_day", getDateOfBirth().dayOfMonth().get()+"");
        p.put("birthdate_month", getDateOfBirth().monthOfYear().get()+"");
        p.put("birthdate_year", getDateOfBirth().year().get()+"");
        p.put("sex", genderSelectionValue == 0 ? "m" : "f");
        p.put("table_massage_flow", "1");

        final ProgressDialog progressDialog = ProgressDialog.show(activity, "Sign Up", "Processing…");

        // On a response, step2done is set on the User from User.getUser() before showNextStep, and
        // onFinished dismisses the dialog shown above.
        Api2.updatedSignupUpdateUser(p, new ApiHandler(activity) {
            @Override public void response(Response response, String errorMessage) {
                CrashlyticsUpdater.updateCrashlyticsUserIdentifierOnResponse(response);
                User.getUser().step2done = true;
                activity.showNextStep();
            }

            @Override public void onFinished() {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * With the testing flag on, every resume overwrites the form with fixed values and selects the
     * female button. This happens after onCreateView's own test values and prefill.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(ZeelApplication.TESTING_NEW_SIGNUP_FLOW) {
            mFirstNameField.setText(",,,");
            mLastNameField.setText(",,,");
            mZip.setText("93003");
            mBirthDateField.setText("07/01/1933");
            mPhoneField.setText("805652");
            buttonFemale.callOnClick();
        }
    }

    private boolean validate() {
        boolean valid = true;

        if(genderSelectionValue == -1){

            genderValidationErrorField.setError("This field is required");
            valid = false;
        }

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

        // A ZIP of any length other than 5, such as '9300', gets 'Invalid ZIP'.
        if (mZip.length() == 0) {
            mZip.setError("This field is required");
            valid = false;
        }
        else {
            if (mZip.length() != 5) {
                mZip.setError("Invalid ZIP");
                valid = false;
            }
        }

        LocalDate dateOfBirth = getDateOfBirth();

        if(dateOfBirth == null){
            mBirthDateField.setError("Invalid Date");
            valid = false;
        }
        else{
            LocalDate now = LocalDate.now();
            // age is the plain difference of years, so the condition also rejects an 18-year
            // difference when this year's birthday has not come yet. For example, with a
            // difference of 18, a birth month of 6 and a current month of 3, the user is rejected.
            // When the months are equal, the days are compared.
            int age = LocalDate.now().getYear()-dateOfBirth.getYear();

            if(age < 18 || (age == 18 && (dateOfBirth.getMonthOfYear() > now.getMonthOfYear() || (dateOfBirth.getMonthOfYear() == now.getMonthOfYear() && dateOfBirth.getDayOfMonth() > now.getDayOfMonth())))){
                mBirthDateField.setError("You must be 18 years+ to book an appointment.");
                valid = false;
            }

        }

        return valid;
    }
}
