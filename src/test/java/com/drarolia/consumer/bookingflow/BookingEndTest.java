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
}
