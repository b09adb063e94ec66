// Stand-in for the app's backend: one member (or temporary user) as the server keeps it in memory.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The public non-transient fields are the "member" section the app reads (ZeelTherapist/ZeelUser);
 * a member without an email is a temporary user. The lists hold the member's own _data sections.
 */
public class Member {
    public int id;
    public String fname, lname, email, mobile, zip, sex, state_code, personal_notes;
    public double credit, table_credit, chair_credit;
    public int identity_verified, mobile_confirm, current_terms_accepted;

    public transient String password, plan, inviteCode, sfContactId;
    /** When the plan was bought: its monthly charges fall on that day of the month. */
    public transient LocalDate planSince;
    /** The SMS code last sent to the mobile number, and the date of birth (yyyy-MM-dd) given at sign-up. */
    public transient String mobileCode, birthdate;
    public final transient Set<String> redeemedCodes = new HashSet<>();
    public final transient Map<String, List<JsonObject>> lists = new LinkedHashMap<>();
    /** Feature flags set for this member alone, over the catalogue's (a flag rolled out to some members). */
    public final transient Map<String, Boolean> features = new LinkedHashMap<>();
    /** Asked to be told when an invite-only area lets them in (member/apply_for_beta). */
    public transient boolean betaRequested;

    Member(int id) {
        this.id = id;
        for (String section : new String[] {"persons", "bookings", "addresses", "cards", "clients", "entourage", "chairevents"}) {
            lists.put(section, new ArrayList<>());
        }
    }

    /** The "member" section: the fields above plus zeelot (has a plan) and the completed-booking stats. */
    JsonObject json(Gson gson) {
        JsonObject o = gson.toJsonTree(this).getAsJsonObject();
        o.addProperty("zeelot", plan != null);
        if (planSince != null) o.addProperty("next_expected_zeelot_charge_date", planSince.plusMonths(Period.between(planSince, LocalDate.now()).toTotalMonths() + 1).toString());
        int completed = 0;
        for (JsonObject booking : lists.get("bookings")) {
            JsonElement status = booking.get("status");
            if (status != null && status.isJsonObject() && status.getAsJsonObject().has("completed")
                    && status.getAsJsonObject().get("completed").getAsBoolean()) {
                completed++;
            }
        }
        JsonObject blasting = new JsonObject();
        blasting.addProperty("count", completed);
        JsonObject appointment = new JsonObject();
        appointment.add("blasting", blasting);
        JsonObject stats = new JsonObject();
        stats.add("appointment", appointment);
        o.add("stats", stats);
        return o;
    }

    /** Buys the plan (the first charge is today). */
    void join(String plan) {
        this.plan = plan;
        planSince = LocalDate.now();
    }

    /** The member's referral code: made once from the first name and id (ZEEL and the id until named). */
    String inviteCode() {
        String letters = fname == null ? "" : fname.replaceAll("[^A-Za-z]", "").toUpperCase();
        if (inviteCode == null && !letters.isEmpty()) inviteCode = letters.substring(0, Math.min(6, letters.length())) + id;
        return inviteCode != null ? inviteCode : "ZEEL" + id;
    }
}
