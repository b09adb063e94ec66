/*
 * Confirmation screen shown after joining a membership. The title depends on ProcessTracker's
 * memberPlusSelected flag, and the body text is the same either way. The main button closes this
 * screen. Without the IS_FROM_REBOOK_TAB extra in the launching intent, it also opens
 * HowManyPeopleActivity to start a booking. With that extra, the button is relabelled and closing
 * returns to the screen that launched this one.
 */
package com.drarolia.consumer.membership

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.drarolia.consumer.R
import com.drarolia.consumer.bookingflow.HowManyPeopleActivity

class WelcomeMemberActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome_member)

        findViewById<View>(R.id.toolbarContainer).findViewById<ImageView>(R.id.backButton).setOnClickListener {
            finish()
        }

        // Only the title differs between the branches; both set identical body text.
        if (!ProcessTracker.memberPlusSelected) {
            findViewById<TextView>(R.id.messageTitle).text = "Welcome, Member!"
            findViewById<TextView>(R.id.messageBody).text = "Thank you for joining the best massage membership on the planet. You\u2019re now a massage VIP \u2014 what we affectionately refer to as a Zeelot (ZEEL-it). Zeelots are truly passionate about getting great massages."
        }
        else {
            findViewById<TextView>(R.id.messageTitle).text = "Welcome, Member Plus!"
            findViewById<TextView>(R.id.messageBody).text = "Thank you for joining the best massage membership on the planet. You\u2019re now a massage VIP \u2014 what we affectionately refer to as a Zeelot (ZEEL-it). Zeelots are truly passionate about getting great massages."
        }

        findViewById<Button>(R.id.ctaButton).setOnClickListener {
            // finish only schedules closing, so startActivity below still runs, and this screen
            // does not stay in the back stack.
            finish()
            // Only the presence of the extra matters, not its value.
            if (!intent.hasExtra(MembershipPlanSelectionActivity.IS_FROM_REBOOK_TAB)) {
                val bookingIntent = Intent(this@WelcomeMemberActivity, HowManyPeopleActivity::class.java)
                startActivity(bookingIntent)
            }
        }

        // This label goes with the branch in which the button only closes the screen.
        if (intent.hasExtra(MembershipPlanSelectionActivity.IS_FROM_REBOOK_TAB)) {
            findViewById<Button>(R.id.ctaButton).text = "Continue Your Booking"
        }
    }
}
