/*
 * Collects a four-character code across four one-character fields and submits it to
 * Api2.validateMobile during the booking flow. Each field's text watcher cuts its text to one
 * character, records it in keyMap, and then moves focus to the next field, or hides the keyboard
 * after the last one. The CTA is enabled only while the joined code is four characters long. When
 * the response callback runs, the screen either returns RESULT_OK to its caller or opens
 * HowManyPeopleActivity, and then finishes. A separate button asks Api to send a new code.
 */
package com.drarolia.consumer.bookingflow

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.drarolia.api.Api
import com.drarolia.api.Api2
import com.drarolia.api.ApiHandler
import com.drarolia.api.Response
import com.drarolia.consumer.R
import com.drarolia.consumer.membership.GenericScreenActivity
import com.drarolia.consumer.store.UiUtils

class MobileVerificationStep2Activity: GenericScreenActivity() {
    /**
     * Holds the last single character accepted for each field's view ID, so afterTextChanged can
     * tell the old character from a newly typed one when a field briefly holds two.
     */
    var keyMap = mutableMapOf<Int, Char>()

    override fun getHeaderText(): String = "Mobile Verification"
    override fun getSubtitleText(): String = "Please enter the code sent to your phone."
    override fun getInnerLayoutID(): Int = R.layout.mobile_verification_step_2
    override fun getCtaLabel(): String = "Verify Mobile Phone"
    override fun getCtaId(): Int = R.id.verifyMobile

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init4DigitEntry()

        findViewById<LinearLayout>(R.id.resendCodeButton).setOnClickListener {
            showProgressIndicator(true)
            // Only the progress indicator is handled here: the response body is ignored, and
            // onFinished hides the indicator again.
            Api.sendMobileVerification(object : ApiHandler(this) {
                override fun response(response: Response, responseBody: String) {}
                override fun onFinished() {
                    showProgressIndicator(false)
                }
            })
        }

        UiUtils.addKeyboardHandler(this)
        // Focus starts on the first field, so typing fills digit1 first, and each watcher then
        // passes focus along.
        findViewById<EditText>(R.id.digit1).requestFocus();
    }

    /**
     * showError is not consulted; the check is only that the four fields joined give exactly four
     * characters, for example "1", "2", "3" and "4".
     */
    override fun isValidForAllValidators(showError: Boolean): Boolean {
        return getCode().length == 4
    }

    override fun onResume() {
        super.onResume()
        BookingFlowProcessTracker.setCurrentState(State.MOBILE_VERIFICATION_2)
    }

    /**
     * nextFocusId keeps its default of -1 only for the last field, and that makes the watcher hide
     * the keyboard instead of moving focus.
     */
    private fun setKeyListener(activity: MobileVerificationStep2Activity, id: Int, nextFocusId: Int = -1) {
        activity.findViewById<EditText>(id).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // This also runs for the setText calls below, because they fire this watcher
                // again, so the CTA state is recomputed after each trim.
                activity.setCtaEnabled(activity.getCode().length == 4)
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    if (s.length > 1) {
                        // Keep the newly typed character rather than the one already stored for this field
                        if (activity.keyMap.containsKey(id)) {
                            // Example: with '5' stored and the field now holding "57", the loop
                            // skips '5', finds '7' and sets the text to "7"; that edit fires the
                            // watcher again with length 1, which stores '7' and moves focus.
                            for (i in 0 until s.length) {
                                if (s.get(i) != activity.keyMap.get(id)) {
                                    activity.findViewById<EditText>(id).setText("" + s.get(i))
                                    // Returning here is needed because the nested setText call has
                                    // already stored the character and moved focus.
                                    return
                                }
                            }
                        }

                        // This is reached when nothing is stored yet, or when every character
                        // equals the stored one, as with "55"; in both cases the first character
                        // wins.
                        activity.findViewById<EditText>(id).setText("" + s.first())
                        return
                    }

                    if (s.length == 1) {
                        activity.keyMap.put(id, s.first())
                    }

                    // A cleared field (length 0) changes neither focus nor keyMap, so the old
                    // character stays stored for the next comparison.
                    if (s.length > 0) {
                        if (nextFocusId > -1) {
                            activity.findViewById<EditText>(nextFocusId).requestFocus()
                        } else {
                            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                                .hideSoftInputFromWindow(activity.findViewById<EditText>(id).getWindowToken(), 0)
                        }
                    }
                }
            }
        })
    }

    fun init4DigitEntry() {
        setKeyListener(this, R.id.digit1, R.id.digit2)
        setKeyListener(this, R.id.digit2, R.id.digit3)
        setKeyListener(this, R.id.digit3, R.id.digit4)
        setKeyListener(this, R.id.digit4)
    }

    /**
     * Joins the fields in order; empty fields add nothing, so a three-character result means one
     * field is empty.
     */
    fun getCode(): String {
        var code = ""
        listOf<Int>(R.id.digit1, R.id.digit2, R.id.digit3, R.id.digit4).forEach {
            code += findViewById<TextView>(it).text
        }
        return code
    }

    override fun onCtaClicked() {
        // The indicator stays visible until the handler's onFinished runs.
        showProgressIndicator(true)

        Api2.validateMobile(getCode(), object: ApiHandler(this) {
            override fun response(response: Response, responseBody: String) {
                // Finishing removes this screen from the back stack, so Back from the next screen
                // skips verification; opened for a result, it answers it instead.
                if (callingActivity != null) setResult(RESULT_OK)
                else startActivity(Intent(this@MobileVerificationStep2Activity, HowManyPeopleActivity::class.java))
                finish()
            }

            override fun onFinished() {
                showProgressIndicator(false)
            }
        })
    }
}
