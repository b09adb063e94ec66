// Stand-in for the app's backend: chair massage events (a client's slots, booking a slot) and the older membership (pricing, purchase), from chairzeelot.json.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A chair client (an employer) has locations with one price item and events at them; a member
 * enrolled with the client (its "clients" section) sees the event's slots, ids
 * client_booking_id * 100 + n, and books a free one. Membership prices are the contract's first
 * month plus the table chosen; month-to-month ships no table.
 */
public final class ChairZeelotRoutes {
    /**
     * Installed routes serve a chair client's event slots, chair bookings and their pricing, and
     * the membership's pricing and purchase, all from the chairzeelot data and the member's own
     * lists. A slot id is derived as client_booking_id * 100 + the slot's index, so slot 1203 is
     * index 3 of event 12, and bookSlot finds the event again by dividing the id by 100. Booked
     * slots are held only in this instance's taken map, so a fresh install starts with every slot
     * free. A membership table with a credit is left out of the total, and purchase adds that
     * credit to the member's credit.
     */
    private static final DateTimeFormatter LONG = DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.US);
    private static final DateTimeFormatter SHORT = DateTimeFormatter.ofPattern("EEE M/d", Locale.US);

    private final BackendServer s;
    private final JsonObject data = BackendServer.data("chairzeelot");
    /** Slot id to the member who booked it. */
    private final Map<Integer, Integer> taken = new HashMap<>();

    private ChairZeelotRoutes(BackendServer s) {
        this.s = s;
    }

    /** Installed before BookingRoutes: booking/pricing answers chair bookings here and hands the rest on. */
    static void install(BackendServer s) {
        ChairZeelotRoutes c = new ChairZeelotRoutes(s);
        s.route("/api/v1/services", c::slots);
        s.route("/api/v1/booking/new/chair", c::newChairBooking);
        s.route("/api/v1/booking/pricing", (r, out) -> {
            if ("chair".equals(r.p("booking[category]"))) c.chairPricing(r, out);
            else OlderBookingRoutes.pricing(s, r, out);
        });
        s.route("/api/v1/appointment/create", c::bookSlot);
        s.route("/api/v1/membership/pricing", c::membershipPricing);
        s.route("/api/v1/discountcode/create/zeelot", c::purchase);
    }

    /** The employer enrols the member: its client (locations and items) and its coming events join the member's sections. */
    public static void enrol(Member m, int clientId) {
        JsonObject client = client(BackendServer.data("chairzeelot"), String.valueOf(clientId)).deepCopy();
        for (JsonElement e : client.remove("events").getAsJsonArray()) {
            JsonObject ev = e.getAsJsonObject();
            JsonObject event = new JsonObject();
            event.addProperty("client_id", clientId);
            for (String key : new String[] {"location_id", "title", "client_booking_id"}) event.add(key, ev.get(key));
            JsonObject time = new JsonObject();
            time.addProperty("scheduled", LocalDate.now().plusDays(ev.get("days_ahead").getAsInt())
                    .atTime(ev.get("start").getAsInt(), 0).atZone(ZoneId.systemDefault()).toOffsetDateTime().toString());
            event.add("time", time);
            m.lists.get("chairevents").add(event);
        }
        m.lists.get("clients").add(client);
    }

    private static JsonObject client(JsonObject data, String id) {
        JsonObject c = BackendServer.byId(data.getAsJsonArray("chair_clients"), id);
        if (c == null) throw new BackendServer.ApiError("client_id", "This client was not found.");
        return c;
    }

    /** The client's own data, for a member enrolled with it. */
    private JsonObject enrolled(Member m, String clientId) {
        for (JsonObject c : m.lists.get("clients")) {
            if (c.get("id").getAsString().equals(clientId)) return client(data, clientId);
        }
        throw new BackendServer.ApiError("client_id", "You are not registered for this client's chair massage.");
    }

    /** services: the dates of the client's events (at location_id, the one client_booking_id if sent) with their slots; booked ones blocked. */
    void slots(BackendServer.Req r, JsonObject out) {
        JsonArray dates = new JsonArray();
        for (JsonElement e : enrolled(s.me(r), r.p("client_id")).getAsJsonArray("events")) {
            JsonObject ev = e.getAsJsonObject();
            if (r.has("location_id") && !r.p("location_id").equals(ev.get("location_id").getAsString())) continue;
            if (r.has("client_booking_id") && !r.p("client_booking_id").equals(ev.get("client_booking_id").getAsString())) continue;
            LocalDate day = LocalDate.now().plusDays(ev.get("days_ahead").getAsInt());
            int minutes = ev.get("minutes").getAsInt();
            JsonArray times = new JsonArray();
            LocalTime t = LocalTime.of(ev.get("start").getAsInt(), 0);
            for (int n = 0; t.isBefore(LocalTime.of(ev.get("end").getAsInt(), 0)); n++, t = t.plusMinutes(minutes)) {
                int id = ev.get("client_booking_id").getAsInt() * 100 + n;
                JsonObject slot = new JsonObject();
                slot.addProperty("id", id);
                slot.addProperty("start", day.atTime(t).atZone(ZoneId.systemDefault()).toOffsetDateTime().toString());
                slot.addProperty("end", day.atTime(t.plusMinutes(minutes)).atZone(ZoneId.systemDefault()).toOffsetDateTime().toString());
                slot.addProperty("blocked", taken.containsKey(id));
                times.add(slot);
            }
            JsonObject date = new JsonObject();
            date.addProperty("date", day.toString());
            date.addProperty("date_formatted", day.format(LONG));
            date.addProperty("date_formated_short", day.format(SHORT));
            date.add("times", times);
            dates.add(date);
        }
        out.add("dates", dates);
    }

    /** booking/new/chair: a booking at the client's first location for its chair item, which booking/pricing then prices. */
    void newChairBooking(BackendServer.Req r, JsonObject out) {
        JsonObject client = enrolled(s.me(r), r.p("client_id"));
        JsonObject location = client.getAsJsonArray("locations").get(0).getAsJsonObject();
        JsonObject booking = new JsonObject();
        booking.addProperty("category", "chair");
        booking.add("client", idOf(client));
        booking.add("location", idOf(location));
        JsonObject appointment = new JsonObject();
        appointment.add("service", idOf(location.getAsJsonArray("items").get(0).getAsJsonObject()));
        JsonArray appointments = new JsonArray();
        appointments.add(appointment);
        booking.add("appointments", appointments);
        out.add("booking", booking);
    }

    private static JsonObject idOf(JsonObject o) {
        JsonObject id = new JsonObject();
        id.add("id", o.get("id"));
        return id;
    }

    /** The location's item at the client, or an error. */
    private JsonObject item(Member m, String clientId, String locationId, String itemId) {
        JsonObject location = BackendServer.byId(enrolled(m, clientId).getAsJsonArray("locations"), locationId);
        JsonObject item = location == null ? null : BackendServer.byId(location.getAsJsonArray("items"), itemId);
        if (item == null) throw new BackendServer.ApiError("item_id", "This massage is not offered at this location.");
        return item;
    }

    /** booking/pricing for a chair booking: the item's price and tax. */
    void chairPricing(BackendServer.Req r, JsonObject out) {
        JsonObject item = item(s.me(r), r.p("booking[client][id]"), r.p("booking[location][id]"), r.p("booking[appointments][0][service][id]"));
        double prc = item.get("consumer_price").getAsDouble();
        JsonObject base = BookingRoutes.price(prc);
        base.add("label", item.get("name"));
        JsonObject tax = BookingRoutes.price(Math.round(prc * BookingRoutes.booking.get("tax_rate").getAsDouble() * 100) / 100.0);
        tax.addProperty("label", "Tax");
        out.add("pricing", pricing(base, tax));
    }

    /** A pricing section: its rows and their total. */
    private static JsonObject pricing(JsonObject... rows) {
        JsonObject pricing = new JsonObject();
        JsonArray list = new JsonArray();
        double sum = 0;
        for (JsonObject row : rows) {
            list.add(row);
            boolean credit = row.has("classes") && row.getAsJsonObject("classes").get("credit").getAsBoolean();
            if (!credit) sum += row.get("prc").getAsDouble();
        }
        JsonObject total = BookingRoutes.price(Math.round(sum * 100) / 100.0);
        total.addProperty("label", "Total");
        list.add(total);
        pricing.add("list", list);
        pricing.add("total", total);
        return pricing;
    }

    /** appointment/create for a chair slot (time_id): a free slot of the client's event at location_id, paid by card when the item costs. */
    void bookSlot(BackendServer.Req r, JsonObject out) {
        Member m = s.me(r);
        if (!r.has("time_id")) throw new BackendServer.ApiError("time_id", "Please choose a time.");
        int slot = Integer.parseInt(r.p("time_id"));
        JsonObject event = null;
        String clientId = null;
        for (JsonObject c : m.lists.get("clients")) {
            for (JsonElement e : client(data, c.get("id").getAsString()).getAsJsonArray("events")) {
                if (e.getAsJsonObject().get("client_booking_id").getAsInt() == slot / 100) {
                    event = e.getAsJsonObject();
                    clientId = c.get("id").getAsString();
                }
            }
        }
        if (event == null || !event.get("location_id").getAsString().equals(r.p("location_id"))) {
            throw new BackendServer.ApiError("time_id", "This time is not offered at this location.");
        }
        JsonObject item = item(m, clientId, r.p("location_id"), r.p("item_id"));
        if (taken.containsKey(slot)) throw new BackendServer.ApiError("time_id", "This time was just booked. Please choose another.");
        if (item.get("consumer_price").getAsDouble() > 0 && BackendServer.byId(m.lists.get("cards"), r.p("member_payment_profiles_id")) == null) {
            throw new BackendServer.ApiError("member_payment_profiles_id", "Please choose a credit card.");
        }
        taken.put(slot, m.id);
        out.addProperty("appointment_id", slot);
    }

    /** The contract (category_2; none is the 12-month one) and table rows, in a served zip. */
    private JsonObject[] membershipRows(String zip, String category, String table) {
        if (zip == null || !BookingRoutes.booking.getAsJsonObject("zips").has(zip.trim())) {
            throw new BackendServer.ApiError("zip", "Membership is unavailable in " + zip + ".");
        }
        JsonObject zeelot = data.getAsJsonObject("zeelot");
        JsonObject contract = zeelot.getAsJsonObject("contracts").getAsJsonObject(category == null ? "standard" : category);
        JsonObject choice = table == null ? null : zeelot.getAsJsonObject("tables").getAsJsonObject(table);
        if (contract == null) throw new BackendServer.ApiError("category_2", "Please choose a membership type.");
        if (choice == null) throw new BackendServer.ApiError("table", "Please choose a massage table option.");
        JsonObject fee = BookingRoutes.price(contract.get("price").getAsDouble());
        fee.add("label", contract.get("label"));
        if ("month_to_month".equals(category)) return new JsonObject[] {fee};
        JsonObject row = BookingRoutes.price(choice.has("credit") ? choice.get("credit").getAsDouble() : choice.get("price").getAsDouble());
        row.add("label", choice.get("label"));
        if (choice.has("credit")) {
            JsonObject classes = new JsonObject();
            classes.addProperty("credit", true);
            row.add("classes", classes);
        }
        return new JsonObject[] {fee, row};
    }

    void membershipPricing(BackendServer.Req r, JsonObject out) {
        out.add("pricing", pricing(membershipRows(r.p("zip"), r.p("category_2"), r.p("table"))));
    }

    /** discountcode/create/zeelot: the signed terms, an address in a served zip and a card on the account pay the first month. */
    void purchase(BackendServer.Req r, JsonObject out) {
        Member m = s.me(r);
        if (m.plan != null) throw new BackendServer.ApiError("membership", "You are already a member.");
        if (!"1".equals(r.p("signature"))) throw new BackendServer.ApiError("signature", "Please accept the membership terms.");
        JsonObject address = null;
        for (JsonObject a : m.lists.get("addresses")) {
            if (a.get("id").getAsString().equals(r.p("member_address_id"))) address = a;
        }
        if (address == null) throw new BackendServer.ApiError("member_address_id", "Please choose an address.");
        JsonObject[] rows = membershipRows(address.get("zip").getAsString(), r.p("category_2"), r.p("table"));
        JsonObject card = BackendServer.byId(m.lists.get("cards"), r.p("payment_profile_id"));
        if (card == null) throw new BackendServer.ApiError("payment_profile_id", "Please choose a credit card.");
        if (card.has("expired") && card.get("expired").getAsBoolean()) throw new BackendServer.ApiError("payment_profile_id", "This card has expired.");
        for (JsonObject row : rows) {
            if (row.has("classes")) m.credit += row.get("prc").getAsDouble();
        }
        m.join(data.getAsJsonObject("zeelot").getAsJsonObject("plans").get(r.has("category_2") ? r.p("category_2") : "standard").getAsString());
        out.addProperty("plan_name", m.plan);
    }
}
