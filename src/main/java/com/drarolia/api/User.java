/*
 * Holds the signed-in account as one process-wide instance that is built lazily from
 * SharedPreferences and then kept in memory. The whole object is saved as Gson JSON, and the id
 * and token are also written to their own keys, which override the JSON when it is loaded. API
 * responses refresh the fields through the loadFromJson methods, and each of those calls ends by
 * notifying the one registered listener. Booking defaults (card, order type, duration, gender)
 * live under separate preference keys outside the JSON. Logging out or clearing bumps an in-memory
 * epoch, blanks the data and saves the blank state.
 */
package com.drarolia.api;

import android.app.Fragment;
import android.content.SharedPreferences;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.drarolia.consumer.ZeelApplication;
import com.drarolia.consumer.ZeelotContractTypeTracker;
import com.drarolia.consumer.data.GenderPreference;
import com.drarolia.consumer.data.ZeelAddress;
import com.drarolia.consumer.data.ZeelBooking;
import com.drarolia.consumer.data.ZeelClient;
import com.drarolia.consumer.data.ZeelCreditCard;
import com.drarolia.consumer.data.ZeelInvitation;
import com.drarolia.consumer.data.ZeelOrderType;
import com.drarolia.consumer.data.ZeelPerson;
import com.drarolia.consumer.data.ZeelTherapist;
import com.drarolia.consumer.data.ZeelUser;
import com.drarolia.consumer.util.Installation;
import com.drarolia.preferences.Storage;
import com.drarolia.preferences.ZeelPreferences;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class User extends ZeelUser implements Serializable {
    public interface UserChangedListener {
        void onUserUpdated(User user);
    }

    public List<ZeelBooking> bookings = Lists.newArrayList();
    public List<ZeelCreditCard> cards = Lists.newArrayList();
    public List<ZeelAddress> addresses = Lists.newArrayList();
    public List<ZeelClient> clients = Lists.newArrayList();
    public List<ZeelPerson> persons = Lists.newArrayList();
    public ZeelInvitation invite;
    /**
     * Transient, so it is not saved to the JSON and starts at 0 again in a freshly loaded
     * instance; callers can compare getEpoch values to tell whether a logout or clear happened in
     * between.
     */
    private transient int epoch;
    public String sex;
    public String zip;
    public boolean currentTermsAcepted = false;

    public boolean step1done = false;
    public boolean step2done = false;
    public boolean failedToVerifyIdentityForEmailage = false;

    private String token;
    private transient UserChangedListener mListener;

    /**
     * The single shared instance; it is static, so Gson does not write it into the saved JSON.
     */
    private static User user;

    public static synchronized User getUser() {
        if (user == null) {
            try {
                // Loaded only on first access; after that the cached object is returned even if
                // the preferences change underneath it.
                user = loadFromDefaults();
            }
            catch (JsonSyntaxException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                // Corrupt saved JSON is reported to Crashlytics and replaced by an empty,
                // unauthenticated user instead of crashing the app.
                user = new User();
            }
        }
        return user;
    }

    private static User loadFromDefaults() {
        SharedPreferences prefs = User.preferences();
        int id = prefs.getInt("id", -1);
        // An id of 0 or below, including the -1 default when nothing was ever saved, means no
        // saved account, and the JSON is ignored.
        if (id > 0) {
            final String json = prefs.getString("json", "{}");
            User user = User.gson().fromJson(json, User.class);
            // The id and token come from their own keys and overwrite whatever the JSON held, so
            // updateToken's writes win over the token inside the JSON.
            user.id = id;
            user.token = prefs.getString("token", null);
            return user;
        } else {
            return new User();
        }
    }

    public void loadFromJson(Response json) {
        // A temporary token is taken only while not authenticated, and a top-level token on the
        // response replaces it afterwards.
        if (!isAuthenticated() && json.temp != null)
            this.token = json.temp.token;

        if (json.token != null)
            this.token = json.token;

        // Each list is replaced by the response's reference, not merged, so whatever the response
        // holds, null included, becomes the user's list.
        this.cards = json.cards;
        this.bookings = json.bookings;
        this.addresses = json.addresses;
        this.clients = json.clients;
        this.invite = json.invite;
        this.persons = json.persons;
        if (json.member != null) {
            this.sex = json.member.sex;
            this.zip = json.member.zip;
        }

        if (json.member != null) {
            this.currentTermsAcepted = json.member.current_terms_accepted == 1;
            this.copyFrom(json.member);
        }

        // Listeners hear about the change only after every field has been copied.
        if (mListener != null)
            mListener.onUserUpdated(this);
    }

    /**
     * Partial refresh: only collections whose element class is passed in types are replaced. For
     * example, passing ZeelBooking.class replaces bookings and leaves cards, addresses and the
     * rest untouched. Unlike the one-argument form, sex, zip and currentTermsAcepted are never
     * updated here.
     */
    public void loadFromJson(Response json, Class ... types) {
        if (!isAuthenticated() && json.temp != null)
            this.token = json.temp.token;

        if (json.token != null) {
            this.token = json.token;
        }
        if (isClassPresent(ZeelCreditCard.class, types)) {
            this.cards = json.cards;
        }

        if (isClassPresent(ZeelBooking.class, types)) {
            this.bookings = json.bookings;
        }

        if (isClassPresent(ZeelAddress.class, types)) {
            this.addresses = json.addresses;
        }
        if (isClassPresent(ZeelClient.class, types)) {
            this.clients = json.clients;
        }
        if (isClassPresent(ZeelInvitation.class, types)) {
            this.invite = json.invite;
        }
        if (isClassPresent(ZeelPerson.class, types)) {
            this.persons = json.persons;
        }
        if (json.member != null) {
            this.copyFrom(json.member);
        }
        if (mListener != null) {
            mListener.onUserUpdated(this);
        }
    }

    /**
     * Copies only the member fields; the token and lists are left alone and the listener is not
     * notified.
     */
    public void updateUserFromResponse(Response json) {
        if (json.member != null) {
            this.copyFrom(json.member);
        }
    }

    public boolean isClassPresent(Class clazz, Class... types) {
        for (Class c : types) {
            // Exact class equality, so a subclass of a listed type does not match.
            if (c.equals(clazz))
                return true;
        }
        return false;
    }

    public void loadBookingFromJson(Response json) {
        this.bookings = json.bookings;
        if (mListener != null)
            mListener.onUserUpdated(this);
    }

    /**
     * Writes only to preferences and leaves the in-memory token unchanged; a null or empty token
     * is ignored.
     */
    public void updateToken(String token) {
        if (!Strings.isNullOrEmpty(token))
            preferences().edit().putString("token", token).apply();
    }

    public void save() {
        // Transient fields (epoch, listener) are left out of the JSON; apply() writes
        // asynchronously.
        final String json = gson().toJson(this);
        preferences().edit().putInt("id", id).putString("token", token).putString("json", json).apply();
    }

    public ZeelCreditCard getDefaultCard() {
        // Lookup order is the stored card id, then the first card flagged default, then the first
        // card, then null. With stored id 5 and no card 5 in the list, the stored id is skipped
        // and the next rule is tried.
        int storedId = preferences().getInt("defaultCardId", -1);
        if (storedId > 0) {
            for (ZeelCreditCard card : cards) {
                if (card.id == storedId) {
                    return card;
                }
            }
        }

        for (ZeelCreditCard card : cards) {
            if (card.isDefault()) {
                return card;
            }
        }
        if (cards.size() > 0) {
            return cards.get(0);
        }
        return null;
    }

    public List<ZeelAddress> getAllAddresses() {
        List<ZeelAddress> list = Lists.newArrayList();
        list.addAll(addresses);

        for (ZeelClient client : getInHomeClients()) {
            // The ids here are the same two that getOnDemandClient matches.
            if (client.id != 8L && client.id != 21L) { // skip on-demand clients
                list.addAll(client.locations);
            }
        }

        return list;
    }

    public void setDefaultCard(ZeelCreditCard card) {
        // The card must be non-null; only its id is stored, so the choice survives a cards refresh
        // as long as a card with that id is still present.
        preferences().edit().putInt("defaultCardId", card.id).apply();
    }

    public ZeelOrderType getDefaultOrderType() {
        // The enum ordinal is stored, so reordering ZeelOrderType constants changes which type a
        // saved value maps to, and an out-of-range saved value throws on the array index.
        int index = preferences().getInt("defaultOrderType", ZeelOrderType.SINGLE.ordinal());
        return ZeelOrderType.values()[index];
    }

    public void setDefaultOrderType(ZeelOrderType orderType) {
        preferences().edit().putInt("defaultOrderType", orderType.ordinal()).apply();
    }

    public int getDefaultDuration() {
        // Defaults to 60 when the user never set a duration.
        return preferences().getInt("defaultDuration", 60);
    }

    public void setDefaultDuration(int duration) {
        preferences().edit().putInt("defaultDuration", duration).apply();
    }

    public GenderPreference getGenderPreference() {
        // Same ordinal storage as the order type; defaults to Both.
        int index = preferences().getInt("genderPreference", GenderPreference.Both.ordinal());
        return GenderPreference.values()[index];
    }

    public void setGenderPreference(GenderPreference genderPreference) {
        preferences().edit().putInt("genderPreference", genderPreference.ordinal()).apply();
    }

    /**
     * Returns a new list each call, so changes to it do not touch clients.
     */
    public List<ZeelClient> getChairClients() {
        List<ZeelClient> list = Lists.newArrayList();
        for (ZeelClient client : this.clients) {
            if (client.isChairClient()) {
                list.add(client);
            }
        }
        return list;
    }

    public List<ZeelClient> getInHomeClients() {
        List<ZeelClient> list = Lists.newArrayList();
        for (ZeelClient client : this.clients) {
            if (client.isInHomeClient()) {
                list.add(client);
            }
        }
        return list;
    }

    public ZeelClient getOnDemandClient() {
        for (ZeelClient client : this.clients) {
            // Returns the first client with id 21 or 8 in list order.
            if (client.id == 21L || client.id == 8L) {
                // Find the first on-demand client or instantiate a new one.
                return client;
            }
        }
        // The fallback client is not added to clients, so each call without a match builds a new
        // object.
        ZeelClient onDemandClient = new ZeelClient();
        onDemandClient.id = 8L;
        return onDemandClient;
    }

    public ZeelClient getClientWithId(long clientId) {
        for (ZeelClient client : this.clients) {
            if (client.id == clientId) {
                return client;
            }
        }
        return null;
    }

    private static SharedPreferences preferences() {
        return ZeelPreferences.getPrefs();
    }

    public boolean isAuthenticated() {
        // Both conditions are needed; a temporary token with no positive id still counts as signed
        // out.
        return token != null && id > 0;
    }

    /**
     * Builds a new Gson each call; the same Joda adapters are used for saving and loading, so the
     * date formats round-trip.
     */
    public static Gson gson() {
        return new GsonBuilder()
                .registerTypeAdapter(DateTime.class, new ApiBase.DateTimeTypeConverter())
                .registerTypeAdapter(LocalDate.class, new ApiBase.LocalDateTypeConverter())
                .create();
    }

    public String getToken() {
        return token;
    }

    public boolean isVerified() {
        return hasEmailAddress() && isMobileVerified() && isIdentityVerified();
    }

    public ZeelBooking getBooking(Fragment fragment) {
        // The fragment must have an arguments bundle; a missing "bookingId" reads as 0 and then
        // matches only a booking whose appointment_id is 0.
        final long bookingId = fragment.getArguments().getLong("bookingId");

        for (ZeelBooking b : this.bookings) {
            if (b.appointment_id == bookingId) {
                return b;
            }
        }
        return null;
    }

    public void setUserChangedListener(UserChangedListener listener) {
        mListener = listener;
    }

    public List<ZeelPerson> getFilteredOutPersons() {
        return getPeople(false, false);
    }

    /**
     * Each flag says whether that category is kept: passing false drops persons that are me or
     * guests, and passing true keeps them. getFilteredOutPersons passes false twice, so it returns
     * only persons who are neither.
     */
    public List<ZeelPerson> getPeople(boolean isMe, boolean isGuest) {
        List<ZeelPerson> people = Lists.newArrayList();
        for (ZeelPerson p : persons) {
            if (!isMe && p.isMe()) {
                continue;
            }
            if (!isGuest && p.isGuest()) {
                continue;
            }

            people.add(p);
        }
        return people;
    }

    public void logOut() {
        // The id is recorded before the data is blanked, because blanking does not reset the id;
        // getUser() is the same object when logOut is called on the shared instance.
        Storage.getInstance(ZeelApplication.getCurrentActivity()).putInt("last_logged_in_user", getUser().id);
        Storage.getInstance(ZeelApplication.getCurrentActivity()).putStr("go_to_rebook", null);
        epoch++;
        this.token = null;
        // An empty response with a blank member resets the member fields through copyFrom and
        // replaces the lists with the response's own values, and the listener is told about the
        // change.
        Response response = new Response();
        ZeelTherapist clearTherapist = new ZeelTherapist();
        response.member = clearTherapist;
        loadFromJson(response);
        // Saving persists the blanked state so the next cold start does not restore the old
        // session.
        save();
        ZeelotContractTypeTracker.setCurrentContractType(null);
        Storage.getInstance(ZeelApplication.getCurrentActivity()).putStr("membership_plan", "");
        Storage.getInstance(ZeelApplication.getCurrentActivity()).putStr("sf_contact_key_set", null);
    }

    public double getInviteGiveAmount() {
        if (invite != null) {
            return invite.give.prc;
        }
        // Fallback amounts shown when no invitation has been loaded: 20 to give, 10 to get.
        return 20;
    }

    public double getInviteGetAmount() {
        if (invite != null) {
            return invite.get.prc;
        }
        return 10;
    }

    public String getInviteCode() {
        if (invite != null) {
            return invite.code;
        }
        return null;
    }

    public Map<String, Object> getAnalyticsProperties() {
        // ImmutableMap.Builder rejects null values and duplicate keys, which is why each nullable
        // date and state_code is checked before it is put.
        ImmutableMap.Builder builder = ImmutableMap.builder();
        builder.put("User Previous Table Massages Completed Count", stats.getBookingCount());
        // Based on whether an email is present, not on isAuthenticated.
        builder.put("User Authenticated", !Strings.isNullOrEmpty(email));
        builder.put("User has Mobile Verified", isMobileVerified());
        builder.put("User has Identity Verified", isIdentityVerified());
        builder.put("User has Zeelot Subscription", isZeelotMember());
        builder.put("User Credit Cards Count", cards.size());
        builder.put("User Addresses Count", addresses.size());
        builder.put("User Clients Count", clients.size());
        builder.put("User Persons Count", persons.size());
        builder.put("User Entourage Count", 0);
        builder.put("User Table Credits", table_credit);
        builder.put("User Chair Credits", chair_credit);
        builder.put("User has ApplePay", false);
        LocalDate now = new LocalDate();
        if (stats.signupDate != null) {
            builder.put("User Days Since Signup", Days.daysBetween(stats.signupDate, now).getDays());
        }
        if (stats.verifiedDate != null && isIdentityVerified()) {
            builder.put("User Days Since Verification", Days.daysBetween(stats.verifiedDate, now).getDays());
        }
        // stats.appointment.blasting itself must be non-null; only its date fields are checked.
        if (stats.appointment.blasting.first_completed != null) {
            builder.put("User Days Since First Appointment", Days.daysBetween(stats.appointment.blasting.first_completed, now).getDays());
        }
        if (stats.appointment.blasting.last_completed != null) {

            builder.put("User Days Since Last Appointment", Days.daysBetween(stats.appointment.blasting.last_completed, now).getDays());
        }
        if (state_code != null) {
            builder.put("State", state_code);
        }
        // Uses DateTime for now here, while the entries above use LocalDate.
        builder.put("User Days Since Initial Launch On Device", Days.daysBetween(Installation.getInitialAppOpenDate(ZeelApplication.context()), new DateTime()).getDays());
        builder.put("App Opens", Installation.getAppOpenCount(ZeelApplication.context()));

        return builder.build();
    }


    public int getEpoch() {
        return epoch;
    }

    /**
     * Same reset as logOut, but the Storage keys for last user, rebook, membership plan and
     * contact key are left unchanged.
     */
    public void clearSavedUserData() {
        epoch++;
        this.token = null;
        Response response = new Response();
        ZeelTherapist clearTherapist = new ZeelTherapist();
        response.member = clearTherapist;
        loadFromJson(response);
        save();
        ZeelotContractTypeTracker.setCurrentContractType(null);
    }

    public String getCreditFormatted() {
        // A fractional credit is shown with two decimals and a whole credit without any. For
        // example, 12.5 gives "12.50" and 12.0 gives "12". String.format uses the default locale,
        // so the decimal separator can differ by device.
        if (credit - (int)credit != 0) {
            return String.format("%.2f", credit);
        } else {
            return ((int) credit) + "";
        }
    }
}
