/*
 * Shows how to reach the provider of the booking passed in under BOOKING, with a two-provider
 * layout for couples bookings and a single-provider layout otherwise. For couples bookings both
 * avatars, names and message icons are filled from appointments 0 and 1, and each icon is wired
 * through AppointmentMessagingUtils. Other bookings show one avatar, the therapist's first name
 * and the contact button. The toolbar title is cleared in both cases.
 */
package com.drarolia.consumer.bookingflow

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.common.base.Strings
import com.squareup.picasso.Picasso
import com.drarolia.consumer.AppointmentMessagingUtils
import com.drarolia.consumer.R
import com.drarolia.consumer.data.ZeelAppointment
import com.drarolia.consumer.data.ZeelBooking
import com.drarolia.consumer.membership.UiActivity
import com.drarolia.consumer.util.RoundedTransformation

class ContactProviderActivity : UiActivity() {
    companion object {
        /**
         * Intent extra key; onCreate casts the extra to ZeelBooking, so callers must supply one
         * under this key.
         */
        val BOOKING: String = "booking";
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_provider)
        var booking = intent.getSerializableExtra(BOOKING) as ZeelBooking;
        findViewById<View>(R.id.backButton).setOnClickListener({view -> finish()});
        // Couples bookings index appointments 0 and 1 directly and need at least two appointments.
        if (booking.isCouplesBooking) {
            findViewById<ImageView>(R.id.therapistAvatar).setVisibility(View.GONE);
            findViewById<ImageView>(R.id.messageHeaderIcon).setVisibility(View.VISIBLE);
            findViewById<TextView>(R.id.contactLabel).setText("Contact Provider");
            findViewById<TextView>(R.id.message).setText(if (canContactProvider(booking))
                "Which provider do you want to message?" else
                    "You’ll be able to text your provider beginning 90 minutes before your appointment.")
            findViewById<LinearLayout>(R.id.multipleAvatarViews).setVisibility(View.VISIBLE);
            setTherapistAvatar(findViewById<LinearLayout>(R.id.multipleAvatarViews).findViewById<ImageView>(R.id.avatarImage1), booking.appointments[0],
                true);
            setTherapistAvatar(findViewById<LinearLayout>(R.id.multipleAvatarViews).findViewById<ImageView>(R.id.avatarImage2), booking.appointments[1],
                true);
            findViewById<LinearLayout>(R.id.multipleAvatarViews).findViewById<TextView>(R.id.therapist1Name).setText(booking.appointments[0].therapist?.fullName ?: "");
            findViewById<LinearLayout>(R.id.multipleAvatarViews).findViewById<TextView>(R.id.therapist2Name).setText(booking.appointments[1].therapist?.fullName ?: "");
            findViewById<LinearLayout>(R.id.buttonContainer1).setVisibility(View.GONE);
            AppointmentMessagingUtils.setMessageButtonListenerUsingTwilioApi(this, findViewById<LinearLayout>(R.id.multipleAvatarViews).findViewById(R.id.messageIcon1), booking.appointments[0]);
            AppointmentMessagingUtils.setMessageButtonListenerUsingTwilioApi(this, findViewById<LinearLayout>(R.id.multipleAvatarViews).findViewById(R.id.messageIcon2), booking.appointments[1]);
        } else {
            findViewById<ImageView>(R.id.therapistAvatar).setVisibility(View.VISIBLE);
            setTherapistAvatar(findViewById<ImageView>(R.id.therapistAvatar), booking.appointment())
            // Falls back to generic wording when the therapist or the first name is missing.
            findViewById<TextView>(R.id.contactLabel).setText("Contact ${booking.appointment().therapist?.fname ?: "Provider"}");
            findViewById<Button>(R.id.contactButton).setText("Send ${booking.appointment().therapist?.fname ?: "your provider"} a Message");
            findViewById<TextView>(R.id.message)
                    .setText(if (canContactProvider(booking))
                        "If you need to get in touch with your " +
                                "provider before your appointment, you can text them."
                    else
                        "You’ll be able to text your provider beginning 90 minutes before your appointment.")
            // Calls the base class version directly rather than this class's own override of
            // setCtaEnabled.
            super.setCtaEnabled(canContactProvider(booking));
        }
        findViewById<RelativeLayout>(R.id.toolbarContainer).findViewById<TextView>(R.id.title).setText("");
    }

    /**
     * Loads the therapist's avatar through a RoundedTransformation with a radius of 54 dp when
     * small is true and 24 dp otherwise, converted to pixels; at a density of 2.0, 54 dp gives 108
     * px. Nothing is loaded when the appointment has no therapist or the avatar URL is null or
     * empty.
     */
    fun setTherapistAvatar(avatarView: ImageView, appointment: ZeelAppointment, small: Boolean = false) {
        if (appointment.therapist == null) { return; }
        val radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            if (small) 54.0f else 24.0f, resources.getDisplayMetrics()).toInt();
        var url = appointment.therapist.avatar;
        if (!Strings.isNullOrEmpty(url)) {
            Picasso.with(this).load(url).transform(RoundedTransformation(radius, 0)).into(avatarView);
        }
    }

    /**
     * Names the contact button as this screen's call-to-action for the base activity.
     */
    override fun getCtaId(): Int {
        return R.id.contactButton;
    }

    private fun contactProvider() {

    }

    /**
     * Returns true for every booking, so the message texts and CTA state above take their
     * contact-allowed branches.
     */
    fun canContactProvider(booking: ZeelBooking): Boolean {
        return true;
    }

    public override fun setCtaEnabled(enabled: Boolean) {
    }


}
