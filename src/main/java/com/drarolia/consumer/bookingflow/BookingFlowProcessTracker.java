/*
 * Screens report what happened as an Events value to nextStep, which switches on currentState to
 * pick the next screen and, in some branches, the next state. Branches that only start a screen
 * leave currentState as it was, so each screen's own state has to be set with setCurrentState or
 * goToNextState before its events reach the right case. The summary's detour states return to
 * prevState, which holds whatever goToNextState last recorded; setCurrentState and direct
 * assignments do not update it.
 */
package com.drarolia.consumer.bookingflow;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.libraries.places.api.model.Place;
import com.google.common.base.Strings;
import com.drarolia.api.User;
import com.drarolia.api.ZeelMassageOrder;
import com.drarolia.consumer.data.ZeelAddress;
import com.drarolia.consumer.data.ZeelCreditCard;
import com.drarolia.consumer.membership.TimeDatePickerActivity;

/**
 * Holds the booking flow as shared static state, so every screen of the flow reads and moves the
 * same order and state. Java with public static fields and static accessors, because the Kotlin
 * screens use both forms (BookingFlowProcessTracker.order and getOrder()).
 *
 * Forward order: how it works, zip, goals, then (signed out) save my preferences and mobile
 * verification, how many people, the details of each massage, location, time (the time picker
 * then moves on to pricing, membership and the mailing address by itself), summary. The summary
 * reopens details, location, mailing address and payment, and those steps return to it.
 */
public class BookingFlowProcessTracker {

    public static State currentState = State.INTRO;
    public static State prevState = State.INTRO;

    /**
     * Read by the details steps for the number of appointments, so it has to be set before
     * SELECTING_MASSAGE_DETAILS gets CONTINUE.
     */
    public static ZeelMassageOrder order;
    /** Index into order.appointments of the massage whose details are being chosen. */
    public static int currentMassageIndex = 0;
    public static boolean bookingStretch = false;
    /**
     * Overwritten from ZipViewActivity on CONTINUE in AUTO_CAPTURE_LOCATION.
     */
    public static String zip;
    public static ZeelAddress selectedAddress;
    public static ZeelAddress mailingAddress;
    public static ZeelCreditCard selectedCard;
    public static String bookingDateStr = "";
    public static String bookingTimeStr = "";
    public static boolean joinAsMember = false;
    public static boolean joinAsMemberPlus = false;
    public static boolean signedUpForMember = false;
    public static boolean signeUpForMemberPlus = false;
    /** The location screen that opened manual entry, closed once that entry is saved. */
    public static AddLocationActivity prevAddLocationActivity;
    /** A full address picked on the zip screen, applied once by the add-location screen. */
    public static Place placeFromZipViewActivityAutocomplete;
    /** Whether the zip's pricing offers stretch. */
    private static boolean stretchAvailable = false;

    public static State getCurrentState() {
        return currentState;
    }

    /**
     * Plain assignment: prevState is left as it is (only goToNextState records it).
     */
    public static void setCurrentState(State state) {
        currentState = state;
    }

    public static ZeelMassageOrder getOrder() {
        return order;
    }

    public static void setOrder(ZeelMassageOrder newOrder) {
        order = newOrder;
    }

    public static ZeelAddress getSelectedAddress() {
        return selectedAddress;
    }

    public static ZeelCreditCard getSelectedCard() {
        return selectedCard;
    }

    public static void setSelectedCard(ZeelCreditCard card) {
        selectedCard = card;
    }

    public static void setBookingDateStr(String dateStr) {
        bookingDateStr = dateStr;
    }

    public static void setBookingTimeStr(String timeStr) {
        bookingTimeStr = timeStr;
    }

    public static void setBookingStretch(boolean stretch) {
        bookingStretch = stretch;
    }

    public static void setZip(String newZip) {
        zip = newZip;
    }

    public static void setPlaceFromZipViewActivityAutocomplete(Place place) {
        placeFromZipViewActivityAutocomplete = place;
    }

    public static void setStretchAvailable(boolean available) {
        stretchAvailable = available;
    }

    /**
     * Records the current state as prevState before switching, so a step reopened from the
     * summary can return to it; only the last state is kept.
     */
    public static void goToNextState(State state) {
        // Example: in SELECTING_GOALS, goToNextState(USER_SAVING_PREFERENCES) leaves prevState at
        // SELECTING_GOALS; a second call would overwrite it.
        prevState = currentState;
        currentState = state;
    }

    /**
     * Counts as logged in with an email or at least one chair client.
     */
    private static boolean isLoggedIn() {
        User user = User.getUser();
        // Example: a user with an empty email and no chair clients counts as signed out and is
        // sent through account creation in SELECTING_GOALS. User.getUser() has to return a user
        // here.
        return !Strings.isNullOrEmpty(user.email) || user.getChairClients().size() > 0;
    }

    /**
     * The location screens are reused for the membership mailing address, marked by this extra.
     */
    private static boolean isMailingAddressScreen(AppCompatActivity activity) {
        // Only the presence of the extra matters, not its value.
        return activity.getIntent().hasExtra(AddLocationActivity.Companion.getIS_MAILING_ADDRESS_SCREEN());
    }

    private static void start(AppCompatActivity srcActivity, Class<?> cls) {
        // A plain start with no flags, so the source screen stays below the new one.
        srcActivity.startActivity(new Intent(srcActivity, cls));
    }

    /**
     * Back to the summary below: it is brought to the front, and the screens opened from it (all
     * massage-details screens, the card list under the add-card screen) are closed.
     */
    private static void returnToSummary(AppCompatActivity srcActivity) {
        srcActivity.finish();
        Intent intent = new Intent(srcActivity, SummaryActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses the summary instance already in the stack, which gets
        // the intent through onNewIntent instead of being recreated.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        srcActivity.startActivity(intent);
    }

    /**
     * The location step: the saved addresses to choose from, or a new address when there are
     * none.
     */
    private static void startAddressSelection(AppCompatActivity srcActivity) {
        // The state is assigned directly, so prevState still holds what was recorded before; the
        // state decides later which address event path applies.
        if (User.getUser().addresses.size() > 0) {
            currentState = State.SELECTING_ADDRESS_WITH_EXISTING_ADDRESSES;
            start(srcActivity, ChooseLocationActivity.class);
        } else {
            currentState = State.SELECTING_ADDRESS_WITH_EMPTY_ADDRESSES;
            start(srcActivity, AddLocationActivity.class);
        }
    }

    /**
     * Moves the flow on from currentState for event ev. Pairs of state and event that are not
     * listed do nothing. Forward steps keep the source screen on the stack, so Back walks the
     * steps again; screens that are done for good (account creation, the summary's detours) are
     * closed.
     */
    public static void nextStep(AppCompatActivity srcActivity, Events ev) {
        switch (currentState) {
            case HOW_IT_WORKS:
                if (ev == Events.CONTINUE) {
                    start(srcActivity, ZipViewActivity.class);
                }
                break;

            case AUTO_CAPTURE_LOCATION:
                if (ev == Events.CONTINUE) {
                    // The zip that passed the pricing check is the flow's zip from here on.
                    if (srcActivity instanceof ZipViewActivity) {
                        // The cast is guarded, so another screen sending CONTINUE here moves on
                        // without changing zip.
                        zip = ((ZipViewActivity) srcActivity).getCurrentZipCode();
                    }
                    start(srcActivity, GoalsActivity.class);
                }
                break;

            case SELECTING_GOALS:
                // Skipping the goals moves on the same way.
                if (ev == Events.CONTINUE || ev == Events.SKIP) {
                    if (isLoggedIn()) {
                        start(srcActivity, HowManyPeopleActivity.class);
                    } else {
                        // A signed-out user saves the preferences by creating an account first.
                        goToNextState(State.USER_SAVING_PREFERENCES);
                        start(srcActivity, SaveMyPreferencesActivity.class);
                    }
                }
                break;

            case USER_SAVING_PREFERENCES:
                // The new account verifies its mobile next; the second verification screen then
                // opens how many people.
                if (ev == Events.USER_CREATED_NEW_ACCOUNT) {
                    // Assigned directly, so prevState keeps SELECTING_GOALS.
                    currentState = State.MOBILE_VERIFICATION_1;
                    // The account screen is closed, so Back from verification does not reopen it.
                    srcActivity.finish();
                    start(srcActivity, MobileVerificationStep1Activity.class);
                }
                break;

            case SELECTING_HOW_MANY_PEOPLE:
                if (ev == Events.CONTINUE) {
                    // Reset to the first massage every time, so going forward again after Back
                    // starts from massage 0.
                    currentMassageIndex = 0;
                    currentState = State.SELECTING_MASSAGE_DETAILS;
                    start(srcActivity, MassageDetailsActivity.class);
                }
                break;

            case SELECTING_MASSAGE_DETAILS:
                // One details screen per massage, stacked; after the last one comes the location.
                if (ev == Events.CONTINUE) {
                    // Example: with three appointments, CONTINUE moves index 0 to 1 and 1 to 2,
                    // and at 2 the check 3 < 3 fails and the location step starts; the earlier
                    // details screens stay on the stack.
                    if (currentMassageIndex + 1 < order.appointments.size()) {
                        currentMassageIndex++;
                        start(srcActivity, MassageDetailsActivity.class);
                    } else {
                        startAddressSelection(srcActivity);
                    }
                } else if (ev == Events.BACK) {
                    // The index follows the screen being closed down to the previous massage and
                    // never goes below 0.
                    if (currentMassageIndex > 0) {
                        currentMassageIndex--;
                    }
                    // In both cases the sending screen closes, uncovering the details screen of
                    // the previous massage or, from the first, the screen that opened it.
                    srcActivity.finish();
                }
                break;

            case RESELECTING_MASSAGE_DETAILS_FROM_SUMMARY_ACTIVITY:
                // Same walk through the massages, but the last one (or Back from the first) goes
                // back to the summary and to the state saved before the detour.
                if (ev == Events.CONTINUE) {
                    if (currentMassageIndex + 1 < order.appointments.size()) {
                        currentMassageIndex++;
                        start(srcActivity, MassageDetailsActivity.class);
                    } else {
                        // prevState is restored before returnToSummary, so the summary sees its
                        // own state again.
                        currentState = prevState;
                        returnToSummary(srcActivity);
                    }
                } else if (ev == Events.BACK) {
                    if (currentMassageIndex > 0) {
                        currentMassageIndex--;
                    } else {
                        currentState = prevState;
                    }
                    srcActivity.finish();
                }
                break;

            case SELECTING_ADDRESS_WITH_EMPTY_ADDRESSES:
            case SELECTING_ADDRESS_WITH_EXISTING_ADDRESSES:
                if (ev == Events.ADDRESS_SELECTED_FROM_LIST) {
                    if (isMailingAddressScreen(srcActivity)) {
                        // The mailing address for a membership is the last step before the
                        // summary.
                        currentState = State.SUMMARY;
                        start(srcActivity, SummaryActivity.class);
                    } else {
                        // currentState is left at the address state here.
                        start(srcActivity, TimeDatePickerActivity.class);
                    }
                } else if (ev == Events.NEW_ADDRESS_SUCCESSFULLY_SAVED) {
                    // An address added from a list closes and the list selects it; the first
                    // address, with no list, leads on to the time.
                    srcActivity.finish();
                    // Example: the first address saved with no list (EMPTY state) leads on to the
                    // time; one added over a list (EXISTING) or a mailing address only closes the
                    // add screen.
                    if (currentState == State.SELECTING_ADDRESS_WITH_EMPTY_ADDRESSES
                            && !isMailingAddressScreen(srcActivity)) {
                        start(srcActivity, TimeDatePickerActivity.class);
                    }
                }
                break;

            case SELECTING_ADDRESS_FROM_SUMMARY_ACTIVITY:
                if (ev == Events.ADDRESS_SELECTED_FROM_LIST) {
                    // Unlike RESELECTING_PAYMENT, choosing here restores prevState rather than
                    // naming a summary state.
                    currentState = prevState;
                    srcActivity.finish();
                } else if (ev == Events.NEW_ADDRESS_SUCCESSFULLY_SAVED) {
                    // Back to the list, which selects the new address.
                    srcActivity.finish();
                }
                break;

            case RESELECTING_PAYMENT:
                // A card picked from the list closes the list alone; a new card closes the
                // add-card screen and the list under it through returnToSummary. Both end in
                // SUMMARY_AFTER_PAYMENT_SELECTED, not in prevState.
                if (ev == Events.CARD_SELECTED_FROM_LIST) {
                    srcActivity.finish();
                    currentState = State.SUMMARY_AFTER_PAYMENT_SELECTED;
                } else if (ev == Events.NEW_CARD_SUCCESSFULlY_ADDED) {
                    // The new card is already the selected one, so the card list is skipped.
                    currentState = State.SUMMARY_AFTER_PAYMENT_SELECTED;
                    returnToSummary(srcActivity);
                }
                break;

            default:
                break;
        }
    }
}
