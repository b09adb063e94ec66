package com.drarolia.consumer.bookingflow

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.common.base.Strings
import com.drarolia.consumer.R
import com.drarolia.consumer.ZeelApplication

/**
 * Screen telling the user the service isn't offered at their zip code. When closed through an
 * update button it returns RESULT_OK with the typed zip under ZIP.
 */
class NotYetAvailableActivity : AppCompatActivity() {

    /**
     * Intent extra keys shared with callers. IS_TEMPORARILY_UNAVAILABLE is checked only for
     * presence, so its value is ignored.
     */
    companion object {
        val RETURN_TO_CHANGE_ZIP_ACTIVITY = "returnToChangeZipActivity"
        val IS_TEMPORARILY_UNAVAILABLE = "isTemporarilyUnavailable"
        val TEMPORARILY_UNAVAILABLE_TITLE = "temporarilyUnavailableTitle"
        val TEMPORARILY_UNAVAILABLE_DESCRIPTION = "temporarilyUnavailableDescription"
        val TEMPORARILY_UNAVAILABLE_URL = "temporarilyUnavailableUrl"
        val ZIP = "zip"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflated without a parent and wired up before setContentView, so views are looked up on
        // this layout rather than on the activity.
        val layout = this@NotYetAvailableActivity.layoutInflater.inflate(R.layout.not_yet_available_activity, null)

        if (intent.hasExtra(ZIP)) {
            layout.findViewById<TextView>(R.id.header).text = "Not Yet Available in ${intent.getStringExtra(ZIP)}"
        }

        layout.findViewById<TextView>(R.id.message).text = "Zeel is not yet available in your area, but may be coming soon. If you would still like to book a service, please update your location."

        layout.findViewById<View>(R.id.tv_or).visibility = View.VISIBLE

        layout.findViewById<View>(R.id.cancelIcon).setOnClickListener {
            finish()
        }

        // Returns the entered zip code to the caller
        val handler = {
            val returnIntent = Intent()
            returnIntent.putExtra(ZIP, findViewById<EditText>(R.id.zip).text.toString())
            setResult(RESULT_OK, returnIntent)
            finish()
        }

        layout.findViewById<View>(R.id.update1).setOnClickListener {
            handler()
        }
        layout.findViewById<View>(R.id.update2).setOnClickListener {
            handler()
        }

        // Replaces the heading and the default message set above, so this block must stay after
        // them. A missing title or description extra leaves that text empty.
        if (intent.hasExtra(IS_TEMPORARILY_UNAVAILABLE)) {
            layout.findViewById<TextView>(R.id.heading).text = intent.getStringExtra(TEMPORARILY_UNAVAILABLE_TITLE)
            layout.findViewById<TextView>(R.id.message).text = intent.getStringExtra(TEMPORARILY_UNAVAILABLE_DESCRIPTION)

            val learnMoreUrl: String? = intent.getStringExtra(TEMPORARILY_UNAVAILABLE_URL)
            // The learn-more button stays hidden unless a non-empty URL was passed.
            if (!Strings.isNullOrEmpty(learnMoreUrl)) {
                layout.findViewById<TextView>(R.id.learnMoreButton).visibility = View.VISIBLE

                layout.findViewById<TextView>(R.id.learnMoreButton).setOnClickListener {
                    val viewIntent = Intent(Intent.ACTION_VIEW)
                    viewIntent.data = Uri.parse(learnMoreUrl)
                    // Started from ZeelApplication.currentActivity rather than this activity, so
                    // nothing opens when that is null.
                    ZeelApplication.currentActivity?.startActivity(viewIntent)
                }
            }
        }

        setContentView(layout)
    }
}
