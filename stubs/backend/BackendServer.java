// Stand-in for the receipts app's backend and ads server, used for local runs and tests.
// Serves the app's /api/ calls (and the ads call /api/ad/) on 127.0.0.1, merchant content from a
// JSON data file, user state in memory, mail written to an outbox folder.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
    private final int requestedPort;
    private final String dataText;
    private final File outboxDir;
    private HttpServer server;
    private ExecutorService executor;
    private final SecureRandom random = new SecureRandom();

    // Merchant content, read from the data file at start() with {base}/{host} filled in.
    private JSONObject settings;
    private JSONObject shareMessages;
    private final Map<Integer, JSONObject> stores = new LinkedHashMap<>();
    private final Map<Long, JSONObject> programs = new LinkedHashMap<>();
    private final Map<Long, JSONObject> coupons = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> inbox = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> ads = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> tagTypes = new LinkedHashMap<>();
    private long dataTime;

    // User-side state, built only from requests.
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, long[]> tags = new LinkedHashMap<>();          // tag_id -> {user, tag_type_id}
    private final Map<Integer, Integer> impressions = new HashMap<>();       // ad_token -> ad id
    private final List<JSONObject> adClicks = new ArrayList<>();
    private final List<JSONObject> urlScans = new ArrayList<>();
    private int nextUser = 1001, nextReceipt = 1, nextUserCoupon = 1, nextWebsite = 1, nextAdToken = 1, nextMail = 1;
    private long lastTime;

    private static final class Account {
        final int id;
        String email, password, token, trialKey;
        List<String> labels;                                          // null: the data file's defaults
        final Map<String, Receipt> receipts = new LinkedHashMap<>();  // by rid
        final Map<Integer, long[]> inbox = new HashMap<>();           // msg id -> {is_read, is_charged, deleted, modified}
        final Map<Integer, JSONObject> coupons = new LinkedHashMap<>(); // user coupon s_id -> saved coupon
        final Set<Long> usedCoupons = new HashSet<>();
        final List<BigDecimal[]> redeems = new ArrayList<>();         // {loyalty_id, cashback amount}
        final Map<Integer, JSONObject> websites = new LinkedHashMap<>();
        long timeZoneOffset;  // the phone's zone offset in ms, as sent with the last receipt it uploaded

        Account(int id) {
            this.id = id;
        }
    }

    private static final class Receipt {
        final String rid;
        final long sId;
        final JSONObject f = new JSONObject();  // fields as the app sent them, without img and user
        byte[] img;
        long modified;

        Receipt(String rid, long sId) {
            this.rid = rid;
            this.sId = sId;
        }
    }

    private record Reply(int code, String type, byte[] body) {
    }

    /** A failed call: answered with {"success":"0","error":message} and the given status. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public BackendServer(int port, File dataFile, File outboxDir) {
        this.requestedPort = port;
        this.outboxDir = outboxDir;
        try {
            dataText = Files.readString(dataFile.toPath(), StandardCharsets.UTF_8);
            new JSONObject(dataText);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + dataFile, e);
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad JSON in " + dataFile + ": " + e.getMessage(), e);
        }
    }

    public synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot bind 127.0.0.1:" + requestedPort, e);
        }
        String host = "127.0.0.1:" + getPort();
        try {
            loadData(new JSONObject(dataText.replace("{base}", "http://" + host).replace("{host}", host)));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        HttpServer s = server;
        return s != null ? s.getAddress().getPort() : requestedPort;
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/backend-data.json");
        File outbox = new File(args.length > 2 ? args[2] : "target/outbox");
        BackendServer s = new BackendServer(port, data, outbox);
        s.start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Backend stand-in on http://127.0.0.1:" + s.getPort() + "/ (outbox " + outbox + ")");
        Thread.currentThread().join();
    }

    private void loadData(JSONObject d) throws JSONException {
        settings = d.getJSONObject("user_settings");
        shareMessages = d.getJSONObject("share_messages");
        putAll(stores, d.getJSONArray("stores"), "sid");
        putAll(inbox, d.getJSONArray("inbox"), "s_id");
        putAll(ads, d.getJSONArray("ads"), "id");
        putAll(tagTypes, d.getJSONArray("tag_types"), "s_id");
        for (JSONObject o : list(d.getJSONArray("loyalty"))) {
            programs.put(o.getLong("s_id"), o);
        }
        for (JSONObject o : list(d.getJSONArray("coupons"))) {
            coupons.put(o.getLong("coupon_id"), o);
        }
        synchronized (this) {
            dataTime = tick();
        }
    }

    private static void putAll(Map<Integer, JSONObject> map, JSONArray a, String key) throws JSONException {
        map.clear();
        for (JSONObject o : list(a)) {
            map.put(o.getInt(key), o);
        }
    }

    private static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            out.add(a.getJSONObject(i));
        }
        return out;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void serve(HttpExchange ex) {
        try {
            Reply r;
            try {
                r = route(ex);
            } catch (Fail f) {
                r = json(f.code, error(f.getMessage()));
            } catch (Exception e) {
                e.printStackTrace();
                r = json(500, error(e.toString()));
            }
            ex.getResponseHeaders().set("Content-Type", r.type);
            if (r.code == 204 || r.body.length == 0) {
                ex.sendResponseHeaders(r.code, -1);
            } else {
                ex.sendResponseHeaders(r.code, r.body.length);
                ex.getResponseBody().write(r.body);
            }
        } catch (IOException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private Reply route(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        List<String> seg = new ArrayList<>();
        for (String s : ex.getRequestURI().getPath().split("/")) {
            if (!s.isEmpty()) {
                seg.add(s);
            }
        }
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String first = seg.isEmpty() ? "" : seg.get(0);
        if (first.equals("images") && method.equals("GET") && seg.size() > 1) {
            int w = Math.min(intParam(q, "w", 96), 2000), h = Math.min(intParam(q, "h", 96), 2000);
            return new Reply(200, "image/png", Images.solid(String.join("/", seg), Math.max(w, 1), Math.max(h, 1)));
        }
        if (first.equals("pages") && method.equals("GET")) {
            synchronized (this) {
                return page(seg);
            }
        }
        if (!first.equals("api") || seg.size() < 2) {
            throw new Fail(404, "Not found: " + ex.getRequestURI().getPath());
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        JSONObject b;
        try {
            b = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        } catch (JSONException e) {
            throw new Fail(400, "Request body is not a JSON object");
        }
        String res = seg.get(1);
        String id = seg.size() > 2 ? seg.get(2) : null;
        String key = method + " " + res + (id == null ? "" : "/*") + (seg.size() > 3 ? "/" + seg.get(3) : "");
        synchronized (this) {
            return api(key, id, q, b);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static int intParam(Map<String, String> q, String k, int def) {
        return (int) longParam(q, k, def);
    }

    private static long longParam(Map<String, String> q, String k, long def) {
        String v = q.get(k);
        if (v == null || v.isEmpty()) {
            return def;
        }
        try {
            return v.contains(".") ? (long) Double.parseDouble(v) : Long.parseLong(v);
        } catch (NumberFormatException e) {
            throw new Fail(400, "Bad number for " + k + ": " + v);
        }
    }

    private static Reply json(int code, JSONObject o) {
        return new Reply(code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(JSONObject o) {
        return json(200, o);
    }

    private static final Reply NO_CONTENT = new Reply(204, "application/json", new byte[0]);

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("success", "1");
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("success", "0").put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A refusal the app reads: 200 with success "0" and the error text. */
    private static Reply refuse(String message) {
        return ok(error(message));
    }

    /** Strictly rising milliseconds, so every change and every current_time is distinct. */
    private long tick() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private static String utc(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    private static Date parseDate(String s) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        try {
            return s == null ? null : f.parse(s.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    private static BigDecimal amount(String s, String field) {
        try {
            return new BigDecimal(s.trim());
        } catch (RuntimeException e) {
            throw new Fail(400, "Bad amount for " + field + ": " + s);
        }
    }

    private String newSecret() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- routing

    private Reply api(String key, String id, Map<String, String> q, JSONObject b) throws Exception {
        switch (key) {
            case "POST register": return register(b);
            case "PUT register": return upgradeTrial(b);
            case "POST auth": return auth(b);
            case "PUT password_reset": return passwordReset(b);
            default: break;
        }
        Account u = accounts.get(intParam(q, "user", 0));
        if (u == null || u.token == null || !u.token.equals(q.get("token"))) {
            throw new Fail(401, "Unknown user or wrong token");
        }
        long after = longParam(q, "after_time", 0);
        switch (key) {
            case "PUT password": return changePassword(u, b);
            case "GET user_settings": return userSettings(u);
            case "PUT user_settings": return putLabels(u, b);
            case "GET stores": return q.containsKey("match") ? storeMatch(q.get("match")) : listStores(after);
            case "GET stores/*": return ok(found(stores.get(toInt(id)), "store " + id));
            case "GET receipts": return listReceipts(u, after);
            case "POST receipts": return saveReceipt(u, b.optString("rid").trim(), b, true);
            case "PUT receipts/*": return saveReceipt(u, id, b, false);
            case "GET receipts/*": return ok(receiptJson(found(u.receipts.get(id), "receipt " + id)));
            case "DELETE receipts/*": return u.receipts.remove(id) != null ? NO_CONTENT : notFound("receipt " + id);
            case "GET receipts/*/imgs": return receiptImage(u, id);
            case "GET inbox": return listInbox(u, after);
            case "PUT inbox/*": return updateInbox(u, toInt(id), b);
            case "DELETE inbox/*": return deleteInbox(u, toInt(id));
            case "GET user_coupons": return listUserCoupons(u, after);
            case "POST user_coupons": return saveUserCoupon(u, b);
            case "DELETE user_coupons/*": return u.coupons.remove(toInt(id)) != null ? NO_CONTENT : notFound("user coupon " + id);
            case "GET coupons/*/imgs": return barcodeImage(found(coupons.get((long) toInt(id)), "coupon " + id));
            case "PUT coupon_click": return couponClick(u, b);
            case "GET loyalty": return listPrograms(after);
            case "GET loyalty/*/barcode": return barcodeImage(found(programs.get((long) toInt(id)), "loyalty program " + id));
            case "GET user_loyalty": return userLoyalty(u);
            case "GET user_loyalty/*":
                return ok(progress(u, found(programs.get((long) toInt(id)), "loyalty program " + id)).put("success", "1"));
            case "POST loyalty_redeem": return redeem(u, b);
            case "GET tag_types": return ok(new JSONObject().put("tag_types", new JSONArray(tagTypes.values())));
            case "GET tags": return listTags(u);
            case "POST tags": return pairTag(u, b);
            case "DELETE tags/*": return deleteTag(u, id);
            case "GET share_messages": return shareMessages();
            case "GET ad": return requestAd(q);
            case "POST ad_click": return adClick(u, b);
            case "POST url_scans": return urlScan(u, b);
            case "POST expense_reports": return expenseReport(u, b);
            case "GET user_websites": return listWebsites(u);
            case "POST user_websites": return addWebsite(u, b);
            case "DELETE user_websites/*": return u.websites.remove(toInt(id)) != null ? NO_CONTENT : notFound("website " + id);
            default: throw new Fail(404, "Unknown call: " + key);
        }
    }

    private static int toInt(String id) {
        try {
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;  // matches nothing
        }
    }

    private static <T> T found(T item, String what) {
        if (item == null) {
            throw new Fail(404, "No " + what);
        }
        return item;
    }

    private static Reply notFound(String what) {
        return json(404, error("No " + what));
    }

    // ---------------------------------------------------------------- accounts

    private Account newAccount() {
        Account a = new Account(nextUser++);
        a.token = newSecret();
        accounts.put(a.id, a);
        return a;
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.email != null && a.email.equalsIgnoreCase(email.trim())) {
                return a;
            }
        }
        return null;
    }

    /** Why a new account can't have these credentials, or null. */
    private String checkCredentials(String email, String password) {
        if (email.trim().isEmpty() || !email.contains("@")) {
            return "A valid email address is required";
        }
        if (password.isEmpty()) {
            return "A password is required";
        }
        return byEmail(email) != null ? "Email already registered" : null;
    }

    private static Reply loggedIn(Account a) throws JSONException {
        return ok(success().put("user", a.id).put("token", a.token));
    }

    private Reply register(JSONObject b) throws JSONException {
        if (b.optInt("trial") == 1) {
            Account a = newAccount();
            a.trialKey = newSecret();
            return ok(success().put("user", a.id).put("token", a.token).put("trial_key", a.trialKey));
        }
        String email = b.optString("email"), password = b.optString("password");
        String problem = checkCredentials(email, password);
        if (problem != null) {
            return refuse(problem);
        }
        Account a = newAccount();
        a.email = email.trim();
        a.password = password;
        return loggedIn(a);
    }

    private Reply upgradeTrial(JSONObject b) throws JSONException {
        Account a = accounts.get(b.optInt("user"));
        if (a == null || a.trialKey == null || !a.trialKey.equals(b.optString("trial_key"))) {
            return refuse("Unknown trial account or wrong trial key");
        }
        String email = b.optString("email"), password = b.optString("password");
        String problem = checkCredentials(email, password);
        if (problem != null) {
            return refuse(problem);
        }
        a.email = email.trim();
        a.password = password;
        a.trialKey = null;
        return loggedIn(a);
    }

    private Reply auth(JSONObject b) throws JSONException {
        if (b.has("trial_key")) {
            Account a = accounts.get(b.optInt("user"));
            return a != null && a.trialKey != null && a.trialKey.equals(b.optString("trial_key"))
                    ? loggedIn(a) : refuse("Unknown trial account or wrong trial key");
        }
        Account a = byEmail(b.optString("email"));
        return a != null && a.password.equals(b.optString("password"))
                ? loggedIn(a) : refuse("Wrong email or password");
    }

    private Reply changePassword(Account u, JSONObject b) throws JSONException {
        if (u.password == null) {
            return refuse("A trial account has no password; sign up first");
        }
        if (!u.password.equals(b.optString("password"))) {
            return refuse("Current password is wrong");
        }
        if (b.optString("new_password").isEmpty()) {
            return refuse("A new password is required");
        }
        u.password = b.optString("new_password");
        u.token = newSecret();
        return ok(success().put("token", u.token));
    }

    private Reply passwordReset(JSONObject b) throws IOException, JSONException {
        Account a = byEmail(b.optString("email"));
        if (a == null) {
            return refuse("No account with that email address");
        }
        a.password = newSecret().substring(0, 10);
        mail("password_reset", a.email, "Your password was reset",
                "A password reset was requested for " + a.email + ".\n\nTemporary password: " + a.password
                        + "\n\nLog in with it, then change it under Account settings.\n");
        return ok(success());
    }

    private Reply userSettings(Account u) throws JSONException {
        JSONObject o = new JSONObject(settings.toString());
        if (u.labels != null) {
            o.put("custom_labels", new JSONArray(u.labels));
        }
        return ok(o.put("success", "1"));
    }

    private Reply putLabels(Account u, JSONObject b) throws JSONException {
        JSONArray a = b.optJSONArray("custom_labels");
        if (a == null) {
            throw new Fail(400, "custom_labels (a list) is required");
        }
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            String s = a.optString(i).trim();
            if (!s.isEmpty() && !labels.contains(s)) {
                labels.add(s);
            }
        }
        u.labels = labels;
        return ok(success());
    }

    // ---------------------------------------------------------------- stores and receipts

    private Reply listStores(long after) throws JSONException {
        JSONArray a = new JSONArray();
        if (dataTime > after) {
            stores.values().forEach(a::put);
        }
        return ok(new JSONObject().put("stores", a).put("current_time", tick()));
    }

    private Reply storeMatch(String name) {
        for (JSONObject s : stores.values()) {
            if (s.optString("name").equalsIgnoreCase(name.trim())) {
                return ok(s);
            }
        }
        return refuse("No store matches \"" + name + "\"");
    }

    /** The receipt's store: the sid it was sent with, else the store whose name it carries. */
    private int storeOf(Receipt r) {
        int sid = r.f.optInt("sid");
        if (sid > 0) {
            return sid;
        }
        String name = r.f.optString("store_name").trim();
        for (JSONObject s : stores.values()) {
            if (!name.isEmpty() && s.optString("name").equalsIgnoreCase(name)) {
                return s.optInt("sid");
            }
        }
        return 0;
    }

    private Reply saveReceipt(Account u, String rid, JSONObject b, boolean post) throws JSONException {
        if (rid == null || rid.isEmpty()) {
            throw new Fail(400, "rid is required");
        }
        if (b.has("t")) {
            amount(b.optString("t"), "t");
        }
        u.timeZoneOffset = b.optLong("time_zone", u.timeZoneOffset);
        Receipt r = u.receipts.get(rid);
        if (r == null) {
            r = new Receipt(rid, nextReceipt++);
            u.receipts.put(rid, r);
        }
        for (Iterator<String> it = b.keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.equals("img")) {
                try {
                    r.img = Base64.getMimeDecoder().decode(b.getString(k));
                } catch (IllegalArgumentException e) {
                    throw new Fail(400, "img is not base64");
                }
            } else if (!k.equals("user") && !k.equals("rid")) {
                r.f.put(k, b.get(k));
            }
        }
        if (!r.f.has("time")) {
            r.f.put("time", utc(new Date()));
        }
        r.modified = tick();
        return ok(success().put("s_id", r.sId));
    }

    private Reply listReceipts(Account u, long after) throws JSONException {
        JSONArray a = new JSONArray();
        for (Receipt r : u.receipts.values()) {
            if (r.modified > after) {
                a.put(receiptJson(r));
            }
        }
        return ok(new JSONObject().put("receipts", a).put("current_time", tick()));
    }

    private JSONObject receiptJson(Receipt r) throws JSONException {
        int sid = storeOf(r);
        JSONObject store = stores.get(sid);
        BigDecimal t = total(r);
        String storeName = r.f.optString("store_name");
        if (storeName.isEmpty() && store != null) {
            storeName = store.optString("name");
        }
        JSONObject program = programFor(sid);
        boolean earns = program != null && t.compareTo(minPurchase(program)) >= 0;
        boolean stamps = program != null && isStamps(program);
        Object currency = r.f.has("currency") ? r.f.get("currency")
                : store != null && store.has("currency") ? store.get("currency") : JSONObject.NULL;
        JSONArray labels = r.f.optJSONArray("labels");
        return new JSONObject().put("rid", r.rid).put("s_id", r.sId).put("sid", sid).put("store_name", storeName)
                .put("time", r.f.optString("time")).put("t", t.toPlainString()).put("st", t.toPlainString())
                .put("txt", r.f.optString("txt")).put("currency", currency)
                .put("labels", labels != null ? labels : new JSONArray()).put("notes", r.f.optString("notes"))
                .put("source", r.f.optString("source")).put("rating", r.f.optInt("rating")).put("ver", 1)
                .put("has_img", r.img != null ? 1 : 0).put("loyalty_id", program != null ? program.getLong("s_id") : -1)
                .put("stamps", earns && stamps ? 1 : 0)
                .put("cashback", (earns && !stamps ? cashback(t, program) : BigDecimal.ZERO.setScale(2)).toPlainString());
    }

    private static BigDecimal total(Receipt r) {
        String t = r.f.optString("t");
        return t.isEmpty() ? BigDecimal.ZERO : amount(t, "t");
    }

    private Reply receiptImage(Account u, String rid) throws JSONException {
        Receipt r = found(u.receipts.get(rid), "receipt " + rid);
        if (r.img == null) {
            return notFound("image for receipt " + rid);
        }
        return ok(new JSONObject().put("image", Base64.getEncoder().encodeToString(r.img)));
    }

    // ---------------------------------------------------------------- inbox and coupons

    private long[] inboxState(Account u, int msgId) {
        return u.inbox.computeIfAbsent(msgId, k -> new long[] {0, 0, 0, dataTime});
    }

    private Reply listInbox(Account u, long after) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject m : inbox.values()) {
            long[] st = inboxState(u, m.getInt("s_id"));
            if (st[2] == 0 && st[3] > after) {
                JSONObject coupon = coupons.get(m.optLong("coupon_id"));
                a.put(new JSONObject().put("s_id", m.getInt("s_id")).put("sid", m.optInt("sid"))
                        .put("subject", m.optString("subject")).put("msg_url", m.optString("msg_url"))
                        .put("is_read", st[0]).put("is_charged", st[1]).put("is_coupon", coupon != null ? 1 : 0)
                        .put("coupon_id", coupon != null ? coupon.getLong("coupon_id") : 0)
                        .put("coupon_url", coupon != null ? coupon.optString("coupon_url") : "")
                        .put("barcode", coupon != null ? coupon.optString("barcode") : "")
                        .put("cpc", amount(m.optString("cpc", "0"), "cpc").toPlainString())
                        .put("ad_token", m.optInt("ad_token")).put("ad_category_id", m.optInt("ad_category_id")));
            }
        }
        return ok(new JSONObject().put("inbox", a).put("current_time", tick()));
    }

    private Reply updateInbox(Account u, int msgId, JSONObject b) throws JSONException {
        if (!inbox.containsKey(msgId) || inboxState(u, msgId)[2] == 1) {
            return notFound("inbox message " + msgId);
        }
        long[] st = inboxState(u, msgId);
        st[0] = b.optInt("is_read", (int) st[0]) != 0 ? 1 : 0;
        st[1] = st[1] == 1 || b.optInt("is_charged") != 0 ? 1 : 0;  // a charge is never undone
        st[3] = tick();
        return ok(success());
    }

    private Reply deleteInbox(Account u, int msgId) {
        if (!inbox.containsKey(msgId) || inboxState(u, msgId)[2] == 1) {
            return notFound("inbox message " + msgId);
        }
        long[] st = inboxState(u, msgId);
        st[2] = 1;
        st[3] = tick();
        return NO_CONTENT;
    }

    private Reply saveUserCoupon(Account u, JSONObject b) throws JSONException {
        long couponId = b.optLong("coupon_id");
        if (!coupons.containsKey(couponId)) {
            return json(400, error("No coupon " + couponId));
        }
        for (Map.Entry<Integer, JSONObject> e : u.coupons.entrySet()) {
            if (e.getValue().getLong("coupon_id") == couponId) {
                return ok(success().put("s_id", e.getKey()));  // saved before: same s_id
            }
        }
        int sId = nextUserCoupon++;
        String saveDate = parseDate(b.optString("save_date")) != null ? b.optString("save_date") : utc(new Date());
        u.coupons.put(sId, new JSONObject().put("coupon_id", couponId).put("save_date", saveDate).put("modified", tick()));
        return ok(success().put("s_id", sId));
    }

    private Reply listUserCoupons(Account u, long after) throws JSONException {
        JSONArray a = new JSONArray();
        for (Map.Entry<Integer, JSONObject> e : u.coupons.entrySet()) {
            JSONObject saved = e.getValue();
            if (saved.getLong("modified") > after) {
                JSONObject c = coupons.get(saved.getLong("coupon_id"));
                a.put(new JSONObject().put("s_id", e.getKey()).put("coupon_id", c.getLong("coupon_id"))
                        .put("sid", c.optInt("sid")).put("coupon_url", c.optString("coupon_url"))
                        .put("save_date", saved.getString("save_date")).put("barcode", c.optString("barcode"))
                        .put("subject", c.optString("subject"))
                        .put("expiration_date", c.isNull("expiration_date") ? JSONObject.NULL : c.get("expiration_date")));
            }
        }
        return ok(new JSONObject().put("coupons", a).put("current_time", tick()));
    }

    private Reply couponClick(Account u, JSONObject b) throws JSONException {
        long couponId = toInt(b.optString("coupon_id").trim());
        if (!coupons.containsKey(couponId)) {
            return json(400, error("No coupon " + b.optString("coupon_id")));
        }
        if (!u.usedCoupons.add(couponId)) {
            return refuse("Coupon already used");
        }
        return ok(success().put("coupon_id", couponId));
    }

    private Reply barcodeImage(JSONObject item) throws JSONException {
        String code = item.optString("barcode").trim();
        if (code.isEmpty()) {
            return notFound("barcode");
        }
        return ok(new JSONObject().put("barcode_img", Base64.getEncoder().encodeToString(Images.barcode(code))));
    }

    // ---------------------------------------------------------------- loyalty

    private Reply listPrograms(long after) throws JSONException {
        JSONArray a = new JSONArray();
        if (dataTime > after) {
            programs.values().forEach(a::put);
        }
        return ok(new JSONObject().put("loyalty", a).put("current_time", tick()));
    }

    private static boolean isStamps(JSONObject p) {
        return "stamps".equals(p.optString("program_type"));
    }

    private static BigDecimal minPurchase(JSONObject p) {
        return amount(p.optString("min_purchase", "0"), "min_purchase");
    }

    /** The enabled program of the store's franchise, or null. */
    private JSONObject programFor(int sid) {
        JSONObject store = stores.get(sid);
        for (JSONObject p : programs.values()) {
            if (store != null && p.optInt("enabled") == 1 && p.optLong("franchise_id") == store.optLong("franchise_id")) {
                return p;
            }
        }
        return null;
    }

    /** Cashback for a purchase, computed and rounded the way the app does it on the phone. */
    private static BigDecimal cashback(BigDecimal t, JSONObject p) {
        return t.multiply(new BigDecimal(p.optInt("cashback_pct") / 100.0)).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * The user's standing in a program: stamps_earned is the stamp balance (one per qualifying
     * receipt, less stamps_needed per redeem), cashback_earned the cashback balance (earned less
     * redeemed), redeems the number of redeems.
     */
    private JSONObject progress(Account u, JSONObject p) throws JSONException {
        long id = p.getLong("s_id");
        int stamps = 0;
        BigDecimal cash = BigDecimal.ZERO.setScale(2);
        for (Receipt r : u.receipts.values()) {
            int sid = storeOf(r);
            BigDecimal t = total(r);
            if (programFor(sid) == p && t.compareTo(minPurchase(p)) >= 0) {
                stamps++;
                cash = cash.add(cashback(t, p));
            }
        }
        int redeems = 0;
        for (BigDecimal[] rd : u.redeems) {
            if (rd[0].longValue() == id) {
                redeems++;
                cash = cash.subtract(rd[1]);
            }
        }
        boolean isStamps = isStamps(p);
        int stampBalance = isStamps ? Math.max(0, stamps - redeems * p.optInt("stamps_needed")) : 0;
        BigDecimal cashBalance = isStamps ? BigDecimal.ZERO.setScale(2) : cash.max(BigDecimal.ZERO).setScale(2);
        return new JSONObject().put("loyalty_id", id).put("stamps_earned", stampBalance).put("redeems", redeems)
                .put("cashback_earned", cashBalance.toPlainString());
    }

    private Reply userLoyalty(Account u) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject p : programs.values()) {
            a.put(progress(u, p));
        }
        return ok(new JSONObject().put("user_loyalty", a).put("current_time", tick()));
    }

    private Reply redeem(Account u, JSONObject b) throws JSONException {
        JSONObject p = programs.get(b.optLong("loyalty_id"));
        if (p == null) {
            return json(400, error("No loyalty program " + b.optString("loyalty_id")));
        }
        JSONObject now = progress(u, p);
        BigDecimal amt = BigDecimal.ZERO;
        if (isStamps(p)) {
            if (now.getInt("stamps_earned") < p.optInt("stamps_needed")) {
                return json(400, error("Not enough stamps to redeem"));
            }
        } else {
            String s = b.optString("cashback_amt").trim();
            amt = s.isEmpty() || s.equals("null") ? BigDecimal.ZERO : amount(s, "cashback_amt");
            if (amt.signum() < 0 || amt.compareTo(new BigDecimal(now.getString("cashback_earned"))) > 0) {
                return json(400, error("Cashback amount exceeds the balance"));
            }
        }
        u.redeems.add(new BigDecimal[] {BigDecimal.valueOf(p.getLong("s_id")), amt});
        return ok(success());
    }

    // ---------------------------------------------------------------- tags

    private Reply listTags(Account u) throws JSONException {
        JSONArray a = new JSONArray();
        for (Map.Entry<String, long[]> e : tags.entrySet()) {
            if (e.getValue()[0] == u.id) {
                a.put(new JSONObject().put("tag_id", e.getKey()).put("tag_type_id", e.getValue()[1]));
            }
        }
        return ok(new JSONObject().put("tags", a));
    }

    private Reply pairTag(Account u, JSONObject b) throws JSONException {
        String tagId = b.optString("tag_id").trim();
        long type = b.optLong("tag_type_id");
        if (tagId.isEmpty()) {
            return refuse("A tag id is required");
        }
        if (!tagTypes.containsKey((int) type)) {
            return refuse("Unknown tag type " + type);
        }
        if (tags.containsKey(tagId)) {
            return refuse("Tag " + tagId + " is already paired");
        }
        tags.put(tagId, new long[] {u.id, type});
        return ok(success());
    }

    private Reply deleteTag(Account u, String tagId) {
        long[] t = tags.get(tagId);
        if (t == null || t[0] != u.id) {
            return notFound("tag " + tagId);
        }
        tags.remove(tagId);
        return NO_CONTENT;
    }

    // ---------------------------------------------------------------- ads, clicks, scans, sharing

    private Reply requestAd(Map<String, String> q) throws JSONException {
        int sid = intParam(q, "sid", 0);
        if (sid == 0 && q.containsKey("lat") && q.containsKey("lon")) {
            sid = nearestStoreWithAds(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
        }
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject ad : ads.values()) {
            if (ad.optInt("sid") == sid) {
                mine.add(ad);
            }
        }
        if (mine.isEmpty()) {
            return ok(new JSONObject());
        }
        int next = 0;
        Integer shown = impressions.get(intParam(q, "ad_token", 0));
        for (int i = 0; shown != null && i < mine.size(); i++) {
            if (mine.get(i).getInt("id") == shown) {
                next = (i + 1) % mine.size();
            }
        }
        JSONObject ad = mine.get(next);
        int token = nextAdToken++;
        impressions.put(token, ad.getInt("id"));
        JSONObject c = coupons.get(ad.optLong("coupon_id"));
        return ok(new JSONObject().put("ad_token", token).put("sid", sid).put("image", ad.optString("image"))
                .put("click_url", ad.optString("click_url")).put("subject", ad.optString("subject"))
                .put("cpc", amount(ad.optString("cpc", "0"), "cpc").toPlainString())
                .put("is_coupon", c != null ? 1 : 0).put("coupon_id", c != null ? c.getLong("coupon_id") : 0)
                .put("barcode", c != null ? c.optString("barcode") : "")
                .put("expiration_date", c != null && !c.isNull("expiration_date") ? c.get("expiration_date") : JSONObject.NULL));
    }

    private int nearestStoreWithAds(double lat, double lon) {
        int best = 0;
        double bestD = Double.MAX_VALUE;
        for (JSONObject ad : ads.values()) {
            JSONObject s = stores.get(ad.optInt("sid"));
            if (s != null) {
                double d = Math.pow(s.optDouble("lat") - lat, 2) + Math.pow(s.optDouble("lon") - lon, 2);
                if (d < bestD) {
                    bestD = d;
                    best = s.optInt("sid");
                }
            }
        }
        return best;
    }

    private Reply adClick(Account u, JSONObject b) throws JSONException {
        JSONArray clicks = b.optJSONArray("clicks");
        if (clicks == null || clicks.length() == 0) {
            throw new Fail(400, "clicks (a list) is required");
        }
        for (JSONObject c : list(clicks)) {
            int token = c.optInt("ad_token");
            Integer adId = impressions.get(token);
            String source = adId != null ? "ad " + adId : "token " + token;
            for (JSONObject m : inbox.values()) {
                if (adId == null && token != 0 && m.optInt("ad_token") == token) {
                    source = "inbox " + m.getInt("s_id");
                }
            }
            adClicks.add(new JSONObject().put("user", u.id).put("source", source)
                    .put("cpc", amount(c.optString("cpc", "0"), "cpc").toPlainString()).put("time", c.optString("time")));
        }
        return ok(success().put("clicks", clicks.length()));
    }

    private Reply urlScan(Account u, JSONObject b) throws JSONException {
        if (b.optString("url").trim().isEmpty()) {
            return refuse("A url is required");
        }
        urlScans.add(new JSONObject().put("user", u.id).put("url", b.optString("url"))
                .put("source", b.optString("source")).put("time", utc(new Date())));
        return ok(success());
    }

    private Reply shareMessages() throws JSONException {
        JSONObject o = success();
        for (Iterator<String> it = shareMessages.keys(); it.hasNext(); ) {
            String k = it.next();
            o.put(k, shareMessages.get(k).toString());  // each one as JSON text, as the app parses it
        }
        return ok(o);
    }

    private Reply listWebsites(Account u) throws JSONException {
        return ok(success().put("websites", new JSONArray(u.websites.values()).toString()));
    }

    private Reply addWebsite(Account u, JSONObject b) throws JSONException {
        Integer adId = impressions.get(b.optInt("ad_token"));
        JSONObject ad = adId != null ? ads.get(adId) : null;
        int sId = nextWebsite++;
        u.websites.put(sId, new JSONObject().put("s_id", sId).put("ad_token", b.optInt("ad_token"))
                .put("title", b.optString("title", ad != null ? ad.optString("subject") : ""))
                .put("url", ad != null ? ad.optString("click_url") : "").put("save_date", b.optString("save_date")));
        return ok(success().put("s_id", sId));
    }

    // ---------------------------------------------------------------- mail

    private Reply expenseReport(Account u, JSONObject b) throws IOException, JSONException {
        String to = b.optString("recipients").trim();
        if (to.isEmpty()) {
            return refuse("At least one recipient is required");
        }
        Date start = parseDate(b.optString("start_date")), end = parseDate(b.optString("end_date"));
        if (start == null || end == null || end.before(start)) {
            return refuse("Invalid date range");
        }
        // The range is in the phone's time; receipt times are UTC.
        start = new Date(start.getTime() - u.timeZoneOffset);
        end = new Date(end.getTime() - u.timeZoneOffset);
        Set<String> wanted = new HashSet<>();
        for (String l : b.optString("labels").split(",")) {
            if (!l.trim().isEmpty()) {
                wanted.add(l.trim().toLowerCase(Locale.ROOT));
            }
        }
        List<String[]> rows = new ArrayList<>();  // {time, store, total}
        BigDecimal sum = BigDecimal.ZERO.setScale(2);
        for (Receipt r : u.receipts.values()) {
            Date when = parseDate(r.f.optString("time"));
            if (when == null || when.before(start) || when.after(end) || !hasLabel(r, wanted)) {
                continue;
            }
            JSONObject json = receiptJson(r);
            BigDecimal t = total(r).setScale(2, RoundingMode.HALF_UP);
            rows.add(new String[] {r.f.optString("time"), json.optString("store_name"), t.toPlainString()});
            sum = sum.add(t);
        }
        rows.sort((x, y) -> x[0].compareTo(y[0]));
        StringBuilder text = new StringBuilder("Expense report for ")
                .append(u.email != null ? u.email : "user " + u.id).append('\n')
                .append("Period: ").append(b.optString("start_date")).append(" to ").append(b.optString("end_date")).append('\n')
                .append("Label: ").append(wanted.isEmpty() ? "all" : b.optString("labels")).append("\n\n");
        for (String[] row : rows) {
            text.append(String.format("%s  %-30s %10s%n", row[0], row[1], row[2]));
        }
        text.append('\n').append("Receipts: ").append(rows.size()).append('\n').append("Total: ").append(sum.toPlainString()).append('\n');
        mail("expense_report", to, "Expense report " + b.optString("start_date") + " - " + b.optString("end_date"), text.toString());
        return ok(success());
    }

    private static boolean hasLabel(Receipt r, Set<String> wanted) {
        JSONArray labels = r.f.optJSONArray("labels");
        for (int i = 0; labels != null && i < labels.length(); i++) {
            if (wanted.contains(labels.optString(i).trim().toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return wanted.isEmpty();
    }

    /** Writes one mail as a text file in the outbox; the file appears whole (written, then renamed). */
    private void mail(String kind, String to, String subject, String body) throws IOException {
        Files.createDirectories(outboxDir.toPath());
        String name = String.format("%d-%03d-%s.txt", System.currentTimeMillis(), nextMail++, kind);
        File tmp = new File(outboxDir, name + ".tmp");
        Files.writeString(tmp.toPath(), "To: " + to + "\nSubject: " + subject + "\nDate: " + utc(new Date())
                + " UTC\n\n" + body, StandardCharsets.UTF_8);
        Files.move(tmp.toPath(), new File(outboxDir, name).toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    // ---------------------------------------------------------------- pages linked from the data

    private Reply page(List<String> seg) {
        String kind = seg.size() > 1 ? seg.get(1) : "", id = seg.size() > 2 ? seg.get(2) : "";
        StringBuilder html = new StringBuilder();
        JSONObject item = kind.equals("inbox") ? inbox.get(toInt(id)) : kind.equals("ads") ? ads.get(toInt(id)) : null;
        if (item != null) {
            html.append("<h1>").append(esc(item.optString("subject"))).append("</h1><p>").append(esc(item.optString("body"))).append("</p>");
        } else if (kind.equals("stores") || kind.equals("tags")) {
            boolean isStores = kind.equals("stores");
            html.append(isStores ? "<h1>Stores</h1><ul>" : "<h1>Tag types</h1><ul>");
            for (JSONObject o : (isStores ? stores : tagTypes).values()) {
                html.append("<li>").append(esc(o.optString("name"))).append(" - ")
                        .append(esc(o.optString(isStores ? "address" : "description"))).append("</li>");
            }
            html.append("</ul>");
        } else {
            throw new Fail(404, "No page " + String.join("/", seg));
        }
        return new Reply(200, "text/html; charset=utf-8",
                ("<!DOCTYPE html><html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
