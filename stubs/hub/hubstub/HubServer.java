// Stand-in for the hub, the game platform's own server (and its statistics server), which is not
// rebuilt here. One small plain-HTTP process on 127.0.0.1 on the JDK's com.sun.net.httpserver,
// state in memory: it answers the paths the SDK's jobs call, in the shapes the SDK reads
// ({"error":<int>,"result":...}, HTTP 200, a Date header), computed from the request and from
// earlier requests, and keeps every request it received (GET /hub/received lists them).
// Start: HubServer <port> [<package name>=<apk>...]; each apk given is a build whose digests the
// hub holds for the integrity check.
package hubstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HubServer {
    static final int OK = 1000;
    static final String IDP = "/account/idp/v1/";

    private final HttpServer server;
    private final Accounts accounts = new Accounts(this);
    private final Purchases purchases = new Purchases(accounts);
    /** Every request received, in order: {method, path, args, headers, answer}. */
    private final List<JSONObject> received = new ArrayList<>();
    /** Statistics session ids handed out. */
    private final List<String> sessions = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HubServer hub = new HubServer(port);
        for (int i = 1; i < args.length; i++) {
            String[] release = args[i].split("=", 2);
            hub.registerApk(release[0], new java.io.File(release[1]));
        }
        System.out.println("hub stand-in listening on http://127.0.0.1:" + hub.port());
    }

    public HubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests received whose path ends with pathEnd, in order. */
    public synchronized List<JSONObject> received(String pathEnd) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : received) {
            if (r.optString("path").endsWith(pathEnd)) {
                list.add(r);
            }
        }
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        JSONObject answer;
        try {
            JSONObject args = parseQuery(exchange.getRequestURI().getRawQuery());
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            String body = read(exchange.getRequestBody());
            if (contentType.startsWith("multipart/form-data")) {
                parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), args);
            } else if (!body.isEmpty() && body.trim().startsWith("{")) {
                JSONObject json = new JSONObject(body);
                for (String key : (Iterable<String>) json::keys) {
                    args.put(key, json.get(key));
                }
            }
            JSONObject headers = new JSONObject();
            for (String name : exchange.getRequestHeaders().keySet()) {
                headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
            }
            JSONObject request = new JSONObject().put("method", method).put("path", path)
                    .put("args", args).put("headers", headers);
            synchronized (this) {
                received.add(request);
                answer = route(method, path, args, headers);
                request.put("answer", answer);
            }
        } catch (JSONException e) {
            answer = error(3000, "bad request: " + e.getMessage());
        }
        boolean html = answer.has("__html");
        byte[] bytes = (html ? answer.optString("__html") : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (html ? "text/html" : "application/json") + "; charset=UTF-8");
        exchange.getResponseHeaders().set("Date",
                DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Text fields become arguments; a file field gives its size as <name>_size. */
    static void parseMultipart(String body, String boundary, JSONObject args) throws JSONException {
        for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headerEnd < 0 || !name.find() || name.start() > headerEnd) {
                continue;
            }
            String value = part.substring(headerEnd + 4);
            value = value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value;
            if (part.substring(0, headerEnd).contains("filename=")) {
                args.put(name.group(1) + "_size", value.length());
            } else {
                args.put(name.group(1), value);
            }
        }
    }

    static JSONObject parseQuery(String query) throws JSONException {
        JSONObject args = new JSONObject();
        if (query == null || query.isEmpty()) {
            return args;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            args.put(key, value);
        }
        return args;
    }

    static JSONObject ok(Object result) throws JSONException {
        return new JSONObject().put("error", OK).put("result", result == null ? JSONObject.NULL : result);
    }

    static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("error", code).put("result", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers one request; called with the server's state locked. */
    JSONObject route(String method, String path, JSONObject args, JSONObject headers) throws JSONException {
        if (path.startsWith("/statistics/")) {
            return statistics(path, args);
        }
        if (path.startsWith("/account/iap/") || path.startsWith("/vstore/")) {
            return purchases.route(path, args);
        }
        switch (path) {
            case "/hub/received":
                return ok(new JSONArray(received.subList(0, received.size() - 1).toString()));
            case "/hub/sms":
                return ok(accounts.services.smsSent.get(args.optString("phone")));
            case "/get_sms_code_rule":
                // the recommend code in an invitation SMS: the first group is the code
                return ok("\\b(R[0-9A-Z]{2,})\\b");
            case "/images/chat_domain.html":
                return new JSONObject().put("domain", "localhost").put("port", 5222);
            case IDP + "api/timecheck":
                return ok(System.currentTimeMillis());
            default:
                return accounts.route(path.startsWith(IDP) ? path.substring(IDP.length()) : path, args, headers);
        }
    }

    /** A test's own call: the statistics server forgets its sessions (as after a restart). */
    public synchronized void forgetSessions() {
        sessions.clear();
    }

    /** A test's own call: every access token handed out so far expires (answers 3401). */
    public synchronized void expireTokens() {
        accounts.expireTokens();
    }

    /**
     * The hub holds the digests of a released build: the SHA1 digests its APK's manifest gives for
     * classes.dex and Unity's Assembly-CSharp.dll (none when the APK has no such manifest).
     */
    public synchronized void registerApk(String packageName, java.io.File apk) throws IOException {
        JSONArray crcFiles = new JSONArray();
        try (java.util.jar.JarFile jar = new java.util.jar.JarFile(apk)) {
            java.util.jar.Manifest manifest = jar.getManifest();
            for (String name : new String[]{"classes.dex", "assets/bin/Data/Managed/Assembly-CSharp.dll"}) {
                java.util.jar.Attributes attributes = manifest == null ? null : manifest.getEntries().get(name);
                if (attributes != null) {
                    crcFiles.put(new JSONObject().put("file_name", name).put("crc", attributes.getValue("SHA1-Digest")));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        holdDigests(packageName, crcFiles);
    }

    /** A test's own call: an activation code the hub accepts (activation is on while it has any). */
    public synchronized void addActivationCode(String code) {
        accounts.services.activationCodes.add(code);
    }

    /** A test's own call: the newest app version; older clients get an update popup. */
    public synchronized void setLatestVersion(String version) {
        accounts.services.latestVersion = version;
    }

    /** The SMS code the hub sent to a phone number (what the phone would receive), or null. */
    public synchronized String smsSentTo(String phoneNumber) {
        return accounts.services.smsSent.get(phoneNumber.replaceAll("[^0-9]", ""));
    }

    /** A test's own call: credits a user's balance in the test store. */
    public synchronized void creditCash(String userId, int amount) {
        purchases.cash.merge(Long.parseLong(userId), amount, Integer::sum);
    }

    /** A test's own call: the Alipay order was paid. */
    public synchronized void payAlipayOrder(String orderId) {
        purchases.paidOrders.add(orderId);
    }

    /** A test's own call: an article posted on the board (clanId "" for the hub's own board). */
    public synchronized void postArticle(String clanId, int category, String title, String content) throws JSONException {
        accounts.services.board.post(clanId, category, title, content);
    }

    /** A test's own call: an event banner the hub offers ("list" or "popup"). */
    public synchronized void addBanner(int bannerId, String type, String url, int priority) throws JSONException {
        accounts.services.board.banners.put(new JSONObject().put("banner_id", bannerId).put("banner_type_name", type)
                .put("banner_url", url).put("priority", priority));
    }

    /** A test's own call: the hub is under maintenance with this popup (id 0 ends it). */
    public synchronized void setMaintenance(int popupId, String title, String content) {
        accounts.services.systemPopupId = popupId;
        accounts.services.systemPopupTitle = title;
        accounts.services.systemPopupContent = content;
    }

    /** A test's own call: a popup the hub shows at login. */
    public synchronized void addLoginPopup(int popupId, String title, String content) throws JSONException {
        accounts.services.loginPopups.put(new JSONObject().put("popup_id", popupId).put("title", title).put("content", content));
    }

    /** The push token the hub holds for a user, or null. */
    public synchronized String pushToken(String userId) {
        return accounts.services.pushTokens.get(userId);
    }

    /** The recommend code of a user, as the hub makes it. */
    public synchronized String recommendCode(String userId) {
        return Services.recommendCode(accounts.users.get(Long.parseLong(userId)));
    }

    /** The APK digests the hub holds for a package (a JSON array of {file_name, crc}). */
    public synchronized void holdDigests(String packageName, JSONArray crcFiles) {
        accounts.digests.put(packageName, crcFiles.toString());
    }

    /** The statistics server: keeps what arrives (see received) and hands out session ids. */
    JSONObject statistics(String path, JSONObject args) throws JSONException {
        if (path.endsWith("/session/create")) {
            if (args.optString("application_id").isEmpty()) {
                return error(3000, "application_id is required");
            }
            String sessionId = UUID.randomUUID().toString();
            sessions.add(sessionId);
            return ok(sessionId);
        }
        if (path.endsWith("/session/access") || path.endsWith("/session/user")) {
            // 8004 asks the client for a new session
            return sessions.contains(args.optString("session_id")) ? ok(null) : error(8004, "unknown session");
        }
        if (path.endsWith("/logs/client") || path.endsWith("/logs/crash")) {
            return ok(null);
        }
        return error(404, "unknown path " + path);
    }
}
