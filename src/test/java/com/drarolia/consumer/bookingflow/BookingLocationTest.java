/*
 * Follows the address step of booking against the test server. With no saved address, continuing
 * from massage details opens the add screen, where the address is entered by hand and saved; with
 * one saved, the choose-location list leads through the hotel room number to the time picker, and
 * its row buttons edit and delete the address. Each step is checked on screen and in the member's
 * "addresses" list held by the server, which the test reads directly, and the order under
 * construction lives in the static BookingFlowProcessTracker.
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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.drarolia.api.ZeelMassageOrder;
import com.drarolia.consumer.AppTestBase;
import com.drarolia.consumer.R;
import com.drarolia.consumer.data.ZeelAppointmentOrder;
import com.drarolia.consumer.data.ZeelServiceType;
import com.drarolia.consumer.membership.SegmentedControl;
import com.drarolia.consumer.membership.TimeDatePickerActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import stubs.backend.Member;

/** Booking, the location step: a first address by hand, then the saved list. */
public class BookingLocationTest extends AppTestBase {

    /**
     * Same as the first-steps helper: a SegmentedControl builds its cells on first measure, so an
     * empty cell list is filled by measuring at an exact 1080-pixel width before tapping the
     * zero-based index.
     */
    private static void tapSegment(Activity a, int id, int index) {
        SegmentedControl control = a.findViewById(id);
        if (control.getCells().isEmpty()) {
            control.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        }
        control.getCells().get(index).performClick();
    }

    /** Types the text into the form's field, then saves it and waits for the form to close. */
    private void fillAndSave(Activity form, int field, String text) {
        type(form, field, text);
        form.findViewById(R.id.ctaButton).performClick();
        // Saving goes through the server, so the form finishes only after the answer arrives.
        waitFor(form::isFinishing);
    }

    @Test
    public void addByHandThenChooseEditAndDeleteFromTheList() {
        signIn("Ann", "ann@example.com", "secret1");
        Member ann = server.members.values().iterator().next();
        // A live reference to the server's list, so later waits see additions, edits and deletions
        // as they happen.
        List<JsonObject> addresses = ann.lists.get("addresses");
        ZeelMassageOrder order = new ZeelMassageOrder();
        ZeelAppointmentOrder massage = new ZeelAppointmentOrder();
        massage.service = ZeelServiceType.Swedish;
        massage.duration = 60;
        order.appointments.add(massage);
        BookingFlowProcessTracker.setOrder(order);
        BookingFlowProcessTracker.currentMassageIndex = 0;

        // no saved address: the details step opens the add screen; the address can't be found, so by hand
        BookingFlowProcessTracker.setCurrentState(State.SELECTING_MASSAGE_DETAILS);
        Activity details = start(MassageDetailsActivity.class, new Intent()).get();
        // The state is set before and again after the screen starts, so nextStep acts from the
        // massage-details state whatever the screen's start did to it.
        BookingFlowProcessTracker.setCurrentState(State.SELECTING_MASSAGE_DETAILS);
        BookingFlowProcessTracker.nextStep((androidx.appcompat.app.AppCompatActivity) details, Events.CONTINUE);
        Activity add = follow(details, AddLocationActivity.class);
        add.findViewById(R.id.cantFindAddress).performClick();
        // The cannot-find link opens a second add-location screen for entry by hand.
        Activity manual = follow(add, AddLocationActivity.class);
        typeAddress(manual, "9 Palm Dr", "Beverly Hills", "CA", "90210");
        // Stairs segment 1, tables segment 0 and the hotel box come out on the server as floor "1"
        // and address_category_id "1", as asserted below.
        tapSegment(manual, R.id.numStairs, 1);
        tapSegment(manual, R.id.numTables, 0);
        ((CheckBox) manual.findViewById(R.id.isHotel)).setChecked(true);
        manual.findViewById(R.id.ctaButton).performClick();
        waitFor(() -> !addresses.isEmpty() && manual.isFinishing());
        assertEquals("9 Palm Dr", addresses.get(0).get("address1").getAsString());
        assertEquals("1", addresses.get(0).get("floor").getAsString());
        assertEquals("1", addresses.get(0).get("address_category_id").getAsString());
        // The order takes the id the server gave the saved address.
        assertEquals(addresses.get(0).get("id").getAsInt(), order.address.id);
        // Once saved, the flow goes on to the time picker.
        follow(manual, TimeDatePickerActivity.class);

        // with a saved address: the list; the hotel asks for the room number, then the time
        BookingFlowProcessTracker.setCurrentState(State.SELECTING_ADDRESS_WITH_EXISTING_ADDRESSES);
        ActivityController<ChooseLocationActivity> screen = start(ChooseLocationActivity.class, new Intent());
        ChooseLocationActivity list = screen.get();
        // The saved addresses load asynchronously; the list is used once at least one row exists.
        waitFor(() -> ((ViewGroup) list.findViewById(R.id.addressBookContainer)).getChildCount() > 0);
        list.findViewById(R.id.ctaButton).performClick();
        // Continuing with the hotel address asks for its room number before the time.
        Activity room = follow(list, HotelRoomNumberConfirmationActivity.class);
        fillAndSave(room, R.id.roomNumberValue, "1204");
        // The room number is stored as the address's second line.
        assertEquals("1204", addresses.get(0).get("address2").getAsString());
        // Passing the room screen's result back is what makes the list go on to the time picker.
        shadowOf(list).receiveResult(room.getIntent(), shadowOf(room).getResultCode(), shadowOf(room).getResultIntent());
        follow(list, TimeDatePickerActivity.class);

        // edit the address from its row: the list shows it once on return
        list.findViewById(R.id.editBtn).performClick();
        Activity edit = follow(list, AddLocationActivity.class);
        fillAndSave(edit, R.id.address, "11 Palm Dr");
        assertEquals("11 Palm Dr", addresses.get(0).get("address1").getAsString());
        shadowOf(list).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // Pausing and resuming reloads the list; once its progress view is gone, exactly one row
        // must show, so the edited address is not listed twice.
        screen.pause().resume();
        waitFor(() -> list.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(1, ((ViewGroup) list.findViewById(R.id.addressBookContainer)).getChildCount());

        // delete it, confirmed in the dialog; a rotation while the dialog shows closes it
        list.findViewById(R.id.deleteBtn).performClick();
        idle();
        // recreate stands for a rotation while the delete dialog shows; the assertion that follows
        // expects no fragment to survive it.
        ChooseLocationActivity turned = screen.recreate().get();
        idle();
        assertTrue(turned.getSupportFragmentManager().getFragments().isEmpty());
        waitFor(() -> ((ViewGroup) turned.findViewById(R.id.addressBookContainer)).getChildCount() > 0);
        turned.findViewById(R.id.deleteBtn).performClick();
        idle();
        // After the new delete click the confirmation dialog is the only fragment, so it is at
        // index 0.
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) turned).getSupportFragmentManager().getFragments().get(0);
        dialog.getDialog().findViewById(R.id.delete).performClick();
        // Confirming removes the address on the server, which empties the list.
        waitFor(addresses::isEmpty);
    }
}
