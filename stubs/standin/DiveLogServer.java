/*
 * Serves the app's HTTP calls from memory on a loopback port chosen at start; AndroidHost points
 * the app's https scheme at that port. Each request is handled under the object's lock: the call
 * is logged in calls, the form body is decoded, answer picks the reply by path, and a
 * JSONException or RuntimeException (a missing field, a non-numeric id) becomes a refusal carrying
 * the error text. Every reply goes out with status 200 in a result envelope, success or not. An
 * accepted transfer is kept in dives and raises diveNumber past the posted number, so the next
 * template offers the following one. received is synchronized, so tests can poll it while requests
 * are handled on the server's threads.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the dive-log server, which can't be had here: a small HTTP server on 127.0.0.1 with
 * state of its own (users, products with owner and versions, the latest version of each model, the
 * logbook template and its dive number, the dives received). It answers the calls the app makes in
 * the form the app reads: {"result":{"success":...,"message":...},"data":...}; what it can't
 * honour (an unknown user or product, a dive it already holds) it refuses with success false and a
 * message.
 */
public class DiveLogServer {

    /** A product (one dive computer) as the server knows it. */
    public static class Product {
        public final int id;
        public final int modelId;
        public final String modelName;
        public final String serialNumber;
        public String ownerId;
        public int softwareVersionCode;
        public int bootLoaderVersionCode;

        public Product(int id, int modelId, String modelName, String serialNumber, String ownerId,
                       int softwareVersionCode, int bootLoaderVersionCode) {
            this.id = id;
            this.modelId = modelId;
            this.modelName = modelName;
            this.serialNumber = serialNumber;
            this.ownerId = ownerId;
            this.softwareVersionCode = softwareVersionCode;
            this.bootLoaderVersionCode = bootLoaderVersionCode;
        }
    }

    public final Set<String> users = new HashSet<>();
    public final Map<Integer, Product> products = new HashMap<>();
    /** Latest software and boot loader codes of each model. */
    public final Map<Integer, int[]> latestVersions = new HashMap<>();
    public int diveNumber = 1;
    /** Every dive posted to transfer, with its form fields (samples among them). */
    public final List<Map<String, String>> dives = new ArrayList<>();
    /** Every call received, as "METHOD path". */
    public final List<String> calls = new ArrayList<>();

    private final HttpServer mServer;

    public DiveLogServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized boolean received(String call) {
        return calls.contains(call);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject reply;
        synchronized (this) {
            calls.add(exchange.getRequestMethod() + " " + path);
            try {
                reply = answer(path.substring(1).split("/"), readForm(exchange.getRequestBody()));
            } catch (JSONException | RuntimeException e) {
                reply = refuse("Bad request: " + e.getMessage());
            }
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private JSONObject answer(String[] p, Map<String, String> form) throws JSONException {
        String call = String.join("/", p);
        if (call.equals("api/device/connect")) {
            return users.contains(form.get("userId")) ? success(null) : refuse("Unknown user: " + form.get("userId"));
        }
        if (call.equals("v5/posts/logbook-scuba/template")) {
            return success(template());
        }
        if (call.equals("v5/posts/logbook-scuba/transfer")) {
            if (!products.containsKey(Integer.parseInt(form.get("productId")))) {
                return refuse("Unknown product: " + form.get("productId"));
            }
            for (Map<String, String> dive : dives) {
                if (dive.get("productId").equals(form.get("productId")) && dive.get("diveDate").equals(form.get("diveDate"))
                        && dive.get("timeInHour").equals(form.get("timeInHour"))
                        && dive.get("timeInMinute").equals(form.get("timeInMinute"))) {
                    return refuse("Dive already uploaded");
                }
            }
            dives.add(form);
            diveNumber = Math.max(diveNumber, Integer.parseInt(form.get("diveNumber")) + 1);
            return success(null);
        }
        if (p.length == 5 && call.startsWith("api/device/model/") && p[4].equals("latest-version")) {
            int[] latest = latestVersions.get(Integer.parseInt(p[3]));
            return latest == null ? refuse("Unknown model: " + p[3]) : success(versionInfo(latest[0], latest[1]));
        }
        // The rest name a product by its id, last but for the owner of change/owner.
        boolean changeOwner = call.startsWith("api/device/change/owner/") && p.length == 6;
        Product product = products.get(Integer.parseInt(p[changeOwner ? p.length - 2 : p.length - 1]));
        if (product == null) {
            return refuse("Unknown product: " + call);
        }
        if (changeOwner) {
            product.ownerId = p[5];
            return success(null);
        }
        if (call.startsWith("api/device/info/")) {
            return success(product(product));
        }
        if (call.startsWith("api/device/sync/")) {
            product.softwareVersionCode = Integer.parseInt(form.get("softwareVersionCode"));
            product.bootLoaderVersionCode = Integer.parseInt(form.get("bootLoaderVersionCode"));
            return success(null);
        }
        if (call.startsWith("api/device/connected/") || call.startsWith("product/disconnected/")
                || call.startsWith("api/device/reset/logbook/") || call.startsWith("api/device/change/settings/")
                || call.startsWith("api/device/reset/settings/")) {
            return success(null);
        }
        return refuse("Unknown call: " + call);
    }

    private JSONObject product(Product product) throws JSONException {
        int[] latest = latestVersions.getOrDefault(product.modelId,
                new int[] {product.softwareVersionCode, product.bootLoaderVersionCode});
        return new JSONObject()
                .put("id", product.id).put("modelId", product.modelId).put("modelName", product.modelName)
                .put("prefix", "DM").put("number", product.id).put("serialNumber", product.serialNumber)
                .put("countryCode", "KR").put("softwareVersionCode", product.softwareVersionCode)
                .put("bootLoaderVersionCode", product.bootLoaderVersionCode).put("color", "Blue")
                .put("ownerId", product.ownerId == null ? "" : product.ownerId).put("defaultLanguage", "English")
                .put("purpose", "Sale").put("status", "Normal").put("note", "").put("adminId", "admin")
                .put("registeredDateTime", "2026-01-01 00:00:00").put("lastModifiedDateTime", "2026-01-01 00:00:00")
                .put("versionInfo", versionInfo(latest[0], latest[1]));
    }

    private static JSONObject versionInfo(int softwareCode, int bootLoaderCode) throws JSONException {
        return new JSONObject()
                .put("number", softwareCode).put("softwareCode", softwareCode)
                .put("softwarePathName", "software-" + softwareCode + ".bin").put("bootLoaderCode", bootLoaderCode)
                .put("bootLoaderPathName", "bootloader-" + bootLoaderCode + ".bin").put("status", "Released")
                .put("note", "").put("registeredDateTime", "2026-01-01 00:00:00");
    }

    private JSONObject template() throws JSONException {
        return new JSONObject()
                .put("diveNumber", diveNumber).put("divePlanningTool", "Computer").put("weight", 4)
                .put("suitType", "Wetsuit 5mm").put("hood", false).put("gloves", true).put("boots", true)
                .put("diveType", "Boat").put("waterType", "Salt").put("viewAuthority", "Private")
                .put("distanceUnit", "m").put("weightUnit", "kg").put("temperatureUnit", "C")
                .put("pressureUnit", "bar");
    }

    private static JSONObject success(JSONObject data) {
        Map<String, Object> reply = new HashMap<>(Map.of("result", Map.of("success", true, "message", "")));
        if (data != null) {
            reply.put("data", data);
        }
        return new JSONObject(reply);
    }

    private static JSONObject refuse(String message) {
        return new JSONObject(Map.of("result", Map.of("success", false, "message", message)));
    }
}
