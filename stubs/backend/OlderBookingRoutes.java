// Stand-in for the app's backend: the older booking screen's calls (times for a zip, parking, booking a named therapist, the booking logs, the membership offer's features, the invite list), from booking.json, membership.json and the member's state.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

/**
 * Installed before BookingRoutes: services/get adds the zip's parking rule, and with _lookup_zip
 * the coming days' start times (ids as BookingRoutes counts them: half hours from the epoch);
 * booking/create keeps the therapist (outside the rebooking flow, where it is the one requested) and
 * parking notes sent on the booking BookingRoutes makes.
 */
final class OlderBookingRoutes {
    private static final DateTimeFormatter SHORT = DateTimeFormatter.ofPattern("EEE M/d", Locale.US);
    private static final DateTimeFormatter LONG = DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.US);

    static JsonObject plans;

    static void install(BackendServer s) {
        plans = BackendServer.data("membership").getAsJsonObject("plans");
        s.route("/api/v1/services/get", (r, out) -> {
            out.add("pricing_preview", BookingRoutes.preview(r.p("zip")));
            String zip = String.valueOf(r.p("zip")).trim();
            JsonObject parking = new JsonObject();
            parking.addProperty("info_required", BookingRoutes.booking.getAsJsonArray("parking_info_required").contains(new JsonPrimitive(zip)));
            out.add("parking", parking);
            if (r.has("_lookup_zip")) times(zip, r.member, out);
        });
        s.route("/api/v1/booking/create", (r, out) -> {
            BookingRoutes.create(s, r);
            List<JsonObject> bookings = s.me(r).lists.get("bookings");
            JsonObject booking = bookings.get(bookings.size() - 1);
            if (r.has("booking[location][parking]")) booking.getAsJsonObject("location").addProperty("parking", r.p("booking[location][parking]"));
            JsonArray appointments = booking.getAsJsonArray("appointments");
            for (int i = 0; i < appointments.size(); i++) {
                String therapist = r.p("booking[appointments][" + i + "][therapist][id]");
                if (therapist == null || r.has("booking[rebooking_flow]")) continue;
                JsonObject t = new JsonObject();
                t.addProperty("id", Integer.parseInt(therapist));
                appointments.get(i).getAsJsonObject().add("therapist", t);
            }
        });
        // an invite-only zip's visitors ask to be let in
        s.route("/api/v1/member/apply_for_beta", (r, out) -> s.me(r).betaRequested = true);
        // the logs answer nothing but need the member
        s.route("/api/v1/member/log/pressed_book", (r, out) -> s.me(r));
        s.route("/api/v1/booking/log", (r, out) -> s.me(r));
    }

    /** booking/pricing of a massage (ChairZeelotRoutes hands it on): membership_pricing is at the Member rate, so its dialogs list the Member plan's features. */
    static void pricing(BackendServer s, BackendServer.Req r, JsonObject out) {
        BookingRoutes.pricing(s, r, out);
        JsonObject plan = plans.getAsJsonObject("month_to_month");
        JsonObject member = out.getAsJsonObject("membership_pricing");
        member.add("signup_list", plan.get("features_short"));
        JsonArray helpers = new JsonArray();
        for (JsonElement f : plan.getAsJsonArray("features")) {
            JsonObject item = new JsonObject();
            item.add("label", f.getAsJsonObject().get("title"));
            item.add("text", f.getAsJsonObject().get("description"));
            helpers.add(item);
        }
        member.add("helper_list", helpers);
    }

    /** The next seven days' starts from "open" to an hour before "close", those the member has booked blocked; an unserved zip has none and says so in available_clients. */
    static void times(String zip, Member m, JsonObject out) {
        JsonObject area = BookingRoutes.booking.getAsJsonObject("zips").getAsJsonObject(zip);
        JsonObject clients = new JsonObject();
        clients.addProperty("zeel", area != null);
        clients.addProperty("zeelot", area != null);
        clients.addProperty("zeel_beta", BookingRoutes.booking.getAsJsonArray("invite_only").contains(new JsonPrimitive(zip)));
        out.add("available_clients", clients);
        ZoneId zone = ZoneId.systemDefault();
        JsonObject time = new JsonObject();
        time.addProperty("zone", zone.getId());
        out.add("time", time);
        JsonArray dates = new JsonArray();
        for (int d = 1; area != null && d <= 7; d++) {
            LocalDate day = LocalDate.now().plusDays(d);
            JsonObject date = new JsonObject();
            date.addProperty("date", day.toString());
            date.addProperty("date_formated_short", day.format(SHORT));
            date.addProperty("date_formatted", day.format(LONG));
            JsonArray times = new JsonArray();
            JsonObject hours = area.getAsJsonObject("hours");
            for (int half = hours.get("open").getAsInt() * 2; half < (hours.get("close").getAsInt() - 1) * 2; half++) {
                JsonObject t = new JsonObject();
                t.addProperty("id", day.toEpochDay() * 48 + half);
                t.addProperty("start", day.atStartOfDay(zone).plusMinutes(half * 30L).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
                t.addProperty("end", day.atStartOfDay(zone).plusMinutes(half * 30L + 30).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
                boolean booked = false;
                for (JsonObject b : m == null ? List.<JsonObject>of() : m.lists.get("bookings")) {
                    booked |= b.has("request_start") && b.get("request_start").getAsLong() == day.toEpochDay() * 48 + half;
                }
                t.addProperty("blocked", booked);
                times.add(t);
            }
            date.add("times", times);
            dates.add(date);
        }
        out.add("dates", dates);
    }
}
