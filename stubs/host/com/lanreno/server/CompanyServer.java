package com.lanreno.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the company server. It is only for the tests and the app's start command
 * (Robolectric), runs inside their JVM on 127.0.0.1 and a free port, and is never part of the app.
 * Every answer is made from the request and the data folder (stubs/host/server-data by default).
 *
 * Under the base URL http://127.0.0.1:PORT/api/v1/ it serves:
 * <ul>
 * <li>GET locale.php: LocaleResponse from locale.json. Items storage_CLOUD hold a path under the
 *     base URL and are sent as full URLs, e.g. storage_yandex = BASE/storage/yandex/.</li>
 * <li>GET config.php: ConfigAPIResponse from config.json.</li>
 * <li>POST activation.php[?debug=1], body {"metaIds":[42],"deviceId":"..."} (or the form
 *     data=JSON&amp;key=...): encrypted ActivationAPIResult; albums from albums.json, one answer
 *     per id: 404 unknown, 421 blocked, 455 demo (success), 406 device limit reached, else
 *     success with mess_id 0. "hash" is the "hash" field of the album's index.json. Devices are
 *     counted per id in memory, per server instance.</li>
 * <li>GET pushcompany.php: PushCompanyResponse from pushcompany.json.</li>
 * <li>GET company/select2.php?company_id=X&amp;key=K: encrypted ResponseMessage whose message is
 *     the company's e-mail from companies.json (K is not checked: the app sends a fixed key).</li>
 * <li>GET storage/CLOUD/PATH: the file albums/PATH (every cloud serves the same folder; a
 *     leading debug/ in PATH is ignored).</li>
 * </ul>
 * From the host's root (outside the base URL), as the zodiac feed's host, it serves:
 * <ul>
 * <li>GET /r/export/utf/xml/daily/ANY.xml: zodiak.xml with the dates of its &lt;date&gt; element
 *     set to yesterday, today, tomorrow and the day after (dd.MM.yyyy).</li>
 * </ul>
 * Encrypted answers are made by {@link Aes256#encrypt(String)}.
 *
 * QR texts of the test albums (company 28 is on the app's allow-list; the part after qr= is
 * company/dir/idNNNNNNNNNN_sign, sign as in String.getSign(), and is the album's path under albums/):
 * <pre>
 * 42 video + image markers, file by file, cloud 0: https://app-domain.example?cloud=0&amp;qr=28/demo-school/id0000000042_c38
 * 43 data.zip album, cloud 1:                      https://app-domain.example?cloud=1&amp;qr=28/demo-school/id0000000043_573
 * 44 demo (455):                                   https://app-domain.example?cloud=0&amp;qr=28/demo-school/id0000000044_090
 * 45 limit 1 device (406 for a second):            https://app-domain.example?cloud=0&amp;qr=28/demo-school/id0000000045_b7e
 * 46 blocked (421):                                https://app-domain.example?cloud=0&amp;qr=28/demo-school/id0000000046_105
 * 47 zodiac calendar (category 9):                  https://app-domain.example?cloud=0&amp;qr=28/demo-school/id0000000047_cce
 * 60 video+effect, mask, album page, button:       https://app-domain.example?cloud=0&amp;qr=28/demo-school/id0000000060_0d4
 * 70 3D model (cube.zip, type 13) in data.zip:     https://app-domain.example?cloud=0&amp;qr=28/demo-school/id0000000070_3a7
 * 80 business card:                                https://app-domain.example?cloud=0&amp;qr=28/demo-school/id0000000080_195
 * 81 flyer:                                        https://app-domain.example?cloud=0&amp;qr=28/demo-school/id0000000081_924
 * 99 unknown (404):                                https://app-domain.example?cloud=0&amp;qr=28/demo-school/id0000000099_52d
 * </pre>
 */
public class CompanyServer {
    private static final String API = "/api/v1/";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern DATE_TAG = Pattern.compile("<date\\b[^>]*>");

    private final File dataDir;
    private final HttpServer http;
    private final ExecutorService pool;
    private final List<String> requests = new ArrayList<>();
    private final Map<Integer, Set<String>> devices = new HashMap<>();

    private CompanyServer(File dataDir, HttpServer http, ExecutorService pool) {
        this.dataDir = dataDir;
        this.http = http;
        this.pool = pool;
    }

    /** Starts a server for the data folder [dataDir] on 127.0.0.1 and a free port. */
    public static CompanyServer start(File dataDir) {
        if (!new File(dataDir, "albums.json").isFile()) {
            throw new IllegalArgumentException("not a server data folder: " + dataDir.getAbsolutePath());
        }
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "company-server");
                t.setDaemon(true);
                return t;
            });
            CompanyServer server = new CompanyServer(dataDir, http, pool);
            http.createContext("/", server::handle);
            http.setExecutor(pool);
            // Started from a daemon thread, the server's own threads are daemons too, so a JVM
            // whose test forgot stop() can still exit.
            Thread starter = new Thread(http::start, "company-server-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** The base URL of the API, e.g. "http://127.0.0.1:PORT/api/v1/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + API;
    }

    /**
     * How many requests so far had a path starting with [pathPrefix]. The prefix is matched
     * against the path under the base URL ("storage/", "activation.php") or, when it starts with
     * "/", against the whole path. "" counts every request.
     */
    public int requestCount(String pathPrefix) {
        synchronized (requests) {
            int count = 0;
            for (String path : requests) {
                String relative = path.startsWith(API) ? path.substring(API.length()) : path.substring(1);
                if (path.startsWith(pathPrefix) || relative.startsWith(pathPrefix)) {
                    count++;
                }
            }
            return count;
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Starts the server on the folder given (default stubs/host/server-data), prints its base URL. */
    public static void main(String[] args) throws InterruptedException {
        CompanyServer server = start(new File(args.length > 0 ? args[0] : "stubs/host/server-data"));
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        synchronized (requests) {
            requests.add(path);
        }
        String method = ex.getRequestMethod();
        try {
            String rel = path.startsWith(API) ? path.substring(API.length()) : null;
            if (rel == null && path.startsWith("/r/export/utf/xml/daily/") && path.endsWith(".xml")) {
                sendText(ex, 200, "text/xml", zodiak());
            } else if (rel == null) {
                sendText(ex, 404, "text/plain", "not found: " + path);
            } else if (rel.equals("activation.php")) {
                if (method.equals("POST")) {
                    activation(ex);
                } else {
                    sendText(ex, 405, "text/plain", "use POST");
                }
            } else if (!method.equals("GET")) {
                sendText(ex, 405, "text/plain", "use GET");
            } else if (rel.equals("locale.php")) {
                sendJson(ex, locale());
            } else if (rel.equals("config.php")) {
                JsonObject out = new JsonObject();
                out.add("effects", readJson("config.json").get("effects"));
                sendJson(ex, out);
            } else if (rel.equals("pushcompany.php")) {
                sendJson(ex, copy(readJson("pushcompany.json"), "name", "version", "items"));
            } else if (rel.equals("company/select2.php")) {
                Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
                sendText(ex, 200, "text/plain", Aes256.encrypt(GSON.toJson(selectCompany(query))));
            } else if (rel.startsWith("storage/")) {
                storage(ex, rel.substring("storage/".length()));
            } else {
                sendText(ex, 404, "text/plain", "not found: " + path);
            }
        } catch (Exception e) {
            sendText(ex, 500, "text/plain", e.toString());
        } finally {
            ex.close();
        }
    }

    private JsonObject locale() throws IOException {
        JsonObject file = readJson("locale.json");
        JsonArray items = new JsonArray();
        for (JsonElement element : file.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            String value = string(item, "value");
            if (string(item, "key").startsWith("storage_") && !value.contains("://")) {
                item.addProperty("value", baseUrl() + value);
            }
            items.add(item);
        }
        JsonObject out = new JsonObject();
        out.add("name", file.get("name"));
        out.add("items", items);
        return out;
    }

    private void activation(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        // The app's prepareActivationRequestBody() sends the JSON as the form field "data".
        String json = body.startsWith("{") ? body : parseForm(body).getOrDefault("data", "");
        JsonObject request;
        try {
            request = JsonParser.parseString(json).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            request = new JsonObject();
        }
        String device = string(request, "deviceId");
        JsonElement ids = request.get("metaIds");
        if (device.isEmpty() || ids == null || !ids.isJsonArray()) {
            sendText(ex, 200, "text/plain", Aes256.encrypt(GSON.toJson(
                    message(false, "metaIds and deviceId are required", 400))));
            return;
        }
        Map<Integer, JsonObject> albums = new HashMap<>();
        for (JsonElement album : readJson("albums.json").getAsJsonArray("albums")) {
            albums.put(album.getAsJsonObject().get("id").getAsInt(), album.getAsJsonObject());
        }
        JsonArray items = new JsonArray();
        for (JsonElement id : ids.getAsJsonArray()) {
            items.add(activate(id.getAsInt(), device, albums.get(id.getAsInt())));
        }
        // debug=1 is accepted; this stand-in keeps no separate debug albums.
        JsonObject result = message(true, "OK", 0);
        JsonObject data = new JsonObject();
        data.add("items", items);
        result.add("data", data);
        sendText(ex, 200, "text/plain", Aes256.encrypt(GSON.toJson(result)));
    }

    private JsonObject activate(int id, String device, JsonObject album) throws IOException {
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        if (album == null) {
            item.add("hash", JsonNull.INSTANCE);
            item.add("answer", message(false, "Album " + id + " not found", 404));
            return item;
        }
        File index = new File(albumsDir(), string(album, "path") + "/index.json");
        item.add("hash", index.isFile() ? readJson(index).get("hash") : JsonNull.INSTANCE);
        if (flag(album, "blocked")) {
            item.add("answer", message(false, "Album " + id + " is blocked", 421));
        } else if (flag(album, "demo")) {
            item.add("answer", message(true, "Album " + id + " is a demo", 455));
        } else {
            int limit = album.has("limit") ? album.get("limit").getAsInt() : 0;
            synchronized (devices) {
                Set<String> seen = devices.computeIfAbsent(id, k -> new HashSet<>());
                if (!seen.contains(device) && limit > 0 && seen.size() >= limit) {
                    // The app shows the text between the first two dots: the limit.
                    item.add("answer", message(false, "Activation limit exceeded." + limit + ". Album " + id
                            + " is already active on " + seen.size() + " device(s)", 406));
                    return item;
                }
                seen.add(device);
            }
            item.add("answer", message(true, "Album " + id + " activated", 0));
        }
        return item;
    }

    private JsonObject selectCompany(Map<String, String> query) throws IOException {
        String id = query.getOrDefault("company_id", "");
        for (JsonElement element : readJson("companies.json").getAsJsonArray("companies")) {
            JsonObject company = element.getAsJsonObject();
            if (string(company, "id").equals(id)) {
                return message(true, string(company, "email"), 0);
            }
        }
        return message(false, "Company " + id + " not found", 404);
    }

    private void storage(HttpExchange ex, String rest) throws IOException {
        Set<String> clouds = new HashSet<>();
        for (JsonElement item : readJson("locale.json").getAsJsonArray("items")) {
            String key = string(item.getAsJsonObject(), "key");
            if (key.startsWith("storage_")) {
                clouds.add(key.substring("storage_".length()));
            }
        }
        int slash = rest.indexOf('/');
        String path = slash < 0 ? "" : rest.substring(slash + 1);
        if (path.startsWith("debug/")) {
            path = path.substring("debug/".length());
        }
        File root = albumsDir().getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        if (slash < 0 || !clouds.contains(rest.substring(0, slash))
                || !file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
            sendText(ex, 404, "text/plain", "no such file: " + rest);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        ex.sendResponseHeaders(200, file.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private String zodiak() throws IOException {
        String xml = Files.readString(new File(dataDir, "zodiak.xml").toPath(), StandardCharsets.UTF_8);
        Matcher matcher = DATE_TAG.matcher(xml);
        if (!matcher.find()) {
            return xml;
        }
        String tag = matcher.group();
        String[] names = {"yesterday", "today", "tomorrow", "tomorrow02"};
        for (int i = 0; i < names.length; i++) {
            tag = tag.replaceAll("\\b" + names[i] + "=\"[^\"]*\"", names[i] + "=\"" + day(i - 1) + "\"");
        }
        return xml.substring(0, matcher.start()) + tag + xml.substring(matcher.end());
    }

    /** The date [offset] days from today as the app's ZodiakAPI.getToday() writes it. */
    private static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, offset);
        return new SimpleDateFormat("dd.MM.yyyy").format(calendar.getTime());
    }

    private File albumsDir() {
        return new File(dataDir, "albums");
    }

    private JsonObject readJson(String name) throws IOException {
        return readJson(new File(dataDir, name));
    }

    private static JsonObject readJson(File file) throws IOException {
        return JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject message(boolean success, String text, int messId) {
        JsonObject out = new JsonObject();
        out.addProperty("success", success);
        out.addProperty("message", text);
        out.addProperty("mess_id", messId);
        return out;
    }

    private static JsonObject copy(JsonObject from, String... keys) {
        JsonObject out = new JsonObject();
        for (String key : keys) {
            out.add(key, from.has(key) ? from.get(key) : JsonNull.INSTANCE);
        }
        return out;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static boolean flag(JsonObject object, String key) {
        return object.has(key) && object.get(key).getAsBoolean();
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> out = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return out;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".json")) return "application/json; charset=utf-8";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".mp4")) return "video/mp4";
        if (lower.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }

    private static void sendJson(HttpExchange ex, JsonObject body) throws IOException {
        sendText(ex, 200, "application/json", GSON.toJson(body));
    }

    private static void sendText(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
