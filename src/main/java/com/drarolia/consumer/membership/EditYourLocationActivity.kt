/*
 * A small dialog for editing a ZIP code. It fills the field from the launching intent's ZIP extra
 * and lets a tap on the field's right-hand drawable clear it. On Update it hands the text back to
 * the caller as a RESULT_OK result under the same key. The overrides give DialogContainerActivity
 * its inner layout and button label.
 */
package com.drarolia.consumer.membership

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.drarolia.consumer.R

class EditYourLocationActivity: DialogContainerActivity() {

    companion object {
        /**
         * One key serves both ways: callers put the current value under it, and onCtaClicked
         * returns the edited value under it.
         */
        val ZIP = "zip"
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.hasExtra(ZIP))
        {
            findViewById<EditText>(R.id.zip)!!.setText(intent.getStringExtra(ZIP))
        }
        // Tapping the trailing drawable clears the field
        findViewById<EditText>(R.id.zip)!!.setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(p0: View?, p1: MotionEvent?): Boolean {
                if (p1!=null) {
                    // Index 2 of getCompoundDrawables is the right drawable. If the field's right
                    // edge is 600 and the drawable is 48 wide, a finger lifted at rawX 552 or more
                    // clears the text and consumes the touch. Any other touch returns false, so
                    // normal editing goes on.
                    if (p1.action === MotionEvent.ACTION_UP && p1.rawX >= findViewById<EditText>(R.id.zip)!!.getRight() - findViewById<EditText>(R.id.zip)!!.getCompoundDrawables()[2].bounds.width()) {
                        findViewById<EditText>(R.id.zip)!!.setText("")
                        return true
                    }
                }
                return false
            }
        })
    }

    override fun getCtaLabel(): String {
        return "Update"
    }

    override fun getInnerLayoutID(): Int {
        return R.layout.edit_your_location
    }

    override fun onCtaClicked() {
        val intent = Intent()
        // The text is returned as typed, with no check, so an empty field comes back as an empty
        // string.
        intent.putExtra(ZIP,findViewById<EditText>(R.id.zip)!!.text.toString())
        setResult(Activity.RESULT_OK,intent)
        finish()
    }
}
