/*
 * Stand-in for the SDK's backend on this machine: both the api host (POST /api.php with an "action"
 * field, POST /api.php/terms, the promo images and the promo click and impression URLs) and the GDPR
 * host (GET /api.php/gdpr).
 *
 * Data folder (re-read on every request, so a user's edits show without a restart):
 *   config.json   - the SDK config answered to "config" and "firebase_config"
 *   promo.json    - the cross-promo config; URL values starting with "/" get this server's base URL
 *   settings.json - "gdpr_applies" (1 or 0), optional "iab_consent_string" for the terms reply
 *   images/       - the promo images, served at /images/<name>
 */
package com.lorrafen.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {

    private static final String[] PROMO_URL_KEYS =
            {"img_url_portrait", "img_url_landscape", "img_url_close", "click_url", "impression_url"};
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final File dataDir;
    private HttpServer server;
    private String baseUrl;

    private final Map<String, String> adids = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> abGroups = new ConcurrentHashMap<>();
    private final List<Map<String, String>> termsConsents = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> lastRequests = new ConcurrentHashMap<>();
    private volatile String lastFirebaseConfig;
    private volatile boolean purchaseValid;
    private volatile Boolean gdprApplies;
    private volatile String iabConsentString;

    public BackendServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Starts on 127.0.0.1:port (0 picks a free port) and returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    public String getAdid(String device) {
        return adids.get(device);
    }

    public List<Map<String, String>> getTermsConsents() {
        synchronized (termsConsents) {
            return new ArrayList<>(termsConsents);
        }
    }

    public Map<String, String> getAbGroups(String device) {
        return new HashMap<>(abGroups.getOrDefault(device, Collections.emptyMap()));
    }

    public int getHits(String path) {
        return hits.getOrDefault(path, 0);
    }

    /** The fields of the last request of an action, device fields included. */
    public Map<String, String> getLastRequest(String action) {
        return lastRequests.get(action);
    }

    public String getLastFirebaseConfig() {
        return lastFirebaseConfig;
    }

    public void setPurchaseValid(boolean valid) {
        purchaseValid = valid;
    }

    public void setGdprApplies(boolean applies) {
        gdprApplies = applies;
    }

    public void setIabConsentString(String consentString) {
        iabConsentString = consentString;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            File image = new File(dataDir, "images/" + new File(path).getName());
            if (path.equals("/api.php")) {
                handleAction(exchange, parseMultipart(exchange));
            } else if (path.equals("/api.php/terms")) {
                handleTerms(exchange, parseMultipart(exchange));
            } else if (path.equals("/api.php/gdpr")) {
                boolean applies = gdprApplies != null ? gdprApplies : readJson("settings.json").optInt("gdpr_applies", 1) != 0;
                exchange.getResponseHeaders().set("gdpr-applies", applies ? "1" : "0");
                send(exchange, 200, "text/plain", new byte[0]);
            } else if (path.startsWith("/images/") && image.isFile()) {
                send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
            } else if (isTrackingPath(path)) {
                hits.merge(path, 1, Integer::sum);
                send(exchange, 200, "text/plain", new byte[0]);
            } else {
                sendJson(exchange, 404, new JSONObject().put("error", "not found: " + path));
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void handleAction(HttpExchange exchange, Map<String, String> fields) throws IOException, JSONException {
        String action = fields.getOrDefault("action", "");
        String device = deviceKey(fields);
        lastRequests.put(action, fields);
        switch (action) {
            case "config":
                sendJson(exchange, 200, configFor(device));
                break;
            case "promo":
                sendJson(exchange, 200, promo());
                break;
            case "adid":
                adids.put(device, fields.getOrDefault("adid", ""));
                sendJson(exchange, 200, new JSONObject().put("status", "success"));
                break;
            case "ab_apply":
                Map<String, String> groups = abGroups.computeIfAbsent(device, k -> new ConcurrentHashMap<>());
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    if (field.getKey().startsWith("ab_")) {
                        groups.put(field.getKey().substring(3), field.getValue());
                    }
                }
                sendJson(exchange, 200, new JSONObject().put("status", "success"));
                break;
            case "firebase_config":
                lastFirebaseConfig = fields.get("firebase_config");
                sendJson(exchange, 200, configFor(device));
                break;
            case "inapp":
                sendJson(exchange, 200, new JSONObject().put("valid", purchaseValid));
                break;
            default:
                sendJson(exchange, 400, new JSONObject().put("error", "unknown action: " + action));
        }
    }

    private void handleTerms(HttpExchange exchange, Map<String, String> fields) throws IOException, JSONException {
        termsConsents.add(fields);
        JSONObject reply = new JSONObject().put("status", "success");
        String consentString = iabConsentString != null ? iabConsentString : readJson("settings.json").optString("iab_consent_string", null);
        if (consentString != null) {
            reply.put("iab_consent_string", consentString);
        }
        sendJson(exchange, 200, reply);
    }

    /** The config with the device's applied A/B groups put into the matching ab_groups entries. */
    private JSONObject configFor(String device) throws IOException, JSONException {
        JSONObject config = readJson("config.json");
        Map<String, String> applied = abGroups.getOrDefault(device, Collections.emptyMap());
        JSONArray groups = config.optJSONArray("ab_groups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            String value = applied.get(group.optString("name"));
            if (value != null) {
                group.put("group", value);
            }
        }
        return config;
    }

    private JSONObject promo() throws IOException, JSONException {
        JSONObject promo = readJson("promo.json");
        for (String key : PROMO_URL_KEYS) {
            String url = promo.optString(key, "");
            if (url.startsWith("/")) {
                promo.put(key, baseUrl + url);
            }
        }
        return promo;
    }

    /** True for the click and impression paths that promo.json hands out. */
    private boolean isTrackingPath(String path) throws IOException, JSONException {
        JSONObject promo = readJson("promo.json");
        return path.equals(promo.optString("click_url")) || path.equals(promo.optString("impression_url"));
    }

    private static String deviceKey(Map<String, String> fields) {
        String adId = fields.get("google_ad_id");
        return adId != null && !adId.isEmpty() ? adId : fields.getOrDefault("instance_id", "");
    }

    private JSONObject readJson(String name) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
    }

    /** Parts of a multipart/form-data body as name to value. */
    private static Map<String, String> parseMultipart(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return fields;
        }
        String boundary = "--" + contentType.substring(at + "boundary=".length()).replace("\"", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue;
            }
            Matcher name = PART_NAME.matcher(part.substring(0, headersEnd));
            if (name.find()) {
                String value = part.substring(headersEnd + 4);
                fields.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
            }
        }
        return fields;
    }

    private static void sendJson(HttpExchange exchange, int code, JSONObject json) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(new File("stubs/backend"));
        System.out.println(backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
    }
}
