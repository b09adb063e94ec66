/*
 * Shows a help dialog with three choices, and each one closes the dialog once it has acted. Live
 * chat opens the messaging app with a greeting built from the current user. FAQ and about open web
 * pages through companion functions, which also take any Context, so they can be used without the
 * dialog. onStart logs an analytics event whenever the fragment starts.
 */
package com.drarolia.consumer

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.drarolia.analytics.ZeelAnalytics
import com.drarolia.api.User
import com.drarolia.consumer.verification.VerificationStep
import com.drarolia.consumer.verification.VerifyActivity

class HelpDialogFragment() : DialogFragment() {

    init {
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_Dialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_help, container, false)

        view.findViewById<View>(R.id.live_chat).setOnClickListener {
            // Any exception, whether from User.getUser or from starting the activity, is only
            // logged. The dialog then stays open.
            try {
                val user = User.getUser()
                var fname = "Hi Acme, "
                if (user.fname != null) {
                    // The greeting adds the first name and, if the last name is non-empty, its
                    // initial with a period. For example, fname "Sam" and lname "Lee" give "...
                    // this is Sam L. ", ending in a space. A null fname keeps the short greeting.
                    fname = "Hi Acme, this is " + (user.fname + (if (user.lname?.isNotEmpty() ?: false) " " + user.lname!!.get(0) + "." else "")).toString() + " "
                }
                // ACTION_VIEW with an sms: URI opens a messaging app, and the sms_body extra
                // pre-fills the message text.
                val sendIntent = Intent(Intent.ACTION_VIEW, Uri.parse("sms:555-010"))
                sendIntent.putExtra("sms_body", fname)
                startActivity(sendIntent)
                // Reached only when startActivity did not throw.
                dismiss()
            } catch (e: Exception) {
                Log.e("com.drarolia.consumer", "error launching sms intent, details: " + e.message)
            }
        }

        view.findViewById<View>(R.id.faq).setOnClickListener {
            faq()
        }

        view.findViewById<View>(R.id.about).setOnClickListener {
            about()
        }

        return view
    }

    /**
     * This runs every time the fragment starts, not only the first time, so the event can be
     * logged more than once per dialog.
     */
    override fun onStart() {
        super.onStart()

        ZeelAnalytics.log("Viewed Availability Help Screen")
    }

    private fun liveChat() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("sms:5555550100")

        if (User.getUser().isMobileVerified()) {
            try {
                startActivity(intent)
            } catch (exc: ActivityNotFoundException) {
                Toast.makeText(activity!!, "SMS not available", Toast.LENGTH_SHORT).show()
            }
        } else {
            val bundle = Bundle()
            bundle.putParcelable("next", intent)
            bundle.putSerializable("prompt", VerifyActivity.SignupPrompt.LIVE_CHAT)
            VerifyActivity.startFlow(activity!!, fragmentManager, bundle, VerificationStep.ACCOUNT1, VerificationStep.ACCOUNT2, VerificationStep.PHONE)
        }

        dismiss()
    }

    /**
     * activity is null once the fragment is detached. In that case the companion's context!!
     * throws NullPointerException, which its catch of ActivityNotFoundException does not handle.
     */
    private fun faq() {
        faq(activity)
        dismiss()
    }

    private fun about() {
        about(activity)
        dismiss()
    }

    companion object {
        /**
         * The analytics event is logged before the launch is tried, so it is recorded even when no
         * browser is available and only the toast appears.
         */
        fun faq(context: Context?) {
            ZeelAnalytics.log("Viewed FAQ")

            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://www.app.example/help")
                context!!.startActivity(intent)
            } catch (exc: ActivityNotFoundException) {
                Toast.makeText(context, "Web Browser not available", Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Unlike faq, this function logs no analytics event.
         */
        fun about(context: Context?) {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://www.app.example/about/mobile_menu")
                context!!.startActivity(intent)
            } catch (exc: ActivityNotFoundException) {
                Toast.makeText(context, "Web Browser not available", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
