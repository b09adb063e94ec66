// Stand-in for the app's backend server: an HTTP server on 127.0.0.1 that answers the app's API calls from members kept in memory and catalogue.json.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every answer is the app's Message envelope: {"status":"ok","errors":{},"response":{...}} or
 * {"status":"error","errors":{field: message}} (HTTP 200 both; 404 for a path it does not serve).
 * The response carries what the endpoint answers plus the _data sections the request names.
 * A request's member is the one its token names; with no token and _create_temp=1 a temporary
 * user is made and returned as "temp" {id, token}.
 */
public class BackendServer {
    /** One call: its parameters (query, form fields or JSON body), the path's groups and its member. */
    public static class Req {
        public final Map<String, String> params;
        public final String[] path;
        public Member member;

        Req(Map<String, String> params, String[] path) {
            this.params = params;
            this.path = path;
        }

        public String p(String key) {
            return params.get(key);
        }

        public boolean has(String key) {
            String v = params.get(key);
            return v != null && !v.isEmpty();
        }
    }

    /** Thrown by a handler for the server's error answer. */
    public static class ApiError extends RuntimeException {
        final String field;
        /** Sent as the envelope's extended_errors when set. */
        public JsonObject extended;

        public ApiError(String field, String message) {
            super(message);
            this.field = field;
        }
    }

    public interface Handler {
        void handle(Req r, JsonObject out);
    }

    final Gson gson = new Gson();
    final JsonObject catalogue;
    public final Map<Integer, Member> members = new LinkedHashMap<>();
    final Map<String, Member> tokens = new HashMap<>();
    /** "METHOD path" of every call received, in order. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    private final Map<Pattern, Handler> routes = new LinkedHashMap<>();
    private int nextId = 1001;
    private HttpServer http;

    public BackendServer() {
        catalogue = data("catalogue");
        route("/api/v1/member/persons", (r, out) -> out.addProperty("valid_token", r.member != null));
        route("/api/v1/member/login", this::login);
        route("/api/v1/member/create/(-?\\d+)", this::create);
        route("/api/v1/member/update", (r, out) -> update(me(r), r));
        route("/api/v1/member/bookings", this::bookings);
        route("/api/v1/membership/status", (r, out) -> out.addProperty("plan_name", me(r).plan));
        route("/api/v1/member/card/options", this::paymentOptions);
        route("/api/v1/member/salesforce_identifier", this::salesforceIdentifier);
        route("/api/v1/discountcode/redeem", this::redeem);
        route("/api/v1/referrals/invite", this::referrals);
        StoreRoutes.install(this);
        AccountRoutes.install(this);
        AppointmentRoutes.install(this);
        ChairZeelotRoutes.install(this);
        OlderBookingRoutes.install(this);
        BookingRoutes.install(this);
        MembershipRoutes.install(this);
        PushRoutes.install(this);
        AccountScreensRoutes.install(this);
        GiftRoutes.install(this);
    }

    /** One of the stand-in's data files: stubs/backend/NAME.json, or the file -Dbackend.NAME names. */
    static JsonObject data(String name) {
        try (Reader in = Files.newBufferedReader(Paths.get(System.getProperty("backend." + name, "stubs/backend/" + name + ".json")))) {
            return JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(name + ".json not found (run from the project dir or set -Dbackend." + name + ")", e);
        }
    }

    /** The object of the list (or JSON array) whose key is value; null when none (or no list or value). */
    static JsonObject byKey(Iterable<? extends JsonElement> list, String key, String value) {
        if (list == null || value == null) return null;
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    static JsonObject byId(Iterable<? extends JsonElement> list, String id) {
        return byKey(list, "id", id);
    }

    /** A price summary row. */
    static JsonObject row(String type, String label, double prc) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("label", label);
        o.addProperty("prc", prc);
        o.addProperty("sym", "$");
        return o;
    }

    /** Adds an endpoint; the path is a regex whose groups become Req.path. */
    public void route(String pathRegex, Handler handler) {
        routes.put(Pattern.compile(pathRegex), handler);
    }

    public BackendServer start() throws IOException {
        return start(0);
    }

    public BackendServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::exchange);
        http.start();
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL to store as the app's endpoint. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    /** A member made directly on the server (as if signed up earlier). */
    public synchronized Member addMember(String fname, String lname, String email, String password) {
        Member m = newMember();
        m.fname = fname;
        m.lname = lname;
        m.email = email;
        m.password = password;
        m.current_terms_accepted = 1;
        return m;
    }

    /** A new session token for the member. */
    public synchronized String token(Member m) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, m);
        return token;
    }

    /** Answers one call as the HTTP server would, and returns the answer's JSON text. */
    public synchronized String call(String path, Map<String, String> params) {
        JsonObject answer = new JsonObject();
        JsonObject errors = new JsonObject();
        try {
            Req r = null;
            Handler handler = null;
            for (Map.Entry<Pattern, Handler> route : routes.entrySet()) {
                Matcher m = route.getKey().matcher(path);
                if (m.matches()) {
                    String[] groups = new String[m.groupCount()];
                    for (int i = 0; i < groups.length; i++) groups[i] = m.group(i + 1);
                    r = new Req(params, groups);
                    handler = route.getValue();
                    break;
                }
            }
            if (handler == null) throw new ApiError("path", "Unknown endpoint " + path);
            JsonObject out = new JsonObject();
            if (r.has("token")) {
                r.member = tokens.get(r.p("token"));
                if (r.member == null) throw new ApiError("token", "Your session has expired. Please sign in again.");
            } else if ("1".equals(r.p("_create_temp"))) {
                r.member = newMember();
                JsonObject temp = new JsonObject();
                temp.addProperty("id", r.member.id);
                temp.addProperty("token", token(r.member));
                out.add("temp", temp);
            }
            handler.handle(r, out);
            if (r.has("_data")) {
                for (String name : r.p("_data").split(":")) {
                    JsonElement section = out.has(name) ? null : section(name, r.member);
                    if (section != null) out.add(name, section);
                }
            }
            answer.addProperty("status", "ok");
            answer.add("errors", errors);
            answer.add("response", out);
        } catch (ApiError e) {
            errors.addProperty(e.field, e.getMessage());
            answer.addProperty("status", "error");
            answer.add("errors", errors);
            if (e.extended != null) answer.add("extended_errors", e.extended);
        }
        return gson.toJson(answer);
    }

    JsonElement section(String name, Member m) {
        if (name.equals("features")) {
            JsonObject features = catalogue.getAsJsonObject(name).deepCopy();
            if (m != null) m.features.forEach(features::addProperty);
            return features;
        }
        if (name.equals("promotions")) return catalogue.get(name);
        if (m == null) return null;
        if (name.equals("member")) return m.json(gson);
        if (name.equals("invite")) return invite(m);
        if (name.equals("persons")) return BookingRoutes.persons(this, m);
        return m.lists.containsKey(name) ? gson.toJsonTree(m.lists.get(name)) : null;
    }

    Member newMember() {
        Member m = new Member(nextId++);
        members.put(m.id, m);
        return m;
    }

    Member me(Req r) {
        if (r.member == null) throw new ApiError("token", "Please sign in.");
        return r.member;
    }

    Member byEmail(String email) {
        for (Member m : members.values()) {
            if (m.email != null && m.email.equalsIgnoreCase(email)) return m;
        }
        return null;
    }

    void login(Req r, JsonObject out) {
        Member m = r.has("username") ? byEmail(r.p("username").trim()) : null;
        if (m == null || m.password == null || !m.password.equals(r.p("password"))) {
            throw new ApiError("password", "The email or password you entered is incorrect.");
        }
        r.member = m;
        out.addProperty("token", token(m));
    }

    /** member/create/{id}: the temporary user (the token's, else a new one) becomes a member. */
    void create(Req r, JsonObject out) {
        if (r.member != null && r.member.email != null) throw new ApiError("email", "You already have an account. Please sign in.");
        if (!r.has("email")) throw new ApiError("email", "Please enter your email address.");
        if (!r.has("password")) throw new ApiError("password", "Please enter a password.");
        checkEmail(r.p("email").trim(), r.member);
        Member m = r.member != null ? r.member : newMember();
        update(m, r);
        r.member = m;
        out.addProperty("token", r.has("token") ? r.p("token") : token(m));
    }

    /** member/update: the fields sent replace the member's; email and password sign a temporary user up. */
    void update(Member m, Req r) {
        if (r.has("email")) {
            String email = r.p("email").trim();
            checkEmail(email, m);
            if (m.password == null && !r.has("password")) throw new ApiError("password", "Please enter a password.");
            m.email = email;
        }
        if (r.has("password")) m.password = r.p("password");
        if (r.has("fname")) m.fname = r.p("fname");
        if (r.has("lname")) m.lname = r.p("lname");
        if (r.has("mobile")) m.mobile = r.p("mobile");
        if (r.has("zip")) m.zip = r.p("zip");
        if (r.has("sex")) m.sex = r.p("sex");
        if (r.params.containsKey("personal_notes")) m.personal_notes = r.p("personal_notes");
        if (r.has("transaction_terms") && !"0".equals(r.p("transaction_terms"))) m.current_terms_accepted = 1;
    }

    void checkEmail(String email, Member m) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError("email", "Please enter a valid email address.");
        Member other = byEmail(email);
        if (other != null && other != m) throw new ApiError("email", "An account with this email address already exists.");
    }

    /** member/bookings: the member's bookings, newest requests last; offset and limit_to page them. */
    void bookings(Req r, JsonObject out) {
        List<JsonObject> all = me(r).lists.get("bookings");
        int from = r.has("offset") ? Math.min(Integer.parseInt(r.p("offset")), all.size()) : 0;
        int to = r.has("limit_to") ? Math.min(all.size(), from + Integer.parseInt(r.p("limit_to"))) : all.size();
        out.add("bookings", gson.toJsonTree(all.subList(from, to)));
    }

    void paymentOptions(Req r, JsonObject out) {
        me(r);
        JsonObject creditCard = new JsonObject();
        creditCard.add("processors", catalogue.getAsJsonObject("payment").get("processors"));
        JsonObject options = new JsonObject();
        options.add("credit_card", creditCard);
        out.add("options", options);
    }

    void salesforceIdentifier(Req r, JsonObject out) {
        Member m = me(r);
        if (m.email == null) throw new ApiError("email", "Please sign in.");
        if (m.sfContactId == null) m.sfContactId = String.format("003%012d", m.id);
        out.addProperty("salesforce_contact_id", m.sfContactId);
    }

    /** discountcode/redeem: a catalogue code adds its credit once per member. */
    void redeem(Req r, JsonObject out) {
        Member m = me(r);
        String code = r.has("promotion_code") ? r.p("promotion_code").trim().toUpperCase() : "";
        JsonObject found = null;
        for (JsonElement c : catalogue.getAsJsonArray("discount_codes")) {
            if (c.getAsJsonObject().get("code").getAsString().equals(code)) found = c.getAsJsonObject();
        }
        if (found == null) throw new ApiError("promotion_code", "Sorry, " + code + " is not a valid promo code.");
        if (!m.redeemedCodes.add(code)) throw new ApiError("promotion_code", "You have already redeemed " + code + ".");
        m.credit += found.get("credit").getAsDouble();
        JsonObject promo = new JsonObject();
        promo.addProperty("type", found.get("type").getAsString());
        promo.addProperty("client_id", 0);
        promo.addProperty("text", fill(found.get("text").getAsString(), m));
        out.add("promo", promo);
    }

    void referrals(Req r, JsonObject out) {
        Member m = me(r);
        JsonObject ref = catalogue.getAsJsonObject("referral");
        for (String key : new String[] {"title", "sub_title", "description"}) {
            out.addProperty(key, fill(ref.get(key).getAsString(), m));
        }
        out.addProperty("code", m.inviteCode());
        JsonObject terms = new JsonObject();
        terms.addProperty("link", ref.get("terms_link").getAsString());
        out.add("terms_and_conditions", terms);
        JsonObject email = new JsonObject();
        email.addProperty("subject", fill(ref.get("email_subject").getAsString(), m));
        email.addProperty("body", fill(ref.get("email_body").getAsString(), m));
        JsonObject links = new JsonObject();
        links.add("email", email);
        out.add("links", links);
    }

    /** The invite section: the referral amounts given and received, and the member's code. */
    JsonObject invite(Member m) {
        JsonObject ref = catalogue.getAsJsonObject("referral");
        JsonObject invite = new JsonObject();
        for (String key : new String[] {"give", "get"}) {
            JsonObject amount = new JsonObject();
            amount.addProperty("prc", ref.get(key).getAsDouble());
            amount.addProperty("sym", "$");
            amount.addProperty("text", "$" + ref.get(key).getAsInt());
            invite.add(key, amount);
        }
        invite.addProperty("code", m.inviteCode());
        return invite;
    }

    /** Puts the member's code, credit and the referral amounts into a catalogue text. */
    String fill(String text, Member m) {
        JsonObject ref = catalogue.getAsJsonObject("referral");
        return text.replace("{code}", m.inviteCode()).replace("{give}", ref.get("give").getAsString())
                .replace("{get}", ref.get("get").getAsString()).replace("{credit}", String.format("%.2f", m.credit));
    }

    private void exchange(HttpExchange ex) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.contains("json") && !body.isBlank()) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                params.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            }
        } else {
            parseForm(body, params);
        }
        String path = ex.getRequestURI().getPath();
        String answer;
        boolean served;
        synchronized (this) {
            calls.add(ex.getRequestMethod() + " " + path);
            served = routes.keySet().stream().anyMatch(p -> p.matcher(path).matches());
            answer = call(path, params);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(served ? 200 : 404, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            // a list key (ids[]=1&ids[]=2) keeps all its values, comma-separated
            if (key.endsWith("[]")) into.merge(key, value, (a, b) -> a + "," + b);
            else into.put(key, value);
        }
    }

    /** Starts the server on the port given (or a free one) and prints the port. */
    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.port());
    }
}
