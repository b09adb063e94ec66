/*
 * Gathers fields from orders, addresses, people and cards into key-value maps and sends them to
 * the booking backend, as static helpers. Most calls take one of two paths: through the client
 * returned by zeel() with an ApiHandler, or through ApiClient's interface wrapped by
 * Api2.callWithHandler. The shared keys come from defaultParameters and simpleParameters by way of
 * parametersNoAuth, parameters and parametersSimple, which add the signed-in user's token or a
 * temp-user flag. Many methods merge a shared set first and then put their own "_data", so the
 * later value replaces the shared one. zeel() lazily builds one client under a lock, and the
 * user-refresh helpers set StateTracker.pendingUserRefresh for the span of their call.
 */
package com.drarolia.api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.drarolia.consumer.StateTracker;
import com.drarolia.consumer.ZeelApplication;
import com.drarolia.consumer.data.GenderPreference;
import com.drarolia.consumer.data.ProviderPriority;
import com.drarolia.consumer.data.ZeelAddress;
import com.drarolia.consumer.data.ZeelAppointment;
import com.drarolia.consumer.data.ZeelAppointmentOrder;
import com.drarolia.consumer.data.ZeelBooking;
import com.drarolia.consumer.data.ZeelChairEvent;
import com.drarolia.consumer.data.ZeelClient;
import com.drarolia.consumer.data.ZeelCreditCard;
import com.drarolia.consumer.data.ZeelInvitation;
import com.drarolia.consumer.data.ZeelOrderType;
import com.drarolia.consumer.data.ZeelPerson;
import com.drarolia.consumer.data.ZeelPromo;
import com.drarolia.consumer.data.ZeelTherapist;
import com.drarolia.consumer.membership.BraintreeHandler;
import com.drarolia.consumer.util.Installation;
import com.drarolia.preferences.ZeelEndpoint;
import com.drarolia.preferences.ZeelPreferences;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;

public class Api {
    /**
     * Sent as "api_key" in both shared parameter sets and again by the login helpers.
     */
    private static final String ANDROID_CONSUMER_KEY = "YOUR_API_KEY";

    /**
     * Built once when the class is loaded, so the OS release and device name are read a single
     * time. Its "_data" lists the colon-separated sets the full parameter builders ask for by
     * default. parametersNoAuth, and through it parameters(), start from this map.
     */
    public static final ImmutableMap<String,String> defaultParameters = ImmutableMap.<String,String>builder().
            put("_data", "bookings:clients:addresses:cards:entourage:member:persons:invite:features").
            put("_os_version", Build.VERSION.RELEASE).
            put("_device", Installation.getDeviceName()).
            put("api_key",ANDROID_CONSUMER_KEY).build();

    /**
     * Same keys as defaultParameters but with an empty "_data". It is the base for
     * parametersSimple(), which adds no "ifa" entry.
     */
    public static final ImmutableMap<String,String> simpleParameters = ImmutableMap.<String,String>builder().
            put("_data", "").
            put("_os_version", Build.VERSION.RELEASE).
            put("_device", Installation.getDeviceName()).
            put("api_key",ANDROID_CONSUMER_KEY).build();

    public Api() {
    }

    /**
     * Prices an order by its items. The appointment fields go in postParams, and the shared
     * parameters() go as a separate map. When the address has no clientId, the on-demand client of
     * the current user is used. The address and its appointments must be non-null.
     */
    public static void pricing(ZeelMassageOrder order, ApiHandler handler) {
        ZeelAddress address = order.address;
        int numTables = address.table_count;
        Long clientId = address.clientId;
        if (clientId == null) {
            clientId = User.getUser().getOnDemandClient().id;
        }


        // A LinkedHashMap keeps the items in index order, so item 0 is written before item 1 and
        // so on.
        Map<String,String> postParams = Maps.newLinkedHashMap();
        int idx = 0;
        int couplesCount = 0;
        for (ZeelAppointmentOrder appointment : order.appointments) {
            // Only couples orders raise couplesCount, so every item of any other order gets a
            // table when the address has at least one. With table_count 1 and a couples order of
            // two, item 0 sees 1-0>0 and gets "1"; item 1 sees 1-1>0 false and gets "0".
            boolean needsTable = numTables - couplesCount > 0;

            String prefix = "items["+idx+"]";
            postParams.put(prefix+"[length]", String.valueOf(appointment.duration));
            postParams.put(prefix+"[service_id]", ""+appointment.service.id);
            postParams.put(prefix+"[client_id]", ""+clientId);
            postParams.put(prefix+"[has_massage_table]", needsTable ? "1" : "0");

            // Appointments without a table are priced for client id 8.
            if (!needsTable) {
                postParams.put(prefix+"[client_id]", "8");
            }
            idx++;
            if (order.type == ZeelOrderType.COUPLES)
                couplesCount++;
            // After every second item idx is even and the count returns to zero, so each new pair
            // starts again from the full table count.
            if ((idx % 2 == 0)) {
                // Reset the couples count after each pair of appointments.
                couplesCount = 0;
            }
        }
        // A saved address (id other than 0) is sent by id; otherwise only its zip is sent.
        if (address.id != 0) {
            postParams.put("address_id", String.valueOf(address.id));
        } else {
            postParams.put("zip", address.zip);
        }

        zeel().pricing(postParams,parameters(), handler);
    }

    public static void servicesGet(String consumerId, ApiHandler handler) {
        Api2.callWithHandler(ApiClient.getApiInterface().servicesGet(consumerId, parametersSimple()), handler);
    }

    public static void bookingNewChair(String consumerId, ApiHandler handler) {
        Api2.callWithHandler(ApiClient.getApiInterface().bookingNewChair(consumerId, parameters()), handler);
    }

    /**
     * Builds the same table and client logic as pricing, but with nested booking[...] keys. It
     * sends everything, including the shared parameters, in one body map.
     */
    public static void booking_pricing(ZeelMassageOrder order, ApiHandler handler) {
        ZeelAddress address = order.address;
        int numTables = address.table_count;
        Long clientId = address.clientId;
        if (clientId == null) {
            clientId = User.getUser().getOnDemandClient().id;
        }
        Map<String,String> postParams = Maps.newLinkedHashMap();
        int idx = 0;
        int couplesCount = 0;
        for (ZeelAppointmentOrder appointment : order.appointments) {
            boolean needsTable = numTables - couplesCount > 0;

            // Unlike pricing, the service goes under [service][id] rather than [service_id].
            String prefix = "booking[appointments]["+idx+"]";
            postParams.put(prefix+"[length]", String.valueOf(appointment.duration));
            postParams.put(prefix+"[service][id]", ""+appointment.service.id);
            postParams.put(prefix+"[client_id]", ""+clientId);
            postParams.put(prefix+"[has_massage_table]", needsTable ? "1" : "0");

            // Appointments without a table are priced for client id 8.
            if (!needsTable) {
                postParams.put(prefix+"[client_id]", "8");
            }
            idx++;
            if (order.type == ZeelOrderType.COUPLES)
                couplesCount++;
            if ((idx % 2 == 0)) {
                // Reset the couples count after each pair of appointments.
                couplesCount = 0;
            }
        }
        if (address.id != 0) {
            postParams.put("booking[location][id]", String.valueOf(address.id));
        } else {
            postParams.put("booking[location][zip]", address.zip);
        }

        // The simple set is merged after the items, then "_data" is replaced with "member". In a
        // LinkedHashMap the key keeps its first position and only its value changes.
        postParams.putAll(parametersSimple());
        postParams.put("_data","member");
        postParams.put("add_list_of_ids","1");

        zeel().booking_pricing(postParams, handler);
    }

    /**
     * Pulls ids out of a booking JSON. The booking must hold an "appointments" array whose first
     * object has a "service", plus "client" and "location" objects. org.json's opt methods return
     * null for a missing object, and the next chained call then throws a NullPointerException. A
     * missing "id" reads as an empty string.
     */
    public static void pricingForChairBookingObject(JSONObject booking, ApiHandler handler) {
        String serviceId = booking.optJSONArray("appointments")
                .optJSONObject(0)
                .optJSONObject("service")
                .optString("id");
        String clientId = booking.optJSONObject("client").optString("id");
        String locationId = booking.optJSONObject("location").optString("id");
        Map<String,String> postParams = Maps.newLinkedHashMap();
        postParams.put("booking[category]", "chair");
        postParams.put("booking[chair]", "true");
        postParams.put("booking[client][id]", clientId);
        postParams.put("booking[location][id]", locationId);
        postParams.put("booking[appointments][0][service][id]", serviceId);

        // Here the full parameters() set is merged, so its "_data" list and the temp-user flag
        // apply, unlike booking_pricing.
        postParams.putAll(parameters());
        postParams.put("add_list_of_ids", "1");
        zeel().booking_pricing(postParams, handler);
    }

    /**
     * Merges the simple set, then adds the zip as its own key.
     */
    public static void getPricingForZip(String zip, ApiHandler handler) {
        Map<String, String> postParams = new HashMap<>();
        postParams.putAll(parametersSimple());
        postParams.put("zip", zip);
        Api2.callWithHandler(ApiClient.getApiInterface().getPricingForZip(postParams), handler);
    }

    /**
     * Replaces the empty simple "_data" with "addresses" and asks for past and upcoming
     * appointments in one call.
     */
    public static void getBookingsAndAddresses(ApiHandler handler) {
        Map<String, String> postParams = new HashMap<>();
        postParams.putAll(parametersSimple());
        postParams.put("_data", "addresses");
        postParams.put("include_all_past_and_upcoming_appointments", "1");
        Api2.callWithHandler(ApiClient.getApiInterface().getBookings(postParams), handler);
    }

    public static void getBookings(ApiHandler handler) {
        Map<String, String> postParams = new HashMap<>();
        postParams.putAll(parametersSimple());
        postParams.put("include_all_past_and_upcoming_appointments", "1");
        Api2.callWithHandler(ApiClient.getApiInterface().getBookings(postParams), handler);
    }

    /**
     * Adds ignore_shipping_filter only when includeShipping is true. When it is false the key is
     * absent rather than set to "0".
     */
    public static void getAllAddressedIncludingShipping(ApiHandler handler, boolean includeShipping) {
        Map<String, String> postParams = new HashMap<>();
        postParams.putAll(parametersSimple());
        postParams.put("_data", "addresses");
        if (includeShipping) {
            postParams.put("ignore_shipping_filter", "1");
        }
        Api2.callWithHandler(ApiClient.getApiInterface().getAddresses(postParams), handler);
    }

    /**
     * Paged variant: offset and limit_to are sent as decimal strings next to the flag the unpaged
     * getBookings also sends.
     */
    public static void getBookings(ApiHandler handler, int offset, int limit) {
        Map<String, String> postParams = new HashMap<>();
        postParams.putAll(parametersSimple());
        postParams.put("include_all_past_and_upcoming_appointments", "1");
        postParams.put("offset", ""+offset);
        postParams.put("limit_to", ""+limit);
        Api2.callWithHandler(ApiClient.getApiInterface().getBookings(postParams), handler);
    }

    /**
     * Pricing is keyed by the order's address zip and table type. category_2 is sent only when
     * non-null, so passing null leaves it out.
     */
    public static void newZeelotPricing(ZeelotMembershipOrder order, String categoryV2, ApiHandler handler) {
        Map<String,String> postParams = new HashMap<>();
        postParams.putAll(parametersSimple());
        postParams.put("_data", "member");
        if (categoryV2 != null) {
            postParams.put("category_2", categoryV2);
        }
        zeel().newZeelotPricing(order.address.zip, order.tableType.getValue(), postParams, handler);
    }

    public static void addCreditCard(String name, String cardNumber, String cardDate, String cvc, String addressCity, String consumerId, ApiHandler handler) {
        // The billing address line is a fixed literal, and only the city comes from the caller.
        // parameters() lets an unauthenticated user be created as a temp user.
        zeel().addCreditCard(name, cardNumber, cardDate, cvc, "Customer Address, NY 10003", addressCity, consumerId, parameters(), handler);
    }

    /**
     * Uses parameters(true), so it matches addCreditCard's token or temp-user rule.
     */
    public static void updateCreditCard(int cardId, String name, String cardNumber, String cardDate, String cvc, String addressCity, ApiHandler handler) {
        zeel().updateCreditCard(cardId, name, cardNumber, cardDate, cvc, addressCity, parameters(true), handler);
    }

    /**
     * Only the card id is used. The remaining fields of the card object are not sent.
     */
    public static void deleteCreditCard(ZeelCreditCard card, ApiHandler handler) {
        Map<String, String> postParams = new HashMap<>();
        postParams.putAll(parametersSimple());
        postParams.put("_data", "");
        zeel().deleteCreditCard(card.id, postParams, handler);
    }

    /**
     * Same as deleteCreditCard but for an address, keyed by address.id.
     */
    public static void deleteAddress(ZeelAddress address, ApiHandler handler) {
        Map<String, String> postParams = new HashMap<>();
        postParams.putAll(parametersSimple());
        postParams.put("_data", "");
        zeel().deleteAddress(address.id, postParams, handler);
    }

    /**
     * One method serves both create and update: an id above zero updates the saved address,
     * otherwise a new one is created. Optional fields go in optionalParams only when they are
     * present.
     */
    public static void saveAddress(ZeelAddress address, ApiHandler handler) {
        // Sent as 1 when the address has a floor above zero, else 0.
        int intValue = address.floor > 0 ? 1 : 0;
        Map<String, String> optionalParams = Maps.newHashMap();
        // Notes fill both "notes" and "parking". A non-empty address.parking below replaces the
        // "parking" value, so notes only stand in for parking when parking is empty.
        if (!Strings.isNullOrEmpty(address.notes)) {
            optionalParams.put("notes", address.notes);
            optionalParams.put("parking", address.notes);
        }
        // Each pet type id becomes its own key; for example id 3 is sent as "pets[3]" = "3".
        for (int id : address.getPetTypeIds()) {
            optionalParams.put("pets["+String.valueOf(id)+"]", String.valueOf(id));
        }
        if (!TextUtils.isEmpty(address.parking)) {
            optionalParams.put("parking", address.parking);
        }
        if (address.place_id != null) {
            optionalParams.put("place_id", address.place_id);
        }
        if (address.address_category_id != null) {
            optionalParams.put("address_category_id", address.address_category_id);
        }
        if (address.id > 0) {
            zeel().updateAddress(address.id, address.name, address.address1, address.address2, address.zip, address.floor, address.table_count, intValue, optionalParams, parameters(), handler);
        } else {
            zeel().createAddress(address.name, address.address1, address.address2, address.zip, address.floor, address.table_count, intValue, optionalParams, parameters(), handler);
        }
    }

    /**
     * Uses parameters(false), so no temp user is created. "_data" asks for member and persons. The
     * zip is passed in two argument positions, and the literal "now" fills the fourth.
     */
    public static void signupUser(String fname, String lname, String notes, String email, String password, String zip, ApiHandler handler) {
        User user = User.getUser();

        Map<String, String> postParams = Maps.newLinkedHashMap();
        postParams.putAll(parameters(false));
        postParams.put("_data", "member:persons");
        // A signed-in user is updated in place. Otherwise the existing local user id is sent to
        // createUser.
        if (user.isAuthenticated()) {
            zeel().updateUser(fname, lname, notes, "now", email, password, zip, zip, postParams, handler);
        } else {
            zeel().createUser(user.id, fname, lname, notes, "now", email, password, zip, zip, postParams, handler);
        }
    }

    /**
     * Always sends transaction_terms "1" with "_data" member. setAcceptTerms below lets the caller
     * choose the value.
     */
    public static void acceptTerms(ApiHandler handler) {
        Map<String, String> postParams = new HashMap<>();
        postParams.putAll(parametersSimple());
        postParams.put("_data", "member");
        postParams.put("transaction_terms", "1");
        zeel().acceptTerms(postParams, handler);
    }

    /**
     * Keeps the full default "_data" list from parameters(), because it does not override that
     * key.
     */
    public static void setAcceptTerms(ApiHandler handler, int val) {
        Map<String, String> postParams = new HashMap<>();
        postParams.putAll(parameters());
        postParams.put("transaction_terms", val+"");
        zeel().acceptTerms(postParams, handler);
    }

    /**
     * parametersNoAuth carries no token, even when a user is already signed in.
     */
    public static void login(String email, String password, ApiHandler handler) {
        zeel().login(email, password, parametersNoAuth(), handler);
    }

    /**
     * Starts from defaultParameters, adds the installation id as "ifa", and replaces "_data" with
     * a list that adds addresses. The other puts write the values the defaults already hold.
     */
    public static void loginSimple(String email, String password, ApiHandler handler) {
        Map<String,String> parameters = new HashMap<>();
        parameters.putAll(defaultParameters);
        parameters.put("ifa", Installation.id(ZeelApplication.context()));
        parameters.put("_data", "member:persons:invite:features:addresses");
        parameters.put("_os_version", Build.VERSION.RELEASE);
        parameters.put("_device", Installation.getDeviceName());
        parameters.put("api_key",ANDROID_CONSUMER_KEY);
        Api2.callWithHandler(ApiClient.getApiInterface().login(email, password, parameters), handler);
    }

    /**
     * Same as loginSimple except that "_data" also asks for cards.
     */
    public static void loginSimpleWithCards(String email, String password, ApiHandler handler) {
        Map<String,String> parameters = new HashMap<>();
        parameters.putAll(defaultParameters);
        parameters.put("ifa", Installation.id(ZeelApplication.context()));
        parameters.put("_data", "member:persons:invite:features:addresses:cards");
        parameters.put("_os_version", Build.VERSION.RELEASE);
        parameters.put("_device", Installation.getDeviceName());
        parameters.put("api_key",ANDROID_CONSUMER_KEY);
        Api2.callWithHandler(ApiClient.getApiInterface().login(email, password, parameters), handler);
    }

    /**
     * Returns the map loginSimple would send. email and password are not put into it, so callers
     * pass them separately.
     */
    public static Map<String, String> getLoginSimpleParams(String email, String password) {
        Map<String,String> parameters = new HashMap<>();
        parameters.putAll(defaultParameters);
        parameters.put("ifa", Installation.id(ZeelApplication.context()));
        parameters.put("_data", "member:persons:invite:features:addresses");
        parameters.put("_os_version", Build.VERSION.RELEASE);
        parameters.put("_device", Installation.getDeviceName());
        parameters.put("api_key",ANDROID_CONSUMER_KEY);
        return parameters;
    }


    public static void forgotPassword(String email, ApiHandler handler) {
        // Sent without a token, like login.
        zeel().forgotPassword(email, parametersNoAuth(), handler);
    }

    public static void validateMobile(String numberWithoutCC, ApiHandler handler) {
        zeel().validateMobile(numberWithoutCC, parameters(), handler);
    }

    /**
     * The LocalDate is split into year, month (1-12) and day for the call. A null address sends
     * null address1 and zip instead of failing. gender is "m" when isMale is true, else "f".
     */
    public static void verifyIdentity(String fname, String lname, LocalDate dob, String payPalId, boolean isMale, ZeelAddress address, ApiHandler handler) {
        String gender = isMale ? "m" : "f";
        int year = dob.getYear();
        int month = dob.getMonthOfYear();
        int day = dob.getDayOfMonth();
        String address1 = null;
        String zip = null;
        if (address != null) {
            address1 = address.address1;
            zip = address.zip;
        }
        zeel().verifyIdentity(fname, lname, payPalId, year, month, day, gender, address1, zip, 1, parameters(false), handler);
    }

    public static void verifyJumio(Date date, boolean isMale, ApiHandler handler) {
        String gender = isMale ? "m" : "f";
        // The Date is converted with Joda's LocalDate in the default time zone and formatted as
        // yyyy-MM-dd.
        String dob = new LocalDate(date).toString("yyyy-MM-dd");
        zeel().verifyJumio(dob, gender, parameters(false), handler);
    }

    /**
     * Replaces the long default "_data" from parameters() with an empty value, so only the fee
     * request itself is sent.
     */
    public static void cancellationFee(ZeelBooking booking, ApiHandler handler) {
        Map<String, String> postParams = Maps.newLinkedHashMap();
        postParams.putAll(parameters());
        postParams.put("_data","");
        zeel().cancellationFee(booking.appointment_id, postParams, handler);
    }

    /**
     * clientFee is passed through as given. "_data" is narrowed to bookings.
     */
    public static void cancelBooking(ZeelBooking booking, double clientFee, ApiHandler handler) {
        Map<String, String> postParams = Maps.newLinkedHashMap();
        postParams.putAll(parameters());
        postParams.put("_data", "bookings");
        zeel().cancelBooking(booking.appointment_id, clientFee, postParams, handler);
    }

    /**
     * Sets pendingUserRefresh before the request goes out and clears it in onFinished. Other code
     * can read the flag to know a refresh is in flight. Errors and responses are left to the base
     * handler's other paths.
     */
    public static void refreshUser(final Context context) {
        StateTracker.pendingUserRefresh = true;
        Api2.callWithHandler(ApiClient.getApiInterface().refreshUser(parameters(false)), new ApiHandler(context) {
                @Override
                public void onFinished() {
                    StateTracker.pendingUserRefresh = false;
                }

                @Override
                public void onError(RetrofitError error) {

                }

                @Override
                public void response(Response response, String message) {

                }
            }
        );
    }

    /**
     * A plain callback base whose onResponse does nothing. Callers subclass it to receive the
     * response from refreshData or refreshClients.
     */
    public static class Fn {
        public void onResponse(Response response) {

        }
    }

    /**
     * Adds nothing to Fn. It exists as a named subtype for callers.
     */
    public static class RefreshCallback extends Fn {}

    /**
     * Maps each requested model class to its "_data" token and joins the tokens with ":". For
     * example, ZeelCreditCard and ZeelBooking give "cards:bookings". The handler then reloads only
     * those classes into the user and saves it before resultFn sees the response.
     */
    public static void refreshData(final Fn resultFn, Class... classesToUpdate) {
        Map<Class, String> tables = new HashMap<>();
        tables.put(ZeelCreditCard.class, "cards");
        tables.put(ZeelBooking.class, "bookings");
        tables.put(ZeelAddress.class, "addresses");
        tables.put(ZeelClient.class, "clients");
        tables.put(ZeelInvitation.class, "invite");
        tables.put(ZeelPerson.class, "persons");
        tables.put(ZeelChairEvent.class, "chairevents");
        tables.put(ZeelPromo.class, "promotions");
        String postParam = "";
        final Class[] finalClasses = classesToUpdate;
        for (Class clazz : classesToUpdate) {
            // The separator is added only once postParam is non-empty, so there is no leading
            // colon. An empty varargs list sends an empty "_data".
            postParam = postParam + (postParam.isEmpty() ? "" : ":") + tables.get(clazz);
        }
        Map<String,String> parameters = new HashMap<>();
        parameters.putAll(parameters());
        // Replaces the default list from parameters() with only the joined tokens.
        parameters.put("_data", postParam);
        Api2.callWithHandler(ApiClient.getApiInterface().refreshUser(parameters), new ApiHandler(ZeelApplication.context()) {
            @Override
            public void response(Response response, String responseBody) {
                resultFn.onResponse(response);
            }

            // Bypasses the base data loading. It passes the same class array to loadFromJson and
            // then persists the user.
            @Override
            protected boolean loadCustomData(User user, Response response) {
                // do not call super
                user.loadFromJson(response, finalClasses);
                user.save();
                return true;
            }
        });
    }

    /**
     * Like refreshData fixed to clients, but it goes through zeel() rather than Api2.
     */
    public static void refreshClients(final Fn resultFn) {
        Map<String,String> parameters = new HashMap<>();
        parameters.putAll(parameters());
        parameters.put("_data", "clients");
        zeel().refreshUser(parameters, new ApiHandler(ZeelApplication.context()) {
            @Override
            public void response(Response response, String responseBody) {
                resultFn.onResponse(response);
            }

            @Override
            protected boolean loadCustomData(User user, Response response) {
                // do not call super
                user.loadFromJson(response, ZeelClient.class);
                user.save();
                return true;
            }
        });
    }

    /**
     * Refreshes bookings together with member data; the caller's handler does all response
     * handling.
     */
    public static void refreshUserBookings(ApiHandler apiHandler) {
        Map<String,String> parameters = new HashMap<>();
        parameters.putAll(parameters());
        parameters.put("_data", "bookings:member");
        zeel().refreshUser(parameters, apiHandler);
    }

    /**
     * Same as refreshUserBookings but for cards.
     */
    public static void refreshUserCards(ApiHandler apiHandler) {
        Map<String,String> parameters = new HashMap<>();
        parameters.putAll(parameters());
        parameters.put("_data", "cards:member");
        zeel().refreshUser(parameters, apiHandler);
    }

    /**
     * parameters(false) keeps the full default "_data" and never asks for a temp user.
     */
    public static void refreshUser(ApiHandler apiHandler) {
        zeel().refreshUser(parameters(false), apiHandler);
    }

    /**
     * parameters(true) adds "_create_temp" when no one is signed in, so this refresh can create a
     * temp user. The pending flag is handled as in refreshUser(Context), and a response sets up
     * the location text.
     */
    public static void createTempUser(final Context context) {
        StateTracker.pendingUserRefresh = true;
        zeel().refreshUser(parameters(true), new ApiHandler(context) {
            @Override
            public void response(Response response, String responseBody) {
                ZeelApplication.initLocationText(context);
            }

            @Override
            public void onFinished() {
                StateTracker.pendingUserRefresh = false;
            }
        });
    }

    /**
     * Same temp-user request, but all results go to the caller's handler.
     */
    public static void createTempUser(ApiHandler apiHandler) {
        zeel().refreshUser(parameters(true), apiHandler);
    }

    /**
     * Sends only the therapist id and the numeric value of the priority. "_data" is narrowed to
     * entourage.
     */
    public static void rateTherapist(ZeelTherapist therapist, ProviderPriority value, ApiHandler handler) {
        Map<String, String> postParams = Maps.newHashMap();
        postParams.putAll(parametersSimple());
        postParams.put("_data", "entourage");
        zeel().rateTherapist(therapist.id, value.getValue(), postParams, handler);
    }

    public static void rateTherapist(ZeelAppointment appointment,
                                 ZeelTherapist therapist,
                                 int rating,
                                 ProviderPriority priority,
                                 String comment,
                                 boolean badFeeling,
                                 boolean didNotHappen,
                                 boolean other,
                                 ApiHandler handler) {
        Map<String, String> ratings = Maps.newLinkedHashMap();
        // The reason flags count only for ratings of 3 or less. For example, a rating of 4 with
        // badFeeling true sends no ratings entries.
        if (rating <= 3) {
            if (badFeeling) {
                ratings.put("ratings[5]", "1");
            }
            if (didNotHappen) {
                ratings.put("ratings[6]", "1");
            }
            if (other) {
                ratings.put("ratings[7]", "1");
            }
        }

        Map<String, String> postParams = Maps.newHashMap();
        postParams.putAll(parametersSimple());
        postParams.put("_data", "bookings");

        // Uses the appointment id, rating, flags, comment, therapist id and priority value, with
        // the literal action "ADD".
        zeel().rateTherapist(appointment.id, rating, ratings, comment, therapist.id, priority.getValue(), "ADD", postParams, handler);
    }

    /**
     * Logs the book press for each appointment with its service and length, followed by category,
     * card, location and time range. The empty callback makes it fire-and-forget.
     */
    public static void logSlideToBook(ZeelMassageOrder order, ZeelAddress address) {
        int i = 0;
        ImmutableMap.Builder<String,String> builder = ImmutableMap.builder();
        for (ZeelAppointmentOrder appointment : order.appointments) {
            String idxPrefix = "info[items]["+i+"]";

            builder.put(idxPrefix+"[service]", "" + appointment.service.id);
            builder.put(idxPrefix+"[length]", "" + appointment.duration);
            i++;
        }
        builder.put("info[category]", order.type.toApiString());
        // The card is logged only when it exists and has a positive id.
        if ((order.creditCard != null) && order.creditCard.id > 0) {
            builder.put("info[card_id]", ""+ order.creditCard.id);
        }
        // A saved address is sent by id. Otherwise its zip is sent under both "zip" and
        // "zip_code".
        if (address.id > 0) {
            builder.put("info[address_id]", "" + address.id);
        } else {
            builder.put("info[zip]", "" + address.zip);
            builder.put("info[zip_code]", "" + address.zip);
        }

        // Booking time ranges
        builder.put("info[time][earliest_start_id]", ""+ order.startTimeId);
        builder.put("info[time][latest_start_id]", "" + order.endTimeId);

        // ImmutableMap's builder throws on a duplicate key. The keys here differ by item index or
        // name, so each is written once.
        zeel().pressedBook(builder.build(), parameters(), new Callback<Message>() {
            @Override
            public void success(Message message, retrofit.client.Response response) {

            }

            @Override
            public void failure(RetrofitError error) {

            }
        });

    }

    /**
     * Builds a full booking body in insertion order: location and time range, card, category,
     * per-appointment fields, parking, plan choices, couples options, rebooking slots, then the
     * shared parameters and pre-auth fields.
     */
    public static void bookAppointment(int startTimeId, int endTimeId, ZeelMassageOrder order, ZeelAddress address, ZeelCreditCard creditCard, ApiHandler handler) {
        Map<String, String> postParams = Maps.newLinkedHashMap();

        postParams.put("booking[location][id]", "" + address.id);
        postParams.put("booking[request_time][start]", "" + startTimeId);
        postParams.put("booking[request_time][end]", "" + endTimeId);
        if (creditCard != null) {
            postParams.put("booking[card_id]", ""+creditCard.id);
        }
        // Only SINGLE, COUPLES and CONSECUTIVE set a category. Any other type sends neither a flag
        // nor booking[category].
        if (order.type == ZeelOrderType.SINGLE) {
            postParams.put("booking[single]", "1");
            postParams.put("booking[category]", "single");
        } else if (order.type == ZeelOrderType.COUPLES) {
            postParams.put("booking[couples]", "1");
            postParams.put("booking[category]", "couples");
        } else if (order.type == ZeelOrderType.CONSECUTIVE) {
            postParams.put("booking[back_to_back]", "1");
            postParams.put("booking[category]", "back_to_back");
        }
        for (int idx = 0; idx < order.appointments.size(); idx++) {
            ZeelAppointmentOrder appointment = order.appointments.get(idx);
            String idxPrefix = "booking[appointments]["+idx+"]";
            if (!Strings.isNullOrEmpty(appointment.notes)) {
                postParams.put(idxPrefix+"[notes]", appointment.notes);
            }
            // A guest appointment sets for_guest here and the customer keys below. A person id
            // above zero is sent as person_id regardless.
            if (appointment.person.isGuest()) {
                postParams.put(idxPrefix + "[for_guest]", "1");
            }
            if (appointment.person.id > 0) {
                postParams.put(idxPrefix+"[person_id]", ""+ appointment.person.id);
            }
            // A non-guest sends customer person_id only when the id is above -1 and differs from
            // the current user's. For example, a person with id 0 whose user id is 42 sends
            // customer person_id "0" but no top-level person_id.
            if (appointment.person.isGuest()) {
                postParams.put(idxPrefix+"[customer][guest]", "1");
                postParams.put(idxPrefix+"[customer][for_guest]", "1");
            } else if ((appointment.person.id > -1) && (appointment.person.id != User.getUser().id)) {
                postParams.put(idxPrefix+"[customer][person_id]", ""+ appointment.person.id);
            }
            postParams.put(idxPrefix+"[service][id]", appointment.service.id + "");
            postParams.put(idxPrefix+"[therapist_gender_requested]", appointment.genderPreference.toApiString());
            postParams.put(idxPrefix+"[length]", appointment.duration +"");

            // One specific therapist, when chosen, is written into every appointment of the order.
            if (order.specificTherapist != null) {
                postParams.put(idxPrefix+"[therapist][id]", order.specificTherapist.id+"");
            }
        }

        // Parking wins over notes. Notes are sent only when parking is empty.
        if (!Strings.isNullOrEmpty(address.parking)) {
            postParams.put("booking[location][parking]", address.parking);
        } else if (!Strings.isNullOrEmpty(address.notes)) {
            postParams.put("booking[location][parking]", address.notes);
        }

        // If both plan flags are set, the member-plus block runs second and its chosen_plan value
        // replaces month_to_month.
        if (order.isMembershipOrder) {
            postParams.put("sign_up_zeelot", "1");
            postParams.put("booking[chosen_plan]", "month_to_month");
        }
        if (order.isMemberPlusOrder) {
            postParams.put("sign_up_zeelot", "1");
            postParams.put("booking[chosen_plan]", "has_table_zeelot");
            postParams.put("booking[shipping_address_id]", ""+ order.shippingAddressId);
        }

        // The gender key is sent only for Female ("f") or Male ("m"). Any other preference sends
        // just the open flag.
        if (order.bookCouplesAsB2B) {
            postParams.put("booking[open_to_back_to_back]", "1");
            if (order.bookCouplesAsB2BGenderPreferences == GenderPreference.Female) {
                postParams.put("booking[open_to_back_to_back_gender]", "f");
            } else if (order.bookCouplesAsB2BGenderPreferences == GenderPreference.Male) {
                postParams.put("booking[open_to_back_to_back_gender]", "m");
            }
        }

        // Each chosen slot's id is used as both start and end of its request time, indexed from 0.
        if (order.isRebookingFlow && (order.selectedRebookingTimeSlots != null)) {
            postParams.put("booking[rebooking_flow]", "1");

            for (int i = 0; i < order.selectedRebookingTimeSlots.size(); i++) {
                final String idxPrefix = "booking[request_times][" + i + "]";
                postParams.put(idxPrefix+"[start]", "" + order.selectedRebookingTimeSlots.get(i).id);
                postParams.put(idxPrefix+"[end]", "" + order.selectedRebookingTimeSlots.get(i).id);
            }
        }

        // The shared parameters are merged after the booking keys, and "_data" is then narrowed to
        // bookings.
        postParams.putAll(parameters());
        postParams.put("_data", "bookings");

        postParams.put("pre_auth_supported", "1");
        // Device data is sent only when the handler has a non-empty value.
        if (!Strings.isNullOrEmpty(BraintreeHandler.Companion.getDeviceData())) {
            postParams.put("pre_auth_device_data", BraintreeHandler.Companion.getDeviceData());
        }

        // Set from the order's failPreauth flag. It adds a fixed auth amount override key.
        if (order.failPreauth) {
            postParams.put("dev_only_override_auth_amount", "2001.01");
        }

        zeel().bookingCreate(postParams, handler);
    }

    /**
     * Sends only the shared parameters(false) set. The order argument is not read.
     */
    public static void bookingLog(ZeelMassageOrder order, ApiHandler handler) {
        Map<String, String> postParams = new HashMap<>();
        postParams.putAll(parameters(false));

        zeel().bookingLog(postParams, handler);
    }

    public static void bookingLogWhenBookingSpecific(ZeelTherapist therapist, final ApiHandler _handler) {
        Map<String, String> postParams = new HashMap<>();
        postParams.putAll(parameters(false));
        // When there is no default address, the zip below falls back to a fixed literal. The
        // length, service, category and gender values are fixed.
        ZeelAddress address = ZeelPreferences.get().getDefaultAddress(User.getUser());
        // Duration
        postParams.put("booking[appointments][0][length]", "60");
        // Service
        postParams.put("booking[appointments][0][service][id]", "529");
        // Provider
        postParams.put("booking[appointments][0][provider_id]", "" + therapist.id);
        // Category
        postParams.put("booking[single]", "1");
        postParams.put("booking[category]", "single");
        // Zip
        postParams.put("booking[location][zip]", address != null ? address.zip :  "93003");

        // Preference
        postParams.put("booking[appointments][0][therapist_gender_requested]", "b");

        // A null handler is allowed. It is replaced by one bound to the current activity whose
        // error and response hooks do nothing, while failure still runs the base behaviour.
        ApiHandler handler = _handler;
        if (_handler == null) {
            handler = new ApiHandler(ZeelApplication.getCurrentActivity()) {
                @Override
                public void failure(RetrofitError error) {
                    super.failure(error);
                }

                @Override
                public void onError(RetrofitError error) {

                }

                @Override
                public void apiError(Message message, retrofit.client.Response response) {

                }

                @Override
                public void response(Response apiResponse, String message) {

                }
            };
        }
        zeel().bookingLog(postParams, handler);
    }

    // Books the appointments of the order with the given therapist.
    public static void bookAppointmentWithASpecificTherapist(int startTimeId, int endTimeId, List<ZeelPriceItem> priceItems, ZeelMassageOrder order, ZeelAddress address, ZeelCreditCard creditCard, ZeelTherapist therapist, ApiHandler handler) {
        // Builds the appointment map for a booking with one chosen therapist. When endTimeId is 0
        // only a single time_id is sent; otherwise both start and end ids are sent.
        ImmutableMap.Builder<String, String> arbitraryBuilder = ImmutableMap.builder();

        if (endTimeId != 0) {
            arbitraryBuilder.put("start_time_id", ""+ startTimeId);
            arbitraryBuilder.put("end_time_id", "" + endTimeId);
        } else {
            arbitraryBuilder.put("time_id", "" + startTimeId);
        }
        // Stays null without a card and is passed on as a nullable Integer.
        Integer cardId = creditCard != null ? creditCard.id : null;

        int i = 0;
        // Items are matched to order.appointments by position, so the order must have at least as
        // many appointments as priceItems or get(i) throws IndexOutOfBoundsException.
        for (ZeelPriceItem priceItem : priceItems) {
            ZeelAppointmentOrder appointment = order.appointments.get(i);
            String idxPrefix = "appointments["+i+"]";

            if (!Strings.isNullOrEmpty(appointment.notes)) {
                arbitraryBuilder.put(idxPrefix+"[notes]", appointment.notes);
            }
            if (appointment.person.isGuest()) {
                arbitraryBuilder.put(idxPrefix + "[for_guest]", "1");
            }
            if (appointment.person.id > 0) {
                arbitraryBuilder.put(idxPrefix+"[person_id]", ""+ appointment.person.id);
            }

            // Each issue flag adds its own key with a fixed id. The keys differ by suffix, so the
            // immutable builder never sees a duplicate.
            if (appointment.relaxation) {
                arbitraryBuilder.put(idxPrefix+"[issues][][0]", ""+190);
            }
            if (appointment.soreness) {
                arbitraryBuilder.put(idxPrefix+"[issues][][1]", ""+191);
            }
            if (appointment.injury) {
                arbitraryBuilder.put(idxPrefix+"[issues][][2]", ""+192);
            }

            arbitraryBuilder.put(idxPrefix+"[item_id]", priceItem.id+"");
            GenderPreference genderPreference = appointment.genderPreference;
            arbitraryBuilder.put(idxPrefix+"[provider_id]", therapist.id+"");
            i++;
        }
        // category is always "client". category_2 is sent only for non-SINGLE orders, using the
        // type's API string.
        arbitraryBuilder.put("category", "client");
        if (order.type != ZeelOrderType.SINGLE) {
            arbitraryBuilder.put("category_2", order.type.toApiString());
        }

        // Same parking-over-notes rule as bookAppointment, but under a flat "parking" key.
        if (!Strings.isNullOrEmpty(address.parking)) {
            arbitraryBuilder.put("parking", address.parking);
        } else if (!Strings.isNullOrEmpty(address.notes)) {
            arbitraryBuilder.put("parking", address.notes);
        }

        Map<String, String> postParams = new HashMap<>();
        postParams.putAll(parameters());
        postParams.put("_data", "bookings");

        // The address id and nullable card id are passed as separate arguments, apart from the
        // immutable appointment map and the shared parameters.
        zeel().createAppointment(Integer.valueOf(address.id), cardId, arbitraryBuilder.build(), postParams,  handler);

    }

    /**
     * Books one chair item at one start time with the literal category "client". A null card is
     * sent as a null card id.
     */
    public static void bookChairMassage(int startTimeId, ZeelAddress address, ZeelPriceItem priceItem, ZeelCreditCard creditCard, ApiHandler handler) {

        Integer cardId = creditCard != null ? creditCard.id : null;
        zeel().createAppointment("client", startTimeId, priceItem.id, address.id, cardId, parameters(false), handler);
    }

    public static void purchaseZeelotMembership(ZeelotMembershipOrder order, String categoryV2, ApiHandler handler) {
        Map<String,String> params = new HashMap<>();
        params.putAll(parameters(false));
        if (categoryV2 != null) {
            params.put("category_2", categoryV2);
        }

        // The order's credit card and address must be non-null, since their ids are read directly.
        // The literal 1 is passed with the promo code.
        Api2.callWithHandler(ApiClient.getApiInterface().purchaseZeelot(order.creditCard.id, order.tableType.getValue(), order.address.id, order.promoCode, 1, params), handler);
    }

    public static void entourage(ApiHandler handler) {
        Api2.callWithHandler(ApiClient.getApiInterface().entourage(parametersSimple()), handler);
    }

    /**
     * Sends the person's editable fields with the simple parameter set, keyed by person.id.
     */
    public static void updatePerson(ZeelPerson person, ApiHandler handler) {
        Api2.callWithHandler(ApiClient.getApiInterface().updatePerson(person.id,
                person.nickname,
                person.fname,
                person.lname,
                person.mobile,
                person.relationship,
                person.gender,
                person.personal_notes,
                parametersSimple()),
          handler);
    }

    public static void deletePerson(ZeelPerson person, ApiHandler handler) {
        // Uses parameters(true), unlike update and create, which use the simple set.
        Api2.callWithHandler(ApiClient.getApiInterface().deletePerson(person.id, parameters(true)), handler);
    }

    /**
     * Same fields as updatePerson without an id, so the backend assigns one.
     */
    public static void createPerson(ZeelPerson person, ApiHandler handler) {
        Api2.callWithHandler(ApiClient.getApiInterface().createPerson(
                person.nickname,
                person.fname,
                person.lname,
                person.mobile,
                person.relationship,
                person.gender,
                person.personal_notes,
                parametersSimple()),
                handler);
    }

    public static void updateMyNote(final ZeelPerson person, final ApiHandler handler) {
        // Only the person's personal_notes are sent; other fields are ignored.
        zeel().updateMyNotes(person.personal_notes, parameters(true), handler);
    }

    public static void changeEmailAddress(final String email, final ApiHandler handler) {
        User user = User.getUser();
        // Sends the current user's id with the new email.
        zeel().changeEmailAddress(user.id, email, parameters(false), handler);
    }

    public static void changePhoneNumber(final String phone, final ApiHandler handler) {
        zeel().changePhoneNumber(phone, parameters(false), handler);
    }

    public static void changePassword(String oldPassword, String newPassword, String newPasswordConfirmation, ApiHandler handler) {
        User user = User.getUser();
        // The current email is sent with the old and new passwords.
        zeel().changePassword(user.id, oldPassword, newPassword, newPasswordConfirmation, user.email, parameters(false), handler);
    }

    public static void giftCardData(final ApiHandler handler) {
        zeel().giftCardData(1, parameters(true), handler);
    }

    public static void purchaseGiftCard(ZeelGiftCardOrder order, ApiHandler handler) {
        // The enum constant's name, lowercased, is the mode string; SELECT_DATE becomes
        // "select_date". A delivery date is formatted as MM/dd/yyyy only in that mode, otherwise
        // date stays null.
        String dispatchMode = order.dispatchMode.name().toLowerCase();
        String date = null;
        if (order.dispatchMode == ZeelGiftCardOrder.DispatchMode.SELECT_DATE) {
            date = order.deliveryDate.toString("MM/dd/yyyy");
        }
        Integer cardId = null;
        if (order.creditCard != null) { cardId = order.creditCard.id; }
        zeel().purchaseGiftCard(order.product.id, order.fromName, order.toFname, order.toLname, order.toEmail, order.message, dispatchMode, date, cardId, parameters(true), handler);
    }


    public static void purchaseGiftCardNew(ZeelGiftCardOrder order, ApiHandler handler) {
        String dispatchMode = order.dispatchMode.name().toLowerCase();
        String date = null;
        if (order.dispatchMode == ZeelGiftCardOrder.DispatchMode.SELECT_DATE) {
            date = order.deliveryDate.toString("MM/dd/yyyy");
        }
        Integer cardId = null;
        if (order.creditCard != null) { cardId = order.creditCard.id; }

        Map<String, String> params = new HashMap<>();
        params.putAll(parameters(true));

        // Shipping fields are added one by one, only when the order has an address and that field
        // is non-empty.
        if (order.address != null) {
            if (!Strings.isNullOrEmpty(order.address.address1)) {
                params.put("shipping_address1", order.address.address1);
            }
            if (!Strings.isNullOrEmpty(order.address.address2)) {
                params.put("shipping_address2", order.address.address2);
            }
            if (!Strings.isNullOrEmpty(order.address.zip)) {
                params.put("shipping_address_zip", order.address.zip);
            }
        }

        // Sends through the ApiClient interface, with the product id boxed as a Long.
        Api2.callWithHandler(  ApiClient.getApiInterface().purchaseGiftCard( Long.valueOf(order.product.id),
                                                        order.fromName,
                                                        order.toFname,
                                                        order.toLname,
                                                        order.toEmail,
                                                        order.message,
                                                        dispatchMode,
                                                        date,
                                                        cardId,
                                                            params),
                            handler);
    }

    public static void requestBeta(final ApiHandler handler) {
        // Uses parameters(false), so a user who is not signed in sends neither token nor temp
        // flag.
        zeel().applyForBeta(parameters(false), handler);
    }

    public static void promoCode(String code, ApiHandler handler) {
        // Narrows "_data" to member when applying the promo code.
        Map<String, String> postParams = Maps.newHashMap();
        postParams.putAll(parametersSimple());
        postParams.put("_data", "member");
        zeel().promoCode(code, postParams, handler);
    }

    /**
     * The opened, closed and viewed promo calls each send the promo id with parameters(false).
     */
    public static void openedPromo(long promoId, ApiHandler handler) {
        Api2.callWithHandler(ApiClient.getApiInterface()
                .openedPromo(promoId, parameters(false)), handler);

    }

    public static void closedPromo(long promoId, ApiHandler handler) {
        Api2.callWithHandler(ApiClient.getApiInterface()
                .closedPromo(promoId, parameters(false)), handler);
    }

    public static void viewedPromo(long promoId, ApiHandler handler) {
        Api2.callWithHandler(ApiClient.getApiInterface()
                .viewedPromo(promoId, parameters(false)), handler);
    }

    /**
     * The long-id version sends parameters(false). The String-id version below sends the simple
     * set with a limit of 100.
     */
    public static void getChatHistoryWithTherapist(long appointmentId, ApiHandler handler) {
        Api2.callWithHandler(ApiClient.getApiInterface().getChatHistoryWithTherapist(appointmentId,
                        parameters(false)),
                handler);
    }

    public static void getChatHistoryWithTherapist(String appointmentId, ApiHandler handler) {
        Map<String, String> postParams = Maps.newHashMap();
        postParams.putAll(parametersSimple());
        postParams.put("limit", "100");

        Api2.callWithHandler(ApiClient.getApiInterface().getChatHistoryWithTherapist(appointmentId, postParams), handler);
    }

    /**
     * Like the chat history calls, the long-id version sends the full set and the String-id
     * version the simple one.
     */
    public static void sendChatMessageToTherapist(long appointmentId, String message, ApiHandler handler) {
        Api2.callWithHandler(ApiClient.getApiInterface().sendChatMessageToTherapist(appointmentId,
                        message,
                        parameters(false)),
                        handler);
    }

    public static void sendChatMessageToTherapist(String appointmentId, String message, ApiHandler handler) {
        Api2.callWithHandler(ApiClient.getApiInterface().sendChatMessageToTherapist(appointmentId,
                        message,
                        parametersSimple()),
                handler);
    }

    public static void redeemPartnerCredit(long partnerId, String code, String amount, String zipOrMobile, ApiHandler handler) {
        // The raw Map type lets partnerId go in as a Long beside String values. Amount and PIN are
        // added only when non-null.
        Map postParams = Maps.newHashMap();
        postParams.putAll(parameters(false));
        postParams.put("partner_id", partnerId);
        postParams.put("card_number", code);
        if (amount != null) {
            postParams.put("card_value", amount);
        }
        if (zipOrMobile != null) {
            postParams.put("card_pin", zipOrMobile);
        }
        zeel().partnerRedeemCredit(postParams, handler);
    }

    public static void setPartnerReferral(long partnerId, String partnerReferralId, ApiHandler handler) {
        // Passes the partner id and referral id straight through with parameters(false).
        zeel().setPartnerReferral(partnerId, partnerReferralId, parameters(false), handler);
    }

    public static void getAllPromotions(final ApiHandler handler) {
        // Clears "_data" so the request carries only the promotions call.
        Map<String, String> postParams = Maps.newHashMap();
        postParams.putAll(parameters(false));
        postParams.put("_data", "");
        zeel().getPromotions(postParams, handler);
    }

    /**
     * The no-argument form always allows a temp user to be created when no one is signed in.
     */
    public static Map<String,String> parameters() {
        return parameters(true);
    }

    /**
     * The ids are passed in list order. "_data" is narrowed to entourage.
     */
    public static void rankPrioritizedTherapists(List<Long> entourageIds, ApiHandler handler) {
        Map<String, String> postParams = Maps.newHashMap();
        postParams.putAll(parametersSimple());
        postParams.put("_data", "entourage");
        zeel().rankPrioritizedTherapists(entourageIds, postParams, handler);
    }

    public static void getGiftsData(ApiHandler handler) {
        // Asks for prices grouped by location group, with member data.
        Map<String, String> postParams = Maps.newHashMap();
        postParams.putAll(parameters(false));
        postParams.put("by_location_group", "1");
        postParams.put("add_price_list", "1");
        postParams.put("_data", "member");

        Api2.callWithHandler(ApiClient.getApiInterface().getGiftsData(postParams), handler);
    }

    public static void getLocationsAvailable(ApiHandler handler) {
        // Both this call and the client token call send only the simple parameter set.
        zeel().getLocationsAvailable(parametersSimple(), handler);
    }

    public static void getBrainTreeClientToken(ApiHandler handler) {
        zeel().getBrainTreeClientToken(parametersSimple(), handler);
    }

    public static void createPaymentProfile(String name, String paymentMethodNonce, ApiHandler handler) {
        // Copies the simple set into a mutable map, adds the profile name and nonce, and narrows
        // "_data" to cards.
        Map<String, String> params = Maps.newHashMap(parametersSimple());
        params.put("profile_name", name);
        params.put("payment_method_nonce", paymentMethodNonce);
        params.put("_data", "cards");
        zeel().createPaymentProfile(params, handler);
    }

    public static void updatePaymentProfile(int id, String name, String paymentMethodNonce, ApiHandler handler) {
        // Unlike createPaymentProfile, "_data" keeps the empty simple value.
        Map<String, String> params = Maps.newHashMap(parametersSimple());
        params.put("profile_name", name);
        params.put("payment_method_nonce", paymentMethodNonce);

        zeel().updatePaymentProfile(id, params, handler);
    }

    public static void fetchClient(long id, ApiHandler handler) {
        // Fetches one client by id with the simple parameter set.
        Api2.callWithHandler(ApiClient.getApiInterface().fetchClient(id, parametersSimple()), handler);
    }

    public static void sendMobileVerification(ApiHandler handler) {
        zeel().sendMobileVerification(parametersSimple(), handler);
    }

    public static void updateMobileNumber(String mobile, ApiHandler handler) {
        // The new number is sent as "mobile" next to the simple parameters.
        Map<String, String> params = Maps.newHashMap();
        params.putAll(parametersSimple());
        params.put("mobile", mobile);
        zeel().updateMobileNumber(params, handler);
    }

    public static void getProviderAvailabilities(int therapistId, ApiHandler handler) {
        Map<String, String> params = Maps.newHashMap();
        // Copies parameters(false) into a mutable map before it is sent.
        params.putAll(parameters(false));
        Api2.callWithHandler(ApiClient.getApiInterface().getProviderAvailabilities(therapistId, params), handler);
    }

    public static void createShippingAddress(ZeelAddress address, ApiHandler handler) {
        // Marks the address as shipping with fixed category ids, sent under both
        // address_category_id and category_id.
        Map<String, String> params = Maps.newHashMap();
        params.putAll(parametersSimple());
        params.put("shipping", "1");
        params.put("address_category_id", "5");
        params.put("category_id", "5");
        zeel().createShippingAddress(address.name,
                address.address2,
                address.address1,
                address.zip,
                address.floor,
                address.table_count,
                address.floor > 0 ? 1 : 0,
                params,
                handler);

    }

    /**
     * The defaults plus the installation id as "ifa", with no token. parameters() and
     * parametersSimple(boolean) build on this.
     */
    public static Map<String,String> parametersNoAuth() {
        return ImmutableMap.<String,String>builder().
                putAll(defaultParameters).
                put("ifa", Installation.id(ZeelApplication.context())).
                build();
    }

    /**
     * The simple set with empty "_data" plus the token when a user is signed in. It never adds
     * "_create_temp" and carries no "ifa".
     */
    public static Map<String,String> parametersSimple() {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.<String,String>builder().
                putAll(simpleParameters);

        User user = User.getUser();
        if (user.isAuthenticated()) {
            builder.put("token", user.getToken());
        }

        return builder.build();
    }

    /**
     * Three outcomes: a signed-in user adds the token; otherwise forceCreate adds "_create_temp" =
     * "1"; otherwise neither key is added. A token always wins over the temp flag.
     */
    public static Map<String,String> parameters(boolean forceCreate) {
        ImmutableMap.Builder<String,String> builder = ImmutableMap.<String,String>builder().
                putAll(parametersNoAuth());

        User user = User.getUser();

        if (user.isAuthenticated()) {
            builder.put("token", user.getToken());
        } else if (forceCreate) {
            builder.put("_create_temp", "1");
        }
        return builder.build();
    }


    /**
     * Despite the name, this builds exactly what parameters(boolean) builds, starting from
     * parametersNoAuth and its full "_data" list.
     */
    public static Map<String,String> parametersSimple(boolean forceCreate) {
        ImmutableMap.Builder<String,String> builder = ImmutableMap.<String,String>builder().
                putAll(parametersNoAuth());

        User user = User.getUser();

        if (user.isAuthenticated()) {
            builder.put("token", user.getToken());
        } else if (forceCreate) {
            builder.put("_create_temp", "1");
        }
        return builder.build();
    }


    /**
     * Synchronized so concurrent first calls build the client only once. The endpoint URL and
     * auth-header setting are read only when the instance is null, so a later endpoint change
     * applies only after the instance is cleared.
     */
    public static synchronized ZeelApi zeel() {
        if (ApiBase.instance == null) {
            ZeelEndpoint endpoint = ZeelPreferences.getCurrentEndpoint(true);
            ApiBase.instance = ApiBase.createApi(ZeelApi.class, Response.class, false, endpoint.addAuthHeaders, endpoint.url);
        }
        return (ZeelApi) ApiBase.instance;
    }

    /**
     * Delegates to ApiBase.reset. zeel() builds a new client only when ApiBase.instance is null.
     */
    public static void reset() {
        ApiBase.reset();
    }

}
