/*
 * Builds a test menu of buttons, each opening one screen of the booking and membership flows.
 * onCreate adds the buttons in order to the mainContainer layout, so they appear top to bottom in
 * the order listed. One button opens a bottom drawer instead of an activity, and one passes a
 * string extra through the four-argument addButton.
 */
package com.drarolia.consumer.membership

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.drarolia.consumer.R
import com.drarolia.consumer.bookingflow.AddDetailsActivity
import com.drarolia.consumer.bookingflow.AddLocationActivity
import com.drarolia.consumer.bookingflow.ChooseLocationActivity
import com.drarolia.consumer.bookingflow.ChooseServiceActivity
import com.drarolia.consumer.bookingflow.ChooseYourPricing
import com.drarolia.consumer.bookingflow.CompleteYourProfileActivity
import com.drarolia.consumer.bookingflow.CustomDrawerUtils
import com.drarolia.consumer.bookingflow.GoalsActivity
import com.drarolia.consumer.bookingflow.HotelRoomNumberConfirmationActivity
import com.drarolia.consumer.bookingflow.HowItWorksActivity
import com.drarolia.consumer.bookingflow.HowManyPeopleActivity
import com.drarolia.consumer.bookingflow.MassageDetailsActivity
import com.drarolia.consumer.bookingflow.MobileVerificationStep1Activity
import com.drarolia.consumer.bookingflow.NoProvidersAddedCalendarTestActivity
import com.drarolia.consumer.bookingflow.SaveMyPreferencesActivity
import com.drarolia.consumer.bookingflow.SelectMembershipTypeActivity
import com.drarolia.consumer.bookingflow.SummaryActivity
import com.drarolia.consumer.bookingflow.WelcomeScreen
import com.drarolia.consumer.bookingflow.ZipViewActivity
import com.drarolia.consumer.store.MainStoreActivity

class TestLayoutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.test_layout_with_slider)

        // Added first, so the drawer button sits at the top of the list.
        this.addCalendarRequestedTestButton();
         this.addButton("Show No Therapists Added Availability", NoProvidersAddedCalendarTestActivity::class.java)
        this.addButton("Show Mobile Verification Step 1", MobileVerificationStep1Activity::class.java)
        this.addButton("Show What Are Your Goals Activity", GoalsActivity::class.java)
        this.addButton("Show Save My Preferences Activity", SaveMyPreferencesActivity::class.java)

        this.addButton("Show How Many People Activity", HowManyPeopleActivity::class.java)
        this.addButton("Show Massage Details Activity", MassageDetailsActivity::class.java)
        this.addButton("Show Hotel Room Confirmation", HotelRoomNumberConfirmationActivity::class.java)
        this.addButton("Show Add Location Activity", AddLocationActivity::class.java)
        this.addButton("Show Choose Location Activity", ChooseLocationActivity::class.java)
        this.addButton("Show Add Details Activity", AddDetailsActivity::class.java)
        // Opens the same activity as "Show Add Location Activity" above, but adds the
        // IS_MAILING_ADDRESS_SCREEN extra with an empty string as its value.
        this.addButton("Show Welcome Gift Shipping Address Capture Activity", AddLocationActivity::class.java, AddLocationActivity.IS_MAILING_ADDRESS_SCREEN, "")
        this.addButton("Show How It Works Activity", HowItWorksActivity::class.java)
        this.addButton("Show Time/Date Selection Activity", TimeDatePickerActivity::class.java)
        this.addButton("Show Welcome Screen Activity", WelcomeScreen::class.java)
        this.addButton("Show Choose Your Pricing Activity", ChooseYourPricing::class.java)
        this.addButton("Show Select Membership Type Activity", SelectMembershipTypeActivity::class.java)
        this.addButton("Show Select Zip Code Activity", ZipViewActivity::class.java)
        this.addButton("Show Complete Your Profile Activity", CompleteYourProfileActivity::class.java)
        this.addButton("Show Temp Summary Page with Shipping Module", SummaryActivity::class.java)
        this.addButton("Choose Your Service Activity", ChooseServiceActivity::class.java)
        this.addButton("Show Main Store Activity", MainStoreActivity::class.java)
    }

    /**
     * Shows a bottom-aligned drawer with an icon, title, body text and close label; the "\n" in
     * the body forces a line break.
     */
    fun addCalendarRequestedTestButton() {
        val btn2 = Button(this)
        btn2.text = "Show Calendar Requested Button"
        btn2.setOnClickListener {
            CustomDrawerUtils.showDrawerBottomAligned(
                this,
                R.drawable.icon_global_membership_office_promos_3x,
                "Calendar Requested!",
                "We will let Joe Provider know you would\nlike them to add their calendar so that you can book with them directly in the future.",
                "Close"
            )
        }

        // mainContainer must exist in test_layout_with_slider, or addView fails on the null
        // lookup.
        findViewById<LinearLayout>(R.id.mainContainer).addView(btn2)
    }

    /**
     * Each call creates a new Button at the end of the container; the intent has no flags, so
     * repeated taps stack new copies of the screen.
     */
    fun addButton(label: String, c: Class<out Activity>) {
        val btn2 = Button(this)
        btn2.text = label
        btn2.setOnClickListener {
            val intent = Intent(this, c)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.mainContainer).addView(btn2)
    }

    fun addButton(label: String, c: Class<out Activity>, extraKey: String, extraValue: String) {
        val btn2 = Button(this)
        btn2.text = label
        btn2.setOnClickListener {
            val intent = Intent(this, c)
            // The extra is a String, so the target reads it as a string extra under extraKey.
            intent.putExtra(extraKey, extraValue)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.mainContainer).addView(btn2)
    }
}
