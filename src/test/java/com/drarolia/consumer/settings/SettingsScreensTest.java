/*
 * Exercises the Settings screens for addresses, people, preferred therapists, chat, calendar and
 * cards against AppTestBase's server, whose members map holds the one signed-in member with its
 * lists and feature flags. Each test signs in, starts screens with start, and drives them through
 * toolbar menu actions, typed text, list clicks and synthetic touches. It then waits until the
 * screen finishes or the server's lists change. Child screens are started from the intent their
 * parent fired, and results are handed back by hand. Helpers lay out lists, find dialogs and slot
 * views, and build the therapist and card JSON placed straight into the server's lists.
 */
package com.drarolia.consumer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.drarolia.api.Api;
import com.drarolia.consumer.AppTestBase;
import com.drarolia.consumer.ChatConversationActivity;
import com.drarolia.consumer.R;
import com.drarolia.consumer.TherapistCalendarActivity;
import com.drarolia.consumer.data.ZeelAddress;
import com.drarolia.consumer.data.ZeelCreditCard;
import com.drarolia.consumer.data.ZeelEntourageMember;
import com.drarolia.consumer.data.ZeelTherapist;
import com.google.gson.Gson;

import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.backend.Member;

/** Addresses and people from the Settings screens against the backend stand-in. */
public class SettingsScreensTest extends AppTestBase {

    @Test
    public void addressesAddEditDeleteAndChoose() {
        signIn("Ann", "ann@example.com", "secret1");
        // ACTION_CHOOSE_ADDRESS makes the list return the chosen address as its own result instead
        // of only listing.
        Intent choose = new Intent(app, AddressListActivity.class).setAction(AddressListActivity.ACTION_CHOOSE_ADDRESS);
        AddressListActivity list = start(AddressListActivity.class, choose).get();
        list.findViewById(R.id.button_add).performClick();
        EditAddressActivity edit = start(EditAddressActivity.class, shadowOf(list).getNextStartedActivity()).get();
        menu(edit, R.id.action_save);
        // Saving with an empty name stops at validation: the field shows Required, and no create
        // call reaches the server.
        assertEquals("Required", ((EditText) edit.findViewById(R.id.name)).getError().toString());
        assertFalse(server.calls.toString().contains("addresses/create"));

        type(edit, R.id.name, "Home");
        type(edit, R.id.address, "1 Main St");
        type(edit, R.id.zip, "90210");
        ((Spinner) edit.findViewById(R.id.row_pets)).setSelection(2);
        menu(edit, R.id.action_save);
        waitFor(edit::isFinishing);
        Intent result = shadowOf(edit).getResultIntent();
        ZeelAddress created = (ZeelAddress) result.getSerializableExtra("address");
        assertEquals("1 Main St", created.address1);
        // The city was never typed, so it is filled in from ZIP 90210 before it reaches the
        // result.
        assertEquals("Beverly Hills", created.city);
        assertEquals(2, addresses().get(0).getAsJsonArray("pets").get(0).getAsJsonObject().get("id").getAsInt());
        // Robolectric does not pass results between activities, so the edit screen's result is
        // delivered to the list under the intent it started for result.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        assertTrue(list.isFinishing());
        assertEquals("1 Main St", ((ZeelAddress) shadowOf(list).getResultIntent().getSerializableExtra("address")).address1);

        // Without the choose action, tapping a row opens the editor rather than returning the
        // address.
        AddressListActivity plain = start(AddressListActivity.class, new Intent(app, AddressListActivity.class)).get();
        ListView rows = rows(plain);
        // A row shows the address name and street on two lines.
        assertTrue(texts(plain).toString(), texts(plain).toString().contains("Home\n1 Main St"));
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        EditAddressActivity change = start(EditAddressActivity.class, shadowOf(plain).getNextStartedActivity()).get();
        type(change, R.id.apt, "Apt 4");
        menu(change, R.id.action_save);
        waitFor(change::isFinishing);
        assertEquals("Apt 4", addresses().get(0).get("address2").getAsString());

        // The address comes from the refreshed user, so it is the saved one as the server knows
        // it.
        change = start(EditAddressActivity.class, new Intent(app, EditAddressActivity.class).putExtra("address", user().addresses.get(0))).get();
        menu(change, R.id.action_delete);
        // A fresh final local is needed because the lambda cannot capture change, which is
        // reassigned.
        EditAddressActivity deleting = change;
        waitFor(deleting::isFinishing);
        assertTrue(addresses().isEmpty());
    }

    @Test
    public void peopleAddEditDeleteAndMyNotes() {
        signIn("Ann", "ann@example.com", "secret1");
        PeopleListActivity list = start(PeopleListActivity.class, new Intent(app, PeopleListActivity.class)).get();
        list.findViewById(R.id.button_add).performClick();
        EditPersonActivity edit = start(EditPersonActivity.class, shadowOf(list).getNextStartedActivity()).get();
        type(edit, R.id.fname, "Bob");
        type(edit, R.id.lname, "Ray");
        ((Spinner) edit.findViewById(R.id.relationship)).setSelection(2);
        menu(edit, R.id.action_save);
        waitFor(edit::isFinishing);
        // Only one member exists after sign-in, so the first value is the signed-in member.
        Member ann = server.members.values().iterator().next();
        assertEquals("Friend", ann.lists.get("persons").get(0).get("relationship").getAsString());

        list = start(PeopleListActivity.class, new Intent(app, PeopleListActivity.class)).get();
        ListView rows = rows(list);
        assertTrue(texts(list).toString(), texts(list).contains("Bob Ray"));
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        edit = start(EditPersonActivity.class, shadowOf(list).getNextStartedActivity()).get();
        type(edit, R.id.phone, "5551234567");
        menu(edit, R.id.action_save);
        // Copied to a final local for the lambda, since edit is reassigned.
        EditPersonActivity saving = edit;
        waitFor(saving::isFinishing);
        assertEquals("5551234567", ann.lists.get("persons").get(0).get("mobile").getAsString());

        // Editing this entry is expected to write personal_notes on the member itself, not on a
        // persons row.
        edit = start(EditPersonActivity.class, new Intent(app, EditPersonActivity.class).putExtra("person", user().getPeople(true, false).get(0))).get();
        type(edit, R.id.personal_notes, "Firm pressure");
        menu(edit, R.id.action_save);
        EditPersonActivity mine = edit;
        waitFor(mine::isFinishing);
        assertEquals("Firm pressure", ann.personal_notes);

        // The last person is the one added at the start, so deleting it empties the list.
        edit = start(EditPersonActivity.class, new Intent(app, EditPersonActivity.class).putExtra("person", user().persons.get(user().persons.size() - 1))).get();
        menu(edit, R.id.action_delete);
        EditPersonActivity deleting = edit;
        waitFor(deleting::isFinishing);
        assertTrue(ann.lists.get("persons").isEmpty());
    }

    /** The list laid out on a phone-sized screen, so its rows exist. */
    private static ListView rows(Activity a) {
        return rows(a, R.id.list);
    }

    private static ListView rows(Activity a, int id) {
        ListView list = a.findViewById(id);
        // Robolectric lays nothing out unless asked. Measuring and laying out at 1080x1920 makes
        // the adapter create row views, so getChildAt and performItemClick have real rows to work
        // on.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private List<JsonObject> addresses() {
        // Assumes a single member, as after one sign-in.
        return server.members.values().iterator().next().lists.get("addresses");
    }

    @Test
    public void myTherapistsReorderAndMoveBetweenGroupsAreSaved() {
        signIn("Ann", "ann@example.com", "secret1");
        Member ann = server.members.values().iterator().next();
        // Entries are placed straight into the server's list before the screen loads: id 11 at
        // priority and id 12 at standard.
        ann.lists.get("entourage").add(therapist(11, 501, "Amy", "priority"));
        ann.lists.get("entourage").add(therapist(12, 502, "Ben", "standard"));
        TherapistPreferenceActivity screen = start(TherapistPreferenceActivity.class, new Intent(app, TherapistPreferenceActivity.class)).get();
        waitFor(() -> texts(screen).contains("Ben Fox"));
        ListView rows = rows(screen, R.id.drag_list);
        // Edit mode is switched on before any drag.
        screen.findViewById(R.id.toolbar_edit_button).performClick();

        // After row 3 is dropped on row 1, id 12 is expected first at priority and the next entry
        // at rank 2. So the moved entry joins the priority group ahead of the one already there.
        drag(rows, 3, 1);
        waitFor(() -> server.calls.toString().contains("rank_prioritized_therapists"));
        waitFor(() -> "priority".equals(ann.lists.get("entourage").get(0).get("level").getAsString()));
        assertEquals(12, ann.lists.get("entourage").get(0).get("id").getAsInt());
        assertEquals(2, ann.lists.get("entourage").get(1).get("rank").getAsInt());

        // Laid out again because the list changed after the first move.
        rows = rows(screen, R.id.drag_list);
        // Dropping row 2 on row 4 is expected to make the second entry blocked.
        drag(rows, 2, 4);
        waitFor(() -> "blocked".equals(ann.lists.get("entourage").get(1).get("level").getAsString()));
    }

    @Test
    public void chatWithATherapistShowsTheSentMessage() {
        signIn("Ann", "ann@example.com", "secret1");
        ZeelEntourageMember amy = new Gson().fromJson(therapist(11, 501, "Amy", "priority"), ZeelEntourageMember.class);
        // The sender is set on the entry the screen receives; it is not taken from the JSON.
        amy.sender = "t501";
        ChatConversationActivity chat = start(ChatConversationActivity.class, new Intent(app, ChatConversationActivity.class).putExtra(ChatConversationActivity.ENTOURAGE_MEMBER_KEY, amy)).get();
        // Waits for the history request so the sent message is not raced by the initial load.
        waitFor(() -> server.calls.toString().contains("chat/history"));
        EditText message = chat.findViewById(R.id.chatMessage);
        message.setText("See you at 5");
        // The send action of the keyboard sends the message; the field is then expected to be
        // empty.
        message.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> texts(chat).contains("See you at 5"));
        assertEquals("", message.getText().toString());
    }

    @Test
    public void aCardIsDeletedFromItsEditScreen() {
        signIn("Ann", "ann@example.com", "secret1");
        JsonObject visa = card();
        EditCreditCardActivity edit = start(EditCreditCardActivity.class, new Intent(app, EditCreditCardActivity.class).putExtra("creditCard", new Gson().fromJson(visa, ZeelCreditCard.class))).get();
        // The edit screen is prefilled from profile_name.
        assertEquals("Visa", ((EditText) edit.findViewById(R.id.card_name)).getText().toString());
        menu(edit, R.id.action_delete);
        waitFor(edit::isFinishing);
        assertTrue(server.members.values().iterator().next().lists.get("cards").isEmpty());
    }

    /** The card edit screen hides expiry, ZIP and CVV: a rename goes through the Braintree path the server turns on. */
    @Test
    public void aCardIsRenamedFromSettings() {
        signIn("Ann", "ann@example.com", "secret1");
        JsonObject visa = card();
        // Refreshing makes the app load the card just placed on the server before the list shows
        // it.
        refresh();
        CreditCardListActivity list = start(CreditCardListActivity.class, new Intent(app, CreditCardListActivity.class)).get();
        ListView rows = rows(list);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        EditCreditCardActivity edit = start(EditCreditCardActivity.class, shadowOf(list).getNextStartedActivity()).get();
        type(edit, R.id.card_name, "Work Visa");
        menu(edit, R.id.action_save);
        waitFor(edit::isFinishing);
        // card() returned the very object held in the server's list, so the rename is read
        // straight from it.
        assertEquals("Work Visa", visa.get("profile_name").getAsString());
    }

    /** Without Braintree the edit screen asks for expiry, ZIP and CVV again, and a card expiring this month is saved. */
    @Test
    public void withoutBraintreeACardIsSavedWithItsExpiryZipAndCvv() {
        signIn("Ann", "ann@example.com", "secret1");
        // Turning the flag off on the server only reaches the app through the refresh that
        // follows.
        server.members.values().iterator().next().features.put("use_braintree_payments", false);
        JsonObject visa = card();
        refresh();
        EditCreditCardActivity edit = start(EditCreditCardActivity.class, new Intent(app, EditCreditCardActivity.class).putExtra("creditCard", new Gson().fromJson(visa, ZeelCreditCard.class))).get();
        EditText expiration = edit.findViewById(R.id.expiration);
        assertEquals(View.VISIBLE, expiration.getVisibility());
        // The expiry is this month's MM/yy, so it is valid whenever the test runs.
        String thisMonth = new DateTime().toString("MM/yy");
        // Only the four MMyy digits are appended, one at a time; the field is expected to insert
        // the slash itself.
        for (char digit : thisMonth.replace("/", "").toCharArray()) {
            expiration.append(String.valueOf(digit));
        }
        assertEquals(thisMonth, expiration.getText().toString());
        type(edit, R.id.zip, "10001");
        type(edit, R.id.cvv, "123");
        type(edit, R.id.card_name, "Work Visa");
        menu(edit, R.id.action_save);
        waitFor(edit::isFinishing);
        assertEquals("Work Visa", visa.get("profile_name").getAsString());
    }

    private JsonObject card() {
        // Built as JSON and added to the signed-in member's cards; the same object is returned so
        // tests can read server-side changes on it.
        JsonObject visa = new JsonObject();
        visa.addProperty("id", 7001);
        visa.addProperty("profile_name", "Visa");
        visa.addProperty("last_four", "1111");
        visa.addProperty("editable", 1);
        server.members.values().iterator().next().lists.get("cards").add(visa);
        return visa;
    }

    /** Loads the member's sections and features again, as the app's refresh does. */
    private void refresh() {
        callAndWait(h -> Api.refreshUser(h));
    }

    @Test
    public void parkingTablesAndStairsChosenInTheirDialogsAreSaved() {
        signIn("Ann", "ann@example.com", "secret1");
        EditAddressActivity edit = start(EditAddressActivity.class, new Intent(app, EditAddressActivity.class)).get();
        type(edit, R.id.name, "Home");
        type(edit, R.id.address, "1 Main St");
        type(edit, R.id.zip, "90210");
        edit.findViewById(R.id.parking).performClick();
        // idle runs the pending fragment transaction, so the dialog fragment exists by its tag.
        idle();
        AlertDialog parking = (AlertDialog) dialog(edit, "parkingDialog");
        ((EditText) parking.findViewById(R.id.directions)).setText("Ring 3Z");
        // The directions text is only kept once the positive button is pressed.
        parking.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        edit.findViewById(R.id.row_tables).performClick();
        idle();
        dialog(edit, "tablesDialog").findViewById(R.id.one_table).performClick();
        edit.findViewById(R.id.row_stairs).performClick();
        idle();
        dialog(edit, "stairsDialog").findViewById(R.id.two_flights).performClick();
        idle();
        // The summary rows are expected to read No (1 table) and 2 flights before saving.
        assertTrue(texts(edit).toString(), texts(edit).containsAll(Arrays.asList("No (1 table)", "2 flights")));
        menu(edit, R.id.action_save);
        waitFor(edit::isFinishing);
        JsonObject saved = addresses().get(0);
        assertEquals("Ring 3Z", saved.get("parking").getAsString());
        // one_table is stored as table_count 1 and two_flights as floor 2.
        assertEquals(1, saved.get("table_count").getAsInt());
        assertEquals(2, saved.get("floor").getAsInt());
    }

    private static Dialog dialog(AppCompatActivity a, String tag) {
        // If no fragment has this tag, the cast yields null and getDialog throws, so the test
        // fails when the dialog was never shown.
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void chatAndCalendarButtonsFollowTheirFeatureFlags() {
        signIn("Ann", "ann@example.com", "secret1");
        Member ann = server.members.values().iterator().next();
        JsonObject amy = therapist(11, 502, "Amy", "priority");
        amy.addProperty("sender", "t502");
        amy.addProperty("availability_enabled", true);
        ann.lists.get("entourage").add(amy);
        // Both features are off on the server, and the refresh passes that on to the app.
        ann.features.put("chat_with_therapists", false);
        ann.features.put("therapist_availability", false);
        refresh();
        TherapistPreferenceActivity off = start(TherapistPreferenceActivity.class, new Intent(app, TherapistPreferenceActivity.class)).get();
        waitFor(() -> texts(off).contains("Amy Fox"));
        // Layout is forced so the row holding the chat and calendar buttons exists.
        rows(off, R.id.drag_list);
        assertEquals(View.GONE, off.findViewById(R.id.chatWithTherapistButton).getVisibility());
        assertEquals(View.GONE, off.findViewById(R.id.showTherapistCalendarButton).getVisibility());

        ann.features.clear(); // the server's own flags: both on
        refresh();
        TherapistPreferenceActivity on = start(TherapistPreferenceActivity.class, new Intent(app, TherapistPreferenceActivity.class)).get();
        waitFor(() -> texts(on).contains("Amy Fox"));
        rows(on, R.id.drag_list);
        // With both flags on, each button must start its own screen.
        on.findViewById(R.id.chatWithTherapistButton).performClick();
        assertEquals(ChatConversationActivity.class.getName(), shadowOf(on).getNextStartedActivity().getComponent().getClassName());
        on.findViewById(R.id.showTherapistCalendarButton).performClick();
        assertEquals(TherapistCalendarActivity.class.getName(), shadowOf(on).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSlotInATherapistsCalendarOpensBookingWithThatTherapist() {
        signIn("Ann", "ann@example.com", "secret1");
        ZeelTherapist sam = new Gson().fromJson("{\"id\":502,\"fname\":\"Sam\",\"lname\":\"Reed\"}", ZeelTherapist.class);
        TherapistCalendarActivity calendar = start(TherapistCalendarActivity.class, new Intent(app, TherapistCalendarActivity.class).putExtra(TherapistCalendarActivity.KEY_THERAPIST, sam)).get();
        List<View> slots = new ArrayList<>();
        // The same list is filled on each poll, so it can hold repeats; only its first slot is
        // used.
        waitFor(() -> !slots(calendar.getWindow().getDecorView(), slots).isEmpty());
        slots.get(0).performClick();
        Intent booking = shadowOf(calendar).getNextStartedActivity();
        assertEquals(502, ((ZeelTherapist) booking.getSerializableExtra("specificTherapistObject")).id);
        // The first slot is expected to start at hour 10, and it carries the therapist id 502 into
        // booking.
        assertEquals(10, ((DateTime) booking.getSerializableExtra("startTime")).getHourOfDay());
    }

    private static List<View> slots(View v, List<View> into) {
        // Depth-first, so slots are collected in layout order.
        if (v instanceof TherapistCalendarActivity.SlotView) into.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) slots(((ViewGroup) v).getChildAt(i), into);
        return into;
    }

    private static JsonObject therapist(int id, int providerId, String fname, String level) {
        // Entourage JSON with a nested provider; every provider's last name is Fox, and every
        // entry starts at rank 1.
        JsonObject provider = new JsonObject();
        provider.addProperty("id", providerId);
        provider.addProperty("fname", fname);
        provider.addProperty("lname", "Fox");
        JsonObject e = new JsonObject();
        e.addProperty("id", id);
        e.addProperty("level", level);
        e.addProperty("rank", 1);
        e.add("provider", provider);
        return e;
    }

    /** Long-press the row at one position, move it over another and release, as a finger would. */
    private void drag(ListView list, int from, int to) {
        idle();
        // ListView only holds views for visible rows, so a position is turned into a child index
        // by subtracting the first visible position.
        View source = list.getChildAt(from - list.getFirstVisiblePosition());
        View target = list.getChildAt(to - list.getFirstVisiblePosition());
        // Touches go to the horizontal middle of the list and the vertical middle of the source
        // row.
        float x = list.getWidth() / 2f, y = (source.getTop() + source.getBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding the finger down for one second of looper time passes the long-press delay, so
        // the list starts dragging.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Read again because rows can be rebound once the drag begins.
        target = list.getChildAt(to - list.getFirstVisiblePosition());
        float y2 = (target.getTop() + target.getBottom()) / 2f;
        // Move and up share the down time t, so the list treats the three events as one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y2, 0));
        idle();
    }

    private void menu(Activity a, int id) {
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // Runs the toolbar item's action by id even if the item is not on screen; the idle that
        // follows runs the work it posted.
        toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }
}
