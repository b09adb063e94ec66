/*
 * Builds a screen of test buttons at runtime, each opening one of the payment, card or promo
 * screens so they can be reached directly. onCreate sets the layout and then calls addButton once
 * per screen. addButton appends a button to the mainContainer layout, so the buttons appear in
 * call order.
 */
package com.drarolia.consumer.membership

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.drarolia.consumer.R

class TestPaymentUiActivity:AppCompatActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before addButton, which looks up mainContainer in this layout.
        setContentView(R.layout.activity_test_payment_ui)
        addButton("show Add New Credit Card screen"){
            startActivity(Intent(this, AddCardActivity::class.java))
        }
        addButton("show Add Promo Code screen"){
            startActivity(Intent(this, EnterPromoCodeActivity::class.java))
        }
        addButton("show Add Promo Code Details 1 screen"){
            startActivity(Intent(this, EnterPromoCodeDetails1Activity::class.java))
        }
        addButton("show Add Promo Code Details 2 screen"){
            startActivity(Intent(this, EnterPromoCodeDetails2Activity::class.java))
        }
        addButton("show Credit Added screen"){
            // These two pass a layout and button text to
            // MembershipSummaryActivity.showInDialogContainerActivity rather than naming an
            // activity class.
            MembershipSummaryActivity.showInDialogContainerActivity(
                    this, R.layout.credit_added_layout, "Return to Summary")
        }
        addButton("show Gift Card Redeemed screen"){
            MembershipSummaryActivity.showInDialogContainerActivity(
                    this, R.layout.gift_card_redeemed, "Return to Summary")
        }
        addButton("show Card List screen"){
            startActivity(Intent(this, CardListActivity::class.java))
        }
    }

    /**
     * Each call adds one more button and nothing removes earlier ones, so calling it again repeats
     * labels.
     */
    fun addButton(label:String, fn:()->Unit): Unit {
        val button = Button(this)
        button.setText(label)
        button.setOnClickListener {
            fn()
        }
        findViewById<LinearLayout>(R.id.mainContainer).addView(button)
    }

}
