/*
 * Shows terms passed as HTML in the TERMS extra inside a WebView. The accept button appears only
 * when SHOW_ACCEPT_BUTTON is present, and tapping it returns RESULT_OK to the caller. Back
 * finishes without setting a result.
 */
package com.drarolia.consumer.membership

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import com.drarolia.consumer.R

class MembershipAgreementActivity : UiActivity() {
    companion object {
        val TERMS = "terms"
        val SHOW_ACCEPT_BUTTON = "show_accept_button"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_membership_agreement)

        // TERMS is required: !! throws if the extra is missing.
        findViewById<WebView>(R.id.webView).loadData(intent.getStringExtra(TERMS)!!, null, null)
        findViewById<ImageView>(R.id.backButton).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.acceptButton).visibility = if(intent.hasExtra(SHOW_ACCEPT_BUTTON)) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.acceptButton).setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
