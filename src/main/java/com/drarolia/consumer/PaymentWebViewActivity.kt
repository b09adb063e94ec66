/*
 * Watches the web page's URL for a success redirect and then finishes in the way set by the
 * PaymentWebViewType in the launching intent. For ADD_CARD, it refreshes the user's cards and
 * picks the new card by the redirect's id query parameter. It then passes the card to whichever
 * add-card screen class was given: three flows store it in their process tracker and advance with
 * a new-card event, while the gift card flow gets it back as a result extra. EDIT_CARD only
 * returns RESULT_OK.
 */
package com.drarolia.consumer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.drarolia.api.Api
import com.drarolia.api.ApiHandler
import com.drarolia.api.Response
import com.drarolia.consumer.bookingflow.BookingFlowProcessTracker
import com.drarolia.consumer.data.ZeelCreditCard
import com.drarolia.consumer.membership.AddCardActivity
import com.drarolia.consumer.membership.Events
import com.drarolia.consumer.membership.ProcessTracker
import com.drarolia.consumer.membership.WebViewActivity
import com.drarolia.consumer.store.StoreProcessTracker
import java.io.Serializable

class PaymentWebViewActivity : WebViewActivity() {

    /**
     * These are the intent extra keys. KEY_TYPE must hold a PaymentWebViewType and
     * KEY_ADD_CARD_CLASS a Class. KEY_CARD is not read in this class.
     */
    companion object {
        val KEY_TYPE = "type"
        val KEY_CARD = "card"
        val KEY_ADD_CARD_CLASS = "add_card_class"
    }

    override fun handleUrlUpdate(url: String) {
        if (isAddPaymentSuccessRedirect(url) || isUpdatePaymentSuccessRedirect(url)) {
            // The safe cast turns a missing or differently typed extra into null. That reaches the
            // else branch, so the page stays open.
            when (intent.getSerializableExtra(KEY_TYPE) as? PaymentWebViewType) {
                PaymentWebViewType.ADD_CARD -> {
                    // If this class is null or matches no branch below, the card refresh still
                    // runs, but the activity neither sets a result nor finishes.
                    val addCardClass = intent.getSerializableExtra(KEY_ADD_CARD_CLASS) as? Class<*>
                    Api.refreshUserCards(object : ApiHandler(this@PaymentWebViewActivity) {
                        override fun isSimpleRequest(): Boolean = true
                        override fun response(response: Response?, responseBody: String?) {
                            // The id is read from the redirect URL captured by the closure. For
                            // ".../success?id=42", the card with id 42 is looked up in the
                            // refreshed list. A missing id, or no match, leaves card null, and a
                            // non-numeric id makes toInt throw NumberFormatException.
                            val id = Uri.parse(url).getQueryParameter("id")
                            val card: ZeelCreditCard? = id?.let {
                                response?.cards?.find { it.id == id.toInt() }
                            }

                            when (addCardClass) {
                                AddCardActivity::class.java -> {
                                    // The selected card is stored before nextStep is called, and
                                    // this may be null.
                                    ProcessTracker.selectedCard = card
                                    ProcessTracker.nextStep(this@PaymentWebViewActivity, Events.NEW_CARD_SUCCESSFULlY_ADDED)
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                }

                                com.drarolia.consumer.bookingflow.AddCardActivity::class.java -> {
                                    BookingFlowProcessTracker.setSelectedCard(card)
                                    BookingFlowProcessTracker.nextStep(this@PaymentWebViewActivity, com.drarolia.consumer.bookingflow.Events.NEW_CARD_SUCCESSFULlY_ADDED)
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                }

                                com.drarolia.consumer.store.AddCardActivity::class.java -> {
                                    StoreProcessTracker.selectedCard = card
                                    StoreProcessTracker.nextStep(this@PaymentWebViewActivity, com.drarolia.consumer.store.Events.NEW_CARD_SUCCESSFULlY_ADDED)
                                    finish()
                                }

                                com.drarolia.consumer.giftcard.AddCardActivity::class.java -> {
                                    val intent = Intent()
                                    // The cast to Serializable? selects the Serializable overload
                                    // of putExtra. A null card is sent as a null extra.
                                    intent.putExtra("card", card as Serializable?)
                                    setResult(Activity.RESULT_OK, intent)
                                    finish()
                                }
                            }
                        }
                    })
                }

                // Editing does not refresh the card list. The launcher only receives RESULT_OK.
                PaymentWebViewType.EDIT_CARD -> {
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                else -> return
            }
        }
    }

    /**
     * Matches any URL that contains "/success" anywhere, including in the query. For example,
     * "/cards/success?id=7" matches.
     */
    fun isAddPaymentSuccessRedirect(url: String) = url.contains("/success")

    fun isUpdatePaymentSuccessRedirect(url: String) = url.contains("/success")
}
