/*
 * Shows a referral invite screen. onCreate wires the buttons and fonts, and onStart asks Api2 for
 * referral data and fills the views plus inviteCode, emailSubject and emailBody from the JSON
 * "response" object. The copy and share handlers read those fields later, so a tap before the
 * response arrives passes null values. The progress bar is shown before the request, and
 * onFinished hides it and reveals the main container.
 */
package com.drarolia.consumer

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.common.base.Strings
import com.drarolia.api.Api2
import com.drarolia.api.ApiHandler
import com.drarolia.api.Response
import org.json.JSONObject

class RefActivity : AppCompatActivity() {
    val inviteText = "Invite text..."
    val inviteSubject = "Share..."
    var inviteCode: String? = null
    lateinit var progressBar: View

    var emailSubject: String? = null
    var emailBody: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ref)
        progressBar = findViewById(R.id.progressBar)
        // Only the second flag changes the route in share: true sends an SMS, and the email and
        // general buttons both go through the share chooser.
        findViewById<View>(R.id.inviteShareEmailButton).setOnClickListener { share(true, false) }
        findViewById<View>(R.id.inviteShareTextButton).setOnClickListener { share(false, true) }
        findViewById<View>(R.id.inviteShareGeneralButton).setOnClickListener { share(false, false) }
        findViewById<View>(R.id.copy).setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // inviteCode is null until the referral response has been parsed.
            val clip = ClipData.newPlainText("inviteCode", inviteCode)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(baseContext, "Copied to Clipboard", Toast.LENGTH_SHORT).show()
        }
        findViewById<View>(R.id.cancelIcon).setOnClickListener { finish() }

        // Each call loads its font file from assets separately, so opensans_regular and zeel_icons
        // are each loaded twice.
        findViewById<TextView>(R.id.screenHeader).typeface = Typeface.createFromAsset(assets, "fonts/domainedisp_semibold.otf")
        findViewById<TextView>(R.id.title).typeface = Typeface.createFromAsset(assets, "fonts/domainedisp_regular.otf")
        findViewById<TextView>(R.id.subTitle).typeface = Typeface.createFromAsset(assets, "fonts/opensans_italic.ttf")
        findViewById<TextView>(R.id.description).typeface = Typeface.createFromAsset(assets, "fonts/opensans_regular.ttf")
        findViewById<TextView>(R.id.code).typeface = Typeface.createFromAsset(assets, "fonts/opensans_regular.ttf")
        findViewById<TextView>(R.id.copy).typeface = Typeface.createFromAsset(assets, "fonts/opensans_bold.ttf")
        findViewById<TextView>(R.id.termsButton).typeface = Typeface.createFromAsset(assets, "fonts/opensans_semibold.ttf")
        findViewById<TextView>(R.id.cancelIcon).typeface = Typeface.createFromAsset(assets, "fonts/zeel_icons.ttf")
        findViewById<TextView>(R.id.rightArrow).typeface = Typeface.createFromAsset(assets, "fonts/zeel_icons.ttf")
    }

    // Treats the literal text "null" from the JSON response as empty
    fun fixNullStr(s: String) = if (s == "null") "" else s

    override fun onStart() {
        super.onStart()
        progressBar.visibility = View.VISIBLE
        // The handler's response callback fills the screen, and onFinished restores the layout
        // afterwards.
        Api2.getReferralsData(object : ApiHandler(this) {
            override fun response(response: Response, responseBody: String) {
                try {
                    // If "response" is missing, root is null and the first optString call throws,
                    // which the empty catch below absorbs. The rest of the fields and the terms
                    // listener are then left unset.
                    val root = JSONObject(responseBody).optJSONObject("response")
                    // optString gives "" for a missing key and the text "null" for a JSON null,
                    // which fixNullStr turns into "".
                    val title = fixNullStr(root.optString("title"))
                    val subTitle = fixNullStr(root.optString("sub_title"))
                    val description = fixNullStr(root.optString("description"))
                    val termsLink = root.optJSONObject("terms_and_conditions")?.optString("link")
                    // Assigned before the views are updated, so the copy button and the code view
                    // show the same value.
                    inviteCode = root.optString("code")
                    findViewById<TextView>(R.id.title).text = title
                    findViewById<TextView>(R.id.description).text = description
                    findViewById<TextView>(R.id.code).text = inviteCode
                    // The subtitle keeps its layout visibility unless the server sends non-empty
                    // text.
                    if (!Strings.isNullOrEmpty(subTitle)) {
                        (findViewById<View>(R.id.subTitle) as TextView).text = subTitle
                        (findViewById<View>(R.id.subTitle) as TextView).visibility = View.VISIBLE
                    }

                    // A missing "links" or "email" object throws here, before the terms listener
                    // below is attached, so the terms row then does nothing.
                    emailSubject = root.optJSONObject("links").optJSONObject("email").optString("subject")
                    emailBody = root.optJSONObject("links").optJSONObject("email").optString("body")

                    findViewById<View>(R.id.termsRow).setOnClickListener {
                        // With no terms link in the response, a tap on the row is ignored.
                        val link = termsLink ?: return@setOnClickListener
                        val  browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                        startActivity(browserIntent)
                    }
                } catch (e: Exception) { }
            }
            // Runs after response, so the container is revealed even when parsing failed.
            override fun onFinished() {
                super.onFinished()
                progressBar.visibility = View.GONE
                findViewById<RelativeLayout>(R.id.mainContainer).visibility = View.VISIBLE
            }
        })
    }

    private fun share(isEmailShare: Boolean, isTextShare: Boolean) {
        if (isTextShare) {
            // Opens the messaging app through ACTION_VIEW with the SMS MIME type, sending the
            // email body as the message text.
            val intent = Intent(Intent.ACTION_VIEW)
            intent.putExtra("sms_body", emailBody)
            intent.type = "vnd.android-dir/mms-sms"
            try {
                startActivity(intent)
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(this, "There are no SMS clients installed", Toast.LENGTH_SHORT).show()
            }
            return
        }
        // Plain-text share that carries the email subject and body to whichever app the user
        // picks.
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject)
        intent.putExtra(Intent.EXTRA_TEXT, emailBody)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            // If no activity can handle the chooser, a toast is shown instead of a crash.
            startActivity(Intent.createChooser(intent, "Share via"))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(this, "There are no email clients installed", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * Starts the screen from any Context, with no extras.
         */
        fun startInviteFriendsActivity(ctx: Context) {
            ctx.startActivity(Intent(ctx, RefActivity::class.java))
        }
    }
}
