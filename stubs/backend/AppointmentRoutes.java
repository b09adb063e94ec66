// Stand-in for the app's backend: the appointment endpoints (a booking and its alternate bids, booking a bid, widening a request, the cancellation fee, cancel, review, Twilio proxy numbers).
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Locale;

/**
 * Bookings are the JSON objects in the member's "bookings" list (as booking/create keeps them).
 * A booking's "alternate_bids" are the times therapists proposed for an open request:
 * [{"therapist": {...}, "dates": [{"day": "yyyy-MM-dd", "times": [{"id", "time": "4:30pm"}]}]}].
 * Cancellation tiers are in appointments.json: the first is for requests, the others apply from
 * minutes_before the start (the last, without minutes_before, to any time left).
 */
final class AppointmentRoutes {
    private static final DateTimeFormatter TIME = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .appendPattern("h:mma").toFormatter(Locale.US);

    private final BackendServer s;
    private final JsonObject data;

    private AppointmentRoutes(BackendServer s) {
        this.s = s;
        data = BackendServer.data("appointments");
    }

    static void install(BackendServer s) {
        AppointmentRoutes a = new AppointmentRoutes(s);
        s.route("/api/v1/member/bookings/(\\d+)", a::booking);
        s.route("/api/v1/member/bookalternatebid", a::bookAlternateBid);
        s.route("/api/v1/appointment/blasting_specific_to_blasting/(\\d+)", a::expandToAll);
        s.route("/api/v1/appointment/cancel_fee/(\\d+)/?", a::cancelFee);
        s.route("/api/v1/appointment/cancel/(\\d+)/?", a::cancel);
        s.route("/api/v1/appointment/review/(\\d+)", a::review);
        s.route("/api/v1/appointment/(\\d+)/twilio/proxy_numbers", a::proxyNumbers);
    }

    /** member/bookings/{id}: the booking, and with include_alternate_bids the open request's bids. */
    void booking(BackendServer.Req r, JsonObject out) {
        JsonObject b = find(r);
        out.add("booking", b);
        if ("1".equals(r.p("include_alternate_bids"))) {
            boolean open = status(b, "available") && !status(b, "canceled");
            out.add("alternate_bids", open && b.has("alternate_bids") ? b.get("alternate_bids") : new JsonArray());
        }
    }

    /** bookalternatebid: the proposed time (address_time_id) becomes the appointment with its therapist. */
    void bookAlternateBid(BackendServer.Req r, JsonObject out) {
        String timeId = r.p("address_time_id");
        for (JsonObject b : s.me(r).lists.get("bookings")) {
            if (!b.has("alternate_bids") || !status(b, "available")) continue;
            for (JsonElement bid : b.getAsJsonArray("alternate_bids")) {
                JsonObject therapist = bid.getAsJsonObject().getAsJsonObject("therapist");
                if (r.has("provider_id") && !r.p("provider_id").equals(therapist.get("id").getAsString())) continue;
                for (JsonElement day : bid.getAsJsonObject().getAsJsonArray("dates")) {
                    for (JsonElement time : day.getAsJsonObject().getAsJsonArray("times")) {
                        if (!time.getAsJsonObject().get("id").getAsString().equals(timeId)) continue;
                        OffsetDateTime start = LocalDate.parse(day.getAsJsonObject().get("day").getAsString())
                                .atTime(LocalTime.parse(time.getAsJsonObject().get("time").getAsString(), TIME))
                                .atZone(zone(b)).toOffsetDateTime();
                        for (JsonElement appt : b.getAsJsonArray("appointments")) {
                            appt.getAsJsonObject().add("therapist", therapist.deepCopy());
                            appt.getAsJsonObject().addProperty("scheduled", start.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
                        }
                        JsonObject st = b.getAsJsonObject("status");
                        st.addProperty("available", false);
                        st.addProperty("request", false);
                        st.addProperty("appointment", true);
                        st.addProperty("taken", true);
                        b.remove("alternate_bids");
                        out.add("booking", b);
                        return;
                    }
                }
            }
        }
        throw new BackendServer.ApiError("address_time_id", "This time is no longer available.");
    }

    /** blasting_specific_to_blasting/{id}: an open request for one therapist goes to all therapists. */
    void expandToAll(BackendServer.Req r, JsonObject out) {
        JsonObject b = find(r);
        if (!status(b, "available") || status(b, "canceled")) {
            throw new BackendServer.ApiError("appointment", "This request can no longer be changed.");
        }
        for (JsonElement appt : b.getAsJsonArray("appointments")) appt.getAsJsonObject().remove("requested_therapist");
        JsonObject st = b.getAsJsonObject("status");
        st.addProperty("specific_therapist_requested", false);
        st.addProperty("rebooking_flow", false);
        b.addProperty("blasting", 1);
    }

    /** appointment/cancel_fee/{id}: the policy tiers and the fee of the tier the time left falls in. */
    void cancelFee(BackendServer.Req r, JsonObject out) {
        JsonObject b = find(r);
        JsonArray policies = new JsonArray();
        for (JsonElement p : data.getAsJsonArray("cancellation_policies")) {
            JsonObject policy = new JsonObject();
            for (String key : new String[] {"description", "price", "footnote"}) {
                if (p.getAsJsonObject().has(key)) policy.add(key, p.getAsJsonObject().get(key));
            }
            policies.add(policy);
        }
        JsonObject tier = tier(b);
        JsonObject cancelable = new JsonObject();
        cancelable.addProperty("fee", fee(b, tier));
        cancelable.addProperty("full", tier != null && tier.has("full"));
        cancelable.addProperty("client_credit_covers_all", false);
        out.add("cancelable", cancelable);
        out.add("policies", policies);
    }

    /** appointment/cancel/{id}: cancels the booking, charging the price sent. */
    void cancel(BackendServer.Req r, JsonObject out) {
        JsonObject b = find(r);
        if (status(b, "canceled") || status(b, "completed")) {
            throw new BackendServer.ApiError("appointment", "This appointment can no longer be canceled.");
        }
        double price = r.has("price") ? Double.parseDouble(r.p("price")) : 0;
        JsonObject st = b.getAsJsonObject("status");
        st.addProperty("canceled", true);
        st.addProperty("available", false);
        st.addProperty("charged", price > 0);
        b.addProperty("cancellation_fee", price);
    }

    /** appointment/review/{id} (an appointment's id): the rating, comment and problems, and the provider's level. */
    void review(BackendServer.Req r, JsonObject out) {
        Member m = s.me(r);
        JsonObject b = null, appt = null;
        for (JsonObject booking : m.lists.get("bookings")) {
            for (JsonElement a : booking.getAsJsonArray("appointments")) {
                if (a.getAsJsonObject().get("id").getAsString().equals(r.path[0])) {
                    b = booking;
                    appt = a.getAsJsonObject();
                }
            }
        }
        if (appt == null) throw new BackendServer.ApiError("appointment", "Appointment not found.");
        if (!status(b, "completed")) throw new BackendServer.ApiError("appointment", "Only completed appointments can be reviewed.");
        JsonObject review = new JsonObject();
        review.addProperty("rating", Integer.parseInt(r.p("ratings[1]")));
        review.addProperty("text", r.p("text"));
        JsonArray problems = new JsonArray();
        for (int i = 5; i <= 7; i++) if ("1".equals(r.p("ratings[" + i + "]"))) problems.add(i);
        review.add("problems", problems);
        appt.add("therapist_review", review);
        appt.addProperty("therapist_rated", true);
        b.getAsJsonObject("status").addProperty("customer_rated", true);
        if ("ADD".equals(r.p("provider_action")) && r.has("provider_id")) {
            m.lists.get("entourage").removeIf(e -> e.getAsJsonObject("provider").get("id").getAsString().equals(r.p("provider_id")));
            JsonObject entry = BookingRoutes.added(m, "entourage");
            entry.add("provider", appt.get("therapist"));
            entry.addProperty("level", r.p("provider_level"));
            entry.addProperty("rank", m.lists.get("entourage").size());
        }
    }

    /** appointment/{id}/twilio/proxy_numbers: the member's proxy number for texting the appointment's provider. */
    void proxyNumbers(BackendServer.Req r, JsonObject out) {
        JsonObject appt = null;
        for (JsonObject booking : s.me(r).lists.get("bookings")) {
            for (JsonElement a : booking.getAsJsonArray("appointments")) {
                if (a.getAsJsonObject().get("id").getAsString().equals(r.path[0])) appt = a.getAsJsonObject();
            }
        }
        if (appt == null || !appt.has("therapist")) {
            throw new BackendServer.ApiError("appointment", "You can message your provider once your appointment is confirmed.");
        }
        if (!appt.has("proxy_identifier")) {
            appt.addProperty("proxy_identifier", data.get("proxy_number_prefix").getAsString()
                    + String.format("%04d", appt.get("id").getAsLong() % 10000));
        }
        JsonObject member = new JsonObject();
        member.add("proxy_identifier", appt.get("proxy_identifier"));
        member.addProperty("participant_sid", "KP" + Long.toHexString(appt.get("id").getAsLong() * 7919 + s.me(r).id));
        JsonObject participants = new JsonObject();
        participants.add("member", member);
        out.add("participants", participants);
    }

    /** The tier that applies: the request tier for an open request, else the first the time left reaches. */
    JsonObject tier(JsonObject b) {
        JsonArray tiers = data.getAsJsonArray("cancellation_policies");
        if (!status(b, "appointment")) return tiers.get(0).getAsJsonObject();
        OffsetDateTime start = OffsetDateTime.parse(b.getAsJsonArray("appointments").get(0).getAsJsonObject().get("scheduled").getAsString());
        long left = Duration.between(OffsetDateTime.now(), start).toMinutes();
        for (int i = 1; i < tiers.size(); i++) {
            JsonObject t = tiers.get(i).getAsJsonObject();
            if (!t.has("minutes_before") || left >= t.get("minutes_before").getAsLong()) return t;
        }
        return null;
    }

    static double fee(JsonObject b, JsonObject tier) {
        if (tier == null) return 0;
        if (tier.has("full")) return b.getAsJsonObject("pricing").getAsJsonObject("total").get("prc").getAsDouble();
        return tier.has("fee") ? tier.get("fee").getAsDouble() : 0;
    }

    JsonObject find(BackendServer.Req r) {
        for (JsonObject b : s.me(r).lists.get("bookings")) {
            if (b.get("appointment_id").getAsString().equals(r.path[0])) return b;
        }
        throw new BackendServer.ApiError("appointment", "Appointment not found.");
    }

    static boolean status(JsonObject b, String flag) {
        JsonObject st = b.getAsJsonObject("status");
        return st != null && st.has(flag) && st.get(flag).getAsBoolean();
    }

    static ZoneId zone(JsonObject b) {
        return b.has("time") ? ZoneId.of(b.getAsJsonObject("time").get("zone").getAsString()) : ZoneId.of("UTC");
    }
}
