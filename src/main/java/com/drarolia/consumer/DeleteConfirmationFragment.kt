/*
 * Builds a confirm-delete dialog whose title and body text depend on the runtime type of obj.
 * Tapping delete sends Api.deleteCreditCard or Api.deleteAddress for that object and shows the
 * progress bar. The handler ignores the response body and does all its work in onFinished: it
 * hides the bar, closes the dialog and then calls the callback. formatCardName builds the card
 * line of the body. showProgress needs the fragment's view, so it only works between onCreateView
 * and the view's destruction.
 */
package com.drarolia.consumer

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.common.base.Strings
import com.drarolia.api.Api
import com.drarolia.api.ApiHandler
import com.drarolia.api.Response
import com.drarolia.consumer.data.ZeelAddress
import com.drarolia.consumer.data.ZeelCreditCard

/**
 * Dialog asking to confirm deletion of a ZeelCreditCard or ZeelAddress; onDeleteFinished runs once
 * the delete request finishes, whether it succeeded or not. The defaults give the no-argument
 * constructor that the framework re-creates the dialog with.
 */
class DeleteConfirmationFragment(
        private val obj: Any = Unit,
        val onDeleteFinished: () -> Unit = {}
) : DialogFragment() {

    init {
        // setStyle is called in init so it is in place before the dialog is built; STYLE_NO_TITLE
        // drops the dialog's own title bar, leaving only the layout's title view.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_Dialog)
    }

    // Re-created after a rotation or a restore, the dialog has lost its item and callback, so it
    // closes.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (obj == Unit) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_delete_confirmation, container, false)
        // The title and both buttons use one bold face and the body uses a regular one. Each call
        // loads the asset anew, and getActivity()!! throws if the fragment is not attached.
        view.findViewById<TextView>(R.id.title).setTypeface(Typeface.createFromAsset(getActivity()!!.assets, "fonts/hhgrotesk_bold.otf"))
        view.findViewById<TextView>(R.id.body).setTypeface(Typeface.createFromAsset(getActivity()!!.assets, "fonts/hkgrotesk_regular.otf"))
        view.findViewById<TextView>(R.id.cancel).setTypeface(Typeface.createFromAsset(getActivity()!!.assets, "fonts/hhgrotesk_bold.otf"))
        view.findViewById<TextView>(R.id.delete).setTypeface(Typeface.createFromAsset(getActivity()!!.assets, "fonts/hhgrotesk_bold.otf"))

        // Cancel only closes the dialog; onDeleteFinished is not called on this path.
        view.findViewById<TextView>(R.id.cancel).setOnClickListener { dismiss() }
        // If obj is neither a card nor an address, tapping delete does nothing and the dialog
        // stays open.
        view.findViewById<TextView>(R.id.delete).setOnClickListener {
            if (obj is ZeelCreditCard) {
                showProgress(true)
                Api.deleteCreditCard(obj, object : ApiHandler(getActivity()) {
                    override fun isSimpleRequest() = true

                    override fun response(response: Response, responseBody: String) {
                        // completion is handled in onFinished
                    }

                    // showProgress runs before dismiss because it reads the view through
                    // requireView. The callback is called last, after dismiss has been requested.
                    override fun onFinished() {
                        this@DeleteConfirmationFragment.showProgress(false)
                        this@DeleteConfirmationFragment.dismiss()
                        this@DeleteConfirmationFragment.onDeleteFinished()
                    }
                })
            }
            if (obj is ZeelAddress) {
                showProgress(true)
                Api.deleteAddress(obj, object : ApiHandler(getActivity()) {
                    override fun isSimpleRequest() = true

                    override fun response(response: Response, responseBody: String) {
                        // completion is handled in onFinished
                    }

                    override fun onFinished() {
                        this@DeleteConfirmationFragment.showProgress(false)
                        this@DeleteConfirmationFragment.dismiss()
                        this@DeleteConfirmationFragment.onDeleteFinished()
                    }
                })
            }
        }

        // The body shows a question, a blank line, and then the item's own text: an address's
        // addressParagraph, or the formatCardName result for a card.
        view.findViewById<TextView>(R.id.body).setText(
                (if (obj is ZeelAddress) {
                    "Are you sure you want to remove this address from your list?\n\n${obj.addressParagraph}"
                } else if (obj is ZeelCreditCard) {
                    "Are you sure you want to remove this card from your list?\n\n${formatCardName(obj)}"
                } else {
                    "Are you sure you want to remove this  from your list?"
                })
        )

        view.findViewById<TextView>(R.id.title).setText(
                if (obj is ZeelAddress) {
                    "Delete Location "
                } else if (obj is ZeelCreditCard) {
                    "Delete Card"
                } else {
                    ""
                }
        )

        return view
    }

    // The card's name wins over card_type, and last_four is appended when present;
    // Strings.isNullOrEmpty treats null and "" the same. For example, an empty name with card_type
    // "Visa" and last_four "4242" gives "Visa ending in 4242". Only last_four gives " ending in
    // 4242" with a leading space, and nothing set gives "".
    fun formatCardName(card: ZeelCreditCard): String {
        var ret = ""
        if (!Strings.isNullOrEmpty(card.name)) {
            ret = card.name
        } else if (!Strings.isNullOrEmpty(card.card_type)) {
            ret = card.card_type
        }

        if (!Strings.isNullOrEmpty(card.last_four)) {
            ret += " ending in " + card.last_four
        }

        return ret
    }

    // requireView throws IllegalStateException when the view has not been created yet or has
    // already been destroyed.
    fun showProgress(show: Boolean) {
        (requireView().findViewById<ProgressBar>(R.id.progress)).visibility = if (show) View.VISIBLE else View.GONE
    }
}
