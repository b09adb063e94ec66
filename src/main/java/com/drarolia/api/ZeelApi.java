/*
 * Declares the REST calls the app makes, as a Retrofit interface whose implementation Retrofit
 * generates at runtime. Every method is a form-encoded POST. Its annotated parameters become path
 * segments, query values or form fields, and every method also takes at least one @FieldMap whose
 * entries are added as extra form fields. Each call returns void and completes asynchronously: the
 * trailing Callback receives the response body converted to Message, or the failure. Several paths
 * are reached by more than one method, which differ only in the named fields they send.
 */
package com.drarolia.api;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Callers get an instance from Retrofit rather than implementing it. In each method, every
 * parameter except the trailing Callback needs a Retrofit annotation.
 */
public interface ZeelApi {


	/**
	 * The ids list goes into the URL query, not the body: Retrofit repeats the ids[] key once per
	 * element, so ids 3 and 7 give two ids[] entries. The map entries go into the form body.
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/entourage/rank_prioritized_therapists")
	void rankPrioritizedTherapists(@Query("ids[]") List<Long> ids, @FieldMap Map<String,String> map, Callback<Message> cb);

	/**
	 * No named fields are declared, so everything this endpoint needs must be supplied through the
	 * map.
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/entourage")
	void entourage(@FieldMap Map<String,String> map, Callback<Message> cb);

	/**
	 * The id fills the {id} path segment. The price double is written with String.valueOf, so 12.5
	 * is sent as 12.5 and 20 as 20.0.
	 */
	@FormUrlEncoded
	@POST("/api/v1/appointment/cancel/{id}/")
	void cancelBooking(@Path("id") long id, @Field("price") double price, @FieldMap Map<String,String> map, Callback<Message> cb);

	/**
	 * location_id is a boxed Integer, so a caller may pass null and Retrofit then leaves that
	 * field out. The int fields are always sent as decimal text, for example 1 as "1".
	 */
	@FormUrlEncoded
	@POST("/api/v1/services")
	void clientAvailability(@Field("location_id") Integer location_id, @Field("client_id") long client_id,
			@Field("use_member_credit") int use_member_credit, @Field("group_by_date_times") int group_by_date_times, @FieldMap Map<String,String> map, Callback<Message> cb);

	/**
	 * The whole booking payload travels in the map.
	 */
	@FormUrlEncoded
	@POST("/api/v1/booking/create")
	void bookingCreate(@FieldMap Map<String,String> map, Callback<Message> cb);

	/**
	 * Shares its path with servicesGet and availabilityTimes but sends only two maps. Both maps
	 * are added in full, so a key present in each is sent twice.
	 */
	@FormUrlEncoded
	@POST("/api/v1/services/get")
	void pricing(@FieldMap Map<String,String> map1, @FieldMap Map<String,String> map2, Callback<Message> cb);

	/* ===== MENU ================================ */

	@FormUrlEncoded
	@POST("/api/v1/services/get")
	void servicesGet(@Field("zip") String zip, @FieldMap Map<String,String> map, Callback<Message> cb);



	/**
	 * Same path as getGiftsData, with a by_category field added; as a primitive int it is always
	 * sent, even when 0.
	 */
	@FormUrlEncoded
	@POST("/api/v1/discountcode/gifts")
	void giftCardData(@Field("by_category") int by_category, @FieldMap Map<String,String> map, Callback<Message> cbl);

	/**
	 * Same path as giftCardData, without the by_category field.
	 */
	@FormUrlEncoded
	@POST("/api/v1/discountcode/gifts")
	void getGiftsData(@FieldMap Map<String,String> map, Callback<Message> cbl);


	/**
	 * address_id is a primitive int, so it is always present in the form; zip is left out when
	 * null.
	 */
	@FormUrlEncoded
	@POST("/api/v1/membership/pricecharts")
	void zeelotPricing(@Field("address_id") int address_id, @Field("zip") String zip, @FieldMap Map<String,String> map, Callback<Message> cbl);

	/**
	 * Posts to membership/pricing rather than membership/pricecharts, and is keyed by zip and a
	 * table string instead of an address id.
	 */
	@FormUrlEncoded
	@POST("/api/v1/membership/pricing")
	void newZeelotPricing(@Field("zip") String zip, @Field("table") String table, @FieldMap Map<String,String> map, Callback<Message> cbl);

	/** Location Available Text
	 *
	 */
	@FormUrlEncoded
	@POST("/api/v1/locations/available_text")
	void getLocationsAvailable(@FieldMap Map<String,String> map, Callback<Message> cb);

	/**
	 * Sends only the map, so every value the pricing call needs must be placed there by the
	 * caller.
	 */
	@FormUrlEncoded
	@POST("/api/v1/booking/pricing")
	void booking_pricing(@FieldMap Map<String,String> map, Callback<Message> cb);

	@FormUrlEncoded
	@POST("/api/v1/booking/new")
	void booking_new(@FieldMap Map<String,String> map, Callback<Message> cb);

	@FormUrlEncoded
	@POST("/api/v1/booking/log")
	void bookingLog(@FieldMap Map<String,String> map, Callback<Message> cb);


	/**
	 * partner_id is sent as the decimal text of the long; a null referral string is left out of
	 * the form.
	 */
	@FormUrlEncoded
	@POST("/api/v1/partner/referral")
	void setPartnerReferral(@Field("partner_id") long partner_id, @Field("referral") String referral, @FieldMap Map<String,String> map, Callback<Message> cb);

	/**
	 * Partner Redeem
	 */
	@FormUrlEncoded
	@POST("/api/v1/partner/redeem")
	void partnerRedeemCredit(@FieldMap Map<String,String> map, Callback<Message> cbl);


	/**
	 * History Data
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/bookings")
	void getBookings(@FieldMap Map<String,String> map, Callback<Message> cb);

	/**
	 * Overloaded with the two-map version below, and both post to the same path; Java chooses
	 * between them by argument count and types. Here time_id, item_id and location_id are
	 * primitives and always sent, while the boxed member_payment_profiles_id may be null to omit
	 * it.
	 */
	@FormUrlEncoded
	@POST("/api/v1/appointment/create")
	void createAppointment(@Field("category") String category,
			@Field("time_id") int time_id,
			@Field("item_id") int item_id,
			@Field("location_id") int location_id,
			@Field("member_payment_profiles_id") Integer member_payment_profiles_id,
			@FieldMap Map<String,String> map, Callback<Message> cb);

	/**
	 * This overload names only address_id and member_payment_profiles_id, both boxed and omittable
	 * when null. The remaining fields come from two maps, added in parameter order.
	 */
	@FormUrlEncoded
	@POST("/api/v1/appointment/create")
	void createAppointment(@Field("address_id") Integer address_id,
			@Field("member_payment_profiles_id") Integer member_payment_profiles_id,
			@FieldMap Map<String,String> map1,
			@FieldMap Map<String,String> map2, Callback<Message> cb);

	/**
	 * Member Favorite
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/provider_favorite/{id}/add")
	void rateTherapist(@Path("id") long id, @Field("level") String level, @FieldMap Map<String,String> map, Callback<Message> cbl);

	/**
	 * Shares its name with the favorite call above but posts to the review path. The single rating
	 * is sent under the literal key ratings[1]. Form fields are written in parameter order, so the
	 * entries of m fall between ratings[1] and text, and the entries of map come last.
	 */
	@FormUrlEncoded
	@POST("/api/v1/appointment/review/{id}")
	void rateTherapist(@Path("id") long id,
			@Field("ratings[1]") int ratings,
			@FieldMap Map<String,String> m,
			@Field("text") String text,
			@Field("provider_id") long provider_id,
			@Field("provider_level") String provider_level,
			@Field("provider_action") String provider_action,
			@FieldMap Map<String,String> map,
			Callback<Message> callback);

	/**
	 * Sends a zip under two keys, zip and _lookup_zip, which the caller may set to different
	 * values; group_by_date_times is always sent.
	 */
	@FormUrlEncoded
	@POST("/api/v1/services/get")
	void availabilityTimes(
			@Field("zip") String zip,
			@Field("_lookup_zip") String _lookup_zip,
			@Field("group_by_date_times") int group_by_date_times,
			@FieldMap Map<String,String> map, Callback<Message> cb);

	/**
	 * The provider id fills the {id} path segment as decimal text; everything else comes from the
	 * map.
	 */
	@FormUrlEncoded
	@POST("/api/v1/provider/availability/get/{id}")
	void getProviderAvailabilities(
			@Path("id") long id,
			@FieldMap Map<String,String> map, Callback<Message> cb);

	/**
	 * Member Log
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/log/pressed_book")
	void pressedBook(@FieldMap Map<String,String> map1, @FieldMap Map<String,String> map2, Callback<Message> cb);


	/** Client Fetch
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/clients/{id}")
	void fetchClient(@Path("id") long id, @FieldMap Map<String,String> map, Callback<Message> cb);



	/**
	 * Credit Card
	 */
	@FormUrlEncoded
	@POST("/api/v1/paymentprofile/create")
	void createPaymentProfile(@FieldMap Map<String,String> map, Callback<Message> cb);

	/**
	 * Same path as createPaymentProfile, but with the card details as named fields. They are
	 * strings, so a month typed as 03 keeps its leading zero.
	 */
	@FormUrlEncoded
	@POST("/api/v1/paymentprofile/create")
	void addCreditCard(@Field("profile_name") String profileName,
			@Field("cardNumber") String cardNumber,
			@Field("expirationMonth") String expirationMonth,
			@Field("expirationYear") String expirationYear,
			@Field("address") String address,
			@Field("zip") String zip,
			@Field("cardCode") String cardCode,
			@FieldMap Map<String,String> map, Callback<Message> cb);

	/**
	 * Update Credit Card
	 */
	@FormUrlEncoded
	@POST("/api/v1/paymentprofile/update/{id}")
	void updateCreditCard(@Path("id") int id,
			@Field("profile_name") String profileName,
			@Field("expirationMonth") String expirationMonth,
			@Field("expirationYear") String expirationYear,
			@Field("zip") String zip,
			@Field("cardCode") String cardCode,
			@FieldMap Map<String,String> map, Callback<Message> cb);

	/**
	 * Map-only counterpart of updateCreditCard on the same path; only the int id is named, and it
	 * fills {id}.
	 */
	@FormUrlEncoded
	@POST("/api/v1/paymentprofile/update/{id}")
	void updatePaymentProfile(@Path("id") int id, @FieldMap Map<String,String> map, Callback<Message> cb);

	/**
	 * Delete Credit Card
	 */
	@FormUrlEncoded
	@POST("/api/v1/paymentprofile/delete/{id}")
	void deleteCreditCard(@Path("id") int id, @FieldMap Map<String,String> map, Callback<Message> cb);


	/**  Identity Verification
	 * This is where you put your real name and private birth date.
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/verify_identity/")
	void verifyIdentity(@Field("fname") String fName,
			@Field("lname") String lName,
			@Field("ssn_last_four") String ssn,
			@Field("birthdate_year") int birthYear,
			@Field("birthdate_month") int birthMonth,
			@Field("birthdate_day") int birthDay,
			@Field("sex") String sex,
			@Field("address1") String address1,
			@Field("zip") String zip,
			@Field("dont_add_address") int dont_add_address,
			@FieldMap Map<String,String> map, Callback<Message> onVerified);

	/**  Jumio Verification
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/jumio/")
	void verifyJumio(@Field("birthday") String fName,
			@Field("sex") String sex,
			@FieldMap Map<String,String> map, Callback<Message> onVerified);


	/**
	 * This is where we convert the user from a guest to a member of the system
	 * @param id
	 * @param fname
	 * @param lname
	 * @param email
	 * @param transaction_terms
	 * @param mobile
	 * @param zip
	 * @param password
	 * @param password1
	 * @param map
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/create/{id}")
	void createUser(@Path("id") long id,
			@Field("fname") String fname,
			@Field("lname") String lname,
			@Field("email") String email,
			@Field("transaction_terms") String transaction_terms,
			@Field("mobile") String mobile,
			@Field("zip") String zip,
			@Field("password") String password,
			@Field("password1") String password1,
			@FieldMap Map<String,String> map, Callback<Message> onVerified);

	/**
	 * The username and password travel as form fields in the request body, not in the URL.
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/login")
	void login(@Field("username") String username, @Field("password") String password,
			@FieldMap Map<String,String> map, Callback<Message> cb);


	/** Change Phone Number
	 * @param mobile
	 * @param map
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/update_phone")
	void changePhoneNumber(@Field("mobile") String mobile, @FieldMap Map<String,String> map, Callback<Message> onVerified);

	/**  Api - User Send Mobile Verification
	 * @param map
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/send_mobile_verification")
	void sendMobileVerification(@FieldMap Map<String,String> map, Callback<Message> onVerified);

	/**  Api - User Create Address on UserProfile
	 *
	 * @param name
	 * @param address1
	 * @param address2
	 * @param zip
	 * @param floor
	 * @param table_count
	 * @param walkup
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/addresses/create")
	void createAddress(@Field("name") String name,
			@Field("address1") String address1,
			@Field("address2") String address2,
			@Field("zip") String zip,
			@Field("floor") int floor,
			@Field("table_count") int table_count,
			@Field("walkup") int walkup,
			@FieldMap Map<String,String> map1,
			@FieldMap Map<String,String> map2,
			Callback<Message> cb);

	/**  Api - Update Address
	 *
	 * @param id
	 * @param name
	 * @param address1
	 * @param address2
	 * @param zip
	 * @param floor
	 * @param table_count
	 * @param walkup
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/addresses/{id}/update")
	void updateAddress(@Path("id") long id,
			@Field("name") String name,
			@Field("address1") String address1,
			@Field("address2") String address2,
			@Field("zip") String zip,
			@Field("floor") int floor,
			@Field("table_count") int table_count,
			@Field("walkup") int walkup,
			@FieldMap Map<String,String> map1,
			@FieldMap Map<String,String> map2,
			Callback<Message> cb);

	/**  Api - User Create Shipping Address
	 *
	 * @param name
	 * @param address2
	 * @param address1
	 * @param zip
	 * @param floor
	 * @param table_count
	 * @param walkup
	 * @param map
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/addresses/create")
	void createShippingAddress(@Field("name") String name,
			@Field("address2") String address2,
			@Field("address1") String address1,
			@Field("zip") String zip,
			@Field("floor") int floor,
			@Field("table_count") int table_count,
			@Field("walkup") int walkup,
			@FieldMap Map<String,String> map, Callback<Message> cb);

	/**  Api - User Delete Address
	 *
	 * @param id
	 * @param map
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/addresses/{id}/delete")
	void deleteAddress(@Path("id") long id, @FieldMap Map<String,String> map, Callback<Message> cb);

	/**  Api - Create Person on User Profile
	 *
	 * @param nickname name given to this
	 * @param relationship for convenience
	 * @param gender
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/persons/create")
	void createPerson(@Field("nickname") String nickname,
			@Field("fname") String fName,
			@Field("lname") String lName,
			@Field("mobile") String mobileNumber,
			@Field("relationship") String relationship,
			@Field("gender") String sex,
			@Field("personal_notes") String notes,
			@FieldMap Map<String,String> map, Callback<Message> onCreatePerson);

	/**
	 * Overloaded with the String version below on the same path. A long argument selects this
	 * method and sends the key therapist; a String selects the other and sends sender instead.
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/chat/send")
	void sendChatMessageToTherapist(@Field("therapist") long therapistId,
			@Field("message") String message,
			@FieldMap Map<String,String> map, Callback<Message> onResult);

	/**  Api - Send Chat Message
	 *
	 * @param yourUserId your user id
	 * @param message message
	 * @param map map
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/chat/send")
	void sendChatMessageToTherapist(@Field("sender") String yourUserId,
			@Field("message") String message,
			@FieldMap Map<String,String> map, Callback<Message> onResult);

	/**
	 * Paired with the String overload below in the same way as the chat send methods: a long sends
	 * the key therapist and a String sends sender.
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/chat/history")
	void getChatHistoryWithTherapist(@Field("therapist") long therapistId,
			@FieldMap Map<String,String> map, Callback<Message> onResult);

	/**  Api - Chat history
	 *
	 * @param yourUserId your user id
	 * @param map map
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/chat/history")
	void getChatHistoryWithTherapist(@Field("sender") String yourUserId,
			@FieldMap Map<String,String> map, Callback<Message> onResult);

	/**  Api - User Update My Notes On Profile
	 *
	 * @param notes your notes
	 * @param map map
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/update")
	void updateMyNotes(@Field("personal_notes") String notes, @FieldMap Map<String,String> map, Callback<Message> onUpdateData);

	/**
	 * member/update is also the path of updateMyNotes, updateMobileNumber and acceptTerms; these
	 * methods differ only in the named fields they send. Any String passed as null here is left
	 * out of the form.
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/update")
	void updateUser(@Field("fname") String fname, 
			@Field("lname") String lname,
			@Field("email") String email, 
			@Field("transaction_terms") String transaction_terms,
			@Field("mobile") String mobile, 
			@Field("zip") String zip,
			@Field("password") String password,
			@Field("password1") String password1, 
			@FieldMap Map<String,String> map, Callback<Message> onUpdateData);


	/**  Api - Update Mobile Number on User Profile
	 *
	 * @param map map
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/update")
	void updateMobileNumber(@FieldMap Map<String,String> map, Callback<Message> onUpdateData);

	/**
	 * Unlike updateUser, this method targets member/update/{id}, so the member id appears in the
	 * URL while the old and new passwords travel in the body.
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/update/{id}")
	void changePassword(@Path("id") long id, @Field("old_password") String oldPass,
			@Field("password") String password, @Field("password1") String password1, @Field("email") String email,
			@FieldMap Map<String,String> map, Callback<Message> onUpdateData);

	/**
	 * Same path as changePassword, but email is the only named field.
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/update/{id}")
	void changeEmailAddress(@Path("id") long id, @Field("email") String email, @FieldMap Map<String,String> map, Callback<Message> onUpdateData);

	/**  Api - Persons (basically the entire user's data; but named confusingly)
	 * @param map
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/persons")
	void refreshUser(@FieldMap Map<String,String> map, Callback<Message> onUpdateData);

	/**
	 * Builds exactly the same request as refreshUser, with the same path and only a map; the two
	 * differ only in the callback the caller supplies.
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/persons")
	void refreshUserBookings(@FieldMap Map<String,String> map, Callback<Message> onUpdateData);

	/**
	 * Uses the same field keys as createPerson, with the person id added in the path.
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/persons/{id}/update")
	void updatePerson(@Path("id") long id,
			@Field("nickname") String nickname,
			@Field("fname") String firstName,
			@Field("lname") String lastName,
			@Field("mobile") String mobileNumber,
			@Field("relationship") String relationship,
			@Field("gender") String gender,
			@Field("personal_notes") String notes,
			@FieldMap Map<String,String> map, Callback<Message> onCreatePerson);

	/**  Api - Delete Person on User Profile
	 *
	 * @param personId personId 
	 * @param map map
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/persons/{id}/delete")
	void deletePerson(@Path("id") long personId, @FieldMap Map<String,String> map, Callback<Message> onDelete);

	/**
	 * payment_profile_id, member_address_id and signature are primitives and always sent;
	 * promotion_code and table are left out when null.
	 */
	@FormUrlEncoded
	@POST("/api/v1/discountcode/create/zeelot")
	void purchaseZeelot(@Field("payment_profile_id") int paymentProfileId,
			@Field("table") String table,
			@Field("member_address_id") int memberAddressId,
			@Field("promotion_code") String promotion_code,
			@Field("signature") int signature, 
			@FieldMap Map<String,String> map, Callback<Message> onPurchase);

	/**
	 * product_id and payment_profile_id are boxed, so either can be null and is then omitted. The
	 * remaining fields are strings, omitted when null.
	 */
	@FormUrlEncoded
	@POST("/api/v1/discountcode/create/gift_card")
	void purchaseGiftCard(@Field("product_id") Long id,
			@Field("from_name") String from_name,
			@Field("to_fname") String to_fname,
			@Field("to_lname") String to_lname,
			@Field("to_email") String to_email,
			@Field("message") String message,
			@Field("dispatch_mode") String dispatchMode,
			@Field("dispatch_date") String dispatchDate,
			@Field("payment_profile_id") Integer payment_profile_id,
			@FieldMap Map<String,String> map, Callback<Message> onPurchaseComplete);

	@FormUrlEncoded
	@POST("/api/v1/discountcode/redeem")
	void promoCode(@Field("promotion_code") String promotionCode,
			@FieldMap Map<String,String> map, Callback<Message> onResult);

	@FormUrlEncoded
	@POST("/api/v1/member/promotion")
	void getPromotions(@FieldMap Map<String,String> map, Callback<Message> onResult);

	/**
	 * The map parameter is named cb but holds form fields; the Callback is the last parameter.
	 */
	@FormUrlEncoded
	@POST("/api/v1/appointment/cancel_fee/{id}")
	void cancellationFee(@Path("id") long id, @FieldMap Map<String,String> cb,
			Callback<Message> onResult);

	/**
	 * This map is also named cb, and only its entries are posted.
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/card/client_token")
	void getBrainTreeClientToken(@FieldMap Map<String,String> cb, Callback<Message> onResult);

	/**
	 * The three promotion calls below differ only in the path verb (opened, closed, viewed), and
	 * each puts the promotion id in the path.
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/promotion/opened/{id}")
	void openedPromo(@Path("id") long id, @FieldMap Map<String,String> map, Callback<Message> onResult);

	@FormUrlEncoded
	@POST("/api/v1/member/promotion/closed/{id}")
	void closedPromo(@Path("id") long id, @FieldMap Map<String,String> map, Callback<Message> onResult);

	@FormUrlEncoded
	@POST("/api/v1/member/promotion/viewed/{id}")
	void viewedPromo(@Path("id") long id, @FieldMap Map<String,String> map, Callback<Message> onResult);

	/**
	 * The String parameter named therapistId is sent under the form key client_id.
	 */
	@FormUrlEncoded
	@POST("/api/v1/booking/new/chair")
	void bookingNewChair(@Field("client_id") String therapistId, @FieldMap Map<String,String> map,
			Callback<Message> onResult);

	/**
	 * The email goes into the URL path rather than the body; Retrofit URL-encodes path values by
	 * default, so characters such as / or spaces are escaped instead of altering the path.
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/password_reset/{email}")
	void forgotPassword(@Path("email") String email, @FieldMap Map<String,String> map, Callback<Message> onChairOrderComplete);

	/**
	 * The confirmation code is a String, so a code such as 0042 keeps its leading zeros.
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/validate_mobile")
	void validateMobile(@Field("mobile_confirm_code") String code, @FieldMap Map<String,String> map,
			Callback<Message> onValidateMobileComplete);

	@FormUrlEncoded
	@POST("/api/v1/member/apply_for_beta")
	void applyForBeta(@FieldMap Map<String,String> map, Callback<Message> onApplyForBetaComplete);

	/**
	 * This method is the fourth caller of member/update and sends no named field, so the map
	 * carries everything that is posted.
	 */
	@FormUrlEncoded
	@POST("/api/v1/member/update")
	void acceptTerms(@FieldMap Map<String,String> map, Callback<Message> callback);

	/**
	 * No zip field is declared, so any zip must be supplied in the map.
	 */
	@FormUrlEncoded
	@POST("/api/v1/pricing/for_zip")
	void getPricingForZip(@FieldMap Map<String,String> map, Callback<Message> callback);

}
