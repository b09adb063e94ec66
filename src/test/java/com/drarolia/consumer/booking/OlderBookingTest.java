package com.drarolia.consumer.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.drarolia.api.Api;
import com.drarolia.api.ApiHandler;
import com.drarolia.api.ZeelMassageOrder;
import com.drarolia.consumer.AppTestBase;
import com.drarolia.consumer.BookingActivity;
import com.drarolia.consumer.MainActivity;
import com.drarolia.consumer.R;
import com.drarolia.consumer.ReviewActivity;
import com.drarolia.consumer.data.GenderPreference;
import com.drarolia.consumer.data.ZeelTherapist;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.Member;

/** The older booking screen (issue 13): a named therapist or any, the card's dialogs, a time, review and book. */
public class OlderBookingTest extends AppTestBase {

    /** A verified member with a saved address and a card, signed in by the app's login call. */
    private Member member(String zip) {
        Member m = server.addMember("Ann", "Lee", "ann@example.com", "secret1");
        m.mobile = "2125550100";
        m.sex = "female";
        m.mobile_confirm = 1;
        m.identity_verified = 1;
        JsonObject a = new JsonObject();
        a.addProperty("id", 900);
        a.addProperty("address1", "1 Main St");
        a.addProperty("zip", zip);
        m.lists.get("addresses").add(a);
        JsonObject c = new JsonObject();
        c.addProperty("id", 77);
        c.addProperty("name", "Visa 1111");
        c.addProperty("expired", false);
        m.lists.get("cards").add(c);
        boolean[] done = {false};
        Api.login("ann@example.com", "secret1", new ApiHandler(app) {
            @Override
            public void onFinished() {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        return m;
    }

    private BookingActivity open(Intent intent) {
        BookingActivity booking = start(BookingActivity.class, intent).get();
        waitFor(() -> booking.findViewById(R.id.picker_layout).getVisibility() == View.VISIBLE);
        return booking;
    }

    @Test
    public void bookTheTherapistOfACalendarSlot() {
        Member m = member("10001");
        ZeelTherapist maya = new ZeelTherapist();
        maya.id = 501;
        maya.fname = "Maya";
        maya.lname = "Ortiz";
        DateTime slot = new LocalDate().plusDays(2).toDateTimeAtStartOfDay().plusHours(10);
        // as TherapistCalendarActivity's slot starts it
        Intent intent = new Intent(app, BookingActivity.class);
        intent.putExtra("specificTherapistObject", maya);
        intent.putExtra("bookingSpecific", true);
        intent.putExtra("startTime", slot);
        intent.putExtra("endTime", slot.plusHours(1));
        BookingActivity booking = open(intent);
        assertTrue(texts(booking).contains("Maya Ortiz"));

        booking.findViewById(R.id.row_duration).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.duration_90_mins).performClick();
        idle();
        assertTrue(texts(booking).contains("90 mins"));

        booking.findViewById(R.id.review).performClick();
        Intent next = shadowOf(booking).getNextStartedActivity();
        assertNotNull(next);
        ReviewActivity review = start(ReviewActivity.class, next).get();
        waitFor(() -> review.findViewById(R.id.book).getVisibility() == View.VISIBLE);
        // pay as you go (the first tab books and subscribes)
        ((ViewPager) review.findViewById(R.id.tabsViewPager)).setCurrentItem(1);
        review.findViewById(R.id.book).performClick();
        // 10001 needs parking notes before booking
        waitFor(() -> server.calls.contains("POST /api/v1/member/log/pressed_book"));
        AlertDialog parking = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) parking.findViewById(R.id.directions)).setText("Garage on 5th");
        parking.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> m.lists.get("bookings").size() == 1);
        JsonObject b = m.lists.get("bookings").get(0);
        // slot ids count half hours from the epoch: 10am is the 20th of its day
        assertEquals(java.time.LocalDate.now().plusDays(2).toEpochDay() * 48 + 20, b.get("request_start").getAsLong());
        JsonObject massage = b.getAsJsonArray("appointments").get(0).getAsJsonObject();
        assertEquals(90, massage.get("length").getAsInt());
        assertEquals(501, massage.getAsJsonObject("therapist").get("id").getAsInt());
        assertEquals("Garage on 5th", b.getAsJsonObject("location").get("parking").getAsString());
        waitFor(() -> shadowOf(review).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(review).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutATherapistReviewAsksForTheGenderFirst() {
        member("90210");
        // as WelcomeNewUserFragment starts it
        BookingActivity booking = open(new Intent(app, BookingActivity.class));
        booking.findViewById(R.id.review).performClick();
        idle();
        assertNull(shadowOf(booking).peekNextStartedActivity());
        Dialog gender = ShadowDialog.getLatestDialog();
        gender.findViewById(R.id.female_only).performClick();
        idle();
        assertTrue(gender.isShowing());
        assertTrue(texts(booking).contains("Female only"));
        ((AlertDialog) gender).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = shadowOf(booking).getNextStartedActivity();
        assertEquals(ReviewActivity.class.getName(), next.getComponent().getClassName());
        ZeelMassageOrder order = (ZeelMassageOrder) next.getSerializableExtra("order");
        assertEquals(GenderPreference.Female, order.appointments.get(0).genderPreference);
        assertEquals("90210", order.address.zip);
    }
}
