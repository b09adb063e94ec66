/*
 * Shows a title, body and button label taken from intent extras and returns RESULT_OK when the
 * button is tapped. If the launching intent carried the is_stretch key, the result carries it back
 * as true. The close button finishes without calling setResult, so the caller gets Android's
 * default RESULT_CANCELED.
 */
package com.drarolia.consumer.bookingflow

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.drarolia.consumer.R

class ServiceDetailsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_details)
        findViewById<View>(R.id.cta).setOnClickListener {
            val result = Intent()
            // Only the key's presence is checked, so an incoming extra set to false still comes
            // back as true.
            if (getIntent().hasExtra(Companion.IS_STRECH)) {
                result.putExtra(Companion.IS_STRECH, true)
            }
            setResult(RESULT_OK, result)
            finish()
        }


        (findViewById<View>(R.id.header) as TextView).setText(getIntent().getStringExtra(Companion.TITLE))
        (findViewById<View>(R.id.body) as TextView).setText(getIntent().getStringExtra(Companion.BODY))
        (findViewById<View>(R.id.cta) as Button).setText(getIntent().getStringExtra(Companion.BUTTON))
        findViewById<View>(R.id.close).setOnClickListener(View.OnClickListener {
            finish()
        })
    }

    /**
     * Extra keys read in onCreate; callers must put their values under these exact strings.
     */
    companion object {
        val TITLE: String = "title"
        val BODY: String = "body"
        val BUTTON: String = "button"
        val IS_STRECH: String = "is_stretch"
    }
}
