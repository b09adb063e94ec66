/*
 * Builds bottom-anchored, full-width dialogs ("drawers") over an activity, each call creating and
 * showing its own new Dialog with no state kept between calls. Every builder follows the same
 * order: inflate a drawer layout, fill or hide its parts, call setContentView, then size and
 * anchor the window, wire dismiss listeners and show it. The content-only builder has no CTA; the
 * others place optional content in the drawer's customContainer. showFSAModal opens a content-only
 * drawer with its content hidden, fetches the text over HTTP, and posts the view updates back to
 * the UI thread.
 */
package com.drarolia.consumer.bookingflow

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.drarolia.consumer.R

import java.io.IOException

import kotlin.concurrent.thread

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray

/**
 * Holds only companion functions, so callers use CustomDrawerUtils.showX(...) directly without
 * creating an instance.
 */
class CustomDrawerUtils {
    companion object {
        /**
         * Shows fixed header and body text. Both the CTA and the X icon just dismiss the dialog,
         * so there is no result callback.
         */
        fun showDrawerBottomAligned(activity: Activity, imageRes: Int = -1, header: String, body: String, cta: String? = null, hideXIcon: Boolean = false) {
            val dialogLayout = activity.layoutInflater.inflate(R.layout.custom_drawer_layout, null) as ViewGroup
            dialogLayout.findViewById<TextView>(R.id.header).text = header
            dialogLayout.findViewById<TextView>(R.id.body).text = body
            // A null cta keeps whatever label the layout defines for the yes view.
            if (cta != null) dialogLayout.findViewById<TextView>(R.id.yes).text = cta
            val dialog = Dialog(activity, R.style.CustomBottomAlignedFullWidthDialog)
            dialog.setContentView(dialogLayout)
            // Runs after setContentView so the window exists. It makes the dialog span the screen
            // width, and its height wraps the content.
            dialog.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            dialog.window?.setGravity(Gravity.BOTTOM)
            dialogLayout.findViewById<View>(R.id.yes).setOnClickListener {
                dialog.dismiss()
            }
            // -1 is the "no image" value: passing -1 keeps the layout's own image, and any other
            // value is loaded as a drawable resource.
            if(imageRes != -1) {
                dialogLayout.findViewById<ImageView>(R.id.image).setImageResource(imageRes)
            }
            if(hideXIcon) {
                // INVISIBLE rather than GONE keeps the icon's space, so the header layout does not
                // shift when it is hidden.
                dialogLayout.findViewById<View>(R.id.xIcon).visibility = View.INVISIBLE
            }
            dialogLayout.findViewById<View>(R.id.xIcon).setOnClickListener{
                dialog.dismiss()
            }
            dialog.show()
        }

        /**
         * The drawer opens at once with its content hidden, and the fetched page text fills it
         * later.
         */
        fun showFSAModal(activity: Activity) {
            val dialogContent = activity.layoutInflater.inflate(R.layout.hsa_modal, null)
            showDrawerBottomAlignedCustomContentOnly(activity, dialogContent, false)

            // A new client is built on each call, so nothing is shared between modal openings.
            val client = OkHttpClient()
            val r = Request.Builder()
                .url("https://aboutus.provider.example/wp-json/wp/v2/pages?slug=hsa-fsa")
                .build()
            // Stays hidden until the page content has been loaded
            dialogContent.visibility = View.GONE
            // enqueue runs the request on OkHttp's own threads, so both callbacks below run off
            // the main thread.
            thread(start = true) {
                client.newCall(r)
                    .enqueue(object: Callback {
                        // Nothing happens on failure: the content stays GONE and the drawer shows
                        // only its shell and X icon.
                        override fun onFailure(call: Call, e: IOException) {

                        }

                        override fun onResponse(call: Call, response: Response) {
                            try {
                                // Expects a JSON array of page objects and reads only the first
                                // one. Any parse error is swallowed by the catch below, which
                                // leaves the content hidden.
                                var i = JSONArray(response.body?.string())
                                // An empty array leaves the content hidden, the same as a failure.
                                if (i.length() > 0) {
                                    val j = i.optJSONObject(0)
                                    val p = j.optJSONObject("elements")
                                    // optString returns an empty string for a missing key, so a
                                    // missing field gives a blank title or text rather than an
                                    // exception.
                                    val title = p.optString("hsafsa.short_title")
                                    val desc = p.optString("hsafsa.short_description")
                                    val urlDet = p.optString("hsafsa.learn_more_link")

                                    // Example: desc "Use your card." gives body "Use your card.
                                    // Learn more.", where the suffix starts at index 15 and the
                                    // span covers indices 15 to 26.
                                    val body = "$desc Learn more."
                                    val spannableString = SpannableString(body)
                                    // indexOf finds the first match, so if desc itself contains
                                    // "Learn more." the colour lands on that earlier text instead.
                                    val startIndex = body.indexOf("Learn more.")
                                    val endIndex = startIndex + "Learn more.".length
                                    spannableString.setSpan(
                                        ForegroundColorSpan(Color.parseColor("#0A7938")),
                                        startIndex,
                                        endIndex,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                    // View changes must run on the main thread, and this callback
                                    // is not on it.
                                    activity.runOnUiThread {
                                        dialogContent.visibility = View.VISIBLE
                                        dialogContent.findViewById<TextView>(R.id.header).text =
                                            title
                                        val tv = dialogContent.findViewById<TextView>(R.id.body)
                                        tv.text = spannableString
                                    }
                                    // The whole content view opens the learn-more link, not just
                                    // the green span. An empty link sets no click action.
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    // When urlDet is empty no listener is set below, so tapping
                                    // the content does nothing.
                                    intent.data = Uri.parse(urlDet)
                                    if (urlDet.isNotEmpty()) dialogContent.setOnClickListener {
                                        activity.startActivity(intent)
                                    }
                                }
                            }
                            catch(e: Exception) {

                            }
                        }

                    })
            }
        }

        /**
         * Puts the caller's view inside customContainer with only an X icon to close it. content
         * must not already have a parent, because addView throws IllegalStateException in that
         * case.
         */
        fun showDrawerBottomAlignedCustomContentOnly(activity: Activity, content: View, hideXIcon: Boolean = false) {
            val dialogLayout = activity.layoutInflater.inflate(R.layout.custom_drawer_layout_content_only, null) as ViewGroup
            val customContainer = dialogLayout.findViewById<LinearLayout>(R.id.customContainer)
            customContainer.addView(content)
            val dialog = Dialog(activity, R.style.CustomBottomAlignedFullWidthDialog)
            dialog.setContentView(dialogLayout)
            dialog.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Same width, height and bottom anchoring as the other builders.
            dialog.window?.setGravity(Gravity.BOTTOM)
            if(hideXIcon) {
                dialogLayout.findViewById<View>(R.id.xIcon).visibility = View.INVISIBLE
            }
            dialogLayout.findViewById<View>(R.id.xIcon).setOnClickListener{
                dialog.dismiss()
            }
            dialog.show()
        }

        /**
         * An overload told apart by its View content argument. The hide flags use GONE, so hidden
         * parts give up their space and the drawer shrinks to what remains.
         */
        fun showDrawerBottomAligned(activity: Activity, header: String, content: View, cta: String? = null, hideXIcon: Boolean = false, hideMainContainer: Boolean = false, hideImage: Boolean = false, hideBody: Boolean = false) {
            val dialogLayout = activity.layoutInflater.inflate(R.layout.custom_drawer_layout, null) as ViewGroup
            val customContainer = dialogLayout.findViewById<LinearLayout>(R.id.customContainer)
            customContainer.addView(content)
            dialogLayout.findViewById<TextView>(R.id.header).text = header
            // A null cta keeps the layout's default label.
            if (cta != null) dialogLayout.findViewById<TextView>(R.id.yes).text = cta
            val dialog = Dialog(activity, R.style.CustomBottomAlignedFullWidthDialog)
            dialog.setContentView(dialogLayout)
            dialog.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            dialog.window?.setGravity(Gravity.BOTTOM)
            dialogLayout.findViewById<View>(R.id.yes).setOnClickListener {
                dialog.dismiss()
            }
            if(hideXIcon) {
                dialogLayout.findViewById<View>(R.id.xIcon).visibility = View.INVISIBLE
            }
            dialogLayout.findViewById<View>(R.id.xIcon).setOnClickListener{
                dialog.dismiss()
            }
            // Hiding mainContainer removes that whole block of the drawer, whatever its children
            // are.
            if(hideMainContainer) {
                dialogLayout.findViewById<RelativeLayout>(R.id.mainContainer).visibility = View.GONE
            }
            if(hideImage) {
                dialogLayout.findViewById<ImageView>(R.id.image).visibility = View.GONE
            }
            if(hideBody) {
                dialogLayout.findViewById<TextView>(R.id.body).visibility = View.GONE
            }
            dialog.show()
        }
        /**
         * The visible button comes from the inflated drawer_content_single_button layout, because
         * the drawer's own mainContainer is hidden below. Its body text is also set on that
         * content, not on the drawer.
         */
        fun showDrawerBottomAlignedSingleButton(activity: Activity, header: String, body: String, imageRes: Int = -1, button1: String, onButton1: () -> Unit) {
            val dialogLayout = activity.layoutInflater.inflate(R.layout.custom_drawer_layout, null) as ViewGroup
            val dialogContent = activity.layoutInflater.inflate(R.layout.drawer_content_single_button, null)
            val customContainer = dialogLayout.findViewById<LinearLayout>(R.id.customContainer)
            customContainer.addView(dialogContent)
            dialogLayout.findViewById<TextView>(R.id.header).text = header
            dialogContent.findViewById<TextView>(R.id.body).text = body
            val dialog = Dialog(activity, R.style.CustomBottomAlignedFullWidthDialog)
            dialog.setContentView(dialogLayout)
            dialog.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            dialog.window?.setGravity(Gravity.BOTTOM)
            dialogLayout.findViewById<View>(R.id.xIcon).setOnClickListener{
                dialog.dismiss()
            }
            dialogLayout.findViewById<RelativeLayout>(R.id.mainContainer).visibility = View.GONE

            // Here any negative value skips the image, not only -1.
            if(imageRes > -1) {
                dialogLayout.findViewById<ImageView>(R.id.image).setImageResource(imageRes)
            }

            // Looked up within dialogContent so the content layout's yes button is used, not the
            // drawer's.
            val button1Elem = dialogContent.findViewById<Button>(R.id.yes)
            button1Elem.setOnClickListener {
                // The dialog is dismissed first and the callback runs after, so onButton1 runs
                // once the drawer is already gone.
                dialog.dismiss()
                onButton1()
            }
            button1Elem.text = button1
            dialog.show()
        }

        /**
         * Puts two stacked actions from layout_list_settings_modal in the drawer. Each action
         * dismisses the drawer and then runs its own callback.
         */
        fun showDrawerBottomAligned2ButtonsVertical(activity: Activity, header: String, imageRes: Int = -1, button1: String, button2: String, onButton1: () -> Unit, onButton2: () -> Unit, description: String? = null) {
            val dialogLayout = activity.layoutInflater.inflate(R.layout.custom_drawer_layout, null) as ViewGroup
            val dialogContent = activity.layoutInflater.inflate(R.layout.layout_list_settings_modal, null)
            val customContainer = dialogLayout.findViewById<LinearLayout>(R.id.customContainer)
            customContainer.addView(dialogContent)
            dialogLayout.findViewById<TextView>(R.id.header).text = header
            val dialog = Dialog(activity, R.style.CustomBottomAlignedFullWidthDialog)
            // A null description keeps the layout's default text.
            if(description != null) dialogContent.findViewById<TextView>(R.id.description).text = description
            dialog.setContentView(dialogLayout)
            dialog.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            dialog.window?.setGravity(Gravity.BOTTOM)
            dialogLayout.findViewById<View>(R.id.yes).setOnClickListener {
                dialog.dismiss()
            }
            dialogLayout.findViewById<View>(R.id.xIcon).setOnClickListener{
                dialog.dismiss()
            }
            // Only the content layout's buttons stay visible once mainContainer is gone.
            dialogLayout.findViewById<RelativeLayout>(R.id.mainContainer).visibility = View.GONE

            if(imageRes > -1) {
                dialogLayout.findViewById<ImageView>(R.id.image).setImageResource(imageRes)
            }

            // Both buttons are looked up within dialogContent, so they bind to the list layout's
            // yes and no buttons.
            val button1Elem = dialogContent.findViewById<Button>(R.id.yes)
            button1Elem.setOnClickListener {
                dialog.dismiss()
                onButton1()
            }
            button1Elem.text = button1
            val button2Elem = dialogContent.findViewById<Button>(R.id.no)
            button2Elem.setOnClickListener {
                // The dismiss-then-callback order is the same as for button1.
                dialog.dismiss()
                onButton2()
            }
            button2Elem.text = button2
            dialog.show()
        }

    }
}
