/*
 * Collects a user's first and last name, birth date and gender before booking, then sends them to
 * the signup-update API. onCreate attaches validators to each input and a text watcher that
 * reshapes the birth-date field into MM/dd/yyyy while the user types, using formatBirthDate. When
 * the call-to-action is pressed, saveUserProfile reads the fields, adds the mobile number and a
 * zip taken from the booking flow or the user's first address, and posts them. A response sets
 * RESULT_OK and closes the screen.
 */
package com.drarolia.consumer.bookingflow

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.google.common.base.Strings
import com.google.common.collect.Maps
import com.drarolia.api.Api2
import com.drarolia.api.ApiHandler
import com.drarolia.api.Response
import com.drarolia.api.User
import com.drarolia.consumer.R
import com.drarolia.consumer.membership.GenericScreenActivity
import com.drarolia.consumer.membership.SegmentedControl
import com.drarolia.consumer.store.UiUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import org.joda.time.LocalDate

/**
 * Collect the user's name, date of birth and gender.
 */
class CompleteYourProfileActivity : GenericScreenActivity() {

    override fun getCtaId() = R.id.cancelCta
    override fun getCtaLabel() = "Complete and Book"
    override fun getHeaderText(): String? = "Complete Your Profile"
    override fun getSubtitleText() = "We require ID verification to ensure the safety of the therapists on our platform."
    override fun getInnerLayoutID() = R.layout.activity_complete_your_profile

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyValidator(R.id.firstName, R.id.firstNameLayout, NON_EMPTY_VALIDATOR)
        applyValidator(R.id.lastName, R.id.lastNameLayout, NON_EMPTY_VALIDATOR)
        applyValidator(R.id.dobValue, R.id.dobLayout, BIRTHDAY_VALIDATOR)
        applyValidator(R.id.gender, R.id.genderLayout, SEGMENTED_CONTROL_HAS_ITEM_SELECTED)

        findViewById<EditText>(R.id.dobValue).addTextChangedListener(object : TextWatcher {
            // Holds the text from before each edit, so afterTextChanged can tell insertions from
            // deletions.
            var prevValue = ""
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                prevValue = s.toString()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Do Nothing
            }

            override fun afterTextChanged(s: Editable?) {
                // Only growing text is reformatted; deletions pass through untouched, so
                // backspacing over an auto-inserted slash is not undone at once.
                if (s!!.length > prevValue.length) {
                    val newInput = s.toString()
                    val newText = formatBirthDate(newInput)
                    if (newText != newInput) {
                        // The watcher removes itself before setText, which would otherwise fire
                        // afterTextChanged again on its own output, and re-adds itself afterwards;
                        // the cursor is then moved to the end.
                        findViewById<EditText>(R.id.dobValue).removeTextChangedListener(this)
                        findViewById<EditText>(R.id.dobValue).setText(newText)
                        findViewById<EditText>(R.id.dobValue).setSelection(newText.length)
                        findViewById<EditText>(R.id.dobValue).addTextChangedListener(this)
                    }
                }
            }
        })
        UiUtils.addKeyboardHandler(this)
    }

    override fun onCtaClicked() {
        saveUserProfile()
    }

    /**
     * Parses strictly as MM/dd/yyyy and returns null for an unparseable date or a year of other
     * than four digits; "02/30/1990" is rejected because non-lenient parsing refuses day 30 in
     * February.
     */
    private fun getDateFromText(birthdateText: String): LocalDate? {
        var birthdate: LocalDate? = null
        try {
            val format = SimpleDateFormat("MM/dd/yyyy")
            format.setLenient(false)
            // The year must have all four digits; a shorter one would parse as an ancient year.
            if (birthdateText.substringAfterLast('/').length != 4) return null
            val date = format.parse(birthdateText)
            birthdate = LocalDate(date)
        } catch (pe: ParseException) {
            // ignore
        }

        return birthdate
    }

    /**
     * Clears any old error, then reports false with "This field is required" for an empty field or
     * "Invalid Date" when getDateFromText returns null. With showError false it only reports
     * validity. The t@ label lets the inner branch return early from the lambda.
     */
    val BIRTHDAY_VALIDATOR = t@ { fieldId: Int, layoutId: Int, showError: Boolean ->
        if (showError) {
            (findViewById<View>(layoutId) as TextInputLayout).setError(null)
        }
        if (findViewById<EditText>(fieldId).text.toString().length == 0) {
            if (showError) {
                (findViewById<View>(layoutId) as TextInputLayout).setError("This field is required")
            }
            false
        } else {
            if (this@CompleteYourProfileActivity.getDateFromText(findViewById<EditText>(fieldId).text.toString()) == null) {
                if (showError) {
                    (findViewById<View>(layoutId) as TextInputLayout).setError("Invalid Date")
                }
                return@t false
            }
            true
        }
    }

    /**
     * Same strict parse as getDateFromText but without the four-digit-year check; a null result
     * means saveUserProfile sends no birth-date parameters.
     */
    private fun getDateOfBirth(): LocalDate? {
        var birthdate: LocalDate? = null
        try {
            val format = SimpleDateFormat("MM/dd/yyyy")
            format.setLenient(false)
            val date = format.parse(findViewById<EditText>(R.id.dobValue).text.toString())
            birthdate = LocalDate(date)
        } catch (pe: ParseException) {
            // ignore
        }

        return birthdate
    }

    /**
     * Prefers the zip held by BookingFlowProcessTracker, then the first saved address's zip, else
     * null, which is still put into the request map.
     */
    private fun getZipForUser(): String? {
        if (!Strings.isNullOrEmpty(BookingFlowProcessTracker.zip)) {
            return BookingFlowProcessTracker.zip
        } else if (User.getUser().addresses.size > 0) {
            return User.getUser().addresses[0].zip
        }
        return null
    }

    private fun saveUserProfile() {
        val requestParam = Maps.newHashMap<String, String?>()
        requestParam.put("fname", findViewById<EditText>(R.id.firstName).getText().toString())
        requestParam.put("lname", findViewById<EditText>(R.id.lastName).getText().toString())

        if (!Strings.isNullOrEmpty(User.getUser().mobile)) {
            requestParam.put("mobile", User.getUser().mobile)
        }

        requestParam.put("zip", getZipForUser())

        val birthdate = getDateOfBirth()
        if (birthdate != null) {
            // Joda day and month values are 1-based, so 03/07/1990 sends day 7, month 3, year
            // 1990.
            requestParam.put("birthdate_day", "" + birthdate.dayOfMonth().get())
            requestParam.put("birthdate_month", "" + birthdate.monthOfYear().get())
            requestParam.put("birthdate_year", "" + birthdate.year().get())
        }

        var gender = ""
        // Index 0 maps to "m", 1 to "nb", 2 to "f"; any other index leaves sex as an empty string.
        when (findViewById<SegmentedControl>(R.id.gender).selectedIndex) {
            0 -> gender = "m"
            1 -> gender = "nb"
            2 -> gender = "f"
        }

        requestParam["sex"] = gender
        // Set the TABLE_MASSAGE_SIGNUP_FLOW custom field.
        requestParam["table_massage_flow"] = "1"
        // The indicator shown here is hidden again in onFinished.
        showProgressIndicator(true)
        Api2.updatedSignupUpdateUser(requestParam, object : ApiHandler(this) {
            override fun response(response: Response, responseBody: String) {
                setResult(Activity.RESULT_OK)
                finish()
            }

            override fun onFinished() {
                showProgressIndicator(false)
            }
        })
    }

    override fun useCustomFooter() = true

    /**
     * Rewrites partial MM/dd/yyyy input according to the new length. Examples: "3" becomes "03/",
     * "12" becomes "12/" while "13" drops to "1", "123" becomes "12/3", "12/31" becomes "12/31/"
     * while "12/45" drops to "12/", and "12/31/8" becomes "12/31/198". Lengths 8 and 9 fall to the
     * else branch unchanged.
     */
    private fun formatBirthDate(input: String): String {
        var newText = ""
        try {
            newText = input
            when (newText.length) {
                1 -> {
                    // A first digit of 2 to 9 cannot start a two-digit month, so it is zero-padded
                    // and closed with a slash; 0 and 1 wait for a second digit.
                    if (Integer.parseInt(newText) >= 2) {
                        newText = "0" + newText + "/"
                    }
                }

                2 -> {
                    val currMM = Integer.parseInt(newText)
                    if (currMM in 1..12) {
                        newText += "/"
                    } else {
                        // An out-of-range month such as 13 or 00 keeps only its first digit.
                        newText = newText.substring(0, 1)
                    }
                }

                3 -> {
                    // check for / and add one if its not there.
                    val sub = newText.substring(2, 3)
                    if (!sub.equals("/", ignoreCase = true)) {
                        newText = newText.substring(0, 2) + "/" + newText.substring(2, 3)
                    }
                }

                // A slash typed right after the auto-inserted one is dropped, so "12//" returns to
                // "12/".
                4 -> {
                    val sub = newText.substring(3, 4)
                    if (sub.equals("/", ignoreCase = true)) {
                        newText = newText.substring(0, 3)
                    }
                }

                5 -> {
                    // The day is checked only against 1..31; month-specific limits are left to the
                    // strict parse at length 10.
                    val currDD = Integer.parseInt(newText.substring(3, 5))
                    if (currDD in 1..31) {
                        // Add /
                        newText += "/"
                    } else {
                        newText = newText.substring(0, 3)
                    }
                }

                6 -> {
                    if (!newText.substring(5, 6).equals("/", ignoreCase = true)) {
                        newText = newText.substring(0, 5) + "/" + newText.substring(5, 6)
                    }
                }

                7 -> {
                    if (newText.substring(6, 7).equals("/", ignoreCase = true)) {
                        newText = newText.substring(0, 6)
                    } else if (Integer.parseInt(newText.substring(6, 7)) > 2) {
                        newText = newText.substring(0, 6) + "19" + newText.substring(6)
                    }
                }

                10 -> {
                    // A complete date after the current moment loses its year and returns to
                    // "MM/dd/"; a date the strict parser rejects throws and clears the field.
                    val sdf = SimpleDateFormat("MM/dd/yyyy")
                    sdf.setLenient(false)
                    val date = sdf.parse(newText);
                    if (date.after(Date())) {
                        newText = newText.substring(0, 6)
                    }
                }

                else -> if (newText.length > 10) {
                    newText = newText.substring(0, 10)
                }
            }
        } catch (e: ParseException) {
            // Unparseable input clears the text
            newText = ""
        } catch (e: NumberFormatException) {
            // A non-digit where a number is parsed, such as a letter typed first, also clears the
            // field.
            newText = ""
        }

        return newText
    }
}
