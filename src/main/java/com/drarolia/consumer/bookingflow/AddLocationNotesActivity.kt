/*
 * Edits free-text location instructions. Text passed in under NOTES_KEY fills the field, and
 * Confirm returns the edited text under the same key with RESULT_OK.
 */
package com.drarolia.consumer.bookingflow

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.EditText
import com.drarolia.consumer.R
import com.drarolia.consumer.membership.GenericScreenActivity

class AddLocationNotesActivity : GenericScreenActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.hasExtra(NOTES_KEY)) {
            findViewById<EditText>(R.id.notes).setText(intent.getStringExtra(NOTES_KEY))
        }
        // Keeps the soft keyboard hidden when the screen opens, even though the notes field is
        // present.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    override fun onCtaClicked() {
        val intent = Intent()
        // The text is returned even when it is empty, so the caller receives "" rather than a
        // missing extra.
        intent.putExtra(NOTES_KEY, findViewById<EditText>(R.id.notes).text.toString())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun getInnerLayoutID(): Int {
        return R.layout.activity_add_location_notes
    }

    override fun getCtaLabel(): String {
        return "Confirm"
    }

    override fun getHeaderText(): String {
        return "Location Instructions"
    }

    companion object {
        val NOTES_KEY = "notes"
    }

}
