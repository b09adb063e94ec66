/*
 * Reuses the membership sign-in screen inside the store flow, hiding its title and subheader and
 * opening forgot-password with the booking-flow flag set. After a login it closes itself and sends
 * USER_LOGGED_IN to StoreProcessTracker, which opens an address screen while it is in
 * SELECTING_PRODUCT.
 */
package com.drarolia.consumer.store

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.drarolia.consumer.R
import com.drarolia.consumer.membership.ForgotPasswordActivity

class SignInActivity: com.drarolia.consumer.membership.SignInActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The views are looked up after super.onCreate, which must already have set up the layout
        // that holds them.
        val toolbar = findViewById<View>(R.id.toolbarContainer);
        val headerView = toolbar.findViewById(R.id.title) as TextView;
        headerView.visibility = View.GONE;

        val subheaderContainer = findViewById(R.id.subheader) as LinearLayout;
        subheaderContainer.visibility = View.GONE;

        val forgotPasswordButton = findViewById(R.id.forgotPassword) as TextView;
        forgotPasswordButton.setOnClickListener {
            val i = Intent(this, ForgotPasswordActivity::class.java);
            i.putExtra(ForgotPasswordActivity.IS_BOOKING_FLOW, true);
            startActivity(i);
        }
    }

    override fun onUserLoggedIn() {
        // The tracker's USER_LOGGED_IN branch calls finish again and then starts the next screen
        // from this activity.
        finish();
        StoreProcessTracker.nextStep(this, Events.USER_LOGGED_IN);
    }
 }
