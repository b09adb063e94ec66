/*
 * Builds form-style parameter maps for the booking, account, payment, membership and store
 * endpoints and sends each one as an asynchronous Retrofit call whose outcome is routed to an
 * ApiHandler. Every public method starts from the shared Api.parameters or Api.parametersSimple
 * map and adds its endpoint keys, often nested as booking[appointments][n][...]. It then gets a
 * Call from ApiClient.getApiInterface(), and all but getLocationsAvailable hand that Call to
 * callWithHandler, which enqueues it and delivers the raw body text plus a parsed Message. The
 * booking-order methods read the order's address, appointments and type, and two of them fall back
 * to the current User's on-demand client. All methods are static and return at once, so results
 * arrive only through the handler.
 */
package com.drarolia.api;

import com.google.common.collect.Maps;
import com.drarolia.consumer.data.ZeelAddress;
import com.drarolia.consumer.data.ZeelAppointmentOrder;
import com.drarolia.consumer.data.ZeelBooking;
import com.drarolia.consumer.data.ZeelChairEvent;
import com.drarolia.consumer.data.ZeelClient;
import com.drarolia.consumer.data.ZeelCreditCard;
import com.drarolia.consumer.data.ZeelOrderType;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.joda.time.LocalDate;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Holds no fields or state of its own, so each helper is an independent request built only from
 * its arguments and the shared parameter maps.
 */
public class Api2 {

    /**
     * Defaults allowNullResponse to false, which nearly every helper here uses; expandRequestToAll
     * is the only one that passes true.
     */
    public static void callWithHandler(Call<ResponseBody> call, final ApiHandler handler) {
        callWithHandler(call, handler, false);
    }

    /**
     * Enqueues the call and returns at once. Successful and error HTTP responses take the same
     * path: the body text is read, parsed into a Message and passed to success2 with the raw text
     * and allowNullResponse, so success2 judges the result. Failures where no HTTP response
     * arrived go to onApiCallFailure instead.
     */
    public static void callWithHandler(Call<ResponseBody> call, final ApiHandler handler, final boolean allowNullResponse) {
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> r) {
                // Declared outside the try so the catch can pass on whatever text was read; it
                // stays null when reading the body itself fails.
                String rs = null;
                try {
                    if (r.isSuccessful()) {
                        // string() reads the whole body into memory and consumes it, so the text
                        // is kept in rs and not read a second time.
                        rs = r.body().string();
                    } else {
                        // An error status still carries a body. It is read from errorBody() and
                        // parsed the same way, so server error payloads reach success2 instead of
                        // the exception path.
                        rs = r.errorBody().string();
                    }
                    Message msg = ApiClient.getGson().fromJson(rs, Message.class);
                    handler.success2(msg, rs, allowNullResponse);
                } catch (Exception e) {
                    // Also receives anything thrown by success2, because success2 runs inside the
                    // same try. In that case rs holds the full raw text.
                    handler.onExceptionInOnResponse(rs, e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handler.onApiCallFailure(t);
            }
        });
    }

    public static void lookupAvailabilities(String date, final ApiHandler handler) {
        // The same date is sent as both the start and the end argument.
        Call<ResponseBody> call = ApiClient.getApiInterface().availabilityTimes(date, date, 1, Api.parametersSimple());
        callWithHandler(call, handler);
    }

    public static void cancelBooking(ZeelBooking booking, double bonusCentsReleased, final ApiHandler handler) {
        // The linked map keeps insertion order. _data is put after putAll, so it replaces any
        // value the shared map holds under that key.
        Map<String,String> map = Maps.newLinkedHashMap();
        map.putAll(Api.parameters());
        map.put("_data", "bookings");
        Call<ResponseBody> call = ApiClient.getApiInterface()
                .cancelBooking(booking.appointment_id, bonusCentsReleased, map);
        callWithHandler(call, handler);
    }

    public static void getLocationsAvailable(final ApiHandler handler) {
        Call<ResponseBody> call = ApiClient.getApiInterface().getLocationsAvailable(Api.parametersSimple());

        // Unlike callWithHandler, success2 is reached only when a successful body is read and
        // parsed. Error responses and exceptions go to onExceptionInOnResponse, and network
        // failures to onApiCallFailure.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> r) {
                String rs = null;
                try {
                    // body() is null for an unsuccessful response, so string() throws here and the
                    // catch reports it with rs still null.
                    rs = r.body().string();
                    Message msg = ApiClient.getGson().fromJson(rs, Message.class);
                    handler.success2(msg, rs, false);
                } catch (Exception e) {
                    handler.onExceptionInOnResponse(rs, e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handler.onApiCallFailure(t);
            }
        });
    }

    public static void fetchClient(long clientId, final ApiHandler handler) {
        Call<ResponseBody> call = ApiClient.getApiInterface().fetchClient(clientId, Api.parametersSimple());
        callWithHandler(call, handler);
    }

    /**
     * client must be non-null because client.id is read unconditionally. A null address or event
     * is allowed: a null address leaves location_id null, and a null event leaves out
     * client_booking_id.
     */
    public static void lookupAvailabilities(ZeelAddress address, ZeelClient client, ZeelChairEvent event, final ApiHandler handler) {
        Integer location_id = null;
        if(address != null) {
            location_id = address.id;
        }

        // Plain HashMap, so key order is not kept, unlike the linked maps used elsewhere in this
        // class.
        Map<String, String> map = new HashMap<>();
        map.putAll(Api.parameters(false));
        // client_booking_id is sent only for a positive id, so 0 or a negative id adds nothing.
        if (event != null && event.client_booking_id > 0) {
            map.put("client_booking_id", "" + event.client_booking_id);
        }
        Call<ResponseBody> call = ApiClient.getApiInterface().clientAvailability(location_id, client.id, 1, 1, map);
        callWithHandler(call, handler);
    }

    /**
     * Builds the nested booking form for the condensed availability call. It contains one indexed
     * block per appointment, the category flags from order.type, and the location given either as
     * an id or, when the id is 0, as a zip. order.address must be non-null. Its clientId is used
     * for each appointment, and when that is null the current User's on-demand client id is used
     * instead.
     */
    public static void getBookingTimesCondensed(final ZeelMassageOrder order, final ApiHandler handler) {
        int table_count = order.address.table_count;

        Long currentId = order.address.clientId;
        if (currentId == null) {
            currentId = User.getUser().getOnDemandClient().id;
        }

        Map<String,String> map = Maps.newLinkedHashMap();
        // elementIndex numbers the appointments in the key path. tableIndex counts how many
        // appointments in the current pair have already claimed a table.
        int elementIndex = 0;
        int tableIndex = 0;
        for(ZeelAppointmentOrder app : order.appointments) {
            // An appointment gets a table while its pair has used fewer than table_count tables.
            // Example for COUPLES with table_count 1 and two appointments: index 0 sees 1-0>0, so
            // it sends "1" and tableIndex becomes 1. Index 1 sees 1-1>0 as false, so it sends "0",
            // and then tableIndex resets to 0. For other types tableIndex stays 0, so every
            // appointment sends "1" when table_count is positive.
            boolean has_massage_table = (table_count - tableIndex > 0) ? true : false;

            String path = "booking[appointments]["+elementIndex+"]";
            map.put(path + "[length]", String.valueOf(app.duration));
            map.put(path + "[service][id]", "" + app.service.id);
            map.put(path + "[client_id]", "" + currentId);
            map.put(path + "[has_massage_table]", has_massage_table ? "1" : "0");
            // Without a table, the client_id just written is overwritten with the fixed value "8",
            // so only appointments that hold a table carry currentId.
            if (!has_massage_table) map.put(path + "[client_id]", "8");

            if (ZeelOrderType.COUPLES == order.type) {
                // Only couples orders advance tableIndex. For every other type the table count is
                // never consumed.
                ++tableIndex;
            }
            // Resets after every second appointment, so indexes 0 and 1 form one pair and 2 and 3
            // the next, and each pair starts again with the full table_count.
            if ((elementIndex+1) % 2 == 0) {
                tableIndex = 0;
            }
            ++elementIndex;
        }

        // A type other than these three adds neither a flag nor booking[category].
        if (ZeelOrderType.SINGLE == order.type) {
            map.put("booking[single]", "1");
            map.put("booking[category]", "single");
        } else if (ZeelOrderType.COUPLES == order.type) {
            map.put("booking[couples]", "1");
            map.put("booking[category]", "couples");
        } else if (ZeelOrderType.CONSECUTIVE == order.type) {
            map.put("booking[back_to_back]", "1");
            map.put("booking[category]", "back_to_back");
        }

        // An id of 0 switches to sending the zip, so exactly one of the two location keys is sent.
        if (order.address.id != 0) {
            map.put("booking[location][id]", String.valueOf(order.address.id));
        } else {
            map.put("booking[location][zip]", order.address.zip);
        }

        if (ZeelOrderType.SINGLE == order.type) {
            map.put("booking[single]", "1");
        } else if (ZeelOrderType.COUPLES == order.type) {
            map.put("booking[couples]", "1");
        } else if (ZeelOrderType.CONSECUTIVE == order.type) {
            map.put("booking[back_to_back]", "1");
        }

        // The shared parameters are added after the booking keys, so on any clashing key the
        // shared value wins. _data is put last and overrides both.
        map.putAll(Api.parametersSimple());
        map.put("_data", "member");

        Call<ResponseBody> call = ApiClient.getApiInterface().availabilityTimesCondensed(map);
        callWithHandler(call, handler);
    }

    /**
     * Builds the same appointment, pairwise table, category and location keys as
     * getBookingTimesCondensed, with the same clientId fallback. It then adds the requested time
     * windows and add_list_of_ids for the pricing endpoint.
     */
    public static void booking_pricing(final ZeelMassageOrder order, final ApiHandler handler) {

        int table_count = order.address.table_count;

        Long currentId = order.address.clientId;
        if (currentId == null) {
            currentId = User.getUser().getOnDemandClient().id;
        }

        Map<String,String> map = Maps.newLinkedHashMap();
        int elementIndex = 0;
        int tableIndex = 0;
        for(ZeelAppointmentOrder app : order.appointments) {
            boolean has_massage_table = (table_count - tableIndex > 0) ? true : false;

            String path = "booking[appointments]["+elementIndex+"]";
            map.put(path + "[length]", String.valueOf(app.duration));
            map.put(path + "[service][id]", "" + app.service.id);
            map.put(path + "[client_id]", "" + currentId);
            map.put(path + "[has_massage_table]", has_massage_table ? "1" : "0");
            if (!has_massage_table) map.put(path + "[client_id]", "8");

            if (ZeelOrderType.COUPLES == order.type) {
                ++tableIndex;
            }
            if ((elementIndex+1) % 2 == 0) {
                tableIndex = 0;
            }
            ++elementIndex;
        }

        // Outside the rebooking flow a single window is sent, running from startTimeId to
        // endTimeId.
        if (!order.isRebookingFlow) {
            map.put("booking[request_time][start]", "" + order.startTimeId);
            map.put("booking[request_time][end]", "" + order.endTimeId);
        }

        // In the rebooking flow each selected slot becomes its own indexed window whose start and
        // end are both the slot id. For example, slots with ids 40 and 41 give request_times[0] as
        // 40–40 and request_times[1] as 41–41. If the flow is on but the list is null, none of
        // request_time, request_times or rebooking_flow is sent.
        if (order.isRebookingFlow && order.selectedRebookingTimeSlots != null) {
            map.put("booking[rebooking_flow]", "1");
            for (int i = 0; i < order.selectedRebookingTimeSlots.size(); ++i) {
                String bookingTimePath = "booking[request_times][" + i + "]";
                map.put(bookingTimePath + "[start]", "" + order.selectedRebookingTimeSlots.get(i).id);
                map.put(bookingTimePath + "[end]", "" + order.selectedRebookingTimeSlots.get(i).id);
            }
        }

        if (ZeelOrderType.SINGLE == order.type) {
            map.put("booking[single]", "1");
            map.put("booking[category]", "single");
        } else if (ZeelOrderType.COUPLES == order.type) {
            map.put("booking[couples]", "1");
            map.put("booking[category]", "couples");
        } else if (ZeelOrderType.CONSECUTIVE == order.type) {
            map.put("booking[back_to_back]", "1");
            map.put("booking[category]", "back_to_back");
        }
        if (order.address.id != 0) {
            map.put("booking[location][id]", String.valueOf(order.address.id));
        } else {
            map.put("booking[location][zip]", order.address.zip);
        }

        if (ZeelOrderType.SINGLE == order.type) {
            map.put("booking[single]", "1");
        } else if (ZeelOrderType.COUPLES == order.type) {
            map.put("booking[couples]", "1");
        } else if (ZeelOrderType.CONSECUTIVE == order.type) {
            map.put("booking[back_to_back]", "1");
        }

        // The shared parameters go in after the booking keys, and _data and add_list_of_ids come
        // after them, so those last two win on any clash.
        map.putAll(Api.parametersSimple());
        map.put("_data", "member");
        map.put("add_list_of_ids", "1");

        Call<ResponseBody> call = ApiClient.getApiInterface().booking_pricing(map);

        callWithHandler(call, handler);
    }

    /**
     * birthday must be non-null because its fields are read directly. It is split into separate
     * year, month (1 to 12) and day integers. address may be null, in which case a null first line
     * and a null zip are passed.
     */
    public static void verifyIdentity(String first_name, String last_name, LocalDate birthday, String ssn, boolean is_male, ZeelAddress address, final ApiHandler handler) {
        // Gender is sent as a one-letter code: "m" when is_male is true and "f" otherwise.
        String is_male_string = "f";
        if (is_male)
            is_male_string = "m";

        int birthday_year = birthday.getYear();
        int birthday_month = birthday.getMonthOfYear();
        int birthday_day = birthday.getDayOfMonth();

        String address_line_1 = null;
        String address_zip = null;
        if (address != null) {
            address_line_1 = address.address1;
            address_zip = address.zip;
        }

        Call<ResponseBody> call = ApiClient.getApiInterface().verifyIdentity(first_name, last_name, ssn, birthday_year, birthday_month, birthday_day, is_male_string, address_line_1, address_zip, 1, Api.parameters(false));
        callWithHandler(call, handler);
    }

    public static void updateUserWithData(Map<String,String> userData, final ApiHandler handler) {
        User user = User.getUser();

        Map<String,String> map = Maps.newLinkedHashMap();
        map.putAll(Api.parameters(false));
        map.put("_data", "member:persons");
        // userData is merged last, so its entries override both the shared parameters and _data on
        // any equal key.
        map.putAll(userData);

        Call<ResponseBody> call = ApiClient.getApiInterface().updateUserWithData(map);
        callWithHandler(call, handler);
    }

    /**
     * Chooses by authentication state. An authenticated user is updated, and otherwise a new user
     * is created under the current user.id. The date-of-birth argument is always the literal
     * "now", and passc fills two consecutive arguments.
     */
    public static void signupUser(String fname, String lname, String email,
                                  String mobile, String pass, String passc,
                                  final ApiHandler handler) {
        User user = User.getUser();
        String dob = "now";

        Map<String,String> map = Maps.newLinkedHashMap();
        map.putAll(Api.parameters(false));
        map.put("_data", "member:persons");

        if (user.isAuthenticated()) {
            Call<ResponseBody> call = ApiClient.getApiInterface().updateUser(fname, lname, email, dob, mobile, pass, passc, passc, map);
            callWithHandler(call, handler);
        } else {
            Call<ResponseBody> call = ApiClient.getApiInterface().createUser(user.id, fname, lname, email, dob, mobile, pass, passc, passc, map);
            callWithHandler(call, handler);
        }
    }



    /**
     * Like updateUserWithData but with _data set to "member". userData is merged last, so it can
     * override any earlier key.
     */
    public static void updatedSignupUpdateUser(Map<String,String> userData, final ApiHandler handler) {
        User user = User.getUser();

        Map<String,String> map = Maps.newLinkedHashMap();
        map.putAll(Api.parameters(false));
        map.put("_data", "member");
        map.putAll(userData);

        Call<ResponseBody> call = ApiClient.getApiInterface().updatedSignupUpdateUser(map);
        callWithHandler(call, handler);
    }

    /**
     * Makes the same create-or-update choice as signupUser, with the same "now" date and repeated
     * passc, but without first and last name.
     */
    public static void signupUserNoName(String email,
                                  String mobile, String pass, String passc,
                                  final ApiHandler handler) {
        User user = User.getUser();
        String dob = "now";

        Map<String,String> map = Maps.newLinkedHashMap();
        map.putAll(Api.parameters(false));
        map.put("_data", "member:persons");

        if (user.isAuthenticated()) {
            Call<ResponseBody> call = ApiClient.getApiInterface().updateUserNoName(email, dob, mobile, pass, passc, passc, map);
            callWithHandler(call, handler);
        } else {
            Call<ResponseBody> call = ApiClient.getApiInterface().createUserNoName(user.id, email, dob, mobile, pass, passc, passc, map);
            callWithHandler(call, handler);
        }
    }

    public static void validateMobile(String mobile, final ApiHandler handler) {
        Call<ResponseBody> call = ApiClient.getApiInterface().validateMobile(mobile, Api.parameters());
        callWithHandler(call, handler);
    }

    public static void getBrainTreeClientToken(final ApiHandler handler) {
        Call<ResponseBody> call = ApiClient.getApiInterface().getBrainTreeClientToken(Api.parametersSimple());
        callWithHandler(call, handler);
    }

    public static void createPaymentProfile(String profile_name, String payment_method_nonce, final ApiHandler handler) {
        // Maps.newHashMap copies the shared parameters into a new mutable HashMap, so the added
        // keys go into that copy and not into the source map.
        Map<String,String> map = Maps.newHashMap(Api.parametersSimple());
        map.put("profile_name", profile_name);
        map.put("payment_method_nonce", payment_method_nonce);
        map.put("_data", "cards");

        Call<ResponseBody> call = ApiClient.getApiInterface().createPaymentProfile(map);
        callWithHandler(call, handler);
    }

    /**
     * Posts to the same createPaymentProfile endpoint as the plain variant. card_number is always
     * put, while the nonce, value, pin and partner id are left out entirely when null instead of
     * being sent empty.
     */
    public static void createPaymentProfileForGiftCard(String profile_name, String payment_method_nonce,
                String card_number, String card_value, String card_pin, String partner_id, final ApiHandler handler) {
        Map<String,String> map = Maps.newHashMap(Api.parametersSimple());
        map.put("profile_name", profile_name);
        if (payment_method_nonce != null) {
            map.put("payment_method_nonce", payment_method_nonce);
        }

        map.put("card_number", card_number);
        if (card_value != null) {
            map.put("card_value", card_value);
        }
        if (card_pin != null) {
            map.put("card_pin", card_pin);
        }
        if (partner_id != null) {
            map.put("partner_id", partner_id);
        }
        map.put("_data", "cards");

        Call<ResponseBody> call = ApiClient.getApiInterface().createPaymentProfile(map);
        callWithHandler(call, handler);
    }

    public static void verifyIdentityWithEmailage(final ApiHandler handler) {
        Map<String,String> map = Maps.newHashMap(Api.parametersSimple());
        map.put("_data", "member");

        Call<ResponseBody> call = ApiClient.getApiInterface().verifyIdentityWithEmailage(map);
        callWithHandler(call, handler);
    }

    public static void getReferralsData(final ApiHandler handler) {
        HashMap<String,String> map = Maps.newHashMap(Api.parametersSimple());

        Call<ResponseBody> call = ApiClient.getApiInterface().getReferralsData(map);
        callWithHandler(call, handler);
    }

    public static void getPlans(final ApiHandler handler, String zip) {
        Map<String,String> map = Maps.newHashMap(Api.parametersSimple());
        // zip is optional here and is omitted when null, whereas getMembershipCheckoutSummary
        // always puts it.
        if (zip != null) {
            map.put("zip", zip);
        }

        Call<ResponseBody> call = ApiClient.getApiInterface().getPlansData(map);
        callWithHandler(call, handler);
    }

    public static void getMembershipCheckoutSummary(final ApiHandler handler,
                                          String zip, String planId) {
        Map<String,String> map = Maps.newHashMap(Api.parametersSimple());
        map.put("zip", zip);
        map.put("plan_id", planId);

        Call<ResponseBody> call = ApiClient.getApiInterface().getMembershipCheckoutSummary(map);
        callWithHandler(call, handler);
    }

    /**
     * The user's token is passed as its own argument in addition to the shared parameters. mode is
     * fixed to "message-only", and introduction texts are requested only when
     * shouldSendScriptedMessages is true.
     */
    public static void getTwilioProxyNumbers(long agentId, boolean shouldSendScriptedMessages, final ApiHandler handler) {
        Map<String,String> map = Maps.newLinkedHashMap();
        map.putAll(Api.parametersSimple());
        map.put("mode", "message-only");
        if (shouldSendScriptedMessages) {
            map.put("send_introduction_texts_for_new_session", "1");
        }
        Call<ResponseBody> call = ApiClient.getApiInterface().getTwilioProxyNumbers(agentId, User.getUser().getToken(), map);
        callWithHandler(call, handler);
    }

    public static void getCardIssuer(String num, final ApiHandler handler) {
        Map<String,String> map = Maps.newLinkedHashMap();
        map.putAll(Api.parametersSimple());
        map.put("number", num);

        Call<ResponseBody> call = ApiClient.getApiInterface().getCardIssuer(map);
        callWithHandler(call, handler);
    }

    public static void purchaseMembership(int paymentProfileId, int memberAddressId,
                                          String chosen_plan, int shippingAddressId,
                                          final ApiHandler handler) {
        Map<String,String> map = Maps.newLinkedHashMap();
        map.putAll(Api.parametersSimple());
        map.put("payment_profile_id", paymentProfileId + "");
        map.put("member_address_id", memberAddressId + "");
        map.put("chosen_plan", chosen_plan);
        map.put("signature", "1");
        // A shippingAddressId of -1 or below leaves shipping_address_id out, while 0 and up are
        // sent. signature is always "1".
        if(shippingAddressId > -1) {
            map.put("shipping_address_id", shippingAddressId + "");
        }

        Call<ResponseBody> call = ApiClient.getApiInterface().purchaseMembership(map);
        Api2.callWithHandler(call, handler);
    }

    public static void getMembershipStatus(final ApiHandler handler) {
        Map<String,String> map = Maps.newLinkedHashMap();
        map.putAll(Api.parametersSimple());

        Call<ResponseBody> call = ApiClient.getApiInterface().getMembershipStatus(map);
        Api2.callWithHandler(call, handler);
    }

    public static void getMembershipContract(final ApiHandler handler,
                                          String planId) {
        Map<String, String> map = Maps.newHashMap(Api.parametersSimple());
        map.put("plan_id", planId);

        Call<ResponseBody> call = ApiClient.getApiInterface().getMembershipContract(map);
        callWithHandler(call, handler);
    }

    /**
     * Sends the same keys as purchaseMembership, including the shipping rule and signature, except
     * chosen_plan.
     */
    public static void membershipUpgrade(int paymentProfileId, int memberAddressId,
                                          int shippingAddressId,
                                          final ApiHandler handler) {
        Map<String,String> map = Maps.newLinkedHashMap();
        map.putAll(Api.parametersSimple());
        map.put("payment_profile_id", paymentProfileId + "");
        map.put("member_address_id", memberAddressId + "");
        map.put("signature", "1");
        if(shippingAddressId > -1) {
            map.put("shipping_address_id", shippingAddressId + "");
        }

        Call<ResponseBody> call = ApiClient.getApiInterface().membershipUpgrade(map);
        Api2.callWithHandler(call, handler);
    }

    public static void getAllProducts(final ApiHandler handler) {
        Map<String,String> map = Maps.newLinkedHashMap();
        map.putAll(Api.parametersSimple());

        Call<ResponseBody> call = ApiClient.getApiInterface().getAllProducts(map);
        Api2.callWithHandler(call, handler);
    }

    /**
     * The cart always holds a single entry at index 0 with quantity 1. Every key is sent
     * unconditionally, unlike storeCheckoutSummary, which omits a null transaction_eid or
     * cart_hash.
     */
    public static void storePurchase(int productId, int shippingAddressId, int payment_profile_id,
                                     String transaction_eid, String cart_hash, final ApiHandler handler) {
        Map<String,String> map = Maps.newLinkedHashMap();
        map.putAll(Api.parametersSimple());
        map.put("cart[0][quantity]", "1");
        map.put("cart[0][product_id]", productId + "");
        map.put("shipping_address_id", shippingAddressId + "");
        map.put("transaction_eid", transaction_eid + "");
        map.put("cart_hash", cart_hash);
        map.put("payment_profile_id", payment_profile_id + "");
        Call<ResponseBody> call = ApiClient.getApiInterface().storePurchase(map);
        Api2.callWithHandler(call, handler);
    }

    /**
     * Builds the same one-item cart as storePurchase but without payment_profile_id, and skips
     * transaction_eid and cart_hash when they are null.
     */
    public static void storeCheckoutSummary(int productId, int shippingAddressId,
                                     String transaction_eid, String cart_hash, final ApiHandler handler) {
        Map<String,String> map = Maps.newLinkedHashMap();
        map.putAll(Api.parametersSimple());
        map.put("cart[0][quantity]", "1");
        map.put("cart[0][product_id]", productId + "");
        map.put("shipping_address_id", shippingAddressId + "");
        if (transaction_eid != null) {
            map.put("transaction_eid", transaction_eid + "");
        }
        if (cart_hash != null) {
            map.put("cart_hash", cart_hash);
        }
        Call<ResponseBody> call = ApiClient.getApiInterface().storeCheckoutSummary(map);
        Api2.callWithHandler(call, handler);
    }

    public static void getLocationParking(String zip, ApiHandler handler) {
        Map<String,String> map = Maps.newLinkedHashMap();
        map.putAll(Api.parametersSimple());
        map.put("zip", zip);

        Call<ResponseBody> call = ApiClient.getApiInterface().getLocationParking(map);
        Api2.callWithHandler(call, handler);
    }

    /**
     * Sends only the category, the location id and each appointment's length and service id. There
     * is no table assignment, client id or zip fallback, so an address id of 0 is sent as "0".
     */
    public static void getProviderAvailabilities(final ZeelMassageOrder order, final ApiHandler handler) {
        Map<String,String> map = Maps.newLinkedHashMap();
        map.putAll(Api.parametersSimple());

        // order.type must be non-null here, since toApiString() is called on it.
        map.put("booking[category]", order.type.toApiString());
        map.put("booking[location][id]", order.address.id + "");

        int elementIndex = 0;
        for(ZeelAppointmentOrder app : order.appointments) {
            String path = "booking[appointments]["+elementIndex+"]";
            map.put(path + "[length]", String.valueOf(app.duration));
            map.put(path + "[service][id]", "" + app.service.id);
            ++elementIndex;
        }

        Call<ResponseBody> call = ApiClient.getApiInterface().getProviderAvailabilities(map);
        Api2.callWithHandler(call, handler);
    }

    public static void getAltBidsForBooking(ZeelBooking booking, final ApiHandler handler) {
        Map<String,String> map = Maps.newLinkedHashMap();
        map.putAll(Api.parametersSimple());
        map.put("include_alternate_bids", "1");

        Call<ResponseBody> call = ApiClient.getApiInterface().getAltBidsInfoForBooking(booking.appointment_id, map);
        Api2.callWithHandler(call, handler);
    }

    public static void expandRequestToAll(ZeelBooking booking, final ApiHandler handler) {
        Map<String,String> map = Maps.newLinkedHashMap();
        map.putAll(Api.parametersSimple());

        Call<ResponseBody> call = ApiClient.getApiInterface().expandRequestToAll(booking.appointment_id, map);
        // Passes allowNullResponse as true, and success2 receives that flag for this response.
        Api2.callWithHandler(call, handler, true);
    }

    public static void bookAlternateBid(int bidId, int providerId, final ApiHandler handler) {

        Map<String,String> map = Maps.newLinkedHashMap();
        map.putAll(Api.parametersSimple());
        map.put("address_time_id", bidId + "");
        // A providerId of -1 or below sends no provider key, while bidId always goes out as
        // address_time_id.
        if (providerId > -1) {
            map.put("provider_id", providerId + "");
        }

        Call<ResponseBody> call = ApiClient.getApiInterface().bookAltenateBid(map);
        Api2.callWithHandler(call, handler);
    }

    public static void getBooking(String id, final ApiHandler handler) {
        Map<String,String> map = Maps.newLinkedHashMap();
        map.putAll(Api.parametersSimple());

        Call<ResponseBody> call = ApiClient.getApiInterface().getBooking(id, map);
        Api2.callWithHandler(call, handler);
    }

    /**
     * Builds exactly the same map as getProviderAvailabilities and differs only in the endpoint it
     * calls.
     */
    public static void getRebookingProviderAvailabilities(final ZeelMassageOrder order, final ApiHandler handler) {
        Map<String,String> map = Maps.newLinkedHashMap();
        map.putAll(Api.parametersSimple());

        map.put("booking[category]", order.type.toApiString());
        map.put("booking[location][id]", order.address.id + "");

        int elementIndex = 0;
        for(ZeelAppointmentOrder app : order.appointments) {
            String path = "booking[appointments]["+elementIndex+"]";
            map.put(path + "[length]", String.valueOf(app.duration));
            map.put(path + "[service][id]", "" + app.service.id);
            ++elementIndex;
        }

        Call<ResponseBody> call = ApiClient.getApiInterface().getRebookingProviderAvailabilities(map);
        Api2.callWithHandler(call, handler);
    }

    public static void getSFIdentifier(final ApiHandler handler) {
        Map<String,String> map = Maps.newLinkedHashMap();
        map.putAll(Api.parametersSimple());

        Call<ResponseBody> call = ApiClient.getApiInterface().getSFIdentifier(map);
        Api2.callWithHandler(call, handler);
    }

    public static void getAvailableCardPaymentProcessors(final ApiHandler handler) {
        Map<String,String> map = Maps.newLinkedHashMap();
        map.putAll(Api.parametersSimple());

        Call<ResponseBody> call = ApiClient.getApiInterface().getAvailableCardPaymentProcessors(map);
        Api2.callWithHandler(call, handler);
    }

    public static void getPaymentOptions(final ApiHandler handler) {
        Map<String,String> map = Maps.newLinkedHashMap();
        map.putAll(Api.parametersSimple());
        // used_for is fixed to "account" for this lookup.
        map.put("used_for", "account");

        Call<ResponseBody> call = ApiClient.getApiInterface().getPaymentOptions(map);
        Api2.callWithHandler(call, handler);
    }

    public static void memberCardCreate(final ApiHandler handler, String payment_method_nonce) {
        Map<String,String> map = Maps.newLinkedHashMap();
        map.putAll(Api.parametersSimple());
        map.put("payment_method_nonce", payment_method_nonce);
        map.put("_data", "cards");
        Call<ResponseBody> call = ApiClient.getApiInterface().memberCardCreate(map);
        Api2.callWithHandler(call, handler);
    }

    public static void memberCardUpdate(final ApiHandler handler, ZeelCreditCard card) {
        Map<String,String> map = Maps.newLinkedHashMap();
        map.putAll(Api.parametersSimple());
        // Only the card id is sent, together with _data "cards". No other field of the
        // ZeelCreditCard is included.
        map.put("card_id", "" + card.id);
        map.put("_data", "cards");
        Call<ResponseBody> call = ApiClient.getApiInterface().memberCardUpdate(map);
        Api2.callWithHandler(call, handler);
    }

    public static void getCardClientToken(final ApiHandler handler) {
        Map<String,String> map = Maps.newLinkedHashMap();
        map.putAll(Api.parametersSimple());

        Call<ResponseBody> call = ApiClient.getApiInterface().getCardClientToken(map);
        Api2.callWithHandler(call, handler);
    }

}
