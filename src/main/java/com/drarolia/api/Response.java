/*
 * Payload under a reply's response key, one superset of fields for every endpoint, with helpers to
 * find a booking, convert the untyped pricing value and strip blocked times from dates. Lists
 * start empty, so a reply missing a key leaves an empty list rather than null, as long as Gson
 * builds the object through its no-arg constructor. An explicit JSON null still sets the field to
 * null.
 */
package com.drarolia.api;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.drarolia.consumer.data.CancellationFee;
import com.drarolia.consumer.data.NewZeelPricing;
import com.drarolia.consumer.data.TempUser;
import com.drarolia.consumer.data.ZeelAddress;
import com.drarolia.consumer.data.ZeelAvailability;
import com.drarolia.consumer.data.ZeelBooking;
import com.drarolia.consumer.data.ZeelCancellationPolicy;
import com.drarolia.consumer.data.ZeelChairEvent;
import com.drarolia.consumer.data.ZeelClient;
import com.drarolia.consumer.data.ZeelCreditCard;
import com.drarolia.consumer.data.ZeelEntourageMember;
import com.drarolia.consumer.data.ZeelGiftCardOccasion;
import com.drarolia.consumer.data.ZeelGifts;
import com.drarolia.consumer.data.ZeelInvitation;
import com.drarolia.consumer.data.ZeelMetroArea;
import com.drarolia.consumer.data.ZeelParkingType;
import com.drarolia.consumer.data.ZeelPerson;
import com.drarolia.consumer.data.ZeelPromo;
import com.drarolia.consumer.data.ZeelPromoCodeRedemption;
import com.drarolia.consumer.data.ZeelProvider;
import com.drarolia.consumer.data.ZeelTherapist;
import com.drarolia.consumer.data.ZeelTimeZone;
import com.drarolia.consumer.data.ZeelotMembership;

import java.util.List;

public class Response {
    public List<ZeelBooking> bookings = Lists.newArrayList();
    public List<ZeelBooking> bookings_in_range = Lists.newArrayList();
    public List<ZeelAvailability> availability = Lists.newArrayList();
    public List<ZeelAddress> addresses = Lists.newArrayList();
    public List<ZeelBooking> requests = Lists.newArrayList();
    public ZeelTimeZone time;
    public List<ZeelMetroArea> metrogroups = Lists.newArrayList();
    public ZeelPrompt prompt;
    public ZeelTherapist member;
    public List<ZeelParkingType> parking_types = Lists.newArrayList();
    public List<ZeelCreditCard> cards = Lists.newArrayList();
    public List<ZeelClient> clients = Lists.newArrayList();
    public boolean valid_token;
    public ZeelClient client;
    public Object items;
    public Object dates;
    public List<ZeelPerson> persons = Lists.newArrayList();
    public List<ZeelPriceModification> price_modifications = Lists.newArrayList();
    public ZeelParking parking = new ZeelParking();
    public List<ZeelEntourageMember> entourage = Lists.newArrayList();
    public String client_token;
    public Object features;
    public List<ZeelAvailability> availabilities = Lists.newArrayList();
    public List<ZeelCancellationPolicy> policies = Lists.newArrayList();
    public String token;
    public ZeelInvitation invite;
    public ZeelPromoCodeRedemption promo;
    public String invite_code;
    public ZeelGifts gifts;
    public TempUser temp;
    public List<ZeelGiftCardOccasion> occasions = Lists.newArrayList();
    public ZeelotMembership membership;
    public NewZeelPricing annual_membership_plan;
    public CancellationFee cancelable;
    public AvailableClients available_clients;
    public String issuer;
    public ZeelProvider provider;

    public List<ZeelChairEvent> chairevents = Lists.newArrayList();
    public NewZeelPricing membership_pricing;
    public List<ZeelPromo> promotions = Lists.newArrayList();

    /**
     * Left as Object so Gson stores whatever shape arrives as maps, lists, strings, numbers or
     * booleans; pricing() converts it on demand.
     */
    private Object pricing;

    /**
     * Each call round-trips the stored value through a fresh Gson into a new NewZeelPricing, so
     * every caller gets its own object. A null pricing serializes to "null" and comes back as
     * null.
     */
    public NewZeelPricing pricing(){

        Gson gson = new Gson();

        // Re-serialize the raw pricing payload to map it onto the typed model
        return gson.fromJson(gson.toJson(pricing), NewZeelPricing.class);
    }

    /**
     * Scans bookings only, not bookings_in_range or requests, and returns the first booking whose
     * appointment_id matches, or null.
     */
    public ZeelBooking findBookingById(long id){
        for (ZeelBooking zeelBooking : bookings) {
            if (zeelBooking.appointment_id == id){
                return zeelBooking;
            }
        }
        return null;
    }

    /**
     * Turns the untyped dates into DateSlot objects through a JSON round trip, strips blocked
     * times from each day and stores the list back, so afterwards dates holds a List<DateSlot>. A
     * day whose times are all blocked stays in the list with an empty times list.
     */
    public void filterBlockedDateSlots() {
        List<DateSlot> tempAvailabilities = Lists.newArrayList();
        DateSlot[] slots = User.gson().fromJson(User.gson().toJson(dates), DateSlot[].class);
        // A null parse result is replaced by an empty array, so dates ends up as an empty list
        // rather than null.
        for (DateSlot slot : slots == null ? new DateSlot[0] : slots) {
            slot.filterBlocked();
            tempAvailabilities.add(slot);
        }
        dates = tempAvailabilities;
    }
}
