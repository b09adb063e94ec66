/*
 * Exercises the chair-massage path, from an enrolled member's chair event to a booked slot,
 * against the stub server. Before enrolment and a user refresh, the member is given a mobile, a
 * sex and a confirmed mobile. The event is then read from the member's chairevents list in the
 * server's JSON. openEvent starts the event screen and waits for its picker, and the review screen
 * is started from the intent the toolbar action recorded. After the create call, the event is
 * opened anew to see that the first slot moved on.
 */
package com.drarolia.consumer.chair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.drarolia.api.User;
import com.drarolia.consumer.AppTestBase;
import com.drarolia.consumer.AvailabilityFragment;
import com.drarolia.consumer.ChairMassageActivity;
import com.drarolia.consumer.NewDashboardFragment;
import com.drarolia.consumer.R;
import com.drarolia.consumer.ReviewActivity;
import com.drarolia.consumer.data.ZeelChairEvent;

import org.junit.Test;

import stubs.backend.ChairZeelotRoutes;
import stubs.backend.Member;

public class ChairMassageTest extends AppTestBase {

    /** The dashboard's chair event opens its slots; the first is reviewed and booked, and is then gone from the event. */
    @Test
    public void chairEventSlotIsReviewedAndBooked() {
        signIn("Cara", "cara@example.com", "secret1");
        // Picks the member that has an email, the one signIn created.
        Member m = server.members.values().stream().filter(x -> x.email != null).findFirst().get();
        m.mobile = "2125550100";
        m.sex = "female";
        m.mobile_confirm = 1;
        ChairZeelotRoutes.enrol(m, 301);
        // Reloads the client's user so that it sees the enrolment.
        refreshUser();
        ZeelChairEvent event = User.gson().fromJson(m.lists.get("chairevents").get(0), ZeelChairEvent.class);

        ChairMassageActivity chair = openEvent(event);
        AvailabilityFragment slots = (AvailabilityFragment) chair.getSupportFragmentManager().findFragmentById(R.id.availability);
        int first = slots.getStartTimeId();
        // The first slot the fixture offers; after booking, the next test of the event expects
        // this id plus one.
        assertEquals(880100, first);
        ((Toolbar) chair.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_review, 0);
        Intent next = shadowOf(chair).getNextStartedActivity();
        assertEquals(ReviewActivity.class.getName(), next.getComponent().getClassName());

        ReviewActivity review = start(ReviewActivity.class, next).get();
        View book = review.findViewById(R.id.book);
        // The review loads asynchronously, so booking is only tried once the button turns visible.
        waitFor(() -> book.getVisibility() == View.VISIBLE);
        assertTrue(texts(review).contains("15 Minute Chair Massage"));
        assertTrue(texts(review).contains("$0.00"));
        book.performClick();
        waitFor(() -> server.calls.contains("POST /api/v1/appointment/create"));

        // A fresh screen reads the event again, so the booked slot is gone and the first start is
        // the following slot.
        AvailabilityFragment after = (AvailabilityFragment) openEvent(event).getSupportFragmentManager().findFragmentById(R.id.availability);
        assertEquals(first + 1, after.getStartTimeId());
    }

    private ChairMassageActivity openEvent(ZeelChairEvent event) {
        Intent intent = new Intent(app, ChairMassageActivity.class)
                .putExtra(NewDashboardFragment.CLIENT_ID, event.client_id)
                .putExtra(NewDashboardFragment.CHAIR_EVENT, event);
        ChairMassageActivity chair = start(ChairMassageActivity.class, intent).get();
        // The picker layout turns visible once slots have loaded, and callers rely on the
        // availability fragment being filled.
        waitFor(() -> chair.findViewById(R.id.picker_layout).getVisibility() == View.VISIBLE);
        return chair;
    }
}
