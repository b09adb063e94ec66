/*
 * Collects a booking recipient's first name, last name, gender and mobile number. It either
 * creates a new person or edits one passed in the launching intent under PERSON. onCreate wires
 * the validators and fills the fields from that person. The Save button runs savePerson, which
 * validates, copies the fields back into the person and calls the create or update API. On a
 * response, the person is returned to the caller through setResult, with an id taken from the
 * response if it had none, and the activity finishes.
 */
package com.drarolia.consumer.bookingflow

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.github.florent37.viewtooltip.ViewTooltip
import com.drarolia.api.Api
import com.drarolia.api.ApiHandler
import com.drarolia.api.Response
import com.drarolia.consumer.R
import com.drarolia.consumer.membership.WebViewActivity
import com.drarolia.consumer.data.ZeelPerson
import com.drarolia.consumer.membership.GenericScreenActivity
import com.drarolia.consumer.membership.SegmentedControl

class AddDetailsActivity : GenericScreenActivity() {

    companion object {
        /**
         * Intent extra key used both for the person passed in for editing and for the person
         * returned after saving.
         */
        val PERSON = "person"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Formats the mobile number as the user types.
        findViewById<EditText>(R.id.mobileNumber).addTextChangedListener(PhoneNumberFormattingTextWatcher())

        // Both name fields must be non-empty and a gender segment must be selected; savePerson
        // checks all of these before it builds anything.
        applyValidator(R.id.firstName, R.id.firstNameLayout, NON_EMPTY_VALIDATOR)
        applyValidator(R.id.lastName, R.id.lastNameLayout, NON_EMPTY_VALIDATOR)
        applyValidator(R.id.gender, R.id.genderLayout, SEGMENTED_CONTROL_HAS_ITEM_SELECTED)

        if (hasPerson()) {
            if (mPerson().fname != null) {
                findViewById<EditText>(R.id.firstName).setText(mPerson().fname)
            }
            if (mPerson().lname != null) {
                findViewById<EditText>(R.id.lastName).setText(mPerson().lname)
            }
            // Maps the stored gender code to a segment index: "f" gives 2, "nb" gives 1, and
            // anything else, null included, gives 0. savePerson applies the reverse mapping.
            findViewById<SegmentedControl>(R.id.gender).selectedIndex = when (mPerson().gender) {
                "f" -> 2
                "nb" -> 1
                else -> 0
            }
            if (mPerson().mobile != null) {
                findViewById<EditText>(R.id.mobileNumber).setText(mPerson().mobile)
            }
        }

        // The tooltip names a stretch pro or a massage therapist depending on the tracker's
        // bookingStretch flag, and hides after 5000 ms or on tap.
        findViewById<ImageView>(R.id.mobileNumberTooltipIcon).setOnClickListener { v ->
            ViewTooltip.on(this, v)
                    .autoHide(true, 5000)
                    .clickToHide(true)
                    .align(ViewTooltip.ALIGN.START)
                    .position(ViewTooltip.Position.TOP)
                    .text("We will text an appointment confirmation and ${if (BookingFlowProcessTracker.bookingStretch) "stretch pro" else "massage therapist"} contact information to the person you're booking for. If you are booking as a surprise, please enter your own number.")
                    .color(Color.WHITE)
                    .textColor(Color.BLACK)
                    .corner(10)
                    .arrowWidth(15)
                    .arrowHeight(15)
                    .distanceWithView(0)
                    .show()
        }

        // Adds the terms section to the CTA container, and the next lines restyle its text.
        layoutInflater.inflate(R.layout.cta_terms_section, findViewById<LinearLayout>(R.id.ctaContainer))

        val spanString = SpannableString((findViewById<TextView>(R.id.ctaSectionText)).text)
        val underlineSpan = UnderlineSpan()
        // Underlines from the first occurrence of the fixed marker word through to the end of the
        // text.
        spanString.setSpan(underlineSpan, spanString.indexOf("Zeel's"), spanString.length, 0)
        findViewById<TextView>(R.id.ctaSectionText).text = spanString
        // Tapping the terms text opens the terms-of-use page in WebViewActivity.
        findViewById<TextView>(R.id.ctaSectionText).setOnClickListener { view ->
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("url", "https://www.wellness-service.example/app/view/terms-of-use")
            startActivity(intent)
        }

    }

    fun mPerson(): ZeelPerson {
        // The cast fails when the extra is absent, so callers check hasPerson() first.
        return intent.getSerializableExtra(PERSON) as ZeelPerson
    }

    fun hasPerson(): Boolean {
        return intent.hasExtra(PERSON)
    }

    override fun getHeaderText(): String? {
        // The header and the choice between create and update in savePerson both depend on whether
        // a person was passed in.
        return if (hasPerson()) "Edit Massage Recipient" else "Add New Massage Recipient"
    }

    override fun getInnerLayoutID(): Int {
        return R.layout.activity_add_details
    }

    override fun getCtaId(): Int {
        return R.id.cta
    }

    override fun getCtaLabel(): String {
        return "Save"
    }

    override fun onCtaClicked() {
        savePerson()
    }

    override fun useCustomFooter(): Boolean {
        return true
    }

    fun savePerson() {
        // Returns without saving when any applied validator fails.
        if (!isValidForAllValidators()) return
        // When editing, the person read from the intent is modified in place; otherwise a new
        // person starts with default fields.
        val person = if (hasPerson()) mPerson() else ZeelPerson()
        person.fname = findViewById<EditText>(R.id.firstName).text.toString()
        person.lname = findViewById<EditText>(R.id.lastName).text.toString()
        person.mobile = findViewById<EditText>(R.id.mobileNumber).text.toString()
        val genderIndex = findViewById<SegmentedControl>(R.id.gender).getSelectedItemIndex()
        // An index outside 0 to 2 yields an empty gender code.
        person.gender = when (genderIndex) {
            0 -> "m"
            1 -> "nb"
            2 -> "f"
            else -> ""
        }
        val finalPerson = person
        // The progress indicator shown here is hidden again in onFinished of whichever handler
        // runs.
        showProgressIndicator(true)
        // An existing person goes to updatePerson and a new one to createPerson; both handlers
        // treat the response the same way.
        if (hasPerson()) {
            Api.updatePerson(person, object : ApiHandler(this@AddDetailsActivity) {
                override fun isSimpleRequest(): Boolean {
                    return true
                }

                override fun response(response: Response, responseBody: String) {
                    // If the person still has id 0 and the response lists persons, the id of the
                    // last one is taken. For example, with three persons in the response,
                    // persons[2].id is used.
                    if (finalPerson.id == 0 && response.persons.size > 0) {
                        finalPerson.id = response.persons[response.persons.size - 1].id
                    }
                    val intent = Intent()
                    // Returns the person under the same PERSON key that the screen was launched
                    // with.
                    intent.putExtra(PERSON, finalPerson)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }

                override fun onFinished() {
                    showProgressIndicator(false)
                }
            })
        } else {
            Api.createPerson(person, object : ApiHandler(this@AddDetailsActivity) {
                override fun isSimpleRequest(): Boolean {
                    return true
                }

                override fun response(response: Response, responseBody: String) {
                    if (finalPerson.id == 0 && response.persons.size > 0) {
                        finalPerson.id = response.persons[response.persons.size - 1].id
                    }
                    val intent = Intent()
                    intent.putExtra(PERSON, finalPerson)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }

                override fun onFinished() {
                    showProgressIndicator(false)
                }
            })
        }
    }

    /**
     * Sends a delete request for the passed-in person, so it needs hasPerson() to be true. Both
     * callbacks are empty, so the screen stays as it is afterwards.
     */
    fun deletePerson() {
        Api.deletePerson(mPerson(), object : ApiHandler(this@AddDetailsActivity) {
            override fun response(response: Response, responseBody: String) {
            }

            override fun onFinished() {
            }
        })
    }
}
