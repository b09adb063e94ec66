/*
 * Walks the first booking steps screen by screen under Robolectric: how it works into the zip step
 * with served, unserved and paused zips; goals; how many people; and the massage-details screen
 * for each appointment, including adding, editing and deleting a person and the stretch variant.
 * Screens are chained with follow, which starts the activity the previous screen asked for, and
 * results travel back by hand through returnResult. The order being built lives in the static
 * BookingFlowProcessTracker, so tests set its order, massage index and stretch flag before
 * starting a screen and assert on that same order object afterwards.
 */
package com.drarolia.consumer.bookingflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import com.drarolia.api.ZeelMassageOrder;
import com.drarolia.consumer.AppTestBase;
import com.drarolia.consumer.R;
import com.drarolia.consumer.components.ChoicePill;
import com.drarolia.consumer.data.GenderPreference;
import com.drarolia.consumer.data.ZeelAppointmentOrder;
import com.drarolia.consumer.data.ZeelOrderType;
import com.drarolia.consumer.data.ZeelServiceType;
import com.drarolia.consumer.membership.SegmentedControl;
import com.google.android.libraries.places.widget.AutocompleteActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.Member;

/** Booking, first steps: how it works, zip, goals, how many people, massage details. */
public class BookingFirstStepsTest extends AppTestBase {

    /** Passes the screen's result back to the screen that asked for it, as Android does. */
    private void returnResult(Activity from, Activity to) {
        // Delivers the finishing screen's result code and data to the screen that started it,
        // keyed by the intent it was started with; idle then runs the work the receiving screen
        // queues in response.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    /**
     * Depth-first walk that adds every view of the given class under root, in layout order, to out
     * and returns out, so an index such as get(1) means the second match in tree order.
     */
    private static <T extends View> List<T> find(View root, Class<T> cls, List<T> out) {
        if (cls.isInstance(root)) out.add(cls.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) find(((ViewGroup) root).getChildAt(i), cls, out);
        }
        return out;
    }

    private static void tapSegment(Activity a, int id, int index) {
        SegmentedControl control = a.findViewById(id);
        if (control.getCells().isEmpty()) { // shown just now: its cells come with its first measure
            // Measures at an exact 1080-pixel width with unbounded height; without this the cell
            // list stays empty and get(index) below fails.
            control.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        }
        // The index is zero-based over the control's cells in their displayed order.
        control.getCells().get(index).performClick();
    }

    /** The zip screen: the user types into the address screen the zip field opens. */
    private void typeZip(Activity zipView, String address) {
        // Tapping the zip field opens the autocomplete screen, whose text field and confirm button
        // stand in for the address search.
        zipView.findViewById(R.id.zip).performClick();
        Activity places = follow(zipView, AutocompleteActivity.class);
        ((EditText) places.findViewById(android.R.id.edit)).setText(address);
        places.findViewById(android.R.id.button1).performClick();
        // The zip screen reads the chosen address from this result and checks its zip with the
        // server.
        returnResult(places, zipView);
    }

    @Test
    public void howItWorksThenTheZipStepChecksTheServiceArea() {
        Activity how = start(HowItWorksActivity.class, new Intent()).get();
        how.findViewById(R.id.ctaButton).performClick();
        ZipViewActivity zipView = (ZipViewActivity) follow(how, ZipViewActivity.class);

        // served: the zip passes and Continue goes on to the goals, with the zip kept
        typeZip(zipView, "350 5th Ave, New York, NY 10001");
        // The service-area check answers asynchronously, so the zip is polled until it matches the
        // typed address.
        waitFor(() -> "10001".equals(zipView.getCurrentZipCode()));
        zipView.findViewById(R.id.confirm).performClick();
        follow(zipView, GoalsActivity.class);
        // The zip is kept in the tracker's static field, so later steps read it without it being
        // passed along.
        assertEquals("10001", BookingFlowProcessTracker.zip);

        // unserved: Not yet available, where another zip is typed and checked
        typeZip(zipView, "Atlanta, GA 30301");
        // An unserved zip makes the zip screen start another screen; peek leaves that intent in
        // place for follow to use.
        waitFor(() -> shadowOf(zipView).peekNextStartedActivity() != null);
        Activity notYet = follow(zipView, NotYetAvailableActivity.class);
        assertTrue(texts(notYet).contains("Not Yet Available in 30301"));
        ((EditText) notYet.findViewById(R.id.zip)).setText("90210");
        notYet.findViewById(R.id.update1).performClick();
        returnResult(notYet, zipView);
        waitFor(() -> "90210".equals(zipView.getCurrentZipCode()));

        // suspended: the notice the server gives
        typeZip(zipView, "New Orleans, LA 70112");
        waitFor(() -> shadowOf(zipView).peekNextStartedActivity() != null);
        Activity suspended = follow(zipView, NotYetAvailableActivity.class);
        // The shown text is the notice the server returns for this zip, not a fixed string in the
        // app.
        assertTrue(texts(suspended).toString(), texts(suspended).contains("Service in New Orleans is paused while the storm passes."));
    }

    @Test
    public void goalsContinueOrSkipGoOn() {
        signIn("Ann", "ann@example.com", "secret1");
        ActivityController<GoalsActivity> screen = start(GoalsActivity.class, new Intent());
        Activity goals = screen.get();
        // Taps the second choice pill in layout order before continuing.
        find(goals.getWindow().getDecorView(), ChoicePill.class, new ArrayList<>()).get(1).performClick();
        goals.findViewById(R.id.ctaButton).performClick();
        follow(goals, HowManyPeopleActivity.class);
        // Returns the same goals instance to the foreground after follow started the next screen,
        // so the skip path can be tried on it too.
        screen.pause().resume(); // back on the goals
        // The right action label is the skip path; like Continue it must lead to how many people.
        goals.findViewById(R.id.rightActionLabel).performClick();
        follow(goals, HowManyPeopleActivity.class);
    }

    /**
     * Starts how many people, taps the given segment, optionally books a couple as back-to-back
     * with a gender choice, continues to massage details and returns the tracker's order; the test
     * below shows segment 0 giving one massage, 1 a couples order of two and 3 a consecutive order
     * of four.
     */
    private ZeelMassageOrder chooseHowMany(int segment, boolean couplesAsB2B) {
        Activity how = start(HowManyPeopleActivity.class, new Intent()).get();
        tapSegment(how, R.id.numPeople, segment);
        if (couplesAsB2B) {
            ((CheckBox) how.findViewById(R.id.bookAsB2BCheckbox)).setChecked(true);
            // Gender segment 2 yields GenderPreference.Male, as asserted below.
            tapSegment(how, R.id.genderSelector, 2);
        }
        how.findViewById(R.id.ctaButton).performClick();
        follow(how, MassageDetailsActivity.class);
        // Read right after Continue, before the next call starts the screen again and changes the
        // tracker.
        return BookingFlowProcessTracker.getOrder();
    }

    @Test
    public void howManyPeopleMakesThatManyMassages() {
        signIn("Ann", "ann@example.com", "secret1");
        assertEquals(1, chooseHowMany(0, false).appointments.size());
        ZeelMassageOrder couples = chooseHowMany(1, true);
        assertEquals(ZeelOrderType.COUPLES, couples.type);
        assertEquals(2, couples.appointments.size());
        assertTrue(couples.bookCouplesAsB2B);
        assertEquals(GenderPreference.Male, couples.bookCouplesAsB2BGenderPreferences);
        ZeelMassageOrder four = chooseHowMany(3, false);
        assertEquals(ZeelOrderType.CONSECUTIVE, four.type);
        assertEquals(4, four.appointments.size());
    }

    private MassageDetailsActivity details() {
        MassageDetailsActivity details = start(MassageDetailsActivity.class, new Intent()).get();
        // The person spinner fills asynchronously; the screen is used only once it holds more than
        // two entries.
        waitFor(() -> ((Spinner) details.findViewById(R.id.personSelector)).getCount() > 2);
        return details;
    }

    @Test
    public void massageDetailsForEachPersonWithPeopleAndNotes() {
        signIn("Ann", "ann@example.com", "secret1");
        // The server's only member, the one signed in above; its lists hold what the app saved, so
        // the test can read them directly.
        Member ann = server.members.values().iterator().next();
        // A two-appointment couples order is set straight into the tracker, with index 0 and no
        // stretch, so the details screen edits the first appointment without the earlier steps.
        ZeelMassageOrder order = new ZeelMassageOrder();
        order.type = ZeelOrderType.COUPLES;
        order.appointments.add(new ZeelAppointmentOrder());
        order.appointments.add(new ZeelAppointmentOrder());
        BookingFlowProcessTracker.setOrder(order);
        BookingFlowProcessTracker.setBookingStretch(false);
        BookingFlowProcessTracker.currentMassageIndex = 0;
        ActivityController<MassageDetailsActivity> firstScreen = start(MassageDetailsActivity.class, new Intent());
        MassageDetailsActivity first = firstScreen.get();
        waitFor(() -> ((Spinner) first.findViewById(R.id.personSelector)).getCount() > 2);

        // massage 1 for a new person, added through the add-details screen
        Spinner persons = first.findViewById(R.id.personSelector);
        // The last spinner entry opens the add-details screen for a new person.
        persons.setSelection(persons.getCount() - 1);
        idle();
        Activity add = follow(first, AddDetailsActivity.class);
        ((EditText) add.findViewById(R.id.firstName)).setText("Ben");
        ((EditText) add.findViewById(R.id.lastName)).setText("Lee");
        tapSegment(add, R.id.gender, 0);
        add.findViewById(R.id.ctaButton).performClick();
        // Saving the person goes through the server, so the screen finishes only after the answer
        // arrives.
        waitFor(add::isFinishing);
        returnResult(add, first);
        // Pausing and resuming lets the details screen refresh with the new person before the edit
        // button is checked.
        firstScreen.pause().resume();
        waitFor(() -> first.findViewById(R.id.addOrEditPerson).getVisibility() == View.VISIBLE);
        // The new person is stored both on the server's "persons" list and on the first
        // appointment.
        assertEquals("Ben", ann.lists.get("persons").get(0).get("fname").getAsString());
        assertEquals("Ben", order.appointments.get(0).person.fname);

        // edit him
        first.findViewById(R.id.addOrEditPerson).performClick();
        Activity edit = follow(first, AddDetailsActivity.class);
        ((EditText) edit.findViewById(R.id.firstName)).setText("Benny");
        edit.findViewById(R.id.ctaButton).performClick();
        waitFor(edit::isFinishing);
        returnResult(edit, first);
        firstScreen.pause().resume();
        idle();
        assertEquals("Benny", ann.lists.get("persons").get(0).get("fname").getAsString());

        // notes, modality, duration and gender
        first.findViewById(R.id.addNotes).performClick();
        Activity notes = follow(first, AddNotesForTherapistActivity.class);
        ((EditText) notes.findViewById(R.id.notes)).setText("Gentle on the shoulders");
        notes.findViewById(R.id.ctaButton).performClick();
        returnResult(notes, first);
        ((ViewPager) first.findViewById(R.id.modalitySelector)).setCurrentItem(1);
        tapSegment(first, R.id.durationSelector, 2);
        tapSegment(first, R.id.genderSelector, 0);
        first.findViewById(R.id.ctaButton).performClick();
        ZeelAppointmentOrder one = order.appointments.get(0);
        assertEquals(ZeelServiceType.DeepTissue, one.service);
        assertEquals(90, one.duration);
        assertEquals(GenderPreference.Female, one.genderPreference);
        assertEquals("Gentle on the shoulders", one.notes);

        // Continue opens massage 2; Back returns to massage 1
        MassageDetailsActivity second = (MassageDetailsActivity) follow(first, MassageDetailsActivity.class);
        // Continue moved the tracker's index from 0 to 1 and opened the second massage; Back
        // finishes that screen and moves the index back to 0.
        assertEquals(1, BookingFlowProcessTracker.currentMassageIndex);
        assertTrue(texts(second).contains("Massage 2 Details"));
        second.findViewById(R.id.backButton).performClick();
        assertTrue(second.isFinishing());
        assertEquals(0, BookingFlowProcessTracker.currentMassageIndex);

        // the person is deleted on the stand-in (AddDetailsActivity.deletePerson: no view calls it)
        Intent editIntent = new Intent().putExtra(AddDetailsActivity.Companion.getPERSON(), one.person);
        AddDetailsActivity del = start(AddDetailsActivity.class, editIntent).get();
        del.deletePerson();
        // Deletion reaches the server asynchronously, so the member's list is polled until empty.
        waitFor(() -> ann.lists.get("persons").isEmpty());
    }

    @Test
    public void continueWithNoChoiceAndTheIndexAtTheAppointmentCountAddsTheAppointment() {
        signIn("Ann", "ann@example.com", "secret1");
        ZeelMassageOrder order = new ZeelMassageOrder();
        order.type = ZeelOrderType.SINGLE;
        BookingFlowProcessTracker.setOrder(order);
        BookingFlowProcessTracker.currentMassageIndex = 0;
        BookingFlowProcessTracker.setBookingStretch(false);
        // nothing chosen: the first duration with either gender
        details().findViewById(R.id.ctaButton).performClick();
        // With an empty appointment list the index 0 equals the appointment count, so Continue
        // appends a new appointment rather than updating one; untouched selectors yield the first
        // duration, 60, and Both for gender.
        assertEquals(1, order.appointments.size());
        assertEquals(60, order.appointments.get(0).duration);
        assertEquals(GenderPreference.Both, order.appointments.get(0).genderPreference);
    }

    @Test
    public void aStretchBookingShowsTheStretchDetails() {
        signIn("Ann", "ann@example.com", "secret1");
        ZeelMassageOrder order = new ZeelMassageOrder();
        order.type = ZeelOrderType.SINGLE;
        order.appointments.add(new ZeelAppointmentOrder());
        BookingFlowProcessTracker.setOrder(order);
        BookingFlowProcessTracker.currentMassageIndex = 0;
        // The stretch flag is static tracker state, so the finally block below clears it even when
        // an assertion fails and later tests see no stretch.
        BookingFlowProcessTracker.setBookingStretch(true);
        try {
            MassageDetailsActivity details = details();
            assertTrue(texts(details).contains("Stretch Details"));
            // In the stretch variant the first duration segment is 45 minutes, and the service
            // becomes Stretch, as asserted below.
            tapSegment(details, R.id.durationSelector, 0);
            tapSegment(details, R.id.genderSelector, 2);
            details.findViewById(R.id.ctaButton).performClick();
            assertEquals(ZeelServiceType.Stretch, order.appointments.get(0).service);
            assertEquals(45, order.appointments.get(0).duration);
        } finally {
            BookingFlowProcessTracker.setBookingStretch(false);
        }
    }
}
