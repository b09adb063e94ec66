// Stand-in for the app's backend: the My Therapists endpoints (entourage, levels, priority ranking, availability, chat) from the member's state.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The member's "entourage" list holds {id, level, rank, provider {id, fname, lname}}; Priority members come first, in rank order. */
class AccountScreensRoutes {
    static void install(BackendServer s) {
        s.route("/api/v1/member/entourage", (r, out) -> out.add("entourage", s.gson.toJsonTree(s.me(r).lists.get("entourage"))));
        s.route("/api/v1/member/entourage/rank_prioritized_therapists", (r, out) -> rank(s.me(r), r.has("ids[]") ? r.p("ids[]").split(",") : new String[0]));
        s.route("/api/v1/member/provider_favorite/(\\d+)/add", (r, out) -> {
            String level = String.valueOf(r.p("level"));
            if (!level.matches("priority|standard|blocked")) throw new BackendServer.ApiError("level", "Unknown level " + level + ".");
            for (JsonObject e : s.me(r).lists.get("entourage")) {
                if (e.getAsJsonObject("provider").get("id").getAsString().equals(r.path[0])) {
                    e.addProperty("level", level);
                    return;
                }
            }
            throw new BackendServer.ApiError("id", "That therapist is not among yours.");
        });
        s.route("/api/v1/provider/availability/get/(\\d+)", (r, out) -> out.add("availabilities", availability(r.path[0])));
        // chats are kept per member and therapist (the entourage member's sender), oldest first
        Map<String, List<JsonObject>> chats = new HashMap<>();
        s.route("/api/v1/member/chat/history", (r, out) -> {
            JsonObject chat = new JsonObject();
            chat.add("history", s.gson.toJsonTree(chats.getOrDefault(s.me(r).id + "/" + r.p("sender"), new ArrayList<>())));
            out.add("chat", chat);
        });
        s.route("/api/v1/member/chat/send", (r, out) -> {
            if (!r.has("message")) throw new BackendServer.ApiError("message", "Please enter a message.");
            List<JsonObject> chat = chats.computeIfAbsent(s.me(r).id + "/" + r.p("sender"), k -> new ArrayList<>());
            JsonObject message = new JsonObject();
            message.addProperty("id", chat.size() + 1);
            message.addProperty("text", r.p("message"));
            message.addProperty("time", Instant.now().toString());
            message.addProperty("outbound", true);
            JsonObject recipient = new JsonObject();
            recipient.addProperty("therapist", true);
            message.add("recipient", recipient);
            chat.add(message);
        });
    }

    /** A therapist of booking.json is free 10am-12pm and 2pm-4pm on each of the next three days. */
    static JsonArray availability(String providerId) {
        boolean known = false;
        for (JsonElement t : BookingRoutes.booking.getAsJsonArray("therapists")) known |= t.getAsJsonObject().get("id").getAsString().equals(providerId);
        if (!known) throw new BackendServer.ApiError("id", "That therapist was not found.");
        JsonArray slots = new JsonArray();
        LocalDate today = LocalDate.now();
        for (int day = 1; day <= 3; day++) {
            for (int hour : new int[] {10, 14}) {
                JsonObject slot = new JsonObject();
                slot.addProperty("id", slots.size() + 1);
                slot.addProperty("start", today.plusDays(day).atTime(hour, 0).atZone(ZoneId.systemDefault()).toOffsetDateTime().toString());
                slot.addProperty("end", today.plusDays(day).atTime(hour + 2, 0).atZone(ZoneId.systemDefault()).toOffsetDateTime().toString());
                slots.add(slot);
            }
        }
        return slots;
    }

    /** The ids given (the app's Priority group, sent beside the level changes, which may come after) are ranked 1, 2, 3 in that order, ahead of the rest. */
    static void rank(Member m, String[] ids) {
        List<JsonObject> all = m.lists.get("entourage");
        List<JsonObject> ranked = new ArrayList<>();
        for (String id : ids) {
            for (JsonObject e : all) {
                if (e.get("id").getAsString().equals(id)) {
                    e.addProperty("rank", ranked.size() + 1);
                    ranked.add(e);
                }
            }
        }
        all.removeAll(ranked);
        all.addAll(0, ranked);
    }
}
