/*
 * Tests the appointments screens against bookings placed directly in the signed-in member's list
 * on the server. seed builds a booking as JSON, with status flags and a start time counted from
 * now in New York, and appends it to the member's "bookings" list. details converts that JSON to a
 * ZeelBooking extra and opens the detail screen. Tests click rows and buttons, follow the intents
 * Robolectric records, and check the screen texts, the JSON the server now holds, and server.calls
 * for the requests made. Helpers wait for container rows or started intents because content
 * arrives from the server asynchronously.
 */
package com.drarolia.consumer.appointments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.drarolia.api.ApiClient;
import com.drarolia.consumer.AppTestBase;
import com.drarolia.consumer.MainActivity;
import com.drarolia.consumer.R;
import com.drarolia.consumer.bookingflow.AppointmentCancelActivity;
import com.drarolia.consumer.bookingflow.AppointmentDetailsActivity;
import com.drarolia.consumer.bookingflow.AppointmentsActivity;
import com.drarolia.consumer.bookingflow.RateTherapistActivityNew;
import com.drarolia.consumer.bookingflow.TherapistDetailsActivity;
import com.drarolia.consumer.data.ZeelBooking;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;

import stubs.backend.Member;

/** The member's appointments, their detail, and what a member does with a booking. */
public class AppointmentsTest extends AppTestBase {
    /**
     * A therapist in single-quoted JSON, which Gson's lenient parsing accepts; id 301 is what a
     * confirmed booking's therapist must carry.
     */
    private static final String DANA = "{'id':301,'fname':'Dana','lname':'Reyes','sex':'f','rating':5,'excerpt':'Deep tissue for runners.'}";
    /**
     * The member created by signIn, read back from the server so tests can seed and inspect that
     * member's lists.
     */
    private Member member;

    @Before
    public void signInAnn() {
        signIn("Ann", "ann@example.com", "secret1");
        // Taking the first value relies on signIn having created the only member on this fresh
        // server.
        member = server.members.values().iterator().next();
    }

    /** A booking as the server keeps it (as booking/create made it), starting minutesAhead from now. */
    private JsonObject seed(long id, String flags, long minutesAhead, String appointmentExtra) {
        // Truncating to whole minutes keeps seconds out of the start: minutesAhead 26 * 60 gives a
        // start 26 hours from now at :00 seconds.
        String start = OffsetDateTime.now(ZoneId.of("America/New_York")).plusMinutes(minutesAhead)
                .truncatedTo(ChronoUnit.MINUTES).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        // The regex turns each flag into a true field, e.g. "appointment,taken" becomes
        // 'appointment':true,'taken':true; the appointment id is id + 2000, so seed 5021 gives
        // appointment 7021.
        JsonObject b = JsonParser.parseString("{'appointment_id':" + id + ",'uid':'ZB" + id + "','single':true,"
                + "'status':{" + flags.replaceAll("(\\w+)", "'$1':true") + "},'time':{'zone':'America/New_York'},"
                + "'location':{'address1':'12 Hudson St','city':'New York','state_short':'NY','zip':'10013'},"
                + "'requested':[{'id':1,'start':'" + start + "'}],"
                + "'appointments':[{'id':" + (id + 2000) + ",'length':60,'service':{'id':1,'name':'Swedish'},"
                + "'scheduled':'" + start + "','therapist_gender_requested':'b'" + appointmentExtra + "}],"
                + "'pricing':{'total':{'label':'Total','prc':129,'sym':'$'},'list':[{'label':'Total','prc':129,'sym':'$'}]}}")
                .getAsJsonObject();
        // The same object is returned, and tests read it after an action to see what the server
        // changed.
        member.lists.get("bookings").add(b);
        return b;
    }

    private Activity details(JsonObject booking) {
        Intent intent = new Intent(app, AppointmentDetailsActivity.class);
        // Gson converts the seeded JSON into ZeelBooking, the type the screen expects under the
        // companion's key.
        intent.putExtra(AppointmentDetailsActivity.Companion.getKEY_BOOKING(), ApiClient.getGson().fromJson(booking, ZeelBooking.class));
        return startAndWait(AppointmentDetailsActivity.class, intent, R.id.mainContainer);
    }

    /** Starts the screen and waits until its container has rows (built from the server's answer). */
    private <T extends Activity> Activity startAndWait(Class<T> cls, Intent intent, int containerId) {
        Activity a = start(cls, intent).get();
        // Passes once the container has any child; a screen that never adds a row fails when
        // waitFor times out.
        waitFor(() -> ((ViewGroup) a.findViewById(containerId)).getChildCount() > 0);
        return a;
    }

    /** The first started activity that satisfies the test, waiting for answers until one does. */
    private Intent started(Activity a, java.util.function.Predicate<Intent> test) {
        Intent[] found = {null};
        waitFor(() -> {
            // Drains the started intents in order and drops those the predicate rejects; once one
            // matches, pulling stops, so later intents stay queued.
            for (Intent i; found[0] == null && (i = shadowOf(a).getNextStartedActivity()) != null; ) {
                if (test.test(i)) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static JsonObject status(JsonObject booking) {
        return booking.getAsJsonObject("status");
    }

    private Intent clickAndNext(Activity a, View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle();
        // Null when the click started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void appointmentsListTheRequestWhichOpensWithStatusTimelineAndPrepTips() {
        // Three bookings: a request 26 hours ahead, a taken appointment 50 hours ahead and a
        // completed one 48 hours ago.
        seed(5001, "available,request,submitted", 26 * 60, "");
        seed(5002, "appointment,taken", 50 * 60, ",'therapist':" + DANA);
        seed(5003, "appointment,completed", -48 * 60, ",'therapist':" + DANA);
        Activity list = startAndWait(AppointmentsActivity.class, new Intent(app, AppointmentsActivity.class), R.id.mainLayoutContainer);
        List<String> rows = texts(list);
        // The headers are found by their exact text; the past header must come after the upcoming
        // one, and each row text starts with its status line followed by a newline.
        int upcoming = rows.indexOf("Upcoming"), past = rows.indexOf("Past");
        assertTrue(rows.toString(), upcoming >= 0 && past > upcoming);
        // Confirmed comes first under Upcoming even though the pending request starts sooner.
        assertTrue(rows.get(upcoming + 1), rows.get(upcoming + 1).startsWith("Confirmed\n"));
        assertTrue(rows.get(upcoming + 2), rows.get(upcoming + 2).startsWith("Pending request\n"));
        assertTrue(rows.get(past + 1), rows.get(past + 1).startsWith("Completed\n"));

        // Opens the pending request, the second row under Upcoming.
        Intent open = clickAndNext(list, withText(list.getWindow().getDecorView(), rows.get(upcoming + 2)));
        Activity detail = startAndWait(AppointmentDetailsActivity.class, open, R.id.mainContainer);
        List<String> texts = texts(detail);
        assertTrue(texts.toString(), texts.contains("We\u2019re searching for providers.")
                && texts.contains("Request Submitted") && texts.contains("Reaching out\nto Network")
                && texts.contains("Your Single Request") && texts.contains("Cancel This Request"));
        androidx.viewpager.widget.ViewPager tips = detail.findViewById(R.id.viewPager);
        assertTrue(tips.getAdapter().getCount() > 0);
        // The first entry of the tips array must appear among the visible texts, not just in the
        // pager's adapter.
        assertTrue(texts.toString(), texts.contains(detail.getResources().getStringArray(R.array.tips)[0]));
    }

    @Test
    public void aRequestIsWidenedToAllTherapistsAndThenTheProposedTimeIsConfirmed() {
        // A rebooking request that names a therapist and carries one offered time, id 88 at
        // 4:30pm, two days out.
        JsonObject b = seed(5011, "available,request,submitted,rebooking_flow", 26 * 60,
                ",'requested_therapist':" + DANA);
        String day = OffsetDateTime.now(ZoneId.of("America/New_York")).plusDays(2).toLocalDate().toString();
        // The replace inserts a profile_pic_sm field just before the closing brace of the
        // therapist JSON.
        b.add("alternate_bids", JsonParser.parseString("[{'therapist':" + DANA.replace("}", ",'profile_pic_sm':'file:///none/dana.png'}")
                + ",'dates':[{'day':'" + day + "','times':[{'id':88,'time':'4:30pm'}]}]}]"));
        Activity detail = details(b);
        assertTrue(texts(detail).toString(), texts(detail).contains("Dana has offered alternate times."));

        // The third line of the detail screen opens the dialog that offers to widen the request.
        detail.findViewById(R.id.line3).performClick();
        idle();
        View yes = withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes, Expand Request");
        // The call count taken before the click limits the list shown on failure to the calls this
        // click made.
        int calls = server.calls.size();
        yes.performClick();
        // Any intent counts here; the first one started after the click is the refresh that is
        // opened below.
        Intent refresh = started(detail, i -> true);
        assertTrue(server.calls.subList(calls, server.calls.size()).toString(),
                server.calls.contains("POST /api/v1/appointment/blasting_specific_to_blasting/5011"));
        // After widening, the seeded appointment no longer holds requested_therapist.
        assertFalse(b.getAsJsonArray("appointments").get(0).getAsJsonObject().has("requested_therapist"));

        // RefreshBookingHandler sends MainActivity to the refreshed booking (SHOW_APPOINTMENT)
        Activity main = start(MainActivity.class, refresh).get();
        Intent shown = started(main, i -> i.hasExtra("booking"));
        assertEquals(AppointmentDetailsActivity.class.getName(), shown.getComponent().getClassName());
        Activity refreshed = startAndWait(AppointmentDetailsActivity.class, shown, R.id.mainContainer);
        List<String> texts = texts(refreshed);
        assertTrue(texts.toString(), texts.contains("We\u2019re searching for providers.") && texts.contains("Any Therapist"));

        // Choosing the 4:30pm slot makes the confirm button appear, labelled with the time and the
        // therapist's first name.
        clickAndNext(refreshed, withText(refreshed.getWindow().getDecorView(), "4:30pm"));
        View confirm = withText(refreshed.getWindow().getDecorView(), "Confirm 4:30pm with Dana");
        confirm.performClick();
        waitFor(refreshed::isFinishing);
        // Confirming sets appointment and clears available in the stored status.
        assertTrue(status(b).get("appointment").getAsBoolean() && !status(b).get("available").getAsBoolean());
        JsonObject appt = b.getAsJsonArray("appointments").get(0).getAsJsonObject();
        assertEquals(301, appt.getAsJsonObject("therapist").get("id").getAsInt());
        // 4:30pm on the chosen day is kept as 16:30 on the 24-hour clock, so the stored time
        // starts with the day and T16:30:00.
        assertTrue(appt.get("scheduled").getAsString(), appt.get("scheduled").getAsString().startsWith(day + "T16:30:00"));
    }

    @Test
    public void contactingTheProviderOpensAnSmsToTheServersProxyNumber() {
        Activity detail = details(seed(5021, "appointment,taken", 50 * 60, ",'therapist':" + DANA));
        int calls = server.calls.size();
        detail.findViewById(R.id.iconMessage).performClick();
        Intent sms = started(detail, i -> true);
        // The first call after the click must ask for proxy numbers for appointment 7021, which is
        // 5021 + 2000.
        assertTrue(server.calls.get(calls).startsWith("GET /api/v1/appointment/7021/twilio/proxy_numbers"));
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("smsto:+16465557021"), sms.getData());
        // The SMS body opens with the signed-in member's first and last names.
        assertEquals("Message from Zeel client, Ann Lee: ", sms.getStringExtra("sms_body"));
    }

    private Activity cancelScreen(JsonObject booking) {
        Activity detail = details(booking);
        // The cancel button starts the cancel screen, which is opened and waited on until its
        // policy rows exist.
        return startAndWait(AppointmentCancelActivity.class, clickAndNext(detail, detail.findViewById(R.id.cancelAppointmentRowButton)), R.id.listContainer);
    }

    /** The policy row that shows the check mark. */
    private static String checkedTier(Activity cancel) {
        // Returns the line1 text of the first row whose check mark is visible, or null when no row
        // shows one.
        ViewGroup list = cancel.findViewById(R.id.listContainer);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View check = row.findViewById(R.id.checkMark);
            if (check != null && check.getVisibility() == View.VISIBLE) return ((TextView) row.findViewById(R.id.line1)).getText().toString();
        }
        return null;
    }

    @Test
    public void cancellingShowsTheFeeOfTheTierTheTimeLeftFallsIn() {
        // Three hours ahead falls in the 2 to 4 hour tier, which charges $25.00.
        JsonObject soon = seed(5032, "appointment,taken", 3 * 60, ",'therapist':" + DANA);
        Activity late = cancelScreen(soon);
        assertEquals("2 to 4 hours before your appointment", checkedTier(late));
        assertEquals("Cancel Appointment for $25.00", ((TextView) late.findViewById(R.id.ctaButton)).getText().toString());
        // Thirty minutes ahead, the fee is the whole $129 total of the seeded pricing.
        assertEquals("Cancel Appointment for $129.00", ((TextView) cancelScreen(seed(5033, "appointment,taken", 30, ",'therapist':" + DANA))
                .findViewById(R.id.ctaButton)).getText().toString());

        // Thirty hours ahead falls in the 4-hours-or-more tier, which charges nothing.
        JsonObject free = seed(5031, "appointment,taken", 30 * 60, ",'therapist':" + DANA);
        Activity cancel = cancelScreen(free);
        assertEquals("4 or more hours before your appointment", checkedTier(cancel));
        TextView cta = cancel.findViewById(R.id.ctaButton);
        assertEquals("Cancel Appointment for No Charge", cta.getText().toString());
        cta.performClick();
        // A finished cancellation starts MainActivity.
        assertEquals(MainActivity.class.getName(), started(cancel, i -> true).getComponent().getClassName());
        assertTrue(status(free).get("canceled").getAsBoolean());
        assertEquals(0, free.get("cancellation_fee").getAsDouble(), 0);
        // The server marks the booking canceled with a fee of 0, and the app's user list shows it
        // canceled too.
        assertTrue(user().bookings.stream().anyMatch(x -> x.appointment_id == 5031 && x.isCanceled()));
    }

    @Test
    public void ratingACompletedAppointmentSendsStarsCommentProblemsAndPreference() {
        JsonObject b = seed(5041, "appointment,completed", -48 * 60, ",'therapist':" + DANA);
        Activity detail = details(b);

        Intent rate = clickAndNext(detail, detail.findViewById(R.id.singleCtaButton));
        Activity rating = start(RateTherapistActivityNew.class, rate).get();
        // btn3 gets only an ACTION_DOWN at (0, 0); after that three-star rating the problem
        // checkboxes must be visible.
        rating.findViewById(R.id.btn3).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(View.VISIBLE, rating.findViewById(R.id.checkboxes).getVisibility());
        rating.findViewById(R.id.ineffective).performClick();
        ((EditText) rating.findViewById(R.id.review_text)).setText("Too light");
        rating.findViewById(R.id.priority_prioritize).performClick();
        rating.findViewById(R.id.submit_review).performClick();
        waitFor(rating::isFinishing);

        // The review is stored on the appointment itself, with the stars, the comment and the
        // problem checked as a one-element list.
        JsonObject review = b.getAsJsonArray("appointments").get(0).getAsJsonObject().getAsJsonObject("therapist_review");
        assertEquals(3, review.get("rating").getAsInt());
        assertEquals("Too light", review.get("text").getAsString());
        assertEquals("[5]", review.get("problems").toString());
        // Choosing prioritize stores level "priority" in the first entry of the member's entourage
        // list.
        assertEquals("priority", member.lists.get("entourage").get(0).get("level").getAsString());

        // The info icon on the detail screen must start the therapist's profile, which shows the
        // full name and the excerpt.
        Intent profile = clickAndNext(detail, detail.findViewById(R.id.iconInfo));
        assertEquals(TherapistDetailsActivity.class.getName(), profile.getComponent().getClassName());
        List<String> bio = texts(start(TherapistDetailsActivity.class, profile).get());
        assertTrue(bio.toString(), bio.contains("Dana Reyes") && bio.contains("Deep tissue for runners."));
    }

    @Test
    public void thePendingAppointmentLinkAndShowAppointmentOpenThatBooking() {
        seed(5051, "available,request,submitted", 26 * 60, "");
        // The deep link carries the seeded booking's id, so MainActivity must open that booking.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zeel://pending_appointment?id=5051"));
        Activity main = start(MainActivity.class, link).get();
        Intent opened = started(main, i -> i.hasExtra("booking"));
        ZeelBooking booking = (ZeelBooking) opened.getSerializableExtra("booking");
        assertEquals(5051, booking.appointment_id);

        // The SHOW_APPOINTMENT extra, together with a booking, must lead straight to that
        // booking's detail screen.
        Intent show = new Intent(app, MainActivity.class).putExtra("launchExtra", MainActivity.LaunchExtra.SHOW_APPOINTMENT)
                .putExtra("booking", booking);
        Intent shown = started(start(MainActivity.class, show).get(), i -> i.hasExtra("booking"));
        assertEquals(AppointmentDetailsActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(5051, ((ZeelBooking) shown.getSerializableExtra("booking")).appointment_id);
    }
}
