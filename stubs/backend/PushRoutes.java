// Stand-in for the app's backend: the payment processors offered to the member, and the hosted (Fortis) card form the app's web view opens.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.YearMonth;
import java.util.List;

/**
 * /member/card/options offers the processors of the catalogue's "payment" (first one first) until a
 * test names others. The hosted form saves the card typed into it to the token's member and sends
 * the web view on to /webview/payment-methods/success?id=N; it declines every card until a test
 * approves it.
 */
public class PushRoutes {
    private int nextId = 9001;

    static void install(BackendServer s) {
        PushRoutes p = new PushRoutes();
        s.route("/webview/payment-methods/create", (r, out) -> p.hostedForm(s, r, out));
    }

    /** The processors the server offers from now on, in its order of preference. */
    public static void processors(BackendServer s, String... names) {
        JsonArray list = new JsonArray();
        for (String name : names) list.add(name);
        s.catalogue.getAsJsonObject("payment").add("processors", list);
    }

    /** Lets the hosted form save cards (it declines them until then). */
    public static void approveHostedCards(BackendServer s) {
        s.catalogue.getAsJsonObject("payment").addProperty("hosted_form_approves", true);
    }

    /** The form's submit: card_number, expiration (MM/YY), cvv and zip. */
    void hostedForm(BackendServer s, BackendServer.Req r, JsonObject out) {
        Member m = s.me(r);
        String number = r.has("card_number") ? r.p("card_number").replaceAll("[\\s-]", "") : "";
        if (!number.matches("\\d{13,19}") || !luhn(number)) throw new BackendServer.ApiError("card_number", "Invalid card number");
        String exp = r.has("expiration") ? r.p("expiration").trim() : "";
        if (!exp.matches("(0[1-9]|1[0-2])/\\d{2}")) throw new BackendServer.ApiError("expiration", "Invalid expiration date");
        YearMonth expires = YearMonth.of(2000 + Integer.parseInt(exp.substring(3)), Integer.parseInt(exp.substring(0, 2)));
        if (expires.isBefore(YearMonth.now())) throw new BackendServer.ApiError("expiration", "This card has expired.");
        if (!r.has("cvv") || !r.p("cvv").matches("\\d{3,4}")) throw new BackendServer.ApiError("cvv", "Invalid CVV");
        if (!r.has("zip")) throw new BackendServer.ApiError("zip", "Required");
        JsonObject payment = s.catalogue.getAsJsonObject("payment");
        if (!payment.has("hosted_form_approves")) throw new BackendServer.ApiError("card_number", "Your card was declined.");
        JsonObject card = new JsonObject();
        card.addProperty("id", nextId++);
        card.addProperty("card_type", type(number));
        card.addProperty("last_four", number.substring(number.length() - 4));
        card.addProperty("profile_name", type(number) + " " + card.get("last_four").getAsString());
        card.addProperty("expiration_month", expires.getMonthValue());
        card.addProperty("expiration_year", expires.getYear());
        card.addProperty("expired", false);
        card.addProperty("zip", r.p("zip").trim());
        card.addProperty("editable", 1);
        List<JsonObject> cards = m.lists.get("cards");
        card.addProperty("default", cards.isEmpty() ? 1 : 0);
        cards.add(card);
        out.addProperty("redirect", "/webview/payment-methods/success?id=" + card.get("id").getAsInt());
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    private static String type(String number) {
        if (number.matches("3[47]\\d{13}")) return "American Express";
        if (number.matches("(5[1-5]\\d{2}|222[1-9]|22[3-9]\\d|2[3-6]\\d{2}|27[01]\\d|2720)\\d{12}")) return "Master Card";
        if (number.matches("(6011|65\\d{2})\\d{12}")) return "Discover";
        if (number.startsWith("4")) return "Visa";
        return "Unknown";
    }
}
