/*
 * Explains that membership is unavailable and offers ways out. The message and button set depend
 * on whether the PAYASYOUGO_AVAILABLE extra is present. The update buttons store the typed zip in
 * the static MembershipPlanSelectionActivity.zipFromUnavailableActivity and close. Cancel and
 * book-now also close the plan-selection screen held by the application object. All views are
 * wired on the inflated view before it becomes the content view.
 */
package com.drarolia.consumer.membership

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.drarolia.consumer.R
import com.drarolia.consumer.ZeelApplication
import com.drarolia.consumer.bookingflow.HowManyPeopleActivity

class MembershipUnavailableActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val v = layoutInflater.inflate(R.layout.membership_unavailable_layout, null)
        val payAsYouGoAvailable = intent.hasExtra(PAYASYOUGO_AVAILABLE)

        // This and the next check are opposites, so exactly one button container is shown.
        if(payAsYouGoAvailable) {
            v.findViewById<TextView>(R.id.message).text = "Membership is not currently available in this location. Please update your location to sign up for a membership plan. Pay As You Go is available in your location if you would like to \u2028book a massage session."
            v.findViewById<View>(R.id.buttonContainer2).visibility = View.VISIBLE
        }

        if(!payAsYouGoAvailable) {
            v.findViewById<TextView>(R.id.message).text = "Zeel is not yet available in your area, but may be coming soon. If you would still like to sign up for a membership, please update your location."
            v.findViewById<View>(R.id.buttonContainer).visibility = View.VISIBLE
        }

        v.findViewById<View>(R.id.cancelIcon).setOnClickListener {
            finish()
            // Equivalent to plansSuccessfullyLoaded != true: null and false both close the
            // plan-selection screen as well.
            if(MembershipPlanSelectionActivity.plansSuccessfullyLoaded == null || MembershipPlanSelectionActivity.plansSuccessfullyLoaded != true) {
                ZeelApplication.currentPlanSelectionActivity?.finish()
            }
        }

        // Shared by both update buttons. The zip is read at click time and can be an empty string.
        val handler: () -> Unit = {
            MembershipPlanSelectionActivity.zipFromUnavailableActivity = v.findViewById<EditText>(R.id.zip).text.toString()
            finish()
        }

        v.findViewById<View>(R.id.update1).setOnClickListener {
            handler()
        }

        v.findViewById<View>(R.id.update2).setOnClickListener {
            handler()
        }

        v.findViewById<View>(R.id.bookNow).setOnClickListener {
            finish()
            ZeelApplication.currentPlanSelectionActivity?.finish()
            // The new screen starts from this finishing activity.
            startActivity(Intent(this, HowManyPeopleActivity::class.java))
        }

        setContentView(v)
    }

    companion object {
        val PAYASYOUGO_AVAILABLE = "payasyougoavailable"
    }
}
