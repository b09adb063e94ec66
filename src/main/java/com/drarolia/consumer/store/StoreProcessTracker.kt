/*
 * Drives the store checkout as a process-wide state machine: activities report events to nextStep,
 * which checks currentState and may finish the calling activity, start the next screen and move
 * currentState on. The companion also holds the order being built (product, address, card,
 * pricing, booking time), so every screen shares one copy for as long as the process lives.
 * goToNextState saves the state being left in prevState so that BACK can return to it. Branches
 * that assign currentState directly leave prevState as it was.
 */
package com.drarolia.consumer.store

import androidx.appcompat.app.AppCompatActivity
import com.google.common.base.Strings
import com.drarolia.api.User
import com.drarolia.api.ZeelMassageOrder
import com.drarolia.consumer.bookingflow.HowItWorksActivity
import com.drarolia.consumer.data.ZeelAddress
import com.drarolia.consumer.data.ZeelCreditCard
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

class StoreProcessTracker {
    companion object {
        /**
         * These are checkout values shared across screens; nothing in this file reads or resets
         * them, so each keeps its last value until it is overwritten.
         */
        var productId = 0;
        var productImageUrl : String? = null;
        var shippingAddressId = 0;
        var cartHash = "";
        var zip : String? = null;
        var eid : String? = null;
        var modal_text_obj : JSONObject? = null;
        var transactionEid = "";

        /**
         * Both are null until a card or an address is assigned.
         */
        var selectedCard : ZeelCreditCard? = null;
        var selectedAddress : ZeelAddress? = null;

        var pricing : JSONArray? = null;
        var bookingDateStr = "";
        var bookingTimeStr = "";

        var order : ZeelMassageOrder? = null;

        var prevEditAddressActivity : AddLocationActivity? = null;

        /**
         * Both start on the same state, so a BACK before any goToNextState call leaves
         * currentState unchanged.
         */
        var currentState = State.SELECTING_ADDRESS_WITH_EMPTY_ADDRESSES;
        var prevState = State.SELECTING_ADDRESS_WITH_EMPTY_ADDRESSES;

        /**
         * Use this instead of assigning currentState when BACK should be able to undo the move;
         * only the SUMMARY branch calls it here.
         */
        fun goToNextState(state : State) {
            prevState = currentState;
            currentState = state;
        }

        /**
         * The user counts as logged in when an email is present or at least one chair client
         * exists: an empty email with one chair client counts, while a null email with no chair
         * clients does not.
         */
        private fun isLoggedIn() : Boolean {
            val user = User.getUser();
            return !Strings.isNullOrEmpty(user.email) || (user.chairClients.size > 0);
        }

        /**
         * An event that the current state does not list, and any event in a state with an empty
         * branch, has no effect at all.
         */
        fun nextStep(srcActivity : AppCompatActivity, ev : Events) {
            when (currentState) {
                State.INTRO -> {
                    when (ev) {
                        Events.GET_STARTED_SELECTED -> {
                            srcActivity.startActivity(Intent(srcActivity, HowItWorksActivity::class.java));
                        }

                        else -> {}
                    }
                }

                State.HOW_IT_WORKS -> {

                }

                State.AUTO_CAPTURE_LOCATION -> {

                }

                State.SELECTING_GOALS -> {

                }

                State.SELECTING_PRODUCT -> {
                    when (ev) {
                        Events.CONTINUE_FROM_PRODUCT_SELECTION -> {
                            // Logged-in users go straight to address entry: a saved address list
                            // opens the chooser, and no addresses opens the add-address screen.
                            if (isLoggedIn()) {
                                if (User.getUser().addresses.size > 0) {
                                    currentState = State.SELECTING_ADDRESS_WITH_EXISTING_ADDRESSES;
                                    srcActivity.startActivity(Intent(srcActivity, ChooseLocationActivity::class.java));
                                } else {
                                    currentState = State.SELECTING_ADDRESS_WITH_EMPTY_ADDRESSES;
                                    srcActivity.startActivity(Intent(srcActivity, AddLocationActivity::class.java));
                                }
                            }

                            // The state stays at SELECTING_PRODUCT while the account screens run,
                            // so the USER_LOGGED_IN or USER_CREATED_NEW_ACCOUNT event they send
                            // later is handled in this same branch.
                            if (!isLoggedIn()) {
                                srcActivity.startActivity(Intent(srcActivity, CreateAccountActivity::class.java));
                            }
                        }

                        Events.USER_LOGGED_IN -> {
                            // The sign-in screen is finished first, and then the same
                            // address-count check as above picks the screen that opens.
                            srcActivity.finish();
                            if (User.getUser().addresses.size > 0) {
                                currentState = State.SELECTING_ADDRESS_WITH_EXISTING_ADDRESSES;
                                srcActivity.startActivity(Intent(srcActivity, ChooseLocationActivity::class.java));
                            } else {
                                currentState = State.SELECTING_ADDRESS_WITH_EMPTY_ADDRESSES;
                                srcActivity.startActivity(Intent(srcActivity, AddLocationActivity::class.java));
                            }
                        }

                        Events.USER_CREATED_NEW_ACCOUNT -> {
                            // A new account is taken to have no saved addresses, so it always goes
                            // to the add-address screen.
                            currentState = State.SELECTING_ADDRESS_WITH_EMPTY_ADDRESSES;
                            srcActivity.finish();
                            srcActivity.startActivity(Intent(srcActivity, AddLocationActivity::class.java));
                        }

                        else -> {

                        }
                    }
                }

                State.SELECTING_HOW_MANY_PEOPLE -> {

                }

                State.SELECTING_MASSAGE_DETAILS -> {

                }

                State.SELECTING_ADDRESS_WITH_EMPTY_ADDRESSES -> {
                    when (ev) {
                        Events.NEW_ADDRESS_SUCCESSFULLY_SAVED -> {
                            // currentState is not changed here, so it still reads
                            // SELECTING_ADDRESS_WITH_EMPTY_ADDRESSES when the summary screen
                            // opens.
                            srcActivity.finish();
                            srcActivity.startActivity(Intent(srcActivity, SummaryActivity::class.java));
                        }

                        else -> {}
                    }
                }

                State.SELECTING_ADDRESS_WITH_EXISTING_ADDRESSES -> {
                    when (ev) {
                        Events.NEW_ADDRESS_SUCCESSFULLY_SAVED -> {
                            // This only closes the add screen, so the activity beneath it resumes;
                            // no new screen opens and the state stays the same.
                            srcActivity.finish();
                        }

                        Events.ADDRESS_SELECTED_FROM_LIST -> {
                            srcActivity.finish();
                            srcActivity.startActivity(Intent(srcActivity, SummaryActivity::class.java));
                        }

                        else -> {}
                    }
                }

                State.USER_SAVING_PREFERENCES -> {

                }

                State.MOBILE_VERIFICATION_1 -> {

                }

                State.MOBILE_VERIFICATION_2 -> {

                }

                State.SELECTING_PLAN_FROM_SUMMARY_ACTIVITY -> {
                    when (ev) {

                    }
                }

                State.SUMMARY -> {
                    when (ev) {
                        Events.CONTINUE_FROM_SUMMARY -> {
                            if (User.getUser().cards.size == 0) {
                                // goToNextState keeps SUMMARY in prevState. No saved cards opens
                                // the add-card screen, and any saved card opens the chooser.
                                goToNextState(State.SELECTING_PAYMENT_WITH_EMPTY_CARDS);
                                srcActivity.startActivity(Intent(srcActivity, AddCardActivity::class.java));
                            } else {
                                goToNextState(State.SELECTING_PAYMENT_WITH_EXISTING_CARDS);
                                srcActivity.startActivity(Intent(srcActivity, ChooseCardActivity::class.java));
                            }
                        }

                        else -> {}
                    }
                }

                State.SELECTING_ADDRESS_FROM_SUMMARY_ACTIVITY -> {
                    when (ev) {
                        // Both ways of settling an address only close the address screen, and the
                        // state is not moved back; only BACK does that.
                        Events.NEW_ADDRESS_SUCCESSFULLY_SAVED -> {
                            srcActivity.finish();
                        }

                        Events.ADDRESS_SELECTED_FROM_LIST -> {
                            srcActivity.finish();
                        }

                        Events.BACK -> {
                            // This restores the state saved by the last goToNextState call,
                            // without starting or finishing any activity.
                            currentState = prevState;
                        }

                        else -> {}
                    }
                }

                State.RESELECTING_TIME_FROM_SUMMARY_ACTIVITY -> {

                }

                State.RESELECTING_MASSAGE_DETAILS_FROM_SUMMARY_ACTIVITY -> {

                }

                State.SUMMARY_AFTER_PAYMENT_SELECTED -> {

                }

                State.SELECTING_PAYMENT_WITH_EMPTY_CARDS -> {
                    when (ev) {
                        // Unlike the existing-card branch, this does not finish the add-card
                        // screen; only the state moves on.
                        Events.NEW_CARD_SUCCESSFULlY_ADDED -> {
                            currentState = State.SUMMARY_AFTER_PAYMENT_SELECTED;
                        }

                        else -> {}
                    }
                }

                State.SELECTING_PAYMENT_WITH_EXISTING_CARDS -> {
                    when (ev) {
                        Events.CARD_SELECTED_FROM_LIST -> {
                            // The chooser is closed before the state advances, and
                            // RESELECTING_PAYMENT below handles the same event in the same way.
                            srcActivity.finish();
                            currentState = State.SUMMARY_AFTER_PAYMENT_SELECTED;
                        }

                        else -> {}
                    }
                }

                State.ENTERING_PROMO_CODE -> {

                }

                State.ENTERING_PROMO_CODE_DETAILS_1 -> {

                }

                State.ENTERING_PROMO_CODE_DETAILS_2 -> {

                }

                State.RESELECTING_PAYMENT -> {
                    when (ev) {
                        Events.CARD_SELECTED_FROM_LIST -> {
                            srcActivity.finish();
                            currentState = State.SUMMARY_AFTER_PAYMENT_SELECTED;
                        }

                        else -> {}
                    }
                }
            }
        }
    }
}
