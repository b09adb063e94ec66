/*
 * Adapts the membership sign-up screen for checkout. It shows store wording and replaces the
 * subheader with a store layout whose tap leads to sign-in. A created account advances the store
 * flow through StoreProcessTracker.
 */
package com.drarolia.consumer.store

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.drarolia.consumer.R
import com.drarolia.consumer.membership.CreateAccountAcitivity

public class CreateAccountActivity : CreateAccountAcitivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<View>(R.id.toolbarContainer).findViewById<TextView>(R.id.title).text = "Checkout"
        findViewById<TextView>(R.id.header).text = "Create an account to complete your purchase."
        // The old subheader children are cleared before the store layout is inflated into the same
        // container, so only the store content shows.
        findViewById<LinearLayout>(R.id.subheader).removeAllViews()
        getLayoutInflater().inflate(R.layout.store_create_account_subheader, findViewById<LinearLayout>(R.id.subheader))
        findViewById<LinearLayout>(R.id.subheader).setOnClickListener {
            // Finishing first takes this screen off the back stack, so backing out of sign-in does
            // not return here.
            finish()
            startActivity(Intent(this, SignInActivity::class.java))
        }
    }

    override fun onAccountCreated() {
        StoreProcessTracker.nextStep(this, Events.USER_CREATED_NEW_ACCOUNT)
    }
}
