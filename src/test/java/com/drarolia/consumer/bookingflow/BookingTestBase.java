/*
 * Gives booking-flow tests an order already filled in as the earlier steps would leave it,
 * installed in BookingFlowProcessTracker's static state. order builds the bare one-massage order
 * and registers it. ready also seeds the stub member with verification flags, an address and a
 * card, then logs in with cards so that User.getUser() holds them. Finally it binds the order to
 * that address, that person and a start time. Call ready only once the member exists on the
 * server, since it logs in with that member's credentials.
 */
package com.drarolia.consumer.bookingflow;

import com.drarolia.api.Api;
import com.drarolia.api.User;
import com.drarolia.api.ZeelMassageOrder;
import com.drarolia.consumer.AppTestBase;
import com.drarolia.consumer.data.GenderPreference;
import com.drarolia.consumer.data.ZeelAddress;
import com.drarolia.consumer.data.ZeelAppointmentOrder;
import com.drarolia.consumer.data.ZeelOrderType;
import com.drarolia.consumer.data.ZeelServiceType;
import com.google.gson.JsonParser;

import stubs.backend.Member;

/** The booking flow's tests start from an order the earlier steps would have made. */
abstract class BookingTestBase extends AppTestBase {
    /**
     * A saved card row in the server's JSON shape, marked as the default card, for passing to
     * ready.
     */
    static final String VISA = "{\"id\": 9, \"profile_name\": \"Visa\", \"last_four\": \"4242\", \"card_type\": \"visa\", \"expiration_month\": 7, \"expiration_year\": 2030, \"expired\": false, \"default\": 1}";

    /** A 60 min Swedish for one, in the zip given. */
    ZeelMassageOrder order(String zip) {
        ZeelMassageOrder order = new ZeelMassageOrder();
        order.type = ZeelOrderType.SINGLE;
        ZeelAppointmentOrder massage = new ZeelAppointmentOrder();
        massage.service = ZeelServiceType.Swedish;
        massage.duration = 60;
        massage.genderPreference = GenderPreference.Both;
        order.appointments.add(massage);
        order.address = new ZeelAddress();
        order.address.zip = zip;
        BookingFlowProcessTracker.setOrder(order);
        // selectedAddress is kept apart from order.address, so both are set.
        BookingFlowProcessTracker.selectedAddress = order.address;
        BookingFlowProcessTracker.currentMassageIndex = 0;
        return order;
    }

    /** Ann signed in with an address in 10001 and the card given, ordering a 60 min Swedish tomorrow at 10am; verified (1) or not (0). */
    ZeelMassageOrder ready(Member ann, int verified, String card) {
        // A single flag sets mobile confirmation, identity verification and terms acceptance
        // together; 0 leaves all three unset.
        ann.mobile_confirm = verified;
        ann.identity_verified = verified;
        ann.current_terms_accepted = verified;
        ann.lists.get("addresses").add(JsonParser.parseString("{\"id\": 7, \"address1\": \"1 Main St\", \"zip\": \"10001\", \"city\": \"New York\", \"state\": \"NY\"}").getAsJsonObject());
        ann.lists.get("cards").add(JsonParser.parseString(card).getAsJsonObject());
        // Logs in again so the client's user picks up the address and card just added to the
        // member.
        callAndWait(h -> Api.loginSimpleWithCards("ann@example.com", "secret1", h));
        ZeelMassageOrder order = order("10001");
        // Swapped for the user's stored address, so that the order carries the server row with id
        // 7 rather than a bare zip.
        BookingFlowProcessTracker.selectedAddress = User.getUser().addresses.get(0);
        order.address = User.getUser().addresses.get(0);
        order.appointments.get(0).person = User.getUser().persons.get(0);
        // Time ids count half-hour slots from the epoch day, 48 per day, so tomorrow's day number
        // times 48 plus 20 slots lands on 10:00.
        order.startTimeId = (int) (java.time.LocalDate.now().plusDays(1).toEpochDay() * 48 + 20); // 10am
        // The end is four slots after the start.
        order.endTimeId = order.startTimeId + 4;
        return order;
    }
}
