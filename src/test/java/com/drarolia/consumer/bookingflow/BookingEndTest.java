package com.drarolia.consumer.bookingflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.drarolia.api.ZeelMassageOrder;
import com.drarolia.consumer.AppTestBase;
import com.drarolia.consumer.R;
import com.drarolia.consumer.data.ZeelAddress;
import com.drarolia.consumer.data.ZeelAppointmentOrder;
import com.drarolia.consumer.data.ZeelOrderType;
import com.drarolia.consumer.data.ZeelServiceType;
import com.drarolia.consumer.membership.CustomTabs;
import com.drarolia.consumer.membership.TimeDatePickerActivity;

import com.drarolia.api.Api;
import com.drarolia.api.ApiHandler;
import com.drarolia.api.Response;
import com.drarolia.api.User;
import com.drarolia.consumer.MainActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import stubs.backend.Member;

/** Booking, to the end (issue 7): the time step, the pricing choice, and booking from the summary. */
public class BookingEndTest extends AppTestBase {

    private ZeelMassageOrder order(String zip) {
        ZeelMassageOrder order = new ZeelMassageOrder();
        order.type = ZeelOrderType.SINGLE;
        ZeelAppointmentOrder massage = new ZeelAppointmentOrder();
        massage.service = ZeelServiceType.Swedish;
        massage.duration = 60;
        massage.genderPreference = com.drarolia.consumer.data.GenderPreference.Both;
        order.appointments.add(massage);
        order.address = new ZeelAddress();
        order.address.zip = zip;
        BookingFlowProcessTracker.setOrder(order);
        BookingFlowProcessTracker.selectedAddress = order.address;
        BookingFlowProcessTracker.currentMassageIndex = 0;
        return order;
    }

    private Intent next(Activity from, Class<? extends Activity> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void pickADayAndATimeRangeThenChoosePricing() {
        signIn("Ann", "ann@example.com", "secret1");
        ZeelMassageOrder order = order("10001");
        TimeDatePickerActivity picker = start(TimeDatePickerActivity.class, new Intent()).get();
        waitFor(() -> server.calls.contains("POST /api/v1/booking/times/condensed") && picker.findViewById(R.id.progress).getVisibility() == View.GONE);
        // the "book any therapist" tab (the layout selects no tab at first)
        CustomTabs tabs = picker.findViewById(R.id.tabs);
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
        order.startTimeId = (int) (java.time.LocalDate.now().plusDays(1).toEpochDay() * 48 + 42); // 9pm: late-night fee
        order.endTimeId = order.startTimeId + 2;
        ChooseYourPricing pricing = start(ChooseYourPricing.class, new Intent()).get();
        waitFor(() -> pricing.findViewById(R.id.card2).getVisibility() == View.VISIBLE);
        // 60 min at $139 plus the $25 late-night fee, 8% tax; members pay 80% of the base
        assertTrue(texts(pricing).toString(), texts(pricing).contains("+ tax, tip, and fees = $177.12"));
        assertTrue(texts(pricing).contains("$111.20"));
        pricing.findViewById(R.id.card2).performClick();
        pricing.findViewById(R.id.ctaButton).performClick();
        next(pricing, SummaryActivity.class);
    }

    /** Ann, verified, with an address in 10001 and the card given, at the summary of a 60 min Swedish tomorrow at 10am. */
    private SummaryActivity summary(Member ann, String card) {
        ann.mobile_confirm = 1;
        ann.identity_verified = 1;
        ann.current_terms_accepted = 1;
        ann.lists.get("addresses").add(JsonParser.parseString("{\"id\": 7, \"address1\": \"1 Main St\", \"zip\": \"10001\", \"city\": \"New York\", \"state\": \"NY\"}").getAsJsonObject());
        ann.lists.get("cards").add(JsonParser.parseString(card).getAsJsonObject());
        boolean[] in = {false};
        Api.loginSimpleWithCards("ann@example.com", "secret1", new ApiHandler(app) {
            @Override
            public void response(Response response, String body) {
            }

            @Override
            public void onFinished() {
                in[0] = true;
            }
        });
        waitFor(() -> in[0]);
        ZeelMassageOrder order = order("10001");
        BookingFlowProcessTracker.selectedAddress = User.getUser().addresses.get(0);
        order.address = User.getUser().addresses.get(0);
        order.appointments.get(0).person = User.getUser().persons.get(0);
        order.startTimeId = (int) (java.time.LocalDate.now().plusDays(1).toEpochDay() * 48 + 20); // 10am
        order.endTimeId = order.startTimeId + 4;
        SummaryActivity summary = start(SummaryActivity.class, new Intent()).get();
        waitFor(() -> summary.findViewById(R.id.continueButton).isEnabled());
        return summary;
    }

    @Test
    public void checkoutFromTheSummaryKeepsTheBookingAndOpensAppointments() {
        Member ann = server.addMember("Ann", "Lee", "ann@example.com", "secret1");
        SummaryActivity summary = summary(ann, "{\"id\": 9, \"profile_name\": \"Visa\", \"last_four\": \"4242\", \"card_type\": \"visa\", \"expired\": false, \"default\": 1}");
        // the pricing rows: 60 min at $139, 8% tax
        assertTrue(texts(summary).toString(), texts(summary).contains("$150.12"));
        summary.findViewById(R.id.continueButton).performClick();
        waitFor(() -> shadowOf(summary).peekNextStartedActivity() != null);
        Intent main = next(summary, MainActivity.class);
        assertEquals(MainActivity.LaunchExtra.APPOINTMENTS, main.getSerializableExtra("launchExtra"));
        JsonObject booking = ann.lists.get("bookings").get(0);
        assertEquals(9, booking.get("card").getAsInt());
        assertEquals("1 Main St", booking.getAsJsonObject("location").get("address1").getAsString());
        assertEquals(60, booking.getAsJsonArray("appointments").get(0).getAsJsonObject().get("length").getAsInt());
    }

    @Test
    public void aCardThatCantCoverTheTotalReturnsToTheCardList() {
        Member ann = server.addMember("Ann", "Lee", "ann@example.com", "secret1");
        SummaryActivity summary = summary(ann, "{\"id\": 9, \"profile_name\": \"Gift\", \"last_four\": \"1111\", \"card_type\": \"gift\", \"balance\": 50, \"expired\": false, \"default\": 1}");
        summary.findViewById(R.id.continueButton).performClick();
        waitFor(() -> shadowOf(summary).peekNextStartedActivity() != null);
        assertTrue(next(summary, ChooseCardActivity.class).getBooleanExtra("preauth_failed", false));
        assertTrue(ann.lists.get("bookings").isEmpty());
    }
}
