/*
 * Booking-flow variant of the membership sign-in screen that hides the toolbar title and subheader
 * and replaces what happens after a successful login. Its forgot-password link opens
 * ForgotPasswordActivity with the booking-flow flag set. After login it sets the analytics user id
 * and sends a live MainActivity home. It then consumes a pending rebook deeplink marker and
 * closes, going on to HowManyPeopleActivity unless it was opened from the welcome screen.
 */
package com.drarolia.consumer.bookingflow

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.drarolia.analytics.ZeelAnalytics
import com.drarolia.consumer.MainActivity
import com.drarolia.consumer.R
import com.drarolia.consumer.ZeelApplication
import com.drarolia.consumer.membership.ForgotPasswordActivity
import com.drarolia.preferences.Storage

class SignInActivity : com.drarolia.consumer.membership.SignInActivity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        findViewById<View>(R.id.toolbarContainer).findViewById<View>(R.id.title)
                .setVisibility(View.GONE)
        findViewById<View>(R.id.subheader).setVisibility(View.GONE)


        (findViewById<View>(R.id.forgotPassword) as TextView).setOnClickListener(View.OnClickListener {
            val intent: Intent = Intent(this@SignInActivity, ForgotPasswordActivity::class.java)
            intent.putExtra(ForgotPasswordActivity.Companion.IS_BOOKING_FLOW, true)
            startActivity(intent)
        })
    }


    override fun onUserLoggedIn() {
        ZeelAnalytics.setAmplitudeUserId()

        // The main activity reference may be null, for example when it is not running; home
        // navigation and the menu refresh are then skipped.
        if (ZeelApplication.mainActivity != null) {
            val mainActivity: MainActivity = ZeelApplication.mainActivity!!
            mainActivity.goHome()

            mainActivity.refreshZeelotMenuItem()
        }

        // The marker is consumed once: rebook_deeplink_visited is cleared and go_to_rebook is
        // written, so a later login does not repeat this step.
        if (Storage.getInstance(this).getStr("rebook_deeplink_visited") != null) {
            Storage.getInstance(this).putStr("rebook_deeplink_visited", null)
            Storage.getInstance(this).putStr("go_to_rebook", "")
        }




        // finish() only schedules this screen to close, so the startActivity below still runs from
        // this context.
        finish()

        // Only the key's presence matters: any value under is_from_welcome_screen stops the
        // booking flow from continuing here.
        if (!getIntent().hasExtra(IS_FROM_WELCOME_SCREEN)) {
            startActivity(Intent(this, HowManyPeopleActivity::class.java))
        }
    }

    companion object {
        val IS_FROM_WELCOME_SCREEN: String = "is_from_welcome_screen"
    }


}
