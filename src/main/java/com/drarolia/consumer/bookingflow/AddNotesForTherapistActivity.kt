/*
 * Edits free-text notes for the provider. Notes passed in under NOTES_KEY fill the field, and the
 * header names a therapist or a stretch pro based on the tracker's bookingStretch flag. Confirm
 * returns the text under NOTES_KEY with RESULT_OK.
 */
package com.drarolia.consumer.bookingflow

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.EditText
import com.drarolia.consumer.R
import com.drarolia.consumer.membership.GenericScreenActivity

class AddNotesForTherapistActivity : GenericScreenActivity() {

    companion object {
        val NOTES_KEY = "notes"
        val PERSON_KEY = "person"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.hasExtra(NOTES_KEY)) {
            findViewById<EditText>(R.id.notes).setText(intent.getStringExtra(NOTES_KEY))
        }
        // Starts with the soft keyboard hidden.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    override fun getHeaderText(): String? {
        return if (!BookingFlowProcessTracker.bookingStretch) "Notes for Your Therapist" else "Notes for Your Stretch Pro"
    }

    override fun getInnerLayoutID(): Int {
        return R.layout.activity_add_notes_for_therapist
    }

    override fun onCtaClicked() {
        val intent = Intent()
        // The result key matches the input key, so the caller can pass back what it received; an
        // empty field returns an empty string.
        intent.putExtra(NOTES_KEY, findViewById<EditText>(R.id.notes).text.toString())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun getCtaLabel(): String {
        return "Confirm"
    }

}
