/*
 * Runs the membership sign-up flow as one global state machine in a companion object. Each screen
 * calls nextStep with an event, and the pair of currentState and event decides which activity to
 * start, which to finish and what the next state is. Any other event in a state has no effect. The
 * chosen addresses, card, promo code and flags are companion vars, so every screen of the flow
 * reads and writes the same values. prevState lets detours, such as editing from the summary or
 * picking a payment, return to where they began, and IntentCopy carries the rebook-tab marker onto
 * every screen it opens.
 */
package com.drarolia.consumer.membership

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.google.common.base.Strings
import com.drarolia.api.User
import com.drarolia.consumer.data.ZeelAddress
import com.drarolia.consumer.data.ZeelCreditCard
import com.drarolia.consumer.util.Cardutils

class ProcessTracker {

    companion object {
        /**
         * These values are only defaults and they survive from one flow to the next. The screen
         * that starts a flow sets currentState, for example to SELECTING_PLAN, before the first
         * nextStep; otherwise the last flow's state is the one dispatched on.
         */
        var currentState = State.SELECTING_ADDRESS_WITH_EMPTY_ADDRESSES
        /**
         * Read when BACK is handled and when a detour returns. Within this object only
         * goToNextState writes it; direct assignments to currentState leave it as it was.
         */
        var prevState = State.SELECTING_ADDRESS_WITH_EMPTY_ADDRESSES
        /**
         * A user counts as logged in when the email is non-empty or there is at least one chair
         * client.
         */
        private fun isLoggedIn(): Boolean {
            val user = User.getUser()
            return !Strings.isNullOrEmpty(user.email) || user.chairClients.size > 0
        }

        var selectedAddress: ZeelAddress?=null
        var selectedShippingAddress: ZeelAddress?=null
        var selectedCard: ZeelCreditCard?=null
        /**
         * Held so the shipping-address step can also finish the address list that was left open
         * behind it.
         */
        var prevAddressListActivity: AddressListActivity?=null
        var prevEditAddressActivity: EditAddressActivity?=null
        var promoCode: String? = null
        /**
         * When true, a shipping-address step is inserted between choosing the main address and the
         * summary.
         */
        var askForShippingAddress = false
        var upgradingFromMonthToMonth = false
        var memberPlusSelected = false

        /**
         * Saves the outgoing state before switching, so a later BACK or return lands on it. Only
         * the payment transitions use it. For example, from SUMMARY it stores SUMMARY, so BACK
         * from the card screens restores SUMMARY.
         */
        fun goToNextState(state: State) {
            prevState = currentState
            currentState = state
        }

        /**
         * Copies only whether the rebook-tab extra is present, always writing it as true whatever
         * its old value was. No other extras are carried over.
         */
        fun IntentCopy(activity: AppCompatActivity, cls: Class<*>): Intent {
            val intent = Intent(activity, cls)
            if (activity.getIntent().hasExtra(MembershipPlanSelectionActivity.IS_FROM_REBOOK_TAB))
                intent.putExtra(MembershipPlanSelectionActivity.IS_FROM_REBOOK_TAB, true)
            return intent
        }

        /**
         * srcActivity is the screen reporting the event. It is often finished before the next
         * screen is started; finish only schedules closing, so the following startActivity still
         * runs from it.
         */
        fun nextStep(srcActivity: AppCompatActivity, ev: Events) {
            when (currentState) {
                // Plan changed from the summary: restoring prevState and closing the plan screen
                // returns to the flow that opened it, and prevState itself is not changed.
                State.SELECTING_PLAN_FROM_SUMMARY_ACTIVITY -> {
                    when (ev) {
                        Events.CONTINUE_FROM_PLAN_SELECTION -> {
                            currentState = prevState
                            srcActivity.finish()
                        }
                    }
                }
                State.SELECTING_PLAN -> {
                    when (ev) {
                        // only a logged-in user moves on to address selection,
                        // otherwise account creation is opened
                        Events.CONTINUE_FROM_PLAN_SELECTION -> {
                            if (isLoggedIn()) {
                                // Address count picks the screen: two saved addresses open the
                                // list, zero open the editor. The plan screen is not finished
                                // here, so it stays beneath.
                                if (User.getUser().addresses.size > 0) {
                                    currentState = State.SELECTING_ADDRESS_WITH_EXISTING_ADDRESSES
                                    srcActivity.startActivity(
                                        IntentCopy(
                                            srcActivity,
                                            AddressListActivity::class.java
                                        )
                                    )
                                } else {
                                    currentState = State.SELECTING_ADDRESS_WITH_EMPTY_ADDRESSES
                                    srcActivity.startActivity(
                                        IntentCopy(
                                            srcActivity,
                                            EditAddressActivity::class.java
                                        )
                                    )
                                }
                            }
                            // State stays SELECTING_PLAN here, so the USER_LOGGED_IN or
                            // USER_CREATED_NEW_ACCOUNT event reported later by the account screens
                            // is handled under this state.
                            if (!isLoggedIn()) {
                                srcActivity.startActivity(
                                    IntentCopy(
                                        srcActivity,
                                        CreateAccountAcitivity::class.java
                                    )
                                )
                            }
                        }
                        // Same address routing as a plain continue, but the reporting login screen
                        // is closed first.
                        Events.USER_LOGGED_IN -> {
                            srcActivity.finish()
                            if (User.getUser().addresses.size > 0) {
                                currentState = State.SELECTING_ADDRESS_WITH_EXISTING_ADDRESSES
                                srcActivity.startActivity(
                                    IntentCopy(
                                        srcActivity,
                                        AddressListActivity::class.java
                                    )
                                )
                            } else {
                                currentState = State.SELECTING_ADDRESS_WITH_EMPTY_ADDRESSES
                                srcActivity.startActivity(
                                    IntentCopy(
                                        srcActivity,
                                        EditAddressActivity::class.java
                                    )
                                )
                            }
                        }
                        // A new account is routed straight to the editor without checking
                        // addresses.
                        Events.USER_CREATED_NEW_ACCOUNT -> {
                            currentState = State.SELECTING_ADDRESS_WITH_EMPTY_ADDRESSES
                            srcActivity.finish()
                            srcActivity.startActivity(
                                IntentCopy(
                                    srcActivity,
                                    EditAddressActivity::class.java
                                )
                            )
                        }
                    }
                }
                State.SELECTING_ADDRESS_WITH_EMPTY_ADDRESSES -> {
                    when (ev) {
                        Events.NEW_ADDRESS_SUCCESSFULLY_SAVED -> {
                            // Without shipping, the next step is the summary. With shipping, the
                            // editor is opened again with IS_MAILING_ADDRESS set and the state
                            // moves to SELECTING_SHIPPING_ADDRESS.
                            if (!askForShippingAddress) {
                                currentState = State.SUMMARY
                                srcActivity.finish()
                                srcActivity.startActivity(
                                    IntentCopy(
                                        srcActivity,
                                        MembershipSummaryActivity::class.java
                                    )
                                )
                            } else {
                                currentState = State.SELECTING_SHIPPING_ADDRESS
                                srcActivity.finish()
                                var intent = IntentCopy(srcActivity, EditAddressActivity::class.java)
                                intent.putExtra(AddressListActivity.IS_MAILING_ADDRESS, true)
                                srcActivity.startActivity(intent)
                            }
                        }
                    }
                }
                State.SELECTING_ADDRESS_WITH_EXISTING_ADDRESSES -> {
                    when (ev) {
                        Events.NEW_ADDRESS_SUCCESSFULLY_SAVED -> {
                            // Adding an address from the list only closes the editor. The state is
                            // unchanged, so a later ADDRESS_SELECTED_FROM_LIST still moves the
                            // flow on.
                            srcActivity.finish()
                        }
                        Events.ADDRESS_SELECTED_FROM_LIST -> {
                            if (!askForShippingAddress) {
                                currentState = State.SUMMARY
                                srcActivity.finish()
                                srcActivity.startActivity(
                                    IntentCopy(
                                        srcActivity,
                                        MembershipSummaryActivity::class.java
                                    )
                                )
                            } else {
                                currentState = State.SELECTING_SHIPPING_ADDRESS
                                srcActivity.finish()
                                // The user already has addresses in this state, so the shipping
                                // step uses the list rather than the editor.
                                var intent = IntentCopy(srcActivity, AddressListActivity::class.java)
                                intent.putExtra(AddressListActivity.IS_MAILING_ADDRESS, true)
                                srcActivity.startActivity(intent)
                            }
                        }
                    }
                }
                State.SELECTING_SHIPPING_ADDRESS -> {
                    when (ev) {
                        Events.NEW_ADDRESS_SUCCESSFULLY_SAVED -> {
                            currentState = State.SUMMARY
                            srcActivity.finish()
                            // Also closes the stored address list so it is not left behind; any
                            // exception from finishing it is ignored so the summary still opens.
                            try {
                                prevAddressListActivity?.finish()
                            } catch (e: Exception) {

                            }
                            srcActivity.startActivity(
                                IntentCopy(
                                    srcActivity,
                                    MembershipSummaryActivity::class.java
                                )
                            )
                        }
                        Events.ADDRESS_SELECTED_FROM_LIST -> {
                            currentState = State.SUMMARY
                            srcActivity.finish()
                            srcActivity.startActivity(
                                IntentCopy(
                                    srcActivity,
                                    MembershipSummaryActivity::class.java
                                )
                            )
                        }

                    }
                }
                // Address edited from the summary. Saving only closes the editor, while selecting
                // or BACK restores prevState. BACK does not finish srcActivity.
                State.SELECTING_ADDRESS_FROM_SUMMARY_ACTIVITY -> {
                    when (ev) {
                        Events.NEW_ADDRESS_SUCCESSFULLY_SAVED -> {
                            srcActivity.finish()
                        }
                        Events.ADDRESS_SELECTED_FROM_LIST -> {
                            currentState = prevState
                            srcActivity.finish()
                        }
                        Events.BACK -> {
                            currentState = prevState
                        }
                    }
                }
                State.SUMMARY -> {
                    when (ev) {
                        Events.CONTINUE_FROM_SUMMARY -> {
                            // Both branches go through goToNextState, so prevState becomes
                            // SUMMARY. Saved cards open the card list; with none, adding a card is
                            // delegated to Cardutils.handleOnAddNewCard.
                            if (User.getUser().cards.size > 0) {
                                goToNextState(State.SELECTING_PAYMENT_WITH_EXISTING_CARDS)
                                srcActivity.startActivity(
                                    IntentCopy(srcActivity, CardListActivity::class.java)
                                )
                            } else {
                                goToNextState(State.SELECTING_PAYMENT_WITH_EMPTY_CARDS)
                                Cardutils.handleOnAddNewCard(srcActivity, AddCardActivity::class.java)
                            }
                        }
                    }
                }
                State.SUMMARY_AFTER_PAYMENT_SELECTED -> {
                    when (ev) {
                        Events.CONTINUE_FROM_SUMMARY -> {

                        }
                    }
                }
                // An added card marks payment as chosen but does not finish srcActivity; BACK
                // restores the state saved by goToNextState.
                State.SELECTING_PAYMENT_WITH_EMPTY_CARDS -> {
                    when (ev) {
                        Events.BACK -> {
                            currentState = prevState
                        }
                        Events.NEW_CARD_SUCCESSFULlY_ADDED -> {
                            currentState = State.SUMMARY_AFTER_PAYMENT_SELECTED
                        }
                    }
                }
                // This object never assigns RESELECTING_PAYMENT, but handles it the same as
                // choosing from existing cards: a picked card closes the list and marks payment as
                // chosen.
                State.SELECTING_PAYMENT_WITH_EXISTING_CARDS,
                State.RESELECTING_PAYMENT -> {
                    when (ev) {
                        Events.CARD_SELECTED_FROM_LIST -> {
                            srcActivity.finish()
                            currentState = State.SUMMARY_AFTER_PAYMENT_SELECTED
                        }
                        Events.BACK -> {
                            currentState = prevState
                        }
                    }
                }
            }
        }
    }

}
