// Stand-in for the app's backend: the store's endpoints (products from store.json, checkout summary and purchase).
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A checkout summary prices one cart for one member and shipping address: the product at the
 * member price for plan holders (else the regular one), the product's shipping, tax by the
 * address's zip, then the member's credit (from promo codes) up to the total. Its transaction_eid
 * and cart_hash must come back with the purchase, which re-prices the cart and refuses a changed
 * one. Cards are the member's, made by MembershipRoutes.
 */
class StoreRoutes {
    final BackendServer s;
    final JsonObject store;
    /** transaction_eid of each summary given, with its member and cart_hash. */
    final Map<String, Object[]> pending = new HashMap<>();
    int nextId = 7001;

    StoreRoutes(BackendServer s) {
        this.s = s;
        store = BackendServer.data("store");
    }

    static void install(BackendServer s) {
        StoreRoutes t = new StoreRoutes(s);
        s.route("/api/v1/physicalproduct/list", (r, out) -> out.add("products", t.store.get("products")));
        // one handler serves the path: shipping addresses here, the rest as BookingRoutes saves them
        s.route("/api/v1/member/addresses/create", (r, out) -> {
            if ("1".equals(r.p("shipping"))) t.createShipping(r, out);
            else BookingRoutes.saveAddress(s, r, null, out);
        });
        s.route("/api/v1/order/checkout_summary", t::summary);
        s.route("/api/v1/order/purchase", t::purchase);
    }

    /** A shipping address is kept apart from the member's service addresses; the answer is its id. */
    void createShipping(BackendServer.Req r, JsonObject out) {
        Member m = s.me(r);
        if (!r.has("address1")) throw new BackendServer.ApiError("address1", "Please enter a street address.");
        if (!r.has("zip") || !r.p("zip").trim().matches("\\d{5}")) throw new BackendServer.ApiError("zip", "Please enter a valid zip code.");
        JsonObject a = new JsonObject();
        a.addProperty("id", nextId++);
        for (String key : new String[] {"name", "address1", "address2", "zip"}) {
            if (r.has(key)) a.addProperty(key, r.p(key).trim());
        }
        m.lists.computeIfAbsent("shipping_addresses", k -> new java.util.ArrayList<>()).add(a);
        out.addProperty("id", a.get("id").getAsInt());
    }

    void summary(BackendServer.Req r, JsonObject out) {
        Member m = s.me(r);
        JsonObject priced = price(m, r);
        String eid = "T" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        pending.put(eid, new Object[] {m, priced.get("cart_hash").getAsString()});
        out.addProperty("transaction_eid", eid);
        out.addProperty("cart_hash", priced.get("cart_hash").getAsString());
        out.add("pricing", priced.get("pricing"));
        out.add("modal_text", store.get("modal_text"));
    }

    void purchase(BackendServer.Req r, JsonObject out) {
        Member m = s.me(r);
        Object[] given = pending.get(r.p("transaction_eid"));
        if (given == null || given[0] != m) throw new BackendServer.ApiError("transaction_eid", "Please review your order again.");
        JsonObject priced = price(m, r);
        String hash = priced.get("cart_hash").getAsString();
        if (!hash.equals(given[1]) || !hash.equals(r.p("cart_hash"))) {
            throw new BackendServer.ApiError("cart_hash", "Your order has changed. Please review it again.");
        }
        if (BackendServer.byId(m.lists.get("cards"), r.p("payment_profile_id")) == null) {
            throw new BackendServer.ApiError("payment_profile_id", "Please choose a payment method.");
        }
        pending.remove(r.p("transaction_eid"));
        m.credit = round(m.credit - priced.get("credit").getAsDouble());
        JsonObject order = new JsonObject();
        order.addProperty("eid", "Z" + (100000 + nextId++));
        order.addProperty("product_id", priced.get("product_id").getAsInt());
        order.addProperty("shipping_address_id", Integer.parseInt(r.p("shipping_address_id")));
        order.addProperty("payment_profile_id", Integer.parseInt(r.p("payment_profile_id")));
        order.addProperty("total", priced.get("total").getAsDouble());
        order.add("pricing", priced.get("pricing"));
        m.lists.computeIfAbsent("orders", k -> new java.util.ArrayList<>()).add(order);
        out.addProperty("eid", order.get("eid").getAsString());
    }

    /** The cart's pricing rows, totals and hash, from the product, address, credit and plan. */
    JsonObject price(Member m, BackendServer.Req r) {
        JsonObject product = null;
        for (JsonElement p : store.getAsJsonArray("products")) {
            if (p.getAsJsonObject().get("id").getAsString().equals(r.p("cart[0][product_id]"))) product = p.getAsJsonObject();
        }
        if (product == null) throw new BackendServer.ApiError("product_id", "This product is no longer available.");
        JsonObject address = BackendServer.byId(m.lists.get("shipping_addresses"), r.p("shipping_address_id"));
        if (address == null) address = BackendServer.byId(m.lists.get("addresses"), r.p("shipping_address_id"));
        if (address == null) throw new BackendServer.ApiError("shipping_address_id", "Please enter a shipping address.");
        int quantity = r.has("cart[0][quantity]") ? Integer.parseInt(r.p("cart[0][quantity]")) : 1;

        JsonObject prices = product.getAsJsonObject("price").getAsJsonObject("available");
        double item = round(prices.get(m.plan != null ? "zeelot" : "regular").getAsDouble() * quantity);
        double shipping = product.get("shipping").getAsDouble();
        String zip = address.has("zip") ? address.get("zip").getAsString() : "";
        JsonObject rates = store.getAsJsonObject("tax_by_zip_prefix");
        double rate = zip.length() >= 3 && rates.has(zip.substring(0, 3)) ? rates.get(zip.substring(0, 3)).getAsDouble() : 0;
        double tax = round(item * rate / 100);
        double credit = round(Math.min(m.credit, item + shipping + tax));
        double total = round(item + shipping + tax - credit);

        JsonArray pricing = new JsonArray();
        pricing.add(BackendServer.row("", product.get("label").getAsString(), item));
        pricing.add(BackendServer.row("shipping", "Shipping", shipping));
        if (tax > 0) pricing.add(BackendServer.row("tax", rate + "% Tax", tax));
        if (credit > 0) pricing.add(BackendServer.row("credit", "Credit Applied", -credit));
        pricing.add(BackendServer.row("total", "Total", total));

        JsonObject priced = new JsonObject();
        priced.add("pricing", pricing);
        priced.addProperty("product_id", product.get("id").getAsInt());
        priced.addProperty("credit", credit);
        priced.addProperty("total", total);
        priced.addProperty("cart_hash", Integer.toHexString((product.get("id") + "|" + quantity + "|" + address.get("id") + "|" + item
                + "|" + shipping + "|" + tax + "|" + credit).hashCode()));
        return priced;
    }

    static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }
}
