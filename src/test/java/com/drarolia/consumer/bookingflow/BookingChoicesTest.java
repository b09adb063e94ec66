/*
 * Runs three booking screens under Robolectric against the stub `server`, whose members keep JSON
 * lists and whose recorded calls are checked. One test covers the rebook list's filters through
 * ListSettingsActivity. One adds an address through the autocomplete and the parking-notes screen.
 * One joins from the summary through the agreement, mobile verification and profile steps before
 * the booking. Screens never run on a real task stack, so each result is handed back by hand with
 * `receiveResult`. State also passes between screens through BookingFlowProcessTracker's static
 * fields, and the last test resets `signedUpForMember` itself.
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

import com.drarolia.api.User;
import com.drarolia.api.ZeelMassageOrder;
import com.drarolia.consumer.MainActivity;
import com.drarolia.consumer.R;
import com.drarolia.consumer.data.GenderPreference;
import com.drarolia.consumer.membership.CustomTabs;
import com.drarolia.consumer.membership.MembershipAgreementActivity;
import com.drarolia.consumer.membership.SegmentedControl;
import com.drarolia.consumer.membership.TimeDatePickerActivity;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;

import stubs.backend.Member;

/** Booking choices: the rebook list's filters, an address through the autocomplete with its details, joining from the summary. */
public class BookingChoicesTest extends BookingTestBase {

    /**
     * Delivers to `to` whatever result `from` set. `from.getIntent()` is the request intent, so
     * Robolectric can find the request code recorded when `to` started it for result. `idle()`
     * then runs the handling and any posted work before the caller's next step.
     */
    private void returnResult(Activity from, Activity to) {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    /**
     * Picks one cell of a SegmentedControl. The cells appear only after a first measure, so the
     * control is measured at an exact width of 1080 if it has none yet, and not measured again
     * once it has them. An index beyond the cells throws IndexOutOfBoundsException.
     */
    private static void tapSegment(View control, int index) {
        if (((SegmentedControl) control).getCells().isEmpty()) {
            control.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        }
        ((SegmentedControl) control).getCells().get(index).performClick();
    }


    @Test
    public void theListSettingsFiltersChangeWhatTheRebookTabLists() {
        Member ann = server.addMember("Ann", "Lee", "ann@example.com", "secret1");
        // Ann has two past bookings, with therapists 501 and 502, so the rebook tab has two
        // therapists to filter between.
        ann.lists.get("bookings").add(JsonParser.parseString("{\"request_start\": 100, \"appointments\": [{\"therapist\": {\"id\": 501}}]}").getAsJsonObject());
        ann.lists.get("bookings").add(JsonParser.parseString("{\"request_start\": 200, \"appointments\": [{\"therapist\": {\"id\": 502}}]}").getAsJsonObject());
        // `ready` returns the order, and its first massage is set to Male so the gender filter has
        // a preference to apply.
        ready(ann, 1, VISA).appointments.get(0).genderPreference = GenderPreference.Male;
        ActivityController<TimeDatePickerActivity> screen = start(TimeDatePickerActivity.class, new Intent());
        TimeDatePickerActivity picker = screen.get();
        CustomTabs tabs = picker.findViewById(R.id.tabs);
        // The tabs may not exist until the control is measured, so the same 1080 measure runs only
        // when `getAdded()` is still false.
        if (!tabs.getAdded()) tabs.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        // Index 1 is the rebook tab, as in BookingEndTest.rebookTab.
        tabs.selectIndex(1);
        // The recorded call alone doesn't mean the list is drawn, so the wait also needs the tab's
        // progress indicator gone.
        waitFor(() -> server.calls.contains("POST /api/v1/booking/availabilities/all") && picker.rebookTherapistTabView.findViewById(R.id.progressIndicator).getVisibility() == View.GONE);
        // the order's Male and Swedish: Sam only, Maya (female) hidden
        List<String> shown = texts(picker);
        // Passing the list as the message shows every visible text if the assertion fails.
        assertTrue(shown.toString(), shown.contains("Sam Reed") && !shown.contains("Maya Ortiz") && shown.contains("1 more provider hidden by"));

        // the settings show both filters on; the gender one is switched off and saved
        picker.rebookTherapistTabView.findViewById(R.id.filtersLink).performClick();
        // The started intent is kept because `receiveResult` below needs the same intent to match
        // the settings result to its request.
        Intent settingsIntent = shadowOf(picker).getNextStartedActivityForResult().intent;
        ListSettingsActivity settings = start(ListSettingsActivity.class, settingsIntent).get();
        CheckBox gender = settings.findViewById(R.id.filterByGender);
        // The gender box's label is taken from the order's Male preference, and both filters start
        // checked.
        assertTrue(texts(settings).toString(), gender.isChecked() && "Male Only".contentEquals(gender.getText()));
        assertTrue(((CheckBox) settings.findViewById(R.id.filterByServiceType)).isChecked());
        gender.setChecked(false);
        settings.findViewById(R.id.ctaButton).performClick();
        // The settings screen's code and data go back to the picker under the intent that started
        // it.
        shadowOf(picker).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        // Pausing and resuming the picker leads to the second availabilities call that the wait
        // below counts.
        screen.pause().resume();
        // Exactly 2 calls: the first load and one reload after the settings change.
        waitFor(() -> Collections.frequency(server.calls, "POST /api/v1/booking/availabilities/all") == 2 && picker.rebookTherapistTabView.findViewById(R.id.progressIndicator).getVisibility() == View.GONE);
        shown = texts(picker);
        // With the gender filter off, both therapists show. "Swedish" still shows because the
        // service-type filter stays on.
        assertTrue(shown.toString(), shown.contains("Sam Reed") && shown.contains("Maya Ortiz") && shown.contains("Swedish") && !shown.contains("Male Only"));
    }

    @Test
    public void addAnAddressThroughTheAutocompleteWithItsDetailsAndTheParkingNotesAsked() {
        Member ann = server.addMember("Ann", "Lee", "ann@example.com", "secret1");
        // Holding the member's own address list lets the test see the server-side save as it grows
        // from 1 to 2.
        List<JsonObject> addresses = ann.lists.get("addresses");
        ZeelMassageOrder order = ready(ann, 1, VISA);
        // The flow state is set before the screen is created so that it is in place when
        // ChooseLocationActivity starts.
        BookingFlowProcessTracker.setCurrentState(State.SELECTING_ADDRESS_WITH_EXISTING_ADDRESSES);
        ActivityController<ChooseLocationActivity> screen = start(ChooseLocationActivity.class, new Intent());
        ChooseLocationActivity list = screen.get();
        // One row is the address already on file, so after the save the list is expected to hold
        // 2.
        waitFor(() -> ((ViewGroup) list.findViewById(R.id.addressBookContainer)).getChildCount() == 1);
        list.findViewById(R.id.addNewAddressButton).performClick();
        Activity add = start(AddLocationActivity.class, next(list, AddLocationActivity.class)).get();
        add.findViewById(R.id.address).performClick();
        Activity places = start(AutocompleteActivity.class, next(add, AutocompleteActivity.class)).get();
        type(places, android.R.id.edit, "350 5th Ave, New York, NY 10001");
        places.findViewById(android.R.id.button1).performClick();
        returnResult(places, add);
        // The field keeps street, city and state but not the zip: "350 5th Ave, New York, NY
        // 10001" becomes "350 5th Ave, New York, NY".
        assertEquals("350 5th Ave, New York, NY", ((EditText) add.findViewById(R.id.address)).getText().toString());
        type(add, R.id.unitNumber, "Apt 4");
        // Segment indexes 1 and 2 are saved as floor "1" and table_count "2", as the joined check
        // below shows.
        tapSegment(add.findViewById(R.id.numStairs), 1);
        tapSegment(add.findViewById(R.id.numTables), 2);
        // 10001 asks for parking notes before the address is kept
        add.findViewById(R.id.ctaButton).performClick();
        // The first press only opens the notes screen, and it does so asynchronously, hence the
        // wait.
        waitFor(() -> shadowOf(add).peekNextStartedActivity() != null);
        Activity notes = start(AddLocationNotesActivity.class, next(add, AddLocationNotesActivity.class)).get();
        type(notes, R.id.notes, "Doorman building, park on 34th St");
        notes.findViewById(R.id.ctaButton).performClick();
        returnResult(notes, add);
        // A second press, now with notes set, is the one that saves the address.
        add.findViewById(R.id.ctaButton).performClick();
        // The wait needs both the server list at 2 and the screen finishing, so the save is
        // complete before the fields are read.
        waitFor(() -> addresses.size() == 2 && add.isFinishing());
        // Index 1 is the new address, after the one already on file.
        JsonObject saved = addresses.get(1);
        // Joining the six fields with "|" lets one assertion compare them all and show them all on
        // failure.
        assertEquals("350 5th Ave|Apt 4|10001|1|2|Doorman building, park on 34th St", String.join("|", saved.get("address1").getAsString(), saved.get("address2").getAsString(),
                saved.get("zip").getAsString(), saved.get("floor").getAsString(), saved.get("table_count").getAsString(), saved.get("parking").getAsString()));
        // back on the list, the new address is the one chosen
        returnResult(add, list);
        // The list reloads its rows on resume, which is why the wait expects 2 rows afterwards.
        screen.pause().resume();
        waitFor(() -> list.getAddressRows().size() == 2);
        list.findViewById(R.id.ctaButton).performClick();
        next(list, TimeDatePickerActivity.class);
        // The order's address id equals the saved id, so Continue chose the new address.
        assertEquals(saved.get("id").getAsInt(), order.address.id);
    }

    @Test
    public void joiningFromTheSummaryRunsTheGateThenBooksWithTheMembership() {
        Member ann = server.addMember("Ann", "Lee", "ann@example.com", "secret1");
        // With no first name, the summary later sends Ann to CompleteYourProfileActivity.
        ann.fname = null;
        ready(ann, 0, VISA);
        // The join choice, mailing address and zip are set in the tracker before the summary
        // starts.
        BookingFlowProcessTracker.joinAsMember = true;
        BookingFlowProcessTracker.mailingAddress = User.getUser().addresses.get(0);
        BookingFlowProcessTracker.zip = "10001";
        SummaryActivity summary = start(SummaryActivity.class, new Intent()).get();
        // Clicks on the continue button count only once the pricing has arrived.
        waitFor(summary::getPricingInitialized);
        View book = summary.findViewById(R.id.continueButton);

        // the agreement first: accepting it ticks the box
        book.performClick();
        waitFor(() -> shadowOf(summary).peekNextStartedActivity() != null);
        Intent agreementIntent = next(summary, MembershipAgreementActivity.class);
        MembershipAgreementActivity agreement = start(MembershipAgreementActivity.class, agreementIntent).get();
        agreement.findViewById(R.id.acceptButton).performClick();
        // The agreement's result code is all the summary needs here; no result data is passed.
        shadowOf(summary).receiveResult(agreementIntent, shadowOf(agreement).getResultCode(), null);
        assertTrue(((CheckBox) summary.findViewById(R.id.membershipTermsAgreementCheckbox)).isChecked());

        // then the mobile number: the code screen answers the summary, which goes on by itself
        book.performClick();
        Intent step1Intent = next(summary, MobileVerificationStep1Activity.class);
        Activity step1 = start(MobileVerificationStep1Activity.class, step1Intent).get();
        // The summary is set as the calling activity because the result chain below forwards to
        // it.
        shadowOf(step1).setCallingActivity(summary.getComponentName());
        type(step1, R.id.mobile, "4155550101");
        step1.findViewById(R.id.ctaButton).performClick();
        waitFor(step1::isFinishing);
        Intent step2Intent = next(step1, MobileVerificationStep2Activity.class);
        // FLAG_ACTIVITY_FORWARD_RESULT makes step 2's result answer the summary's original
        // request, not step 1.
        assertTrue((step2Intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        Activity step2 = start(MobileVerificationStep2Activity.class, step2Intent).get();
        shadowOf(step2).setCallingActivity(summary.getComponentName());
        int[] digits = {R.id.digit1, R.id.digit2, R.id.digit3, R.id.digit4};
        // `mobileCode` is split one character per digit field, which assumes a 4-character code.
        for (int i = 0; i < 4; i++) type(step2, digits[i], ann.mobileCode.substring(i, i + 1));
        step2.findViewById(R.id.ctaButton).performClick();
        waitFor(step2::isFinishing);
        // Because of the forwarding, step 2's result is delivered under step 1's intent, the
        // request the summary actually made.
        shadowOf(summary).receiveResult(step1Intent, shadowOf(step2).getResultCode(), null);

        // then the name; once it is saved the identity, the terms and the booking follow by themselves
        Intent profileIntent = next(summary, CompleteYourProfileActivity.class);
        Activity profile = start(CompleteYourProfileActivity.class, profileIntent).get();
        completeProfile(profile);
        shadowOf(summary).receiveResult(profileIntent, shadowOf(profile).getResultCode(), null);
        // After the profile result, the identity check, the terms update and the booking run
        // without further input, ending with MainActivity being started.
        waitFor(() -> shadowOf(summary).peekNextStartedActivity() != null);
        assertEquals(MainActivity.LaunchExtra.APPOINTMENTS, next(summary, MainActivity.class).getSerializableExtra("launchExtra"));
        List<String> calls = server.calls;
        int identity = calls.indexOf("POST /api/v1/member/verifyidentitywithemailage");
        // `lastIndexOf` picks the final member update, so earlier updates don't affect the order
        // check.
        int terms = calls.lastIndexOf("POST /api/v1/member/update");
        int created = calls.indexOf("POST /api/v1/booking/create");
        // The identity check must not be the first call (index above 0), and must come before the
        // last update, which must come before the create.
        assertTrue(calls.toString(), identity > 0 && identity < terms && terms < created);
        // One joined string shows all three server flags if any of them differs.
        assertEquals("1 1 1", ann.mobile_confirm + " " + ann.identity_verified + " " + ann.current_terms_accepted);
        // booked with the membership: the plan is the member's now
        assertEquals("month_to_month", ann.lists.get("bookings").get(0).get("chosen_plan").getAsString());
        assertEquals("month_to_month", ann.plan);
        // The static flag is read and reset before asserting, so a failure doesn't leave it set
        // for later tests.
        boolean signedUp = BookingFlowProcessTracker.signedUpForMember;
        BookingFlowProcessTracker.signedUpForMember = false;
        assertTrue(signedUp);
    }
}
