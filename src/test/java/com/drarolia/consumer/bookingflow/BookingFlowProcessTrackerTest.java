/*
 * Drives BookingFlowProcessTracker's static state machine directly. Each test sets a state, fires
 * an event from a throwaway Robolectric activity, and reads which screen the tracker started. The
 * tracker's order, current state, previous state and massage index are static and shared across
 * calls, so each step builds on whatever state the previous step left behind. The @Before method
 * therefore installs a two-appointment order and resets the index before every test. Screens are
 * compared by simple class name, and a null result means the tracker finished the screen or stayed
 * put without starting anything.
 */
package com.drarolia.consumer.bookingflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.drarolia.api.ZeelMassageOrder;
import com.drarolia.consumer.AppTestBase;
import com.drarolia.consumer.data.ZeelAddress;
import com.drarolia.consumer.data.ZeelAppointmentOrder;
import com.drarolia.consumer.membership.TimeDatePickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The booking flow's transitions: forward through the steps, back, and the summary's detours. */
public class BookingFlowProcessTrackerTest extends AppTestBase {
    /**
     * The activity the last step ran on, kept so a test can check whether nextStep finished it.
     */
    private AppCompatActivity screen;

    @Before
    public void order() {
        ZeelMassageOrder order = new ZeelMassageOrder();
        // Two appointments, so CONTINUE from massage details first moves on to the second
        // appointment's details before it leaves the step.
        order.appointments.add(new ZeelAppointmentOrder());
        order.appointments.add(new ZeelAppointmentOrder());
        BookingFlowProcessTracker.setOrder(order);
        // The index is static and survives from earlier tests, so it is reset here.
        BookingFlowProcessTracker.currentMassageIndex = 0;
    }

    /** Sends ev from a fresh screen in state and returns the screen started (null if none). */
    private String step(State state, Events ev, Intent screenIntent) {
        // A null state keeps the state the previous step left, which lets a test chain events
        // through the flow.
        if (state != null) BookingFlowProcessTracker.setCurrentState(state);
        // The activity is built but never created; nextStep only needs it to start or finish
        // screens, and its shadow records what it starts.
        screen = Robolectric.buildActivity(AppCompatActivity.class, screenIntent).get();
        BookingFlowProcessTracker.nextStep(screen, ev);
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Strips everything up to the last dot, so a name such as
        // com.drarolia.consumer.bookingflow.ZipViewActivity compares as ZipViewActivity.
        return next == null ? null : next.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    private String step(State state, Events ev) {
        return step(state, ev, null);
    }

    @Test
    public void forwardThroughTheStepsAndBack() {
        signIn("Ann", "ann@example.com", "secret1");
        assertEquals("ZipViewActivity", step(State.HOW_IT_WORKS, Events.CONTINUE));
        assertEquals("GoalsActivity", step(State.AUTO_CAPTURE_LOCATION, Events.CONTINUE));
        assertEquals("HowManyPeopleActivity", step(State.SELECTING_GOALS, Events.SKIP));
        assertEquals("MassageDetailsActivity", step(State.SELECTING_HOW_MANY_PEOPLE, Events.CONTINUE));
        assertEquals(State.SELECTING_MASSAGE_DETAILS, BookingFlowProcessTracker.getCurrentState());
        // At index 0 of two appointments, CONTINUE stays on massage details and moves the index to
        // 1.
        assertEquals("MassageDetailsActivity", step(null, Events.CONTINUE));
        assertEquals(1, BookingFlowProcessTracker.currentMassageIndex);
        // BACK from the second appointment starts nothing, finishes the screen and steps the index
        // back to 0.
        assertEquals(null, step(null, Events.BACK));
        assertTrue(screen.isFinishing());
        assertEquals(0, BookingFlowProcessTracker.currentMassageIndex);
        // Moves forward to the second appointment again, so the next CONTINUE leaves the details
        // step.
        step(null, Events.CONTINUE);
        // no saved address: the new-address screen, and once saved, the time
        assertEquals("AddLocationActivity", step(null, Events.CONTINUE));
        assertEquals(State.SELECTING_ADDRESS_WITH_EMPTY_ADDRESSES, BookingFlowProcessTracker.getCurrentState());
        assertEquals(TimeDatePickerActivity.class.getSimpleName(), step(null, Events.NEW_ADDRESS_SUCCESSFULLY_SAVED));
        // with saved addresses: the list, then the time; the membership's mailing address then the summary
        user().addresses.add(new ZeelAddress());
        assertEquals("ChooseLocationActivity", step(State.SELECTING_MASSAGE_DETAILS, Events.CONTINUE));
        assertEquals(TimeDatePickerActivity.class.getSimpleName(), step(null, Events.ADDRESS_SELECTED_FROM_LIST));
        Intent mailing = new Intent().putExtra(AddLocationActivity.Companion.getIS_MAILING_ADDRESS_SCREEN(), true);
        // On the mailing-address screen, the saved event starts nothing; choosing from the list on
        // the next line is what opens the summary.
        assertEquals(null, step(null, Events.NEW_ADDRESS_SUCCESSFULLY_SAVED, mailing));
        assertEquals("SummaryActivity", step(null, Events.ADDRESS_SELECTED_FROM_LIST, mailing));
        assertEquals(State.SUMMARY, BookingFlowProcessTracker.getCurrentState());
    }

    @Test
    public void aSignedOutUserCreatesAnAccountAndVerifiesTheMobile() {
        // With nobody signed in, CONTINUE from goals opens the save-preferences screen.
        assertEquals("SaveMyPreferencesActivity", step(State.SELECTING_GOALS, Events.CONTINUE));
        assertEquals("MobileVerificationStep1Activity", step(State.USER_SAVING_PREFERENCES, Events.USER_CREATED_NEW_ACCOUNT));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theSummarysDetoursReturnToIt() {
        // The detours below are entered with SUMMARY as the previous state.
        BookingFlowProcessTracker.prevState = State.SUMMARY;
        assertEquals("MassageDetailsActivity", step(State.RESELECTING_MASSAGE_DETAILS_FROM_SUMMARY_ACTIVITY, Events.CONTINUE));
        assertEquals("SummaryActivity", step(null, Events.CONTINUE));
        assertEquals(State.SUMMARY, BookingFlowProcessTracker.getCurrentState());
        // BACK is tested from the first appointment, so the index is put back to 0.
        BookingFlowProcessTracker.currentMassageIndex = 0;
        assertEquals(null, step(State.RESELECTING_MASSAGE_DETAILS_FROM_SUMMARY_ACTIVITY, Events.BACK));
        assertEquals(State.SUMMARY, BookingFlowProcessTracker.getCurrentState());

        // Saving a new address during the summary's address detour starts nothing; choosing from
        // the list then finishes the screen and puts the state back to SUMMARY.
        assertEquals(null, step(State.SELECTING_ADDRESS_FROM_SUMMARY_ACTIVITY, Events.NEW_ADDRESS_SUCCESSFULLY_SAVED));
        assertEquals(null, step(null, Events.ADDRESS_SELECTED_FROM_LIST));
        assertTrue(screen.isFinishing());
        assertEquals(State.SUMMARY, BookingFlowProcessTracker.getCurrentState());

        // Choosing a saved card while reselecting payment starts nothing and moves to
        // SUMMARY_AFTER_PAYMENT_SELECTED, while adding a new card opens the summary in that same
        // state.
        assertEquals(null, step(State.RESELECTING_PAYMENT, Events.CARD_SELECTED_FROM_LIST));
        assertEquals(State.SUMMARY_AFTER_PAYMENT_SELECTED, BookingFlowProcessTracker.getCurrentState());
        assertEquals("SummaryActivity", step(State.RESELECTING_PAYMENT, Events.NEW_CARD_SUCCESSFULlY_ADDED));
        assertEquals(State.SUMMARY_AFTER_PAYMENT_SELECTED, BookingFlowProcessTracker.getCurrentState());
    }
}
