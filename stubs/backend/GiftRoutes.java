// Stand-in for the app's backend: gift cards (the catalogue by state, county and location group from gifts.json, and purchases).
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * discountcode/gifts lists the states, each with its counties ("children"), each with the gift
 * categories of its location group priced for it. discountcode/create/gift_card keeps the gift
 * for the member, paid with one of the member's cards. partner/redeem turns a partner's card
 * (gifts.json partner_cards, matched by number and its value or PIN) into the member's credit, once.
 */
class GiftRoutes {
    /**
     * Serves the gift catalogue from the gifts data, priced with no tax or discount: credit is
     * always 0 and the total equals prc. A bought gift is only added to the member's gift_cards
     * list; the chosen card must exist but is not charged. A partner card that matches by number
     * and by its value or PIN adds its value to the member's credit, once per card number through
     * redeemedCodes.
     */
    final BackendServer s;
    final JsonObject gifts;

    GiftRoutes(BackendServer s) {
        this.s = s;
        gifts = BackendServer.data("gifts");
    }

    static void install(BackendServer s) {
        GiftRoutes g = new GiftRoutes(s);
        s.route("/api/v1/discountcode/gifts", g::list);
        s.route("/api/v1/discountcode/create/gift_card", g::create);
        s.route("/api/v1/partner/redeem", g::redeemPartner);
    }

    void list(BackendServer.Req r, JsonObject out) {
        JsonArray states = new JsonArray();
        for (JsonElement st : gifts.getAsJsonArray("states")) {
            JsonObject state = new JsonObject();
            state.add("id", st.getAsJsonObject().get("id"));
            state.add("name", st.getAsJsonObject().get("name"));
            JsonArray counties = new JsonArray();
            for (JsonElement c : st.getAsJsonObject().getAsJsonArray("children")) {
                String name = c.getAsJsonObject().get("name").getAsString();
                JsonObject county = new JsonObject();
                county.addProperty("name", name);
                county.add("categories", categories(c.getAsJsonObject().get("group").getAsString(), name));
                counties.add(county);
            }
            state.add("children", counties);
            states.add(state);
        }
        out.add("gifts", states);
    }

    /** The group's categories with each product's base, credit, total and price list. */
    JsonArray categories(String group, String location) {
        JsonArray out = new JsonArray();
        for (JsonElement c : gifts.getAsJsonObject("groups").getAsJsonArray(group)) {
            JsonObject cat = new JsonObject();
            cat.add("id", c.getAsJsonObject().get("id"));
            cat.add("name", c.getAsJsonObject().get("name"));
            JsonArray products = new JsonArray();
            for (JsonElement p : c.getAsJsonObject().getAsJsonArray("products")) {
                products.add(product(p.getAsJsonObject(), location));
            }
            cat.add("products", products);
            out.add(cat);
        }
        return out;
    }

    JsonObject product(JsonObject p, String location) {
        double prc = p.get("prc").getAsDouble();
        JsonObject base = price("Gift", prc);
        base.addProperty("description", p.get("description").getAsString().replace("{loc}", location));
        if (p.has("name")) base.addProperty("name", p.get("name").getAsString());
        base.addProperty("shipping_address_needed", p.has("ship") ? p.get("ship").getAsInt() : 0);
        JsonObject product = new JsonObject();
        product.add("id", p.get("id"));
        product.add("base", base);
        product.add("credit", price("Credit", 0));
        product.add("total", price("Total", prc));
        JsonArray list = new JsonArray();
        list.add(price(base.get("description").getAsString(), prc));
        JsonObject total = price("Total", prc);
        JsonObject classes = new JsonObject();
        classes.addProperty("highlight", true);
        total.add("classes", classes);
        list.add(total);
        product.add("list", list);
        return product;
    }

    static JsonObject price(String label, double prc) {
        JsonObject o = new JsonObject();
        o.addProperty("label", label);
        o.addProperty("prc", prc);
        o.addProperty("sym", "$");
        return o;
    }

    /** The product by id, from any group. */
    JsonObject findProduct(String id) {
        for (java.util.Map.Entry<String, JsonElement> g : gifts.getAsJsonObject("groups").entrySet()) {
            for (JsonElement c : g.getValue().getAsJsonArray()) {
                for (JsonElement p : c.getAsJsonObject().getAsJsonArray("products")) {
                    if (p.getAsJsonObject().get("id").getAsString().equals(id)) return p.getAsJsonObject();
                }
            }
        }
        return null;
    }

    void create(BackendServer.Req r, JsonObject out) {
        Member m = s.me(r);
        JsonObject p = r.has("product_id") ? findProduct(r.p("product_id")) : null;
        if (p == null) throw new BackendServer.ApiError("product_id", "Please choose a gift.");
        if (!r.has("to_email")) throw new BackendServer.ApiError("to_email", "Please enter the recipient's email.");
        if (!r.has("payment_profile_id") || m.lists.get("cards").stream().noneMatch(c -> c.get("id").getAsString().equals(r.p("payment_profile_id")))) {
            throw new BackendServer.ApiError("payment_profile_id", "Please add a credit card.");
        }
        JsonObject gift = new JsonObject();
        gift.addProperty("id", r.p("product_id"));
        for (String k : new String[] {"from_name", "to_fname", "to_lname", "to_email", "message", "dispatch_mode", "dispatch_date",
                "payment_profile_id", "shipping_address1", "shipping_address2", "shipping_address_zip"}) {
            if (r.has(k)) gift.addProperty(k, r.p(k));
        }
        gift.add("prc", p.get("prc"));
        m.lists.computeIfAbsent("gift_cards", k -> new java.util.ArrayList<>()).add(gift);
        out.add("gift_card", gift);
    }

    void redeemPartner(BackendServer.Req r, JsonObject out) {
        Member m = s.me(r);
        for (JsonElement e : gifts.getAsJsonArray("partner_cards")) {
            JsonObject c = e.getAsJsonObject();
            if (!c.get("partner_id").getAsString().equals(r.p("partner_id")) || !c.get("number").getAsString().equals(r.p("card_number"))) continue;
            boolean valueOk = r.has("card_value") && Double.parseDouble(r.p("card_value")) == c.get("value").getAsDouble();
            if (!valueOk && !c.get("pin").getAsString().equals(r.p("card_pin"))) break;
            if (!m.redeemedCodes.add("partner:" + r.p("card_number"))) throw new BackendServer.ApiError("card_number", "This card has already been redeemed.");
            m.credit += c.get("value").getAsDouble();
            return;
        }
        throw new BackendServer.ApiError("card_number", "We could not verify this card. Please check the number and its value or PIN.");
    }
}
