/*
 * Holds a shared Braintree client and result callbacks in companion state, and turns card details
 * into payment nonces. One of the initBrainTree overloads must run first: it stores the callbacks,
 * asks MainActivity for a client token and builds braintreeClient once the token callback fires.
 * The tokenize and update methods then wrap that client in a CardClient and pass each nonce or
 * error to whichever stored callbacks are set. refreshBtDeviceData builds its own local client
 * just to fill deviceData.
 */
package com.drarolia.consumer.membership

import android.app.Activity
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.braintreepayments.api.BraintreeClient
import com.braintreepayments.api.Card
import com.braintreepayments.api.CardClient
import com.braintreepayments.api.DataCollector
import com.drarolia.consumer.AddCreditCardDialogFragment
import com.drarolia.consumer.MainActivity

open class BraintreeHandler: UiActivity() {
    companion object {
        /**
         * Set only inside a token callback, so it stays uninitialized until a fetch succeeds; the
         * tokenize methods check isInitialized before using it.
         */
        lateinit var braintreeClient: BraintreeClient
        /**
         * Lambda callbacks stored by the first initBrainTree overload; each call replaces the
         * previous pair.
         */
        var onNonceCreated: ((nonce: String) -> Unit)? = null
        var onError: ((error: Exception) -> Unit)? = null
        /**
         * Listener stored by the second overload, independent of the lambdas, so one result can
         * reach both.
         */
        var fn: AddCreditCardDialogFragment.BraintreeFn? = null
        /**
         * Filled asynchronously by refreshBtDeviceData and null until that collection completes.
         */
        var deviceData: String? = null


         fun initBrainTree(
            activity: AppCompatActivity,
            onNonceCreated: ((nonce: String) -> Unit)?,
            onError: ((error: Exception) -> Unit)?
        ) {
            // The callbacks are stored before the token fetch starts, so later tokenize calls
            // report to them.
            Companion.onNonceCreated = onNonceCreated
            Companion.onError = onError
            MainActivity.fetchBtToken(activity, object : MainActivity.Fn() {
                override fun onTokenRetrieved(token: String?) {
                    try {
                        // A null token makes the !! throw, which is caught, printed and reported,
                        // leaving braintreeClient unset.
                        braintreeClient = BraintreeClient(activity, token!!)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        onError?.invoke(e)
                    }
                }
            })
        }


        /**
         * Same token flow as the lambda overload, but results go to a BraintreeFn; a failure while
         * building the client is only printed here.
         */
        fun initBrainTree(
            activity: Activity,
            fn: AddCreditCardDialogFragment.BraintreeFn?
        ) {
            Companion.fn = fn
            MainActivity.fetchBtToken(activity, object : MainActivity.Fn() {
                override fun onTokenRetrieved(token: String?) {
                    try {
                        braintreeClient = BraintreeClient(activity, token!!)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        }


        fun tokenizeCreditCardViaBraintree(
            number: String,
            expYear: String,
            expMonth: String,
            cvv: String
        ) {
            // Building a CardClient on an unset lateinit would throw, so the error is sent through
            // both channels instead.
            if (!::braintreeClient.isInitialized) {
                val error = IllegalStateException("Braintree client is not ready")
                onError?.invoke(error)
                fn?.onError(error)
                return
            }
            val cardClient = CardClient(braintreeClient)
            val card = Card()
            card.number = number
            // Month and year are joined as given, e.g. "07" and "2027" become "07/2027".
            card.expirationDate = "$expMonth/$expYear"
            card.cvv = cvv
            // The nonce and error checks run independently, and each result goes to both the
            // lambda and the listener.
            cardClient.tokenize(card) { cardNonce, error ->
                if (cardNonce != null) {
                    onNonceCreated?.invoke(cardNonce.string)
                    fn?.onNonceCreated(cardNonce.string)
                }

                if (error != null) {
                    onError?.invoke(error)
                    fn?.onError(error)
                }
            }
        }


        /**
         * Sends a card with no number and validation off, so only expiry and CVV are tokenized;
         * results go only to the lambda callbacks.
         */
        fun updateCardViaBraintree(
            expYear: String,
            expMonth: String,
            cvv: String
        ) {
            if (!::braintreeClient.isInitialized) {
                onError?.invoke(IllegalStateException("Braintree client is not ready"))
                return
            }
            val cardClient = CardClient(braintreeClient)
            val card = Card()
            card.shouldValidate = false
            card.number = null
            card.expirationDate = "$expMonth/$expYear"
            card.cvv = cvv
            cardClient.tokenize(card) { cardNonce, error ->
                if (cardNonce != null) {
                    onNonceCreated?.invoke(cardNonce.string)
                }

                if (error != null) {
                    onError?.invoke(error)
                }
            }
        }

        fun tokenizeGiftCardViaBraintree(
            number: String,
            expYear: String,
            expMonth: String,
            pin: String
        ) {

            // The PIN is passed in the CVV slot of an ordinary card tokenization.
            tokenizeCreditCardViaBraintree(number, expYear, expMonth, pin)
        }


        /**
         * Fetches a fresh token and builds a separate client, leaving braintreeClient untouched.
         */
        fun refreshBtDeviceData(activity: Activity) {
            MainActivity.fetchBtToken(activity, object : MainActivity.Fn() {
                override fun onTokenRetrieved(token: String?) {
                    try {
                        val client = BraintreeClient(activity, token!!)

                        // deviceData is overwritten with the returned value whether or not error
                        // is set.
                        DataCollector(client).collectDeviceData(activity) { dataCollectorRequest, error ->
                            deviceData = dataCollectorRequest


                        }
                    } catch (e: Exception) {
                        // A null token or a failing client constructor ends here and is only
                        // logged.
                        Log.e("com.drarolia.consumer", "Error collecting bt device data: " + e.message)
                    }
                }
            })
        }
    }

}
