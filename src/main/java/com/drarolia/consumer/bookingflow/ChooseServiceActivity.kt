/*
 * Lets the user choose between two service cards and change the zip code before moving on in the
 * booking flow. Clicking a card selects it and deselects the other, and the massage card starts
 * selected. The subheader and each card's info icon open other screens for a result, and
 * onActivityResult uses those results to adjust the cards or to proceed straight away.
 * onCtaClicked writes the chosen service into the shared BookingFlowProcessTracker, opens the next
 * screen and closes this one.
 */
package com.drarolia.consumer.bookingflow

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.drarolia.consumer.R
import com.drarolia.consumer.components.ComplexFullCard
import com.drarolia.consumer.membership.GenericScreenActivity
import kotlinx.android.synthetic.main.activity_choose_service.*
import kotlinx.android.synthetic.main.zip_subheader.*

// The user chooses between a massage (default) and an assisted stretch. The zip code can also be changed.
class ChooseServiceActivity : GenericScreenActivity() {
    // The two request codes tell the two for-result screens apart in onActivityResult; for
    // STRETCH_AVAILABLE only the presence of the extra is checked, never its value.
    companion object {
        val CHANGE_ZIP_REQUEST_CODE = 10001
        val SHOW_LEARN_MORE_REQUEST_CODE = 10002
        val STRETCH_AVAILABLE = "stretchAvailable"
    }

    override fun getHeaderText() = "Choose a Service"
    override fun getInnerLayoutID() = R.layout.activity_choose_service
    override fun getCtaLabel() = "Continue"
    override fun getSubheaderLayoutId() = R.layout.zip_subheader

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each card's click selects itself and deselects the other, so the two cards act as a pair
        // of radio choices.
        cardMassage.setOnClickListener {
            cardMassage.select(true)
            cardStretch.select(false)
        }

        cardStretch.setOnClickListener {
            cardMassage.select(false)
            cardStretch.select(true)
        }

        // The result of the zip change screen comes back to onActivityResult under
        // CHANGE_ZIP_REQUEST_CODE.
        subheader.setOnClickListener {
            startActivityForResult(
                Intent(this, ChangeZipCodeActivity::class.java),
                CHANGE_ZIP_REQUEST_CODE
            )
        }

        // Runs the massage listener so massage starts selected; this has to come after
        // setOnClickListener, because callOnClick does nothing when no listener is set.
        cardMassage.callOnClick()

        // Each card's info icon opens the details screen for a result; a RESULT_OK return commits
        // a choice and moves on (see onActivityResult).
        cardMassage.findViewById<ImageView>(R.id.iconTopRight).setOnClickListener {
            val intent = Intent(this, ServiceDetailsActivity::class.java)
            intent.putExtra(ServiceDetailsActivity.TITLE, "Massage")
            intent.putExtra(
                ServiceDetailsActivity.BODY,
                "lorem ipsum..."

            )
            intent.putExtra(ServiceDetailsActivity.BUTTON, "Select Massage")
            startActivityForResult(intent, SHOW_LEARN_MORE_REQUEST_CODE)
        }
        cardStretch.findViewById<ImageView>(R.id.iconTopRight).setOnClickListener {
            val intent = Intent(this, ServiceDetailsActivity::class.java)
            intent.putExtra(ServiceDetailsActivity.TITLE, "Assisted Stretch")
            intent.putExtra(
                ServiceDetailsActivity.BODY,
                "In addition to improving flexibility, assisted stretching can increase range of motion, reduce muscle and joint pain, boost athletic performance, reduce risk of repetitive stress injuries, and promote relaxation. \n" +
                        "\n" +
                        "Northwind assisted stretch makes this vital wellness service accessible to New Yorkers, on-demand."
            )
            intent.putExtra(ServiceDetailsActivity.BUTTON, "Select Assisted Stretch")
            // Only the stretch details intent carries this key; onActivityResult checks for the
            // same key in the returned data to decide that stretch was chosen.
            intent.putExtra(ServiceDetailsActivity.IS_STRECH, true)
            startActivityForResult(intent, SHOW_LEARN_MORE_REQUEST_CODE)
        }
    }

    // Runs on every return to this screen, including after the zip screen closes; it shows the
    // tracker's zip, or a fixed default when the tracker holds none.
    override fun onResume() {
        super.onResume()
        // reset zip value based on user selection in previous screen
        if (BookingFlowProcessTracker.zip != null) {
            zipValue.text = BookingFlowProcessTracker.zip
        } else {
            zipValue.text = "10001"
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // if the zip code was changed, re-select massage card
        if (requestCode == CHANGE_ZIP_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // With non-null data the stretch card is shown only when the STRETCH_AVAILABLE key is
            // present; with null data its visibility is left unchanged.
            if (data != null) {
                cardStretch.visibility =
                    if (data.hasExtra(STRETCH_AVAILABLE)) View.VISIBLE else View.GONE
            }
            // Selecting massage again means a stretch card that has just been hidden cannot stay
            // selected.
            cardMassage.callOnClick()
        }

        // A RESULT_OK from either details screen selects the matching card and proceeds at once;
        // null data or a missing IS_STRECH key falls through to massage.
        if (requestCode == SHOW_LEARN_MORE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra(ServiceDetailsActivity.IS_STRECH)) {
                // then the user has requested stretch
                cardMassage.select(false)
                cardStretch.select(true)
                onCtaClicked()
            } else {
                cardMassage.select(true)
                cardStretch.select(false)
                onCtaClicked()
            }
        }
    }

    // The tracker gets true only when the stretch card is selected; finish removes this screen, so
    // going back from the next screen skips it.
    override fun onCtaClicked() {
        BookingFlowProcessTracker.bookingStretch = cardStretch.cardSelected
        startActivity(Intent(this, HowManyPeopleActivity::class.java))
        finish()
    }
}
