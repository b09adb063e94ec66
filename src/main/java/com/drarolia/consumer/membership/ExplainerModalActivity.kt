/*
 * A reusable info dialog. It puts the title and message from the KEY_TITLE and KEY_MESSAGE extras
 * into the return-policy modal layout, blanks the toolbar title, and closes on Okay.
 */
package com.drarolia.consumer.membership

import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import com.drarolia.consumer.R

class ExplainerModalActivity: DialogContainerActivity() {

    companion object {
        /**
         * Callers set these extras. If one is missing, getStringExtra returns null and the
         * matching view shows no text.
         */
        val KEY_TITLE = "title"
        val KEY_MESSAGE = "message"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.header).text = intent.getStringExtra(KEY_TITLE)
        findViewById<TextView>(R.id.message).text = intent.getStringExtra(KEY_MESSAGE)
        // The toolbar title is cleared so the header view carries the only heading.
        findViewById<RelativeLayout>(R.id.toolbarContainer).findViewById<TextView>(R.id.title).text = ""
    }

    override fun getCtaId(): Int {
        return R.id.ctaButton
    }

    override fun getCtaLabel(): String {
        return "Okay"
    }

    override fun getInnerLayoutID(): Int {
        return R.layout.return_policy_modal
    }

    override fun onCtaClicked() {
        finish()
    }
}
