/*
 * Picks how the user adds or edits a credit card: through a native card activity or through a
 * payment web page, chosen by the first processor name cached in Storage under
 * available_processors. refreshPaymentOptions fills that cache from the payment-options API and
 * getAvailableProcessors reads it back, so before any successful refresh the choice falls to
 * defaultToBt. Each handler builds both launch paths as lambdas and runs only the chosen one,
 * starting it for a result when a request code is given.
 */
package com.drarolia.consumer.util

import android.app.Activity
import android.content.Intent
import com.drarolia.api.Api2
import com.drarolia.api.ApiHandler
import com.drarolia.api.Response
import com.drarolia.api.User
import com.drarolia.consumer.PaymentWebViewActivity
import com.drarolia.consumer.PaymentWebViewType
import com.drarolia.consumer.data.ZeelCreditCard
import com.drarolia.consumer.membership.AddCardActivity
import com.drarolia.preferences.Storage
import com.drarolia.preferences.ZeelPreferences
import org.json.JSONArray
import org.json.JSONObject

class Cardutils {
    companion object {
        /**
         * This decides the path when the first processor is neither "braintree" nor "fortis",
         * including when none is cached; the final else branches run only when it is false.
         */
        val defaultToBt = true

        fun getAvailableProcessors(activity: Activity): List<String> {
            // A missing entry yields an empty list, and a stored string that is not a JSON array
            // makes JSONArray throw, uncaught here; a stored ["fortis","braintree"] gives a list
            // whose first name, "fortis", is the one the handlers act on.
            Storage.getInstance(activity).getStr("available_processors")?.let {
                val ja = JSONArray(it)
                return (0 until ja.length()).map { i -> ja.optString(i) }
            } ?: return emptyList()
        }

        fun refreshPaymentOptions(activity: Activity) {
            // The method returns without a request when the current user's email is null or empty,
            // leaving the cache as it was.
            if (User.getUser().email.isNullOrEmpty()) return
            Api2.getPaymentOptions(object : ApiHandler(activity) {
                override fun isSimpleRequest(): Boolean = true

                override fun response(response: Response?, body: String?) {
                    try {
                        if (body != null) {
                            // The body is expected to look like
                            // {"response":{"options":{"credit_card":{"processors":[...]}}}}; if
                            // any level is missing nothing is written and an earlier list stays,
                            // and parse errors are swallowed below.
                            val jo = JSONObject(body).optJSONObject("response")
                            if (jo != null) {
                                val options = jo.optJSONObject("options")
                                val creditCard = options?.optJSONObject("credit_card")
                                val processors = creditCard?.optJSONArray("processors")
                                if (processors != null) {
                                    // The list is stored as JSON text so that
                                    // getAvailableProcessors can parse it back into names.
                                    Storage.getInstance(activity).putStr(
                                        "available_processors", processors.toString()
                                    )
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Do Nothing
                    }
                }
            })
        }
        
        fun getUrlForAddingCard(): String {
            val url = "${ZeelPreferences.getCurrentEndpoint(true).url}/webview/redirect?" +
                    "token=${User.getUser().token}&" +
                    "source=android&destination=/webview/payment-methods/create?used_for=account"
            return url
        }
        fun getUrlForEditingCard(card:ZeelCreditCard): String {
            // Parameters after the first are joined with %26, an encoded '&', so they stay inside
            // the destination value and do not become parameters of the redirect URL itself; for
            // card id 42 the destination reads
            // /webview/payment-methods/update?entity_id=42%26entity_payment_option=credit_card%26used_for=account.
            val url = "${ZeelPreferences.getCurrentEndpoint(true).url}/webview/redirect?" +
                    "token=${User.getUser().token}&" +
                    "source=android&destination=/webview/payment-methods/update?entity_id=${card.id}%26entity_payment_option=credit_card%26used_for=account"
            return url
        }

        fun handleOnAddNewCard(activity: Activity, addCardActivityClass:Class<out Activity>, requestCode: Int? = null) {
            val availableProcessors = getAvailableProcessors(activity)

            // Both paths are lambdas, so an intent is built only for the path that is chosen.
            val handleViaBrainTree = {
                val i = Intent(activity, addCardActivityClass)

                if (requestCode != null) {
                    activity.startActivityForResult(i, requestCode)
                } else {
                    activity.startActivity(i)
                }
            }

            val handleViaWebView = {
                val i = Intent(activity, PaymentWebViewActivity::class.java)
                val url = getUrlForAddingCard()
                i.putExtra("url", url)
                i.putExtra(PaymentWebViewActivity.KEY_TYPE, PaymentWebViewType.ADD_CARD)
                i.putExtra(PaymentWebViewActivity.KEY_ADD_CARD_CLASS, addCardActivityClass)

                if (requestCode != null) {
                    activity.startActivityForResult(i, requestCode)
                } else {
                    activity.startActivity(i)
                }
            }

            // Only the first listed processor counts, and an empty list gives null.
            val processor = availableProcessors.firstOrNull()

            // Exact names are tested before the default: ["fortis"] opens the web view, while []
            // or an unknown first name opens the native activity as long as defaultToBt is true.
            when {
                processor == "braintree" -> {
                    handleViaBrainTree()
                }
                processor == "fortis" -> {
                    handleViaWebView()
                }
                defaultToBt -> {
                    handleViaBrainTree()
                }
                else -> {
                    handleViaWebView()
                }
            }
        }



        /**
         * This mirrors handleOnAddNewCard with the same choice of path; the native intent is
         * marked as an edit and carries the card, and the web view gets the card plus an update
         * URL holding its id.
         */
        fun handleOnEditCard(
            activity: Activity,
            addCardActivityClass:Class<out Activity>,
            card: ZeelCreditCard,
            requestCode: Int? = null
        ) {
            val availableProcessors = getAvailableProcessors(activity)

            val handleViaBrainTree = {
                val i = Intent(activity, addCardActivityClass)
                i.putExtra(AddCardActivity.IS_EDIT, true)
                i.putExtra(AddCardActivity.CARD, card)

                if (requestCode != null) {
                    activity.startActivityForResult(i, requestCode)
                } else {
                    activity.startActivity(i)
                }
            }

            val handleViaWebView = {
                val i = Intent(activity, PaymentWebViewActivity::class.java)
                val url = getUrlForEditingCard(card)
                i.putExtra("url", url)
                i.putExtra(PaymentWebViewActivity.KEY_TYPE, PaymentWebViewType.EDIT_CARD)
                i.putExtra(PaymentWebViewActivity.KEY_CARD, card)
                i.putExtra(PaymentWebViewActivity.KEY_ADD_CARD_CLASS, addCardActivityClass)

                if (requestCode != null) {
                    activity.startActivityForResult(i, requestCode)
                } else {
                    activity.startActivity(i)
                }
            }

            val processor = availableProcessors.firstOrNull()

            when {
                processor == "braintree" -> {
                    handleViaBrainTree()
                }
                processor == "fortis" -> {
                    handleViaWebView()
                }
                defaultToBt -> {
                    handleViaBrainTree()
                }
                else -> {
                    handleViaWebView()
                }
            }
        }

        /**
         * Opens the add-card URL with a fixed title and no KEY_TYPE, always without a request
         * code.
         */
        fun testPaymentWebView(src: Activity) {
            val i = Intent(src, PaymentWebViewActivity::class.java)
            i.putExtra("title", "payment test")
            val url = getUrlForAddingCard()
            i.putExtra("url", url)
            src.startActivity(i)
        }
    }
}
