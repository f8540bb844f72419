/*
 * Host stand-in for the calendar backend that WelnolixService talks to: a small HTTP server on
 * loopback with its own data (backend-data.json) and real state per device. It also serves the
 * wallpaper and thumbnail images it names, plain one-colour placeholders, and keeps a log of the
 * requests it answered. As the JVM's http proxy it answers for the tweets source too, with the
 * tweets of its data. Used by the start and the tests only.
 */
package com.welnolix.host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Answers every request with HTTP status 200 and routes on the request URI. The tweets host gets
 * the tweets array from the data, and paths under /images/ get a generated JPEG. Any other path
 * loses a trailing .json and is split on slashes into a call and its arguments for answer, whose
 * success or error envelope becomes the JSON body. Device state lives only in the devices map,
 * which only devices/add fills, so every other device call needs that call first.
 */
public class Backend {

    private static Backend instance;

    /** The tweets source's host, which this server answers as a proxy would. */
    private static final String TWEETS_HOST = "tweets.example";

    private static final DateTimeFormatter FIXTURE_DATE = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssZ");

    private final HttpServer server;
    private final JsonObject data;
    private final Gson gson = new Gson();
    private final Map<String, Device> devices = new HashMap<String, Device>();
    private final Set<String> loginCodes = new HashSet<String>();
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    static class Device {
        String language;
        String pushRegId;
        int width, height;
        Set<String> subscriptions = new LinkedHashSet<String>();
    }

    /** The one backend of this JVM, started on first use. */
    public static synchronized Backend get() throws IOException {
        if (instance == null) {
            instance = new Backend();
        }
        return instance;
    }

    private Backend() throws IOException {
        data = gson.fromJson(new InputStreamReader(Backend.class.getResourceAsStream("backend-data.json"),
                StandardCharsets.UTF_8), JsonObject.class);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Lets a login with this code succeed; only a test's own call makes one. */
    public synchronized void acceptLoginCode(String code) {
        loginCodes.add(code);
    }

    public synchronized Set<String> subscriptions(String uuid) {
        Device device = devices.get(uuid);
        return device == null ? null : new HashSet<String>(device.subscriptions);
    }

    public synchronized String language(String uuid) {
        Device device = devices.get(uuid);
        return device == null ? null : device.language;
    }

    public synchronized String pushRegId(String uuid) {
        Device device = devices.get(uuid);
        return device == null ? null : device.pushRegId;
    }

    /** Points the JVM's http proxy at this server, so that it answers for the tweets source. */
    public void proxyTweets() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public JsonArray tweets() {
        return data.getAsJsonArray("tweets");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        log.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        byte[] body;
        String type = "application/json";
        try {
            // Unlike a real HTTP proxy, this server never forwards anything. Any request whose
            // absolute URI names the tweets host gets the tweets array, whatever its path or
            // method.
            if (TWEETS_HOST.equals(exchange.getRequestURI().getHost())) {
                body = tweets().toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/images/")) {
                body = image(path);
                type = "image/jpeg";
            } else {
                String request = new String(readAll(exchange), StandardCharsets.UTF_8);
                body = gson.toJson(answer(path.replaceAll("\\.json$", "").substring(1).split("/"),
                        request.isEmpty() ? null : gson.fromJson(request, JsonObject.class))).getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            body = gson.toJson(error("500", String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = exchange.getRequestBody().read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** A placeholder in the wallpaper's colour: /images/{id}-{portrait|landscape|thumbnail}.jpg */
    private byte[] image(String path) throws IOException {
        String name = path.substring("/images/".length()).replace(".jpg", "");
        int rgb = 0x808080;
        for (JsonObject wp : allWallpapers()) {
            if (name.startsWith(wp.get("id").getAsString() + "-")) {
                rgb = (int) Long.parseLong(wp.get("colorcode").getAsString().substring(3), 16);
            }
        }
        boolean landscape = name.endsWith("landscape");
        BufferedImage img = new BufferedImage(landscape ? 64 : 36, landscape ? 36 : 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private synchronized JsonObject answer(String[] p, JsonObject request) {
        String call = p[0] + "/" + p[1];
        if (call.equals("devices/add")) {
            JsonObject d = request.getAsJsonObject("Device");
            Device device = new Device();
            device.width = d.get("width").getAsInt();
            device.height = d.get("height").getAsInt();
            for (JsonElement id : data.getAsJsonArray("subscribed_at_registration")) {
                device.subscriptions.add(id.getAsString());
            }
            devices.put(d.get("id").getAsString(), device);
            return success(new JsonObject());
        }
        if (call.equals("subscriptions/remove")) {
            // /subscriptions/remove/{subscription_id}/{device_id}/{extension_id}
            Device device = devices.get(p[3]);
            if (device == null) {
                return unknownDevice();
            }
            device.subscriptions.remove(p[2]);
            return success(new JsonObject());
        }
        if (call.equals("wallpapers/history")) {
            // /wallpapers/history/{limit}/{last_date}/{device_id}/{extension_id}
            Device device = devices.get(p[4]);
            if (device == null) {
                return unknownDevice();
            }
            return success(history(device, Integer.parseInt(p[2]), LocalDate.parse(p[3])));
        }
        Device device = devices.get(p[2]);
        if (device == null) {
            return unknownDevice();
        }
        JsonObject body = new JsonObject();
        switch (call) {
            case "devices/set_language":
                device.language = request.getAsJsonObject("Device").get("language").getAsString();
                return success(body);
            case "devices/set_push_regid":
                device.pushRegId = request.getAsJsonObject("Device").get("push_regid").getAsString();
                return success(body);
            case "devices/login":
                if (!loginCodes.contains(request.getAsJsonObject("Device").get("code").getAsString())) {
                    return error("1005", "Unknown code");
                }
                body.addProperty("logged_in", 1);
                return success(body);
            case "extensions/get_events":
                body.add("ExtensionEvent", fixtures());
                return success(body);
            case "extensions/get_list":
                body.add("Extension", channels(device, false));
                return success(body);
            case "subscriptions/remove_all":
                device.subscriptions.clear();
                return success(body);
            case "subscriptions/add":
                String channel = request.getAsJsonObject("Subscription").get("extension_id").getAsString();
                if (!device.subscriptions.add(channel)) {
                    return error("1012", "Already subscribed");
                }
                return success(body);
            case "devices/get_subscriptions":
                JsonObject d = new JsonObject();
                d.addProperty("id", p[2]);
                JsonArray subs = new JsonArray();
                for (JsonElement ch : channels(device, true)) {
                    JsonObject sub = new JsonObject();
                    sub.addProperty("id", ch.getAsJsonObject().get("id").getAsString());
                    sub.addProperty("device_id", p[2]);
                    sub.addProperty("extension_id", ch.getAsJsonObject().get("id").getAsString());
                    sub.add("Extension", ch);
                    subs.add(sub);
                }
                d.add("Subscription", subs);
                body.add("Device", d);
                return success(body);
            default:
                return error("404", "Unknown call " + call);
        }
    }

    private JsonObject unknownDevice() {
        return error("1000", "Unknown device");
    }

    /** All channels with their subscription mark, or only the subscribed ones with their recent wallpapers. */
    private JsonArray channels(Device device, boolean subscribedOnly) {
        JsonArray result = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("channels")) {
            JsonObject ch = e.getAsJsonObject();
            boolean subscribed = device.subscriptions.contains(ch.get("id").getAsString());
            if (subscribedOnly && !subscribed) {
                continue;
            }
            JsonObject out = new JsonObject();
            for (String key : new String[]{"id", "title", "description", "suggested"}) {
                out.add(key, ch.get(key));
            }
            out.addProperty("thumbnail", url() + "/images/" + ch.get("id").getAsString() + "-thumbnail.jpg");
            out.addProperty("is_subscribed", subscribed ? 1 : 0);
            if (subscribedOnly) {
                JsonArray wallpapers = new JsonArray();
                for (JsonElement wp : ch.getAsJsonArray("wallpapers")) {
                    if (wp.getAsJsonObject().get("days_ago").getAsInt() == 0) {
                        wallpapers.add(wallpaper(ch, wp.getAsJsonObject()));
                    }
                }
                out.add("Wallpaper", wallpapers);
            }
            result.add(out);
        }
        return result;
    }

    private List<JsonObject> allWallpapers() {
        List<JsonObject> result = new ArrayList<JsonObject>();
        for (JsonElement ch : data.getAsJsonArray("channels")) {
            for (JsonElement wp : ch.getAsJsonObject().getAsJsonArray("wallpapers")) {
                result.add(wp.getAsJsonObject());
            }
        }
        return result;
    }

    private JsonObject wallpaper(JsonObject channel, JsonObject wp) {
        String id = wp.get("id").getAsString();
        String date = LocalDate.now().minusDays(wp.get("days_ago").getAsInt()).toString();
        JsonObject out = new JsonObject();
        out.addProperty("id", wp.get("id").getAsInt());
        out.addProperty("link_type_id", 1);
        out.addProperty("extension_id", channel.get("id").getAsString());
        out.add("title", wp.get("title"));
        out.addProperty("description", wp.get("title").getAsString());
        out.add("colorcode", wp.get("colorcode"));
        out.addProperty("url", url() + "/wallpapers/" + id);
        out.addProperty("linktitle", "More");
        out.addProperty("modified", date + "-1");
        out.addProperty("publishdate", date);
        out.addProperty("full_portrait", url() + "/images/" + id + "-portrait.jpg");
        out.addProperty("full_landscape", url() + "/images/" + id + "-landscape.jpg");
        out.addProperty("thumbnail", url() + "/images/" + id + "-thumbnail.jpg");
        return out;
    }

    /** The subscribed channels' wallpapers published on or before the date, newest first, at most limit. */
    private JsonObject history(Device device, int limit, LocalDate lastDate) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonElement e : data.getAsJsonArray("channels")) {
            JsonObject ch = e.getAsJsonObject();
            if (device.subscriptions.contains(ch.get("id").getAsString())) {
                for (JsonElement wp : ch.getAsJsonArray("wallpapers")) {
                    JsonObject w = wallpaper(ch, wp.getAsJsonObject());
                    if (!LocalDate.parse(w.get("publishdate").getAsString()).isAfter(lastDate)) {
                        found.add(w);
                    }
                }
            }
        }
        found.sort((a, b) -> b.get("publishdate").getAsString().compareTo(a.get("publishdate").getAsString()));
        JsonArray wallpapers = new JsonArray();
        for (JsonObject w : found.subList(0, Math.min(limit, found.size()))) {
            wallpapers.add(w);
        }
        JsonObject history = new JsonObject();
        history.addProperty("date", lastDate.toString());
        history.addProperty("limit", limit);
        history.add("Wallpaper", wallpapers);
        JsonObject body = new JsonObject();
        body.add("history", history);
        return body;
    }

    private JsonArray fixtures() {
        JsonArray result = new JsonArray();
        ZonedDateTime now = ZonedDateTime.now().withSecond(0).withNano(0);
        for (JsonElement e : data.getAsJsonArray("fixtures")) {
            JsonObject f = e.getAsJsonObject();
            ZonedDateTime start = now.plusHours(f.get("starts_in_hours").getAsInt());
            JsonObject out = new JsonObject();
            for (String key : new String[]{"id", "uid", "summary", "category", "calendar_icon"}) {
                out.add(key, f.get(key));
            }
            out.addProperty("dtstart", start.format(FIXTURE_DATE));
            out.addProperty("dtend", start.plusHours(f.get("hours").getAsInt()).format(FIXTURE_DATE));
            result.add(out);
        }
        return result;
    }

    private static JsonObject success(JsonObject body) {
        JsonObject header = new JsonObject();
        header.addProperty("response", "success");
        JsonObject response = new JsonObject();
        response.add("header", header);
        response.add("body", body);
        return response;
    }

    private static JsonObject error(String code, String message) {
        JsonObject header = new JsonObject();
        header.addProperty("response", "error");
        header.addProperty("error_code", code);
        header.addProperty("error_msg", message);
        JsonObject response = new JsonObject();
        response.add("header", header);
        return response;
    }
}
