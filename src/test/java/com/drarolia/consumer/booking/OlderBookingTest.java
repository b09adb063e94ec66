/*
 * Drives the older BookingActivity and ReviewActivity against the stub server, for a member that
 * member() creates and logs in. The zip saved on that member decides how the server answers. The
 * tests rely on 10001 being served but needing parking notes, 90210 being served plainly, 11201
 * being invite-only and 99999 not served. Helpers open the booking screen once its picker shows,
 * get past the gender dialog, and start ReviewActivity from the intent BookingActivity fired, so
 * each step runs on what the previous screen produced.
 */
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.viewpager.widget.ViewPager;

import com.drarolia.api.ZeelMassageOrder;
import com.drarolia.consumer.AppTestBase;
import com.drarolia.consumer.BookingActivity;
import com.drarolia.consumer.MainActivity;
import com.drarolia.consumer.OfferFragment;
import com.drarolia.consumer.PricingLookupActivity;
import com.drarolia.consumer.R;
import com.drarolia.consumer.ReviewActivity;
import com.drarolia.consumer.data.GenderPreference;
import com.drarolia.consumer.data.ZeelServiceType;
import com.drarolia.consumer.data.ZeelTherapist;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.Member;

/** The older booking screen: a named therapist or any, the card's dialogs, a time, review and book. */
public class OlderBookingTest extends AppTestBase {

    /** A verified member with a saved address, a card and a friend (Ben), signed in by the app's login call. */
    private Member member(String zip) {
        // The profile fields and lists are filled before logIn, so the member the app reads when
        // logging in already carries them.
        Member m = server.addMember("Ann", "Lee", "ann@example.com", "secret1");
        m.mobile = "2125550100";
        m.sex = "female";
        m.mobile_confirm = 1;
        m.identity_verified = 1;
        JsonObject a = new JsonObject();
        a.addProperty("id", 900);
        a.addProperty("address1", "1 Main St");
        a.addProperty("zip", zip);
        // The zip given here is what later shows up as order.address.zip. The friend with id 31 is
        // the person the person test expects to pick.
        m.lists.get("addresses").add(a);
        JsonObject c = new JsonObject();
        c.addProperty("id", 77);
        c.addProperty("name", "Visa 1111");
        c.addProperty("expired", false);
        m.lists.get("cards").add(c);
        JsonObject ben = new JsonObject();
        ben.addProperty("id", 31);
        ben.addProperty("fname", "Ben");
        ben.addProperty("lname", "Lee");
        m.lists.get("persons").add(ben);
        logIn("ann@example.com", "secret1");
        return m;
    }

    private BookingActivity open(Intent intent) {
        BookingActivity booking = start(BookingActivity.class, intent).get();
        // The picker layout becoming visible is what marks the screen as loaded.
        waitFor(() -> booking.findViewById(R.id.picker_layout).getVisibility() == View.VISIBLE);
        return booking;
    }

    /** Review, then Continue in the gender dialog it asks first: the intent that opens ReviewActivity. */
    private Intent review(BookingActivity booking) {
        // Without a named therapist, Review first shows the gender dialog; its positive button is
        // Continue, which then starts the next screen.
        booking.findViewById(R.id.review).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return shadowOf(booking).getNextStartedActivity();
    }

    /** ReviewActivity on a one-massage booking at the member's address, priced. */
    private ReviewActivity review() {
        ReviewActivity review = start(ReviewActivity.class, review(open(new Intent(app, BookingActivity.class)))).get();
        // Waits for Book to appear before any test presses it.
        waitFor(() -> review.findViewById(R.id.book).getVisibility() == View.VISIBLE);
        return review;
    }

    @Test
    public void bookTheTherapistOfACalendarSlot() {
        Member m = member("10001");
        ZeelTherapist maya = new ZeelTherapist();
        maya.id = 501;
        maya.fname = "Maya";
        maya.lname = "Ortiz";
        // Two days ahead at 10:00 local time, the way a calendar slot gives it; the intent below
        // sets start and end one hour apart.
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
        // Choosing 90 minutes in the duration dialog replaces the slot's one hour, and the order's
        // length is later checked as 90.
        ShadowDialog.getLatestDialog().findViewById(R.id.duration_90_mins).performClick();
        idle();
        assertTrue(texts(booking).contains("90 mins"));

        // With a named therapist no gender dialog appears, so Review starts ReviewActivity at
        // once.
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
        // The parking notes typed in the dialog end up on the booking's location.
        assertEquals("Garage on 5th", b.getAsJsonObject("location").get("parking").getAsString());
        waitFor(() -> shadowOf(review).peekNextStartedActivity() != null);
        // Once the booking exists, ReviewActivity sends the member back to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(review).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutATherapistReviewAsksForTheGenderFirst() {
        member("90210");
        // as WelcomeNewUserFragment starts it
        BookingActivity booking = open(new Intent(app, BookingActivity.class));
        booking.findViewById(R.id.review).performClick();
        idle();
        // The gender dialog is shown instead of starting the next screen.
        assertNull(shadowOf(booking).peekNextStartedActivity());
        Dialog gender = ShadowDialog.getLatestDialog();
        gender.findViewById(R.id.female_only).performClick();
        idle();
        // Picking a gender updates the booking screen's row, while the dialog stays open until
        // Continue is pressed.
        assertTrue(gender.isShowing());
        assertTrue(texts(booking).contains("Female only"));
        ((AlertDialog) gender).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = shadowOf(booking).getNextStartedActivity();
        assertEquals(ReviewActivity.class.getName(), next.getComponent().getClassName());
        ZeelMassageOrder order = (ZeelMassageOrder) next.getSerializableExtra("order");
        // The chosen preference and the saved address's zip travel in the serialized order.
        assertEquals(GenderPreference.Female, order.appointments.get(0).genderPreference);
        assertEquals("90210", order.address.zip);
    }

    @Test
    public void theCardsPersonAndMassageTypeReachTheOrder() {
        member("90210");
        BookingActivity booking = open(new Intent(app, BookingActivity.class));
        booking.findViewById(R.id.row_person).performClick();
        idle();
        ViewGroup people = ShadowDialog.getLatestDialog().findViewById(R.id.persons);
        // the member, her people, Add Person
        assertEquals(3, people.getChildCount());
        people.getChildAt(1).performClick();
        idle();
        assertTrue(texts(booking).contains("Ben Lee"));

        ViewPager types = booking.findViewById(R.id.typeSelector).findViewById(R.id.pager);
        types.setCurrentItem(1);
        idle();
        // Pages are matched by header text, since the pager's children need not follow adapter
        // order.
        for (int i = 0; i < types.getChildCount(); i++) {
            View page = types.getChildAt(i);
            if (((TextView) page.findViewById(R.id.header)).getText().toString().equals("Deep Tissue")) page.findViewById(R.id.helpIcon).performClick();
        }
        idle();
        TextView info = ShadowDialog.getLatestDialog().findViewById(R.id.description);
        assertTrue(info.getText().toString().startsWith("Deep tissue massage"));

        // review() gets past the gender dialog and returns the intent, whose order carries the
        // picked person and service.
        ZeelMassageOrder order = (ZeelMassageOrder) review(booking).getSerializableExtra("order");
        assertEquals(31, order.appointments.get(0).person.id);
        assertEquals(ZeelServiceType.DeepTissue, order.appointments.get(0).service);
    }

    @Test
    public void theMembershipOfferExplainsItsPriceAndPlan() {
        member("90210");
        ReviewActivity review = review();
        View offer = null;
        // The Membership offer is picked by its title among ReviewActivity's fragments.
        for (Fragment f : review.getSupportFragmentManager().getFragments()) {
            if (f instanceof OfferFragment && ((OfferFragment) f).getTitle().equals("Membership")) offer = f.getView();
        }
        offer.findViewById(R.id.helpIcon).performClick();
        idle();
        Dialog details = ShadowDialog.getLatestDialog();
        // the member-rate massage and its tax, then the total once
        ViewGroup rows = details.findViewById(R.id.priceListContainer);
        // With the two rows summing to the total, the tax row is $128.74 − $119.20 = $9.54.
        assertEquals(2, rows.getChildCount());
        assertEquals("$119.20", ((TextView) rows.getChildAt(0).findViewById(R.id.priceAmount)).getText().toString());
        assertEquals("$128.74", ((TextView) details.findViewById(R.id.totalAmount)).getText().toString());

        // okay_link opens a second dialog that lists the plan's benefits.
        offer.findViewById(R.id.okay_link).performClick();
        idle();
        ViewGroup plan = ShadowDialog.getLatestDialog().findViewById(R.id.infoListContainer);
        assertEquals(2, plan.getChildCount());
        assertEquals("Save 20%", ((TextView) plan.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void bookAndSubscribeBooksAndJoins() {
        Member m = member("90210");
        ReviewActivity review = review();
        Button book = review.findViewById(R.id.book);
        // The first tab is selected by default, so the button reads Book & Subscribe.
        assertEquals("Book & Subscribe", book.getText().toString());
        book.performClick();
        idle();
        Dialog signup = ShadowDialog.getLatestDialog();
        assertEquals(2, ((ViewGroup) signup.findViewById(R.id.signupListContainer)).getChildCount());
        // Signing up in the dialog both books and sets the member's plan to month_to_month on the
        // server.
        signup.findViewById(R.id.button_signup).performClick();
        waitFor(() -> m.lists.get("bookings").size() == 1);
        assertEquals("month_to_month", m.plan);
        waitFor(() -> shadowOf(review).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(review).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anInviteOnlyZipTakesARequestAndAnUnservedOneSaysSo() {
        Member m = member("11201");
        // Started without open(), which waits for the picker; this test watches the instructions
        // text instead.
        BookingActivity booking = start(BookingActivity.class, new Intent(app, BookingActivity.class)).get();
        TextView instructions = booking.findViewById(R.id.instructions);
        waitFor(() -> instructions.getText().toString().contains("invite-only"));
        // Tapping the invite-only message sends a beta request, which the server records on the
        // member.
        instructions.performClick();
        waitFor(() -> instructions.getText().toString().startsWith("Thanks!"));
        assertTrue(m.betaRequested);
        // as the address fragments do when another zip is given
        booking.updateAvailabilities("99999");
        waitFor(() -> instructions.getText().toString().equals("Service not available in your area."));
    }

    @Test
    public void pricingLookupTellsWhetherAZipIsServed() {
        // as the menu's Pricing & Locations opens it
        PricingLookupActivity lookup = start(PricingLookupActivity.class, new Intent(app, PricingLookupActivity.class)).get();
        // Views are found by position in the content's first child: 1 is the zip field, 2 the
        // button and 4 the result. Reordering that layout changes these indexes.
        ViewGroup views = (ViewGroup) ((ViewGroup) lookup.findViewById(android.R.id.content)).getChildAt(0);
        TextView result = (TextView) views.getChildAt(4);
        ((EditText) views.getChildAt(1)).setText("10001");
        views.getChildAt(2).performClick();
        waitFor(() -> result.getText().toString().startsWith("Available in 10001"));
        ((EditText) views.getChildAt(1)).setText("99999");
        views.getChildAt(2).performClick();
        // A zip that is not served gives this exact message, so the check is equality rather than
        // a prefix match.
        waitFor(() -> result.getText().toString().equals("Not yet available in 99999"));
    }
}
