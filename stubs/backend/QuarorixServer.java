// Stand-in for the Quarorix guidance server: an HTTP server on 127.0.0.1 that answers the SDK's Retrofit calls and serves its widget pages, from quarorix.json and what the app sent.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * The SDK's endpoints (com.quarorix.quarorix ITriggerApi, IRegisterApi, ITrackerApi, IWidgetApi,
 * IStreamApi): answers are the SDK's models, {"result":true,"content":...}; an unknown widget,
 * token, tour or knowledge base gets a 4xx with {"result":false}. The widget pages the SDK's web
 * view loads are /widget/{language}/{guide}/view/{step} and /kb/{knowledge base}/{language}/{folder}.
 */
public class QuarorixServer {
    final Gson gson = new Gson();
    /** Widgets by id: their settings, triggers, guided tours, knowledge bases and issued tokens. */
    final JsonObject widgets;
    /** "METHOD path" of every call received, in order. */
    public final List<String> calls = new ArrayList<>();
    /** The screen (url) of every trigger fetch, in order. */
    public final List<String> screens = new ArrayList<>();
    /** Registered applications by bundle id. */
    public final Map<String, JsonObject> applications = new LinkedHashMap<>();
    /** Visitors by anonymous id: identifyBy, segmentAnonymousId, properties and tracked events. */
    public final Map<String, JsonObject> visitors = new LinkedHashMap<>();
    /** The last screen streamed in wizard mode, by token. */
    public final Map<String, JsonObject> streams = new LinkedHashMap<>();
    private HttpServer http;

    public QuarorixServer() {
        try (Reader in = Files.newBufferedReader(Paths.get(System.getProperty("quarorix.data", "stubs/backend/quarorix.json")))) {
            widgets = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("widgets");
        } catch (IOException e) {
            throw new IllegalStateException("quarorix.json not found (run from the project dir or set -Dquarorix.data)", e);
        }
    }

    public QuarorixServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::exchange);
        http.start();
        return this;
    }

    /** The base URL for the SDK's setting (the system property quarorix.url). */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** An answer: HTTP status, content type and text. */
    static class Answer {
        final int status;
        final String type;
        final String body;

        Answer(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    Answer json(JsonElement content) {
        JsonObject out = new JsonObject();
        out.addProperty("result", true);
        out.add("content", content);
        return new Answer(200, "application/json", gson.toJson(out));
    }

    static Answer fail(int status) {
        return new Answer(status, "application/json", "{\"result\":false}");
    }

    synchronized Answer answer(String method, String path, Map<String, String> q, JsonObject body) {
        String[] parts = path.substring(1).split("/");
        if (method.equals("GET") && path.equals("/api/v2/widget/integration/mobile")) return triggers(q);
        if (method.equals("PUT") && path.equals("/api/v1/mobile/applications")) return register(body);
        if (method.equals("POST") && path.startsWith("/api/v1/targeting/")) return target(parts[3], body);
        if (method.equals("GET") && path.equals("/api/v2/widget/integration/guidedTour")) return guidedTour(q);
        if (method.equals("GET") && path.equals("/api/v2/widget/integration/knowledgebase")) return knowledgeBase(q);
        if (method.equals("POST") && path.equals("/api/v1/mobile/stream")) return stream(body);
        if (method.equals("GET") && parts.length == 5 && parts[0].equals("widget") && parts[3].equals("view")) return guidePage(parts[2], parts[4]);
        if (method.equals("GET") && parts[0].equals("kb") && parts.length >= 3) return kbPage(parts[1], parts.length > 3 ? parts[3] : null);
        return fail(404);
    }

    JsonObject widget(String id) {
        return id == null ? null : widgets.getAsJsonObject(id);
    }

    /** The widget's settings with the triggers whose page rules name the screen (url). */
    Answer triggers(Map<String, String> q) {
        JsonObject widget = widget(q.get("widgetId"));
        if (widget == null || q.get("url") == null) return fail(404);
        String url = q.get("url");
        screens.add(url);
        JsonObject content = new JsonObject();
        content.addProperty("widgetId", q.get("widgetId"));
        for (String key : new String[] {"teamId", "enabled", "integrationType", "launcherColor", "defaultPillDesign", "guidedTours"}) {
            content.add(key, widget.get(key));
        }
        JsonArray triggers = new JsonArray();
        for (JsonElement t : widget.getAsJsonArray("triggers")) {
            JsonObject trigger = t.getAsJsonObject().deepCopy();
            if (!matches(trigger, url)) continue;
            if (trigger.has("teamKnowledgeBaseId")) {
                trigger.addProperty("knowledgeBaseUrl", url() + "kb/" + trigger.get("teamKnowledgeBaseId").getAsString());
            }
            triggers.add(trigger);
        }
        content.add("triggers", triggers);
        return json(content);
    }

    /** Any page rule (all with pageRulesQuantifier ALL) whose url parts are all in the url (CONTAINS) or are the url (EQUALS). */
    static boolean matches(JsonObject trigger, String url) {
        boolean all = trigger.has("pageRulesQuantifier") && trigger.get("pageRulesQuantifier").getAsString().equals("ALL");
        for (JsonElement r : trigger.getAsJsonArray("pageRules")) {
            JsonObject rule = r.getAsJsonObject();
            boolean equals = rule.get("matchType").getAsString().equals("EQUALS");
            boolean hit = true;
            for (JsonElement part : rule.getAsJsonArray("urlPart")) {
                hit &= equals ? url.equals(part.getAsString()) : url.contains(part.getAsString());
            }
            if (hit != all) return hit;
        }
        return all;
    }

    /** A register link's token, issued for the widget, registers the application. */
    Answer register(JsonObject body) {
        JsonObject widget = widget(str(body, "widgetId"));
        if (widget == null || !widget.getAsJsonArray("registerTokens").contains(body.get("token"))) return fail(401);
        applications.put(str(body, "bundleId"), body);
        JsonObject out = new JsonObject();
        out.addProperty("result", true);
        return new Answer(200, "application/json", gson.toJson(out));
    }

    /** identify: the visitor's customer id, segment id and properties; track: an event with its date. */
    Answer target(String action, JsonObject body) {
        String id = str(body, "quarorixAnonymousId");
        if (widget(str(body, "widgetId")) == null || id == null || id.isEmpty()) return fail(404);
        JsonObject visitor = visitors.computeIfAbsent(id, k -> new JsonObject());
        if (!visitor.has("events")) visitor.add("events", new JsonArray());
        if (body.has("identifyBy")) visitor.add("identifyBy", body.get("identifyBy"));
        visitor.add("segmentAnonymousId", body.get("segmentAnonymousId"));
        if (action.equals("identify")) {
            JsonObject properties = visitor.has("properties") ? visitor.getAsJsonObject("properties") : new JsonObject();
            if (body.has("properties")) body.getAsJsonObject("properties").entrySet().forEach(e -> properties.add(e.getKey(), e.getValue()));
            visitor.add("properties", properties);
        } else if (action.equals("track")) {
            JsonObject event = new JsonObject();
            event.add("event", body.get("event"));
            event.add("date", body.get("date"));
            visitor.getAsJsonArray("events").add(event);
        } else {
            return fail(404);
        }
        JsonObject out = new JsonObject();
        out.addProperty("result", true);
        out.addProperty("quarorixAnonymousId", id);
        return new Answer(200, "application/json", gson.toJson(out));
    }

    JsonObject tour(JsonObject widget, String guideId) {
        return BackendServer.byKey(widget.getAsJsonArray("guidedTours"), "guidedTourId", guideId);
    }

    Answer guidedTour(Map<String, String> q) {
        JsonObject widget = widget(q.get("widgetId"));
        JsonObject tour = widget == null ? null : tour(widget, q.get("guideId"));
        if (tour == null) return fail(404);
        JsonArray content = new JsonArray();
        content.add(tour);
        return json(content);
    }

    JsonObject folder(JsonObject kb, String folderId) {
        return BackendServer.byId(kb.getAsJsonArray("folders"), folderId);
    }

    /** The knowledge base's page (the SDK adds /{language}/{folder} to it). */
    Answer knowledgeBase(Map<String, String> q) {
        JsonObject widget = widget(q.get("widgetId"));
        String id = q.get("teamKnowledgeBaseId");
        JsonObject kb = widget == null || id == null ? null : widget.getAsJsonObject("knowledgeBases").getAsJsonObject(id);
        if (kb == null || (q.get("folderId") != null && folder(kb, q.get("folderId")) == null)) return fail(404);
        return json(gson.toJsonTree(url() + "kb/" + id));
    }

    /** Wizard mode: a token issued for the widget streams the screen's view tree and screenshot. */
    Answer stream(JsonObject body) {
        JsonObject widget = widget(str(body, "widgetId"));
        String token = str(body, "token");
        if (widget == null || token == null || !widget.getAsJsonArray("wizardTokens").contains(body.get("token"))) return fail(401);
        streams.put(token, body);
        return json(null);
    }

    Answer guidePage(String guideId, String stepId) {
        for (String id : widgets.keySet()) {
            JsonObject tour = tour(widgets.getAsJsonObject(id), guideId);
            if (tour == null) continue;
            for (JsonElement s : tour.getAsJsonArray("tourSteps")) {
                JsonObject step = s.getAsJsonObject();
                if (step.get("stepId").getAsString().equals(stepId)) {
                    return page(str(step, "title"), "<p>" + str(step, "text") + "</p>");
                }
            }
        }
        return new Answer(404, "text/html", "<html><body><h1>Not found</h1></body></html>");
    }

    /** The folder's articles (or the folder names), and a chat link that asks the app to open its chat. */
    Answer kbPage(String kbId, String folderId) {
        for (String id : widgets.keySet()) {
            JsonObject kb = widgets.getAsJsonObject(id).getAsJsonObject("knowledgeBases").getAsJsonObject(kbId);
            if (kb == null) continue;
            JsonObject folder = folderId == null || folderId.isEmpty() ? null : folder(kb, folderId);
            StringBuilder list = new StringBuilder("<ul>");
            for (JsonElement e : folder != null ? folder.getAsJsonArray("articles") : kb.getAsJsonArray("folders")) {
                list.append("<li>").append(e.isJsonObject() ? str(e.getAsJsonObject(), "name") : e.getAsString()).append("</li>");
            }
            list.append("</ul><a href=\"#\" onclick=\"mobileIntegration.postMessage(JSON.stringify({type:'")
                    .append(str(kb, "chat")).append("'}))\">Chat with us</a>");
            return page(str(kb, "title") + (folder != null ? ": " + str(folder, "name") : ""), list.toString());
        }
        return new Answer(404, "text/html", "<html><body><h1>Not found</h1></body></html>");
    }

    static Answer page(String title, String html) {
        return new Answer(200, "text/html", "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + html + "</body></html>");
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private void exchange(HttpExchange ex) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        InputStream in = ex.getRequestBody();
        if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        String path = ex.getRequestURI().getPath();
        Answer answer;
        synchronized (this) {
            calls.add(ex.getRequestMethod() + " " + path);
            answer = answer(ex.getRequestMethod(), path, q, body);
        }
        byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", answer.type + "; charset=utf-8");
        ex.sendResponseHeaders(answer.status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
