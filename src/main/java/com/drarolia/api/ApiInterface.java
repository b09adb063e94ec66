/*
 * Declares the app's HTTP endpoints as a Retrofit service interface. Retrofit turns each method
 * into a request, and every method returns a Call whose raw ResponseBody the caller must parse and
 * close. Most endpoints are form-encoded POSTs: named fields come from @Field arguments and all
 * other fields come from the caller's map. The few GETs put that map in the query string instead.
 * Paths begin with a slash, so Retrofit resolves them from the host root and drops any path on the
 * base URL. A null map, map key or map value makes Retrofit throw IllegalArgumentException, while
 * a null @Field or @Query argument is simply left out. Each Call can be executed or enqueued only
 * once.
 */
package com.drarolia.api;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface ApiInterface {
    /**
     * Path and field values are turned into text with String.valueOf, so booking 42 with charge
     * 10.0 posts price=10.0 to /api/v1/appointment/cancel/42/, keeping the trailing slash.
     */
    @FormUrlEncoded
    @POST("/api/v1/appointment/cancel/{id}/")
    Call<ResponseBody> cancelBooking(@Path("id") long booking_id, @Field("price") double charge, @FieldMap Map<String, String> params);

    /**
     * The client id becomes the path segment and the map supplies every other form field.
     */
    @FormUrlEncoded
    @POST("/api/v1/member/clients/{id}")
    Call<ResponseBody> fetchClient(@Path("id") long client_id, @FieldMap Map<String, String> params);


    /**
     * Overloaded with the String version below on the same route: this one names the recipient
     * under the key therapist, the other sends the key sender instead.
     */
    @FormUrlEncoded
    @POST("/api/v1/member/chat/send")
    Call<ResponseBody> sendChatMessageToTherapist(@Field("therapist") long therapistId, @Field("message") String message, @FieldMap Map<String, String> params);

    /**
     * Splits the same way as the send overloads: this one keys on therapist and the String
     * overload keys on sender. Java picks between them by the declared argument type, long versus
     * String.
     */
    @FormUrlEncoded
    @POST("/api/v1/member/chat/history")
    Call<ResponseBody> getChatHistoryWithTherapist(@Field("therapist") long therapistId, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/member/chat/send")
    Call<ResponseBody> sendChatMessageToTherapist(@Field("sender") String sender, @Field("message") String message, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/member/chat/history")
    Call<ResponseBody> getChatHistoryWithTherapist(@Field("sender") String sender, @FieldMap Map<String, String> params);

    /**
     * The three promotion calls differ only in the path verb, viewed, closed or opened, and each
     * posts the promotion id as the last segment.
     */
    @FormUrlEncoded
    @POST("/api/v1/member/promotion/viewed/{id}")
    Call<ResponseBody> viewedPromo(@Path("id") long promo_id, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/member/promotion/closed/{id}")
    Call<ResponseBody> closedPromo(@Path("id") long promo_id, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/member/promotion/opened/{id}")
    Call<ResponseBody> openedPromo(@Path("id") long promo_id, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/member/bookings")
    Call<ResponseBody> getBookings(@FieldMap Map<String, String> params);

    /**
     * Shares its route with availabilityTimes below, but sends only zip plus the map.
     */
    @FormUrlEncoded
    @POST("/api/v1/services/get")
    Call<ResponseBody> servicesGet(@Field("zip") String zip, @FieldMap Map<String, String> params);

    /**
     * Adds _lookup_zip and group_by_date_times to the /services/get form, with the int sent as
     * decimal text, e.g. 1 posts group_by_date_times=1.
     */
    @FormUrlEncoded
    @POST("/api/v1/services/get")
    Call<ResponseBody> availabilityTimes(@Field("zip") String zip, @Field("_lookup_zip") String lookup_zip, @Field("group_by_date_times") int mode, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/member/promotion")
    Call<ResponseBody> getPromotions(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/pricing/for_zip")
    Call<ResponseBody> getPricingForZip(@FieldMap Map<String, String> params);

    /**
     * Username and password go in the form body rather than the URL, and the map adds any further
     * login fields.
     */
    @FormUrlEncoded
    @POST("/api/v1/member/login")
    Call<ResponseBody> login(@Field("username") String username, @Field("password") String password, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/member/persons")
    Call<ResponseBody> refreshUser(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/booking/new")
    Call<ResponseBody> booking_new(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/booking/pricing")
    Call<ResponseBody> booking_pricing(@FieldMap Map<String, String> params);


    @FormUrlEncoded
    @POST("/api/v1/locations/parking")
    Call<ResponseBody> getLocationParking(@FieldMap Map<String, String> params);


    @FormUrlEncoded
    @POST("/api/v1/order/purchase")
    Call<ResponseBody> storePurchase(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/order/checkout_summary")
    Call<ResponseBody> storeCheckoutSummary(@FieldMap Map<String, String> params);


    /**
     * client_id is a String here, so a null value drops the field from the form instead of posting
     * it.
     */
    @FormUrlEncoded
    @POST("/api/v1/booking/new/chair")
    Call<ResponseBody> bookingNewChair(@Field("client_id") String client_id, @FieldMap Map<String, String> params);

    /**
     * Posts to availabilities/all, a different route from both getProviderAvailabilities
     * overloads.
     */
    @FormUrlEncoded
    @POST("/api/v1/booking/availabilities/all")
    Call<ResponseBody> getRebookingProviderAvailabilities(@FieldMap Map<String, String> params);

    /**
     * The map-only overload posts to /booking/availabilities, while the overload taking a provider
     * id posts to /provider/availability/get/{id}. The two share a name but not a route.
     */
    @FormUrlEncoded
    @POST("/api/v1/booking/availabilities")
    Call<ResponseBody> getProviderAvailabilities(@FieldMap Map<String, String> params);


    @FormUrlEncoded
    @POST("/api/v1/provider/availability/get/{id}")
    Call<ResponseBody> getProviderAvailabilities(@Path("id") long provider_id, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/member/addresses")
    Call<ResponseBody> getAddresses(@FieldMap Map<String, String> params);

    /**
     * The argument named traffic_source_id is sent under the form key zip, and password and
     * password1 are both posted as given. The NoName variant below is the same request without
     * fname and lname.
     */
    @FormUrlEncoded
    @POST("/api/v1/member/create/{id}")
    Call<ResponseBody> createUser(@Path("id") long user_id, @Field("fname") String fname, @Field("lname") String lname, @Field("email") String email, @Field("transaction_terms") String transaction_terms, @Field("mobile") String mobile, @Field("zip") String traffic_source_id, @Field("password") String password, @Field("password1") String password1, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/member/create/{id}")
    Call<ResponseBody> createUserNoName(@Path("id") long user_id, @Field("email") String email, @Field("transaction_terms") String transaction_terms, @Field("mobile") String mobile, @Field("zip") String traffic_source_id, @Field("password") String password, @Field("password1") String password1, @FieldMap Map<String, String> params);

    /**
     * Uses the same keys as createUser but has no path id and posts to /member/update.
     * updateUserNoName omits fname and lname, and updateUserWithData leaves every key to the map.
     */
    @FormUrlEncoded
    @POST("/api/v1/member/update")
    Call<ResponseBody> updateUser(@Field("fname") String fname, @Field("lname") String lname, @Field("email") String email, @Field("transaction_terms") String transaction_terms, @Field("mobile") String mobile, @Field("zip") String traffic_source_id, @Field("password") String password, @Field("password1") String password1, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/member/update")
    Call<ResponseBody> updateUserNoName(@Field("email") String email, @Field("transaction_terms") String transaction_terms, @Field("mobile") String mobile, @Field("zip") String traffic_source_id, @Field("password") String password, @Field("password1") String password1, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/member/update")
    Call<ResponseBody> updateUserWithData(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/member/validate_mobile")
    Call<ResponseBody> validateMobile(@Field("mobile_confirm_code") String mobile_confirm_code, @FieldMap Map<String, String> params);

    /**
     * locationId is a boxed Integer, so null omits location_id. The primitive client, credit and
     * grouping values are always sent.
     */
    @FormUrlEncoded
    @POST("/api/v1/services")
    Call<ResponseBody> clientAvailability(@Field("location_id") Integer locationId, @Field("client_id") long clientId, @Field("use_member_credit") int useMemberCredit, @Field("group_by_date_times") int groupByDateTimes, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/booking/times/condensed")
    Call<ResponseBody> availabilityTimesCondensed(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/member/entourage")
    Call<ResponseBody> entourage(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/paymentprofile/create")
    Call<ResponseBody> createPaymentProfile(@FieldMap Map<String, String> params);

    /**
     * Birth date parts are ints sent as plain decimal text, so month 7 posts birthdate_month=7
     * with no leading zero. dont_add_address likewise posts its number as given.
     */
    @FormUrlEncoded
    @POST("/api/v1/member/verify_identity/")
    Call<ResponseBody> verifyIdentity(@Field("fname") String fname, @Field("lname") String lname, @Field("ssn_last_four") String ssn_last_four, @Field("birthdate_year") int birthdate_year, @Field("birthdate_month") int birthdate_month, @Field("birthdate_day") int birthdate_day, @Field("sex") String sex, @Field("address1") String address1, @Field("zip") String zipCode, @Field("dont_add_address") int dont_add_address, @FieldMap Map<String, String> params);

    /**
     * updatePerson below takes the same fields plus the person id in the path, and deletePerson
     * needs only that id.
     */
    @FormUrlEncoded
    @POST("/api/v1/member/persons/create")
    Call<ResponseBody> createPerson(@Field("nickname") String nickname, @Field("fname") String fname, @Field("lname") String lname, @Field("mobile") String mobile, @Field("relationship") String relationship, @Field("gender") String gender, @Field("personal_notes") String personal_notes, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/member/persons/{id}/update")
    Call<ResponseBody> updatePerson(@Path("id") long person_id, @Field("nickname") String nickname, @Field("fname") String fname, @Field("lname") String lname, @Field("mobile") String mobile, @Field("relationship") String relationship, @Field("gender") String gender, @Field("personal_notes") String personal_notes, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/member/persons/{id}/delete")
    Call<ResponseBody> deletePerson(@Path("id") long person_id, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/member/update/update_signup")
    Call<ResponseBody> updatedSignupUpdateUser(@FieldMap Map<String, String> params);

    /**
     * getBrainTreeClientToken and getCardClientToken post to the same route with the same map-only
     * signature, so they send identical requests.
     */
    @FormUrlEncoded
    @POST("/api/v1/member/card/client_token")
    Call<ResponseBody> getBrainTreeClientToken(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/member/card/client_token")
    Call<ResponseBody> getCardClientToken(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/member/card/create")
    Call<ResponseBody> memberCardCreate(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/member/card/update")
    Call<ResponseBody> memberCardUpdate(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/member/card/options")
    Call<ResponseBody> getPaymentOptions(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/member/card/available_processors")
    Call<ResponseBody> getAvailableCardPaymentProcessors(@FieldMap Map<String, String> params);

    /**
     * getBooking takes the id as a String and getAltBidsInfoForBooking takes it as a long, yet
     * both hit /member/bookings/{id}. A null String id makes Retrofit throw, because path values
     * cannot be null.
     */
    @FormUrlEncoded
    @POST("/api/v1/member/bookings/{id}")
    Call<ResponseBody> getBooking(@Path("id") String id, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/member/bookings/{id}")
    Call<ResponseBody> getAltBidsInfoForBooking(@Path("id") long id, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/member/bookalternatebid")
    Call<ResponseBody> bookAltenateBid(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/appointment/blasting_specific_to_blasting/{id}")
    Call<ResponseBody> expandRequestToAll(@Path("id") long id, @FieldMap Map<String, String> params);


    @FormUrlEncoded
    @POST("/api/v1/member/salesforce_identifier")
    Call<ResponseBody> getSFIdentifier(@FieldMap Map<String, String> params);


    @FormUrlEncoded
    @POST("/api/v1/referrals/invite")
    Call<ResponseBody> getReferralsData(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/discountcode/gifts")
    Call<ResponseBody> getGiftsData(@FieldMap Map<String, String> params);

    /**
     * The boxed product_id and payment_profile_id are left out of the form when null, as are null
     * String fields such as dispatch_date.
     */
    @FormUrlEncoded
    @POST("/api/v1/discountcode/create/gift_card")
    Call<ResponseBody> purchaseGiftCard(@Field("product_id") Long product_id, @Field("from_name") String from_name,
                                        @Field("to_fname") String to_fname, @Field("to_lname") String to_lname,
                                        @Field("to_email") String to_email, @Field("message") String message,
                                        @Field("dispatch_mode") String dispatch_mode,
                                        @Field("dispatch_date") String dispatch_date,
                                        @Field("payment_profile_id") Integer payment_profile_id,
                                        @FieldMap Map<String, String> params);

    /**
     * addressId is a primitive int and is always posted, so 0 is sent as address_id=0.
     */
    @FormUrlEncoded
    @POST("/api/v1/membership/pricecharts")
    Call<ResponseBody> zeelotPricing(@Field("address_id") int addressId, @Field("zip") String zip, @FieldMap Map<String, String> params);

    /**
     * This call and the other GETs send the map as URL query parameters, which Retrofit
     * URL-encodes by default.
     */
    @GET("/api/v1/membership/upgrade")
    Call<ResponseBody> membershipUpgrade(@QueryMap Map<String, String> params);

    /**
     * Every int argument, signature included, is always posted, while null String arguments such
     * as promotion_code are dropped.
     */
    @FormUrlEncoded
    @POST("/api/v1/discountcode/create/zeelot")
    Call<ResponseBody> purchaseZeelot(@Field("payment_profile_id") int paymentProfileId, @Field("table") String table, @Field("member_address_id") int memberAddressId, @Field("promotion_code") String promotionCode, @Field("signature") int signature, @FieldMap Map<String, String> params);


    @FormUrlEncoded
    @POST("/api/v1/membership/availability")
    Call<ResponseBody> getPlansData(@FieldMap Map<String, String> params);

    @GET("/api/v1/membership/contract")
    Call<ResponseBody> getMembershipContract(@QueryMap Map<String, String> params);

    @GET("/api/v1/membership/checkout_summary")
    Call<ResponseBody> getMembershipCheckoutSummary(@QueryMap Map<String, String> params);

    @GET("/api/v1/membership/status")
    Call<ResponseBody> getMembershipStatus(@QueryMap Map<String, String> params);

    @GET("/api/v1/physicalproduct/list")
    Call<ResponseBody> getAllProducts(@QueryMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/member/verifyidentitywithemailage")
    Call<ResponseBody> verifyIdentityWithEmailage(@FieldMap Map<String, String> params);

    /**
     * bookingId fills the path, and token is added as a query parameter ahead of the map's
     * entries. A null token leaves that parameter out.
     */
    @GET("/api/v1/appointment/{id}/twilio/proxy_numbers")
    Call<ResponseBody> getTwilioProxyNumbers(@Path("id") long bookingId, @Query("token") String token, @QueryMap Map<String, String> params);

    @GET("/api/v1/card/get_issuer")
    Call<ResponseBody> getCardIssuer(@QueryMap Map<String, String> params);

    /**
     * Issued as a GET, so all of its inputs appear in the URL query string rather than a body.
     */
    @GET("/api/v1/membership/create")
    Call<ResponseBody> purchaseMembership(@QueryMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/api/v1/locations/available_text")
    Call<ResponseBody> getLocationsAvailable(@FieldMap Map<String, String> params);
}
