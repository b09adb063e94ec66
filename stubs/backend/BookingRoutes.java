// Stand-in for the app's backend: the booking endpoints (service area, prices, people), from booking.json and the member's state.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** booking.json holds the zips served (city, stretch, prices by minutes), the suspended zips and the therapists. */
class BookingRoutes {
    static JsonObject booking;

    static void install(BackendServer s) {
        booking = BackendServer.data("booking");
        s.route("/api/v1/pricing/for_zip", (r, out) -> out.add("pricing_preview", preview(r.p("zip"))));
        s.route("/api/v1/locations/available_text", (r, out) -> out.addProperty("text", availableText()));
        s.route("/api/v1/member/persons/create", (r, out) -> savePerson(s, r, out, null));
        s.route("/api/v1/member/persons/(\\d+)/update", (r, out) -> savePerson(s, r, out, person(s.me(r), r.path[0])));
        s.route("/api/v1/member/persons/(\\d+)/delete", (r, out) -> {
            List<JsonObject> persons = s.me(r).lists.get("persons");
            persons.remove(person(s.me(r), r.path[0]));
            out.add("persons", persons(s, s.me(r)));
        });
        // the address calls answer with the member's addresses, where the app finds the new one
        s.route("/api/v1/member/addresses/(\\d+)/update", (r, out) -> saveAddress(s, r, address(s.me(r), r.path[0]), out));
        s.route("/api/v1/member/addresses/(\\d+)/delete", (r, out) -> {
            s.me(r).lists.get("addresses").remove(address(s.me(r), r.path[0]));
            out.add("addresses", s.gson.toJsonTree(s.me(r).lists.get("addresses")));
        });
        s.route("/api/v1/locations/parking", (r, out) -> {
            JsonObject parking = new JsonObject();
            parking.addProperty("info_required", booking.getAsJsonArray("parking_info_required").contains(new JsonPrimitive(String.valueOf(r.p("zip")))));
            out.add("parking", parking);
        });
        s.route("/api/v1/booking/times/condensed", (r, out) -> times(s, r, out));
        s.route("/api/v1/booking/availabilities/all", (r, out) -> out.add("providers", rebookable(s, r)));
    }

    /**
     * booking/create: the member's address and card, coming slots and offered lengths; a card that can't cover the total left after the member's credit fails the pre-authorisation.
     * The booking is an open request for the slots asked: request_time's range, or with rebooking_flow the request_times, kept with the therapist chosen.
     */
    static void create(BackendServer s, BackendServer.Req r) {
        Member m = s.me(r);
        JsonObject address = address(m, r.p("booking[location][id]"));
        JsonObject area = area(s, r);
        JsonObject hours = area.getAsJsonObject("hours");
        boolean rebooking = r.has("booking[rebooking_flow]");
        List<Long> slots = new ArrayList<>();
        for (int i = 0; rebooking && r.has("booking[request_times][" + i + "][start]"); i++) slots.add(slot(r.p("booking[request_times][" + i + "][start]")));
        long first = slot(r.p("booking[request_time][start]"));
        for (long id = first; !rebooking && id >= 0 && id <= Math.max(first, slot(r.p("booking[request_time][end]"))); id++) slots.add(id);
        if (slots.isEmpty() || slots.stream().anyMatch(id -> id / 48 <= LocalDate.now().toEpochDay() || id % 48 < hours.get("open").getAsInt() * 2)) {
            throw new BackendServer.ApiError("request_time", "Please choose a time.");
        }
        JsonObject card = null;
        for (JsonObject c : m.lists.get("cards")) {
            if (c.get("id").getAsString().equals(r.p("booking[card_id]"))) card = c;
        }
        if (card == null) throw new BackendServer.ApiError("card_id", "Please choose a card.");
        // joining with the booking (sign_up_zeelot): a plan is chosen and the massage is at the member rate
        String plan = "1".equals(r.p("sign_up_zeelot")) ? r.p("booking[chosen_plan]") : null;
        if (plan != null && (m.plan != null || !plan.matches("month_to_month|has_table_zeelot"))) throw new BackendServer.ApiError("chosen_plan", m.plan != null ? "You are already a member." : "Please choose a membership plan.");
        JsonObject pricing = priced(r, area, plan != null ? booking.get("member_rate").getAsDouble() : 1.0, "", slots.get(0) % 48 >= hours.get("late_night").getAsInt() * 2);
        double full = pricing.getAsJsonObject("total").get("prc").getAsDouble();
        if (m.credit > 0) credit(pricing, m.credit);
        JsonObject total = pricing.getAsJsonObject("total");
        if (card.get("expired").getAsBoolean() || card.has("balance") && card.get("balance").getAsDouble() < total.get("prc").getAsDouble()) {
            throw new BackendServer.ApiError("credit_card_full_authorization_failed", "Your card was declined for " + total.get("text").getAsString() + ". Please choose another card.");
        }
        // the credit used is spent
        m.credit = Math.round((m.credit - (full - total.get("prc").getAsDouble())) * 100) / 100.0;
        List<JsonObject> bookings = m.lists.get("bookings");
        int id = m.id * 1000 + bookings.size() + 1;
        JsonObject b = new JsonObject();
        b.addProperty("appointment_id", id);
        b.addProperty("uid", "B" + id);
        b.addProperty("category", r.p("booking[category]"));
        b.addProperty("single", r.has("booking[single]"));
        b.addProperty("couples", r.has("booking[couples]"));
        JsonObject status = new JsonObject();
        status.addProperty("available", true);
        status.addProperty("submitted", true);
        status.addProperty("request", true);
        status.addProperty("rebooking_flow", rebooking);
        status.addProperty("specific_therapist_requested", rebooking);
        b.add("status", status);
        b.add("location", address.deepCopy());
        // the slots in the zip's time zone
        ZoneId zone = ZoneId.of(area.get("zone").getAsString());
        JsonObject time = new JsonObject();
        time.addProperty("zone", zone.getId());
        b.add("time", time);
        JsonArray requested = new JsonArray();
        for (long slotId : slots) {
            JsonObject t = new JsonObject();
            t.addProperty("id", slotId);
            t.addProperty("start", LocalDate.ofEpochDay(slotId / 48).atTime((int) (slotId % 48) / 2, (int) (slotId % 2) * 30).atZone(zone).toOffsetDateTime().toString());
            requested.add(t);
        }
        b.add("requested", requested);
        b.add("pricing", pricing);
        JsonArray appointments = new JsonArray();
        for (int i = 0; r.has("booking[appointments][" + i + "][length]"); i++) {
            String key = "booking[appointments][" + i + "]";
            JsonObject a = new JsonObject();
            a.addProperty("id", id * 10 + i);
            a.addProperty("length", Integer.parseInt(r.p(key + "[length]")));
            JsonObject service = new JsonObject();
            service.addProperty("id", Integer.parseInt(r.p(key + "[service][id]")));
            service.add("name", s.catalogue.getAsJsonObject("services").get(r.p(key + "[service][id]")));
            a.add("service", service);
            JsonObject t = rebooking ? BackendServer.byId(booking.getAsJsonArray("therapists"), r.p(key + "[therapist][id]")) : null;
            if (t != null) a.add("requested_therapist", therapist(t));
            a.addProperty("therapist_gender_requested", r.p(key + "[therapist_gender_requested]"));
            a.addProperty("notes", r.p(key + "[notes]"));
            appointments.add(a);
        }
        b.add("appointments", appointments);
        b.add("card", card.get("id"));
        b.addProperty("request_start", slots.get(0));
        b.addProperty("request_end", slots.get(slots.size() - 1));
        if (plan != null) {
            b.addProperty("chosen_plan", plan);
            m.join(plan);
        }
        bookings.add(b);
    }

    /**
     * The therapists of the member's bookings, last booked first, each with its instant-book slots: the
     * therapist's instant_hours on the next 3 days where the longest massage fits the zip's hours.
     */
    static JsonArray rebookable(BackendServer s, BackendServer.Req r) {
        JsonObject hours = area(s, r).getAsJsonObject("hours");
        int longest = 0;
        for (int i = 0; r.has("booking[appointments][" + i + "][length]"); i++) longest = Math.max(longest, Integer.parseInt(r.p("booking[appointments][" + i + "][length]")));
        Map<String, Long> last = new java.util.HashMap<>();
        for (JsonObject b : s.me(r).lists.get("bookings")) {
            for (JsonElement a : b.getAsJsonArray("appointments")) {
                if (a.getAsJsonObject().has("therapist")) last.merge(a.getAsJsonObject().getAsJsonObject("therapist").get("id").getAsString(), b.get("request_start").getAsLong(), Math::max);
            }
        }
        List<JsonObject> providers = new java.util.ArrayList<>();
        for (JsonElement e : booking.getAsJsonArray("therapists")) {
            JsonObject t = e.getAsJsonObject();
            Long slot = last.get(t.get("id").getAsString());
            if (slot == null) continue;
            JsonObject p = therapist(t);
            p.add("services", t.get("services"));
            p.addProperty("last_booked_dt", LocalDate.ofEpochDay(slot / 48).atTime((int) (slot % 48) / 2, (int) (slot % 2) * 30) + ":00+0000");
            JsonArray slots = new JsonArray();
            for (int d = 1; d <= 3; d++) {
                LocalDate day = LocalDate.now().plusDays(d);
                for (JsonElement h : t.getAsJsonArray("instant_hours")) {
                    if (h.getAsInt() < hours.get("open").getAsInt() || h.getAsInt() * 60 + longest > hours.get("close").getAsInt() * 60) continue;
                    JsonObject a = new JsonObject();
                    a.addProperty("id", day.toEpochDay() * 48 + h.getAsInt() * 2);
                    a.addProperty("start_local", String.format("%s %02d:00:00", day, h.getAsInt()));
                    slots.add(a);
                }
            }
            p.add("availabilities", slots);
            providers.add(p);
        }
        providers.sort((a, b) -> Long.compare(last.get(b.get("id").getAsString()), last.get(a.get("id").getAsString())));
        return s.gson.toJsonTree(providers).getAsJsonArray();
    }

    /** A therapist of booking.json as the app reads one. */
    static JsonObject therapist(JsonObject t) {
        JsonObject p = new JsonObject();
        for (String key : new String[] {"id", "fname", "lname", "rating"}) p.add(key, t.get(key));
        p.addProperty("sex", t.get("sex").getAsString().substring(0, 1));
        return p;
    }

    /** A slot id sent, -1 when none. */
    static long slot(String id) {
        return id != null && id.matches("\\d+") ? Long.parseLong(id) : -1;
    }

    static final int LATE_NIGHT = 12;

    /** locations/available_text: the cities of the zips served. */
    static String availableText() {
        java.util.Set<String> cities = new java.util.LinkedHashSet<>();
        for (String zip : booking.getAsJsonObject("zips").keySet()) {
            JsonObject area = booking.getAsJsonObject("zips").getAsJsonObject(zip);
            cities.add(area.get("city").getAsString() + ", " + area.get("state").getAsString());
        }
        return "Available in " + String.join("; ", cities) + ".";
    }

    /** The order's zip: its saved address, or the zip sent; it must be served. */
    static JsonObject area(BackendServer s, BackendServer.Req r) {
        String zip = r.has("booking[location][id]") ? address(s.me(r), r.p("booking[location][id]")).get("zip").getAsString() : r.p("booking[location][zip]");
        JsonObject area = booking.getAsJsonObject("zips").getAsJsonObject(String.valueOf(zip).trim());
        if (area == null) throw new BackendServer.ApiError("zip", "We don't serve zip " + zip + " yet.");
        return area;
    }

    /** Slot ids count half hours from the epoch; starts from "open" to "close" (hours), late-night from "late_night". */
    static void times(BackendServer s, BackendServer.Req r, JsonObject out) {
        JsonObject hours = area(s, r).getAsJsonObject("hours");
        int longest = 0;
        for (int i = 0; r.has("booking[appointments][" + i + "][length]"); i++) longest = Math.max(longest, Integer.parseInt(r.p("booking[appointments][" + i + "][length]")));
        JsonArray dates = new JsonArray();
        LocalDate today = LocalDate.now();
        for (int d = 1; d <= 7; d++) {
            LocalDate day = today.plusDays(d);
            JsonObject date = new JsonObject();
            date.add("day", s.gson.toJsonTree(new int[] {day.getYear(), day.getMonthValue(), day.getDayOfMonth()}));
            JsonArray times = new JsonArray();
            for (int half = hours.get("open").getAsInt() * 2; half * 30 + longest <= hours.get("close").getAsInt() * 60; half++) {
                JsonObject t = new JsonObject();
                t.addProperty("id", day.toEpochDay() * 48 + half);
                t.add("start", s.gson.toJsonTree(new int[] {half / 2, half % 2 * 30}));
                t.add("end", s.gson.toJsonTree(new int[] {(half + 1) / 2, (half + 1) % 2 * 30}));
                t.add("price_modification_ids", s.gson.toJsonTree(half >= hours.get("late_night").getAsInt() * 2 ? new int[] {LATE_NIGHT} : new int[0]));
                times.add(t);
            }
            date.add("times", times);
            dates.add(date);
        }
        out.add("dates", dates);
        JsonArray mods = new JsonArray();
        mods.add(lateNightFee(hours));
        out.add("price_modifications", mods);
    }

    static JsonObject lateNightFee(JsonObject hours) {
        JsonObject mod = new JsonObject();
        mod.addProperty("id", LATE_NIGHT);
        JsonObject p = price(hours.get("late_night_fee").getAsDouble());
        p.addProperty("label", "Late-night fee");
        p.addProperty("footnote_title", "Late-night fee");
        p.addProperty("footnote", "Appointments starting after " + (hours.get("late_night").getAsInt() - 12) + "pm add " + p.get("text").getAsString() + ".");
        mod.add("pricing", p);
        return mod;
    }

    /** Pay-as-you-go and member prices of the order: each appointment's length at the zip's price, a late-night start's fee, tax. */
    static void pricing(BackendServer s, BackendServer.Req r, JsonObject out) {
        JsonObject area = area(s, r);
        String start = r.has("booking[request_time][start]") ? r.p("booking[request_time][start]") : r.p("booking[request_times][0][start]");
        boolean late = start != null && Long.parseLong(start) % 48 >= area.getAsJsonObject("hours").get("late_night").getAsInt() * 2;
        out.add("pricing", priced(r, area, 1.0, "Pay As You Go", late));
        JsonObject member = priced(r, area, booking.get("member_rate").getAsDouble(), "Member", late);
        member.add("monthly_charge", booking.getAsJsonObject("monthly_charge").get("member"));
        out.add("membership_pricing", member);
        JsonObject plus = priced(r, area, booking.get("member_rate").getAsDouble(), "Member Plus", late);
        plus.add("monthly_charge", booking.getAsJsonObject("monthly_charge").get("member_plus"));
        out.add("annual_membership_plan", plus);
        out.add("items", new JsonArray());
        if (r.member != null && r.member.credit > 0) {
            for (String key : new String[] {"pricing", "membership_pricing", "annual_membership_plan"}) credit(out.getAsJsonObject(key), r.member.credit);
        }
    }

    /** The member's credit (promo codes, gift cards) comes off the total, as a credit row before it. */
    static void credit(JsonObject pricing, double credit) {
        JsonObject total = pricing.getAsJsonObject("total");
        JsonObject row = price(Math.min(credit, total.get("prc").getAsDouble()));
        row.addProperty("label", "Credit Applied");
        JsonObject classes = new JsonObject();
        classes.addProperty("credit", true);
        row.add("classes", classes);
        JsonArray list = pricing.getAsJsonArray("list");
        list.set(list.size() - 1, row);
        JsonObject left = price(Math.round((total.get("prc").getAsDouble() - row.get("prc").getAsDouble()) * 100) / 100.0);
        left.addProperty("label", "Total");
        pricing.add("total", left);
        list.add(left);
    }

    static JsonObject priced(BackendServer.Req r, JsonObject area, double rate, String title, boolean late) {
        JsonObject pricing = new JsonObject();
        JsonArray list = new JsonArray();
        pricing.add("list", list);
        double sum = 0;
        for (int i = 0; r.has("booking[appointments][" + i + "][length]"); i++) {
            JsonElement prc = area.getAsJsonObject("prices").get(r.p("booking[appointments][" + i + "][length]"));
            if (prc == null) throw new BackendServer.ApiError("length", "That length is not offered here.");
            JsonObject base = price(Math.round(prc.getAsDouble() * rate * 100) / 100.0);
            base.addProperty("label", r.p("booking[appointments][" + i + "][length]") + " min massage");
            pricing.add("base" + i, base);
            list.add(base);
            sum += base.get("prc").getAsDouble();
        }
        if (late) {
            JsonObject fee = lateNightFee(area.getAsJsonObject("hours")).getAsJsonObject("pricing");
            list.add(fee);
            sum += fee.get("prc").getAsDouble();
        }
        JsonObject tax = price(Math.round(sum * booking.get("tax_rate").getAsDouble() * 100) / 100.0);
        tax.addProperty("label", "Tax");
        pricing.add("tax", tax);
        list.add(tax);
        // the gratuity the prices include (the older review screen shows its percentage)
        JsonObject tip = price(Math.round(sum * booking.get("tip_rate").getAsDouble() * 100) / 100.0);
        tip.addProperty("per", booking.get("tip_rate").getAsDouble() * 100);
        pricing.add("tip", tip);
        JsonObject total = price(Math.round((sum + tax.get("prc").getAsDouble()) * 100) / 100.0);
        total.addProperty("label", "Total");
        pricing.add("total", total);
        list.add(total);
        JsonObject card = new JsonObject();
        card.addProperty("title", title);
        pricing.add("price_card", card);
        return pricing;
    }

    static JsonObject address(Member m, String id) {
        return mine(m, "addresses", id, "address");
    }

    /** The entry of the member's list with the id, or an error naming what it is. */
    static JsonObject mine(Member m, String list, String id, String what) {
        JsonObject o = BackendServer.byId(m.lists.get(list), id);
        if (o == null) throw new BackendServer.ApiError("id", "That " + what + " is not on your account.");
        return o;
    }

    /** addresses create and update: a served zip is required; the fields sent replace the address's. */
    static void saveAddress(BackendServer s, BackendServer.Req r, JsonObject a, JsonObject out) {
        Member m = s.me(r);
        if (!r.has("address1")) throw new BackendServer.ApiError("address1", "Please enter a street address.");
        JsonObject area = booking.getAsJsonObject("zips").getAsJsonObject(String.valueOf(r.p("zip")).trim());
        if (area == null) throw new BackendServer.ApiError("zip", "We don't serve zip " + r.p("zip") + " yet.");
        if (a == null) a = added(m, "addresses");
        for (String key : new String[] {"name", "address1", "address2", "zip", "floor", "table_count", "parking", "notes", "place_id", "address_category_id"}) {
            if (r.params.containsKey(key)) a.addProperty(key, r.p(key));
        }
        a.addProperty("city", area.get("city").getAsString());
        a.addProperty("state", area.get("state").getAsString());
        JsonArray pets = new JsonArray();
        for (Map.Entry<String, String> p : r.params.entrySet()) {
            if (p.getKey().startsWith("pets[")) {
                JsonObject pet = new JsonObject();
                pet.addProperty("id", Integer.parseInt(p.getValue()));
                pets.add(pet);
            }
        }
        a.add("pets", pets);
        out.add("addresses", s.gson.toJsonTree(m.lists.get("addresses")));
    }

    /** A served zip's standard prices (and stretch where offered); a suspended zip is an error with its notice. */
    static JsonObject preview(String zip) {
        zip = zip == null ? "" : zip.trim();
        JsonObject suspended = booking.getAsJsonObject("suspended");
        if (suspended.has(zip)) {
            JsonObject notice = suspended.getAsJsonObject(zip);
            BackendServer.ApiError e = new BackendServer.ApiError("location_suspended", notice.get("description").getAsString());
            e.extended = new JsonObject();
            e.extended.add("location_suspended", notice);
            throw e;
        }
        JsonObject pricing = new JsonObject();
        JsonObject area = booking.getAsJsonObject("zips").getAsJsonObject(zip);
        if (area != null) {
            JsonObject standard = new JsonObject();
            for (Map.Entry<String, JsonElement> p : area.getAsJsonObject("prices").entrySet()) {
                standard.add(p.getKey(), price(p.getValue().getAsDouble()));
            }
            pricing.add("standard", standard);
            if (area.get("stretch").getAsBoolean()) pricing.add("standard_stretch", standard);
        }
        JsonObject preview = new JsonObject();
        preview.addProperty("zip", zip);
        preview.add("pricing", pricing);
        return preview;
    }

    static JsonObject price(double prc) {
        JsonObject o = new JsonObject();
        o.addProperty("prc", prc);
        o.addProperty("sym", "$");
        o.addProperty("text", String.format("$%.2f", prc));
        return o;
    }

    /** A new entry at the end of the member's list, its id the next after the list's (from member id * 100). */
    static JsonObject added(Member m, String list) {
        int id = m.id * 100;
        for (JsonObject other : m.lists.get(list)) id = Math.max(id, other.get("id").getAsInt());
        JsonObject o = new JsonObject();
        o.addProperty("id", id + 1);
        m.lists.get(list).add(o);
        return o;
    }

    static JsonObject person(Member m, String id) {
        return mine(m, "persons", id, "person");
    }

    /** persons create and update: the fields sent replace the person's; the answer is the member's people. */
    static void savePerson(BackendServer s, BackendServer.Req r, JsonObject out, JsonObject p) {
        Member m = s.me(r);
        if (!r.has("fname")) throw new BackendServer.ApiError("fname", "Please enter a first name.");
        if (p == null) p = added(m, "persons");
        for (String key : new String[] {"nickname", "fname", "lname", "mobile", "relationship", "gender", "personal_notes"}) {
            if (r.params.containsKey(key)) p.addProperty(key, r.p(key));
        }
        out.add("persons", persons(s, m));
    }

    /** The persons section: the member (id -1) and a guest (id -2) first, then the people added. */
    static JsonArray persons(BackendServer s, Member m) {
        JsonArray all = new JsonArray();
        JsonObject me = new JsonObject();
        me.addProperty("id", -1);
        me.addProperty("fname", m.fname);
        me.addProperty("lname", m.lname);
        me.addProperty("gender", m.sex);
        all.add(me);
        JsonObject guest = new JsonObject();
        guest.addProperty("id", -2);
        guest.addProperty("nickname", "Guest");
        guest.addProperty("fname", "Guest");
        all.add(guest);
        for (JsonObject p : m.lists.get("persons")) all.add(p);
        return all;
    }
}
