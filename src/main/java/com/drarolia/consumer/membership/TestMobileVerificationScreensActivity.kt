/*
 * Builds a small test menu in which each button runs a lambda that opens one of the goals,
 * preferences or mobile-verification screens. Buttons are added to mainContainer in call order.
 */
package com.drarolia.consumer.membership

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.drarolia.consumer.R
import com.drarolia.consumer.bookingflow.GoalsActivity
import com.drarolia.consumer.bookingflow.MobileVerificationStep1Activity
import com.drarolia.consumer.bookingflow.MobileVerificationStep2Activity
import com.drarolia.consumer.bookingflow.SaveMyPreferencesActivity

class TestMobileVerificationScreensActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reuses the test payment layout, which must contain mainContainer for addButton to work.
        setContentView(R.layout.activity_test_payment_ui)

        addButton("show What are your goals activity") {
            startActivity(Intent(this, GoalsActivity::class.java))
        }
        addButton("show Save My Preferences activity") {
            startActivity(Intent(this, SaveMyPreferencesActivity::class.java))
        }

        addButton("show Mobile Verification Screen 1") {
            startActivity(Intent(this, MobileVerificationStep1Activity::class.java))
        }
        addButton("show Mobile Verification Screen 2") {
            startActivity(Intent(this, MobileVerificationStep2Activity::class.java))
        }
    }

    /**
     * Takes a lambda rather than a class, so a button can run any action; the container is looked
     * up again on each call.
     */
    fun addButton(label : String, fn : () -> Unit) {
        val btn = Button(this)
        btn.text = label
        btn.setOnClickListener { fn() }

        val buttons = findViewById<LinearLayout>(R.id.mainContainer)
        buttons.addView(btn)
    }
}
