// Stand-in for the app's backend: membership plans for the zips of membership.json, purchase and upgrade, payment profiles (cards and gift cards) and the gift card issuer lookup (pricing/for_zip and addresses are BookingRoutes' and StoreRoutes').
package stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.YearMonth;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A card is saved only from a nonce the Braintree stand-in issued ("stub-nonce-LAST4-MMYY"), or
 * from a gift card number and PIN listed in membership.json; a membership is bought with one of
 * the member's saved cards and addresses.
 */
class MembershipRoutes {
    private static final Pattern NONCE = Pattern.compile("stub-nonce-(\\d{4}|none)-(\\d{2})(\\d{2}|\\d{4})");

    private final BackendServer s;
    private final JsonObject data;
    private int nextId = 501;

    private MembershipRoutes(BackendServer s) {
        this.s = s;
        data = BackendServer.data("membership");
    }

    static void install(BackendServer s) {
        MembershipRoutes m = new MembershipRoutes(s);
        s.route("/api/v1/membership/availability", m::availability);
        s.route("/api/v1/membership/contract", m::contract);
        s.route("/api/v1/membership/checkout_summary", m::checkoutSummary);
        s.route("/api/v1/membership/create", m::create);
        s.route("/api/v1/membership/upgrade", m::upgrade);
        // A real Braintree client token is generated by the Braintree gateway for each request,
        // but this stub returns a fixed string built from the member's id and never contacts the
        // gateway.
        s.route("/api/v1/member/card/client_token", (r, out) -> out.addProperty("client_token", "stub-client-token-" + s.me(r).id));
        s.route("/api/v1/paymentprofile/create", m::createProfile);
        s.route("/api/v1/paymentprofile/update/(\\d+)", m::updateProfile);
        s.route("/api/v1/paymentprofile/delete/(\\d+)", (r, out) -> s.me(r).lists.get("cards").remove(m.find(s.me(r), "cards", r.path[0], "card")));
        s.route("/api/v1/card/get_issuer", m::issuer);
    }

    /** The zip sent, else the member's, else the one the server locates the caller in. */
    private String zipOf(BackendServer.Req r) {
        if (r.has("zip")) return r.p("zip").trim();
        if (r.member != null && r.member.zip != null) return r.member.zip;
        return data.get("default_zip").getAsString();
    }

    private boolean served(String zip) {
        return data.getAsJsonArray("zips").contains(new com.google.gson.JsonPrimitive(zip));
    }

    private JsonObject plan(String id) {
        JsonObject plans = data.getAsJsonObject("plans");
        if (id == null || !plans.has(id)) throw new BackendServer.ApiError("plan_id", "Please choose a membership plan.");
        return plans.getAsJsonObject(id);
    }

    void availability(BackendServer.Req r, JsonObject out) {
        String zip = zipOf(r);
        if (!served(zip)) throw new BackendServer.ApiError("zip", "Membership is unavailable in " + zip + ".");
        out.addProperty("zip", zip);
        out.add("plans", data.get("plans"));
    }

    void contract(BackendServer.Req r, JsonObject out) {
        JsonObject plan = plan(r.p("plan_id"));
        out.addProperty("terms", data.get("contract").getAsString().replace("{title}", plan.get("title").getAsString())
                .replace("{price}", plan.get("item_price").getAsString()));
    }

    /** The lines of the first charge: the plan, the member's credit applied, today's charge and the monthly charge. */
    void checkoutSummary(BackendServer.Req r, JsonObject out) {
        Member m = s.me(r);
        JsonObject plan = plan(r.p("plan_id"));
        double price = plan.get("item_price").getAsDouble();
        double credit = Math.min(m.credit, price);
        JsonObject summary = new JsonObject();
        summary.add("0", BackendServer.row("item", plan.get("title").getAsString() + " (monthly)", price));
        int i = 1;
        if (credit > 0) summary.add(String.valueOf(i++), BackendServer.row("credit", "Credit Applied", -credit));
        summary.add(String.valueOf(i++), BackendServer.row("total_charge", "Today's Charge", price - credit));
        summary.add(String.valueOf(i), BackendServer.row("total_subscription", "Monthly Charge", price));
        out.add("summary", summary);
    }

    void create(BackendServer.Req r, JsonObject out) {
        Member m = s.me(r);
        if (m.plan != null) throw new BackendServer.ApiError("membership", "You are already a member.");
        JsonObject plan = plan(r.p("chosen_plan"));
        charge(m, r, plan);
        m.join(r.p("chosen_plan"));
        out.addProperty("plan_name", m.plan);
    }

    void upgrade(BackendServer.Req r, JsonObject out) {
        Member m = s.me(r);
        if (!"month_to_month".equals(m.plan)) throw new BackendServer.ApiError("membership", "Only Member plans can be upgraded.");
        charge(m, r, plan("has_table_zeelot"));
        m.join("has_table_zeelot");
        out.addProperty("plan_name", m.plan);
    }

    /** Checks the signed agreement, card and addresses, then takes the member's credit before the card. */
    private void charge(Member m, BackendServer.Req r, JsonObject plan) {
        if (!"1".equals(r.p("signature"))) throw new BackendServer.ApiError("signature", "Please accept the Member Agreement.");
        JsonObject card = find(m, "cards", r.p("payment_profile_id"), "card");
        if (card.get("expired").getAsBoolean()) throw new BackendServer.ApiError("payment_profile_id", "This card has expired.");
        JsonObject address = find(m, "addresses", r.p("member_address_id"), "address");
        if (!served(address.get("zip").getAsString())) {
            throw new BackendServer.ApiError("member_address_id", "Membership is unavailable at this address.");
        }
        if (r.has("shipping_address_id")) {
            String id = r.p("shipping_address_id");
            if (BackendServer.byId(m.lists.get("shipping_addresses"), id) == null) find(m, "addresses", id, "shipping address");
        }
        m.credit -= Math.min(m.credit, plan.get("item_price").getAsDouble());
    }

    /** A card from a stand-in nonce, or a gift card: a listed number and PIN, or a prepaid Visa's nonce and value. */
    void createProfile(BackendServer.Req r, JsonObject out) {
        Member m = s.me(r);
        JsonObject card = new JsonObject();
        card.addProperty("id", nextId++);
        card.addProperty("profile_name", r.has("profile_name") ? r.p("profile_name").trim() : "Card");
        card.addProperty("editable", 1);
        if (r.has("card_number")) {
            String number = r.p("card_number").replaceAll("\\D", "");
            JsonObject issuer = issuerOf(number);
            card.addProperty("card_type", issuer.get("card_type").getAsString());
            card.addProperty("last_four", number.substring(number.length() - 4));
            if (r.has("payment_method_nonce")) {
                nonce(card, r.p("payment_method_nonce"));
                if (!r.has("card_value") || !r.p("card_value").matches("\\d+") || Integer.parseInt(r.p("card_value")) == 0) {
                    throw new BackendServer.ApiError("card_value", "Please enter the card's value.");
                }
                card.addProperty("balance", Integer.parseInt(r.p("card_value")));
            } else {
                JsonObject gift = null;
                for (JsonElement g : data.getAsJsonArray("gift_cards")) {
                    if (g.getAsJsonObject().get("number").getAsString().equals(number)) gift = g.getAsJsonObject();
                }
                if (gift == null || !gift.get("pin").getAsString().equals(r.p("card_pin"))) {
                    throw new BackendServer.ApiError("card_pin", "The card number or PIN is incorrect.");
                }
                card.add("balance", gift.get("balance"));
                card.addProperty("expiration_month", 12);
                card.addProperty("expiration_year", 2099);
                card.addProperty("expired", false);
            }
        } else {
            nonce(card, r.p("payment_method_nonce"));
        }
        List<JsonObject> cards = m.lists.get("cards");
        card.addProperty("default", cards.isEmpty() ? 1 : 0);
        cards.add(card);
        out.addProperty("id", card.get("id").getAsInt());
    }

    void updateProfile(BackendServer.Req r, JsonObject out) {
        JsonObject card = find(s.me(r), "cards", r.path[0], "card");
        JsonObject updated = card.deepCopy();
        if (r.has("payment_method_nonce")) nonce(updated, r.p("payment_method_nonce"));
        if (r.has("profile_name")) updated.addProperty("profile_name", r.p("profile_name").trim());
        for (String key : updated.keySet()) card.add(key, updated.get(key));
        out.addProperty("id", card.get("id").getAsInt());
    }

    /** Reads last four digits and expiry from a stand-in nonce; anything else is declined. */
    private static void nonce(JsonObject card, String nonce) {
        // A real Braintree payment method nonce is an opaque one-time reference that the server
        // exchanges with the gateway for the card's details. This stub instead reads the last four
        // digits and the expiry from the nonce text itself and rejects any nonce not in its own
        // format.
        Matcher n = NONCE.matcher(nonce == null ? "" : nonce);
        if (!n.matches()) throw new BackendServer.ApiError("payment_method_nonce", "Your card could not be verified.");
        if (!n.group(1).equals("none")) card.addProperty("last_four", n.group(1));
        int month = Integer.parseInt(n.group(2));
        int year = Integer.parseInt(n.group(3));
        if (year < 100) year += 2000;
        if (month < 1 || month > 12) throw new BackendServer.ApiError("expiration", "Invalid expiration date.");
        card.addProperty("expiration_month", month);
        card.addProperty("expiration_year", year);
        card.addProperty("expired", YearMonth.of(year, month).isBefore(YearMonth.now()));
    }

    private JsonObject issuerOf(String number) {
        if (number.length() >= 12) {
            for (JsonElement rule : data.getAsJsonArray("card_issuers")) {
                if (number.startsWith(rule.getAsJsonObject().get("prefix").getAsString())) return rule.getAsJsonObject();
            }
        }
        throw new BackendServer.ApiError("number", "This is not a valid gift card or promo code.");
    }

    /** A gift card number's issuer by the prefix rules; a promo code of the catalogue is redeemed as credit. */
    void issuer(BackendServer.Req r, JsonObject out) {
        String number = r.has("number") ? r.p("number").trim() : "";
        if (!number.matches("[\\d\\s-]+")) {
            r.params.put("promotion_code", number);
            s.redeem(r, out);
            out.addProperty("issuer", "zeel_gift_card");
            return;
        }
        out.addProperty("issuer", issuerOf(number.replaceAll("\\D", "")).get("issuer").getAsString());
    }

    JsonObject find(Member m, String list, String id, String what) {
        JsonObject o = BackendServer.byId(m.lists.get(list), id);
        if (o == null) throw new BackendServer.ApiError(what.replace(' ', '_'), "This " + what + " was not found.");
        return o;
    }
}
