/*
 * Checks the booking flow's later screens with the stub `server`. The tests cover the time picker,
 * the pricing choice, checkout from the summary with its failure paths, membership pricing,
 * rebooking a past therapist, and a promo code with another card. The `summary`,
 * `signedUpInTheApp`, `checkout`, `readyAfterBookingWith` and `rebookTab` helpers prepare Ann and
 * open a screen at a known point. Order fields and BookingFlowProcessTracker statics carry choices
 * from one screen to the next. Slot ids are epoch days times 48 plus a half-hour index, so
 * day-relative times are written as `epochDay * 48 + n`.
 */
package com.drarolia.consumer.bookingflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.drarolia.api.ZeelMassageOrder;
import com.drarolia.consumer.R;
import com.drarolia.consumer.membership.CustomTabs;
import com.drarolia.consumer.membership.EnterPromoCodeActivity;
import com.drarolia.consumer.membership.MembershipPlanSelectionActivity;
import com.drarolia.consumer.membership.TimeDatePickerActivity;

import com.drarolia.consumer.MainActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubs.backend.Member;

/** Booking, to the end: the time step, the pricing choice, and booking from the summary. */
public class BookingEndTest extends BookingTestBase {


    @Test
    public void pickADayAndATimeRangeThenChoosePricing() {
        signIn("Ann", "ann@example.com", "secret1");
        ZeelMassageOrder order = order("10001");
        TimeDatePickerActivity picker = start(TimeDatePickerActivity.class, new Intent()).get();
        // The wait needs both the condensed-times request and the progress spinner gone, so the
        // tabs show real slots.
        waitFor(() -> server.calls.contains("POST /api/v1/booking/times/condensed") && picker.findViewById(R.id.progress).getVisibility() == View.GONE);
        // the "book any therapist" tab (the layout selects no tab at first)
        CustomTabs tabs = picker.findViewById(R.id.tabs);
        // The tabs exist only after a measure, so this measures once if `getAdded()` is still
        // false.
        if (!tabs.getAdded()) tabs.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        tabs.selectIndex(0);
        picker.findViewById(R.id.ctaButton).performClick();
        waitFor(() -> shadowOf(picker).peekNextStartedActivity() != null);
        next(picker, ChooseYourPricing.class);
        // slot ids count half hours: the range starts at the first slot of a coming day, 8am in 10001
        assertEquals(16, order.startTimeId % 48);
        assertTrue(order.endTimeId >= order.startTimeId);
    }

    @Test
    public void choosePayAsYouGoShowsThePricesAndGoesToTheSummary() {
        signIn("Ann", "ann@example.com", "secret1");
        ZeelMassageOrder order = order("10001");
        // 42 half hours is 21:00 tomorrow, and an end 2 slots later makes the one-hour massage
        // that the prices below assume.
        order.startTimeId = (int) (java.time.LocalDate.now().plusDays(1).toEpochDay() * 48 + 42); // 9pm: late-night fee
        order.endTimeId = order.startTimeId + 2;
        ChooseYourPricing pricing = start(ChooseYourPricing.class, new Intent()).get();
        // `card2` becomes visible only once the prices have loaded.
        waitFor(() -> pricing.findViewById(R.id.card2).getVisibility() == View.VISIBLE);
        // 60 min at $139 plus the $25 late-night fee, 8% tax; members pay 80% of the base
        assertTrue(texts(pricing).toString(), texts(pricing).contains("+ tax, tip, and fees = $177.12"));
        // The member price is 139 × 0.8 = 111.20.
        assertTrue(texts(pricing).contains("$111.20"));
        // `card2`, the pay-as-you-go choice, is picked and Continue leads to the summary.
        pricing.findViewById(R.id.card2).performClick();
        pricing.findViewById(R.id.ctaButton).performClick();
        next(pricing, SummaryActivity.class);
    }


    /**
     * Readies Ann with the card given as JSON, then opens the summary with an empty intent.
     */
    private SummaryActivity summary(Member ann, String card) {
        ready(ann, 1, card);
        return summary(new Intent());
    }

    /**
     * Every test that opens the summary goes through here, so none clicks before the pricing
     * arrives.
     */
    private SummaryActivity summary(Intent intent) {
        SummaryActivity summary = start(SummaryActivity.class, intent).get();
        // the button is only styled disabled: its clicks count once the pricing has arrived
        waitFor(summary::getPricingInitialized);
        return summary;
    }

    /** Ann, ready to book on the summary as a member who signed up in the app with the email given: no date of birth, identity not yet checked. */
    private SummaryActivity signedUpInTheApp(Member ann, String email) {
        // The member's email and identity flag are changed after `ready`, then `refreshUser` runs
        // before the summary opens.
        ready(ann, 1, VISA);
        ann.email = email;
        ann.identity_verified = 0;
        refreshUser();
        return summary(new Intent());
    }

    /** Book on the summary: it lands on the member's appointments, through MainActivity. */
    private Intent checkout(SummaryActivity summary) {
        // The successful and the failed-identity paths both land here, so the assertion holds
        // either way, and the caller checks what was booked.
        summary.findViewById(R.id.continueButton).performClick();
        waitFor(() -> shadowOf(summary).peekNextStartedActivity() != null);
        Intent main = next(summary, MainActivity.class);
        assertEquals(MainActivity.LaunchExtra.APPOINTMENTS, main.getSerializableExtra("launchExtra"));
        return main;
    }

    @Test
    public void checkoutFromTheSummaryKeepsTheBookingAndOpensAppointments() {
        Member ann = server.addMember("Ann", "Lee", "ann@example.com", "secret1");
        SummaryActivity summary = signedUpInTheApp(ann, "ann@example.com");
        // the pricing rows: 60 min at $139, 8% tax
        assertTrue(texts(summary).toString(), texts(summary).contains("$150.12"));
        Intent main = checkout(summary);
        JsonObject booking = ann.lists.get("bookings").get(0);
        // The booking keeps the card id, the address and the 60-minute length that `ready` set up.
        assertEquals(9, booking.get("card").getAsInt());
        assertEquals("1 Main St", booking.getAsJsonObject("location").get("address1").getAsString());
        assertEquals(60, booking.getAsJsonArray("appointments").get(0).getAsJsonObject().get("length").getAsInt());
        // the dashboard's pager and Appointments show it as a pending request, which opens with its status and timeline
        Activity home = start(MainActivity.class, main).get();
        assertTrue(texts(home).toString(), texts(home).contains("Pending request"));
        Activity list = follow(home, AppointmentsActivity.class);
        waitFor(() -> texts(list).contains("Upcoming"));
        // The row right after the "Upcoming" heading, in the order `texts` lists them, is taken as
        // the new booking.
        String row = texts(list).get(texts(list).indexOf("Upcoming") + 1);
        assertTrue(row, row.startsWith("Pending request\n") && row.contains("Swedish"));
        ViewGroup rows = list.findViewById(R.id.mainLayoutContainer);
        // Every child is cast to TextView, and only the row whose text matches is clicked.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(row)) rows.getChildAt(i).performClick();
        }
        Activity detail = follow(list, AppointmentDetailsActivity.class);
        // Details render after loading, so the wait is for the container to get children.
        waitFor(() -> ((ViewGroup) detail.findViewById(R.id.mainContainer)).getChildCount() > 0);
        assertTrue(texts(detail).toString(), texts(detail).contains("Request Submitted") && texts(detail).contains("Your Single Request"));
    }

    @Test
    public void aFailedIdentityCheckLandsOnAppointmentsWithNothingBooked() {
        Member ann = server.addMember("Ann", "Lee", "ann@example.com", "secret1");
        // Only the email differs from the successful checkout. Ann still lands on appointments,
        // but her bookings stay empty.
        checkout(signedUpInTheApp(ann, "unverified@example.com"));
        assertTrue(ann.lists.get("bookings").isEmpty());
    }

    @Test
    public void aPlanChosenFromTheMembershipPanelBooksNothing() {
        Member ann = server.addMember("Ann", "Lee", "ann@example.com", "secret1");
        ready(ann, 0, VISA);
        SummaryActivity summary = summary(new Intent());
        summary.findViewById(R.id.membershipTypePanel).performClick();
        Intent plans = next(summary, MembershipPlanSelectionActivity.class);
        // RESULT_OK is returned from the plan list with an empty intent.
        shadowOf(summary).receiveResult(plans, Activity.RESULT_OK, new Intent());
        idle();
        // No screen is started after the result, and no booking is made.
        assertNull(shadowOf(summary).getNextStartedActivity());
        assertTrue(ann.lists.get("bookings").isEmpty());
    }

    @Test
    public void aCardThatCantCoverTheTotalReturnsToTheCardList() {
        Member ann = server.addMember("Ann", "Lee", "ann@example.com", "secret1");
        // A gift card with a balance of 50 can't cover the 150.12 total, so the booking fails.
        SummaryActivity summary = summary(ann, "{\"id\": 9, \"profile_name\": \"Gift\", \"last_four\": \"1111\", \"card_type\": \"gift\", \"balance\": 50, \"expiration_month\": 12, \"expiration_year\": 2099, \"expired\": false, \"default\": 1}");
        summary.findViewById(R.id.continueButton).performClick();
        waitFor(() -> shadowOf(summary).peekNextStartedActivity() != null);
        ChooseCardActivity cards = start(ChooseCardActivity.class, next(summary, ChooseCardActivity.class)).get();
        assertTrue(texts(cards).contains("Your card could not be authorized for this booking. Please choose another card."));
        assertTrue(ann.lists.get("bookings").isEmpty());
    }


    @Test
    public void chooseMemberWithItsDetailsThenTheSummaryPricesTheMembership() {
        ready(server.addMember("Ann", "Lee", "ann@example.com", "secret1"), 1, VISA);
        // the booking's address was chosen from the list; the time picker moved on to the pricing
        BookingFlowProcessTracker.setCurrentState(State.SELECTING_ADDRESS_WITH_EXISTING_ADDRESSES);
        ChooseYourPricing pricing = start(ChooseYourPricing.class, new Intent()).get();
        waitFor(() -> pricing.findViewById(R.id.card1).getVisibility() == View.VISIBLE);
        // `card1` is the member choice, which leads to the membership-type screen.
        pricing.findViewById(R.id.card1).performClick();
        pricing.findViewById(R.id.ctaButton).performClick();
        SelectMembershipTypeActivity plans = start(SelectMembershipTypeActivity.class, next(pricing, SelectMembershipTypeActivity.class)).get();
        View member = plans.findViewById(R.id.card2);
        waitFor(() -> member.getVisibility() == View.VISIBLE);
        // the details modal: the member prices of the order (60 min at 80% of $139, 8% tax)
        member.findViewById(R.id.questionIcon).performClick();
        // The dialog sits outside the activity's view tree, so its decor view is walked directly.
        List<String> details = shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new java.util.ArrayList<>());
        // 139 × 0.8 = 111.20, and 111.20 × 1.08 = 120.096, which rounds to $120.10.
        assertTrue(details.toString(), details.contains("Pricing Details") && details.contains("$120.10"));
        member.performClick();
        plans.findViewById(R.id.ctaButton).performClick();
        // the mailing address, then the summary
        ChooseLocationActivity mailing = start(ChooseLocationActivity.class, next(plans, ChooseLocationActivity.class)).get();
        // Waits for the saved addresses to load before Continue takes the first as the mailing
        // address.
        waitFor(() -> ((ViewGroup) mailing.findViewById(R.id.addressBookContainer)).getChildCount() > 0);
        mailing.findViewById(R.id.ctaButton).performClick();
        SummaryActivity summary = summary(next(mailing, SummaryActivity.class));
        List<String> shown = texts(summary);
        assertTrue(shown.toString(), shown.contains("Member") && shown.contains("Monthly Charge") && shown.contains("$120.10"));
        // With a membership chosen, the button is relabelled for purchase.
        assertEquals("Purchase and Subscribe", ((TextView) summary.findViewById(R.id.continueButton)).getText().toString());
    }

    @Test
    public void theRebookTabInstantBooksAPreviousTherapistsSlot() {
        // 501 is the therapist the tests call Maya, with instant-book times.
        ZeelMassageOrder order = readyAfterBookingWith(501);
        TimeDatePickerActivity picker = rebookTab();
        // Maya's instant-book times: 10am and 3pm on the next 3 days
        assertTrue(texts(picker).toString(), texts(picker).contains("Maya Ortiz"));
        ViewGroup slots = picker.findViewById(R.id.timeSlotsContainer);
        // The first slot is tomorrow at 10am, which is why the expected id below is `tomorrow * 48
        // + 20`.
        slots.getChildAt(0).performClick();
        // The confirm dialog's yes button is inside its custom container.
        ShadowDialog.getLatestDialog().findViewById(R.id.customContainer).findViewById(R.id.yes).performClick();
        SummaryActivity summary = summary(next(picker, SummaryActivity.class));
        assertEquals(501, order.specificTherapist.id);
        long slot = java.time.LocalDate.now().plusDays(1).toEpochDay() * 48 + 20;
        assertEquals(slot, order.selectedRebookingTimeSlots.get(0).id);
        // booked: a request for that slot with Maya
        checkout(summary);
        // The only member is Ann. Index 1 skips the past booking that `readyAfterBookingWith` put
        // first.
        JsonObject booking = server.members.values().iterator().next().lists.get("bookings").get(1);
        assertEquals(slot, booking.getAsJsonArray("requested").get(0).getAsJsonObject().get("id").getAsLong());
        assertEquals("Maya", booking.getAsJsonArray("appointments").get(0).getAsJsonObject().getAsJsonObject("requested_therapist").get("fname").getAsString());
    }

    @Test
    public void requestTimesWithOneTherapistOverTwoDays() {
        // 502 is Sam, who has no instant-book times, so only the request button applies.
        ZeelMassageOrder order = readyAfterBookingWith(502);
        TimeDatePickerActivity picker = rebookTab();
        // Sam has no instant-book times: a request
        picker.findViewById(R.id.requestDifferentTime).performClick();
        RequestTimeWithActivity request = start(RequestTimeWithActivity.class, next(picker, RequestTimeWithActivity.class)).get();
        assertTrue(texts(request).contains("Request a Time with Sam"));
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        // two days from the week calendar, the morning on each
        for (LocalDate day : new LocalDate[] {tomorrow, tomorrow.plusDays(1)}) {
            // The calendar's callback is called directly to add each day's section.
            request.onCalendarDayAdded(day);
            // The section just added is the last one in the list, and its first morning pill is
            // tapped.
            View section = request.getSelectTimesViews().get(request.getSelectTimesViews().size() - 1);
            ((ViewGroup) section.findViewById(R.id.pillsContainer1)).getChildAt(0).performClick();
        }
        request.findViewById(R.id.ctaButton).performClick();
        next(request, SummaryActivity.class);
        // Counting distinct dates shows the picked slots fall on 2 different days.
        assertEquals(2, order.selectedRebookingTimeSlots.stream().map(t -> t.start.toLocalDate()).distinct().count());
    }

    @Test
    public void aPromoCodeAndAnotherCardApplyOnTheSummary() {
        Member ann = server.addMember("Ann", "Lee", "ann@example.com", "secret1");
        // A second card, id 10, so the card list has 2 rows.
        ann.lists.get("cards").add(JsonParser.parseString("{\"id\": 10, \"profile_name\": \"Work\", \"last_four\": \"5555\", \"card_type\": \"mastercard\", \"expiration_month\": 1, \"expiration_year\": 2031, \"expired\": false}").getAsJsonObject());
        ready(ann, 1, VISA);
        ActivityController<SummaryActivity> screen = start(SummaryActivity.class, new Intent());
        SummaryActivity summary = screen.get();
        waitFor(summary::getPricingInitialized);
        summary.findViewById(R.id.promoCodeOrGiftCardPanel).performClick();
        Activity promo = start(EnterPromoCodeActivity.class, next(summary, EnterPromoCodeActivity.class)).get();
        ((EditText) promo.findViewById(R.id.code)).setText("WELCOME20");
        promo.findViewById(R.id.ctaButton).performClick();
        // The promo screen finishes once the code is accepted.
        waitFor(promo::isFinishing);
        // the card list, newest first: the other card
        summary.findViewById(R.id.paymentPanel).performClick();
        ChooseCardActivity cards = start(ChooseCardActivity.class, next(summary, ChooseCardActivity.class)).get();
        // The rows are newest first, so row 0 is the Work card, id 10.
        waitFor(() -> cards.getCardRows().size() == 2);
        cards.getCardRows().get(0).performClick();
        cards.findViewById(R.id.applyButton).performClick();
        assertTrue(cards.isFinishing());
        // The summary rereads the promo credit and the card on resume.
        screen.pause().resume();
        waitFor(() -> texts(summary).contains("Credit Applied"));
        // $150.12 less the $20 credit
        assertTrue(texts(summary).toString(), texts(summary).contains("-$20.00") && texts(summary).contains("$130.12"));
        assertEquals(10, BookingFlowProcessTracker.selectedCard.id);
        assertEquals(BookingFlowProcessTracker.selectedCard.getTitle(), ((TextView) summary.findViewById(R.id.paymentValue)).getText().toString());
    }

    /** The texts a dialog's view shows. */
    private static List<String> shown(View view, List<String> out) {
        // Walks the tree depth-first, adding the parent's text before its children's. Every
        // TextView counts, buttons included.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** Ann, ready to book, with a past booking with the therapist given. */
    private ZeelMassageOrder readyAfterBookingWith(int therapistId) {
        Member ann = server.addMember("Ann", "Lee", "ann@example.com", "secret1");
        // A past booking with the given therapist is what puts that therapist on the rebook tab.
        ann.lists.get("bookings").add(JsonParser.parseString("{\"request_start\": 100, \"appointments\": [{\"therapist\": {\"id\": " + therapistId + "}}]}").getAsJsonObject());
        return ready(ann, 1, VISA);
    }

    private TimeDatePickerActivity rebookTab() {
        TimeDatePickerActivity picker = start(TimeDatePickerActivity.class, new Intent()).get();
        CustomTabs tabs = picker.findViewById(R.id.tabs);
        if (!tabs.getAdded()) tabs.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        // Index 1 is the rebook tab. The wait needs both the availabilities call and the progress
        // indicator gone.
        tabs.selectIndex(1);
        waitFor(() -> server.calls.contains("POST /api/v1/booking/availabilities/all") && picker.rebookTherapistTabView.findViewById(R.id.progressIndicator).getVisibility() == View.GONE);
        return picker;
    }
}
