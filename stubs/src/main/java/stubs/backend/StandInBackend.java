// Stand-in for the RFID Bridge backend (REST over HTTPS at https://rfid-backend.example): serves,
// on 127.0.0.1, the endpoints the app's clients call (net/*Client.kt, print/PrintClient.kt,
// sync/SyncWorker.kt), in the shapes they send and parse, working on the in-memory Model loaded
// from stubs/backend/seed.json. Reached by the app through stubs/hosts (-Djdk.net.hosts.file) and
// the trust store TlsSetup installs.
package stubs.backend;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.tls.HeldCertificate;
import stubs.backend.Model.*;

public final class StandInBackend {

    // ---- lifecycle ------------------------------------------------------------------------

    private static StandInBackend shared;

    /** The running stand-in of this class loader, started on first use (HTTPS, 127.0.0.1, port 0). */
    public static synchronized StandInBackend shared() {
        if (shared == null) {
            try {
                shared = new StandInBackend();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in backend did not start", e);
            }
        }
        return shared;
    }

    /** The in-memory state (seed + everything the endpoints stored). Replaced by {@link #reset()}. */
    public volatile Model state = Model.fromSeed();
    /** reads/batch: more reads than this in one batch → 413. */
    public volatile int maxBatchReads = 50;
    /** reads/batch: a body longer than this many bytes → 413. */
    public volatile int maxBatchBytes = 64 * 1024;
    /** reads/batch: while true every new read is rejected retryable ("intake_paused"). */
    public volatile boolean intakePaused;
    /** rental apply-reads: reads applied per call (the client treats scanned < 2000 as done). */
    public volatile int applyPageSize = 2000;

    private final HttpsServer server;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final List<Route> routes = new ArrayList<>();

    private StandInBackend() throws Exception {
        HeldCertificate[] certs = TlsSetup.certificates();
        TlsSetup.trustInJvm(certs[0].certificate(), certs[1].certificate());
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(TlsSetup.serverContext(certs[0], certs[1])));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        defineRoutes();
        // HttpServer's dispatcher thread takes the daemon flag of the thread that starts it: a
        // daemon starter keeps the stand-in from holding the JVM open after tests or the start.
        Thread starter = new Thread(server::start, "stand-in-backend-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
        TlsSetup.selfCheck(certs[0], port());
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "https://" + TlsSetup.HOST + ":" + port(); }

    public void stop() {
        synchronized (StandInBackend.class) { if (shared == this) shared = null; }
        server.stop(0);
        executor.shutdownNow();
    }

    /** Back to the seed state (tokens, stored reads, jobs... dropped); the server keeps running. */
    public synchronized void reset() {
        state = Model.fromSeed();
        intakePaused = false;
        maxBatchReads = 50;
        maxBatchBytes = 64 * 1024;
        applyPageSize = 2000;
    }

    // ---- test helpers (what an administrator does in the portal) ------------------------

    /** Revokes a session token: later calls carrying it get 401. */
    public synchronized void revokeToken(String token) {
        Session s = state.sessions.get(token);
        if (s != null) s.revoked = true;
    }

    /** Issues a token for an operator as login does (no password check). */
    public synchronized String issueToken(String username) {
        Operator op = state.operators.get(username);
        if (op == null) throw new IllegalArgumentException("no operator " + username);
        return newSession(op).token;
    }

    /** Registers (or replaces) a device with a fresh key; keyIssued=true = its key was already handed out. */
    public synchronized Device addDevice(String deviceId, boolean blocked, boolean keyIssued) {
        Device d = new Device();
        d.deviceId = deviceId;
        d.readerId = state.nextId("RDR-");
        d.location = defaultLocationName();
        d.apiKey = newKey();
        d.keyIssued = keyIssued;
        d.blocked = blocked;
        d.enrolledAt = now();
        state.devices.put(deviceId, d);
        return d;
    }

    /** Rotates a device's key in the portal and returns the new key (the administrator hands it over). */
    public synchronized String rotateKey(String deviceId) {
        Device d = state.devices.get(deviceId);
        if (d == null) throw new IllegalArgumentException("no device " + deviceId);
        d.apiKey = newKey();
        d.keyIssued = true;
        return d.apiKey;
    }

    public List<StoredRead> reads() { return state.reads; }

    // ---- HTTP plumbing --------------------------------------------------------------------

    private enum Auth { NONE, USER, DEVICE, ANY }

    private interface Handler { Object handle(Call c) throws Exception; }

    private record Route(String method, Pattern path, Auth auth, Handler handler) {}

    private record Reply(int status, Object body) {}

    private static final class HttpError extends RuntimeException {
        final int status;
        final Map<String, Object> body = new LinkedHashMap<>();
        HttpError(int status, String detail) {
            super(detail, null, false, false);
            this.status = status;
            body.put("detail", detail);
        }
        HttpError with(String k, Object v) { body.put(k, v); return this; }
    }

    private static HttpError err(int status, String detail) { return new HttpError(status, detail); }

    private static final class Call {
        String method;
        Matcher path;
        Map<String, String> query;
        HttpExchange ex;
        byte[] body;
        Operator op;
        Session session;
        Device device;

        String p(int group) { return path.group(group); }
        String q(String name) { return query.get(name); }

        JsonObject json() {
            if (body.length == 0) throw err(400, "malformed_body");
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (!e.isJsonObject()) throw err(400, "malformed_body");
                return e.getAsJsonObject();
            } catch (com.google.gson.JsonParseException e) {
                throw err(400, "malformed_body");
            }
        }

        int intParam(String name, int def) {
            String v = query.get(name);
            if (v == null || v.isBlank()) return def;
            try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { throw err(422, "invalid_" + name); }
        }
    }

    private static final Gson OUT = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .serializeNulls()
            .create();

    private void route(String method, String regex, Auth auth, Handler h) {
        routes.add(new Route(method, Pattern.compile(regex), auth, h));
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Call c = new Call();
            c.ex = ex;
            c.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            c.body = ex.getRequestBody().readAllBytes();
            c.query = parseQuery(ex.getRequestURI().getRawQuery());
            reply = dispatch(c, ex.getRequestURI().getPath());
        } catch (HttpError e) {
            reply = new Reply(e.status, e.body);
        } catch (Exception e) {
            reply = new Reply(500, Map.of("detail", "server_error", "message", String.valueOf(e)));
        }
        byte[] out = OUT.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private Reply dispatch(Call c, String path) throws Exception {
        boolean pathKnown = false;
        for (Route r : routes) {
            Matcher m = r.path.matcher(path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!r.method.equals(c.method)) continue;
            c.path = m;
            synchronized (this) {
                authenticate(c, r.auth);
                Object res = r.handler.handle(c);
                return res instanceof Reply ? (Reply) res : new Reply(200, res);
            }
        }
        throw pathKnown ? err(405, "method_not_allowed") : err(404, "not_found");
    }

    /**
     * Bearer token (from login) and/or X-Bridge-Api-Key (from enroll). A header that is present
     * must be valid: unknown/revoked token → 401, unknown key → 401, key of a blocked device → 403.
     * USER needs a token, DEVICE a key, ANY one of the two. USER endpoints ignore the key header.
     */
    private void authenticate(Call c, Auth mode) {
        if (mode == Auth.NONE) return;
        String auth = c.ex.getRequestHeaders().getFirst("Authorization");
        String token = null;
        if (auth != null && auth.regionMatches(true, 0, "Bearer", 0, 6)) token = auth.substring(6).trim();
        if (token != null && token.isEmpty()) token = null;
        if (token != null) {
            Session s = state.sessions.get(token);
            if (s == null || s.revoked) throw err(401, "invalid_token");
            c.session = s;
            c.op = state.operators.get(s.username);
            if (c.op == null) throw err(401, "invalid_token");
        }
        if (mode != Auth.USER) {
            String key = c.ex.getRequestHeaders().getFirst("X-Bridge-Api-Key");
            if (key != null && !key.isBlank()) {
                Device d = state.deviceByKey(key.trim());
                if (d == null) throw err(401, "invalid_api_key");
                if (d.blocked) throw err(403, "device_blocked");
                c.device = d;
            }
        }
        switch (mode) {
            case USER -> { if (c.op == null) throw err(401, "not_authenticated"); }
            case DEVICE -> { if (c.device == null) throw err(401, "api_key_required"); }
            case ANY -> { if (c.op == null && c.device == null) throw err(401, "not_authenticated"); }
            default -> { }
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? part : part.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8);
            q.putIfAbsent(k, v);
        }
        return q;
    }

    // ---- small helpers ----------------------------------------------------------------------

    private static String now() { return Instant.now().toString(); }

    private static boolean blank(String s) { return s == null || s.isBlank(); }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** A string field: absent/null → null, a primitive → its text, anything else → 422. */
    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonPrimitive()) throw err(422, "invalid_field").with("field", k);
        return e.getAsString();
    }

    private static Integer intOrNull(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) return null;
        try { return e.getAsInt(); } catch (RuntimeException x) { throw err(422, "invalid_field").with("field", k); }
    }

    private String newKey() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return "rbk_" + HexFormat.of().formatHex(b);
    }

    private Session newSession(Operator op) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        Session s = new Session();
        s.token = HexFormat.of().formatHex(b);
        s.username = op.username;
        s.createdAt = now();
        state.sessions.put(s.token, s);
        return s;
    }

    private String defaultLocationName() {
        Location l = state.settings.defaultEnrollLocation == null ? null
                : state.locations.get(state.settings.defaultEnrollLocation);
        return l == null ? null : l.name;
    }

    private static Map<String, Object> profile(Operator op) {
        return map("id", op.id, "username", op.username, "full_name", op.name, "role", op.role,
                "must_change_password", op.mustChangePassword);
    }

    /** Pages a list by page/page_size (1-based; page_size 1..500) → {items, total, page, page_size}. */
    private static <T> Map<String, Object> page(Call c, List<T> all, Function<T, Object> view, int defSize) {
        int page = c.intParam("page", 1);
        int size = c.intParam("page_size", c.intParam("limit", defSize));
        if (page < 1 || size < 1) throw err(422, "invalid_paging");
        size = Math.min(size, 500);
        List<Object> items = new ArrayList<>();
        long from = (long) (page - 1) * size;
        for (long i = from; i < Math.min(all.size(), from + size); i++) items.add(view.apply(all.get((int) i)));
        return map("items", items, "total", all.size(), "page", page, "page_size", size);
    }

    private static boolean containsCi(String hay, String needle) {
        return hay != null && hay.toLowerCase(Locale.ROOT).contains(needle);
    }

    private boolean itemMatches(Item i, String q) {
        if (containsCi(i.sku, q) || containsCi(i.name, q) || containsCi(i.barcode, q)) return true;
        for (Tag t : state.tagsOfItem(i.id)) if (containsCi(t.epc, q)) return true;
        return false;
    }

    private static Map<String, Object> tagView(Tag t, Item i) {
        return map("id", t.id, "epc", t.epc, "item_id", t.itemId, "kind", t.kind, "created_at", t.createdAt,
                "sku", i == null ? null : i.sku, "name", i == null ? null : i.name);
    }

    /** EPC as tags/lines keep it: trimmed, upper case; must be a chip id and not a GTIN (422). */
    private static String chipEpc(String raw) {
        if (blank(raw)) throw err(422, "epc_required");
        String epc = raw.trim().toUpperCase(Locale.ROOT);
        if (Model.Codes.isValidGtin(epc)) throw err(422, "gtin_not_epc");
        if (!Model.Codes.isChipId(epc)) throw err(422, "invalid_epc");
        return epc;
    }

    private static Map<String, Object> lineView(DocLine l) {
        return map("id", l.id, "tag_epc", l.tagEpc, "sku", l.sku, "item_id", l.itemId,
                "qty_expected", l.qtyExpected, "qty_scanned", l.qtyScanned, "scanned_at", l.scannedAt);
    }

    private Receipt receipt(Call c, int group) {
        Receipt r = state.receipts.get(c.p(group));
        if (r == null) throw err(404, "receipt_not_found");
        return r;
    }

    // ---- endpoints ----------------------------------------------------------------------------

    private void defineRoutes() {
        route("GET", "/health", Auth.NONE, c -> map("status", "ok", "time", now()));

        // -- auth (AuthClient) --
        route("POST", "/api/v1/auth/login", Auth.NONE, c -> {
            JsonObject b = c.json();
            String user = str(b, "username"), pass = str(b, "password");
            if (blank(user) || pass == null || pass.isEmpty()) throw err(422, "username_and_password_required");
            Operator op = state.operators.get(user.trim());
            if (op == null || !op.password.equals(pass)) throw err(401, "invalid_credentials");
            Map<String, Object> m = profile(op);
            m.put("access_token", newSession(op).token);
            m.put("token_type", "bearer");
            return m;
        });
        route("POST", "/api/v1/auth/change-password", Auth.USER, c -> {
            JsonObject b = c.json();
            String current = str(b, "current_password"), next = str(b, "new_password");
            if (current == null || next == null) throw err(422, "current_and_new_password_required");
            if (!c.op.password.equals(current)) throw err(400, "wrong_current_password");
            if (next.length() < 8) throw err(422, "password_too_short");
            if (next.equals(current)) throw err(422, "password_unchanged");
            c.op.password = next;
            c.op.mustChangePassword = false;
            return profile(c.op);
        });
        route("POST", "/api/v1/auth/logout", Auth.USER, c -> {
            c.session.revoked = true;
            return map("ok", true);
        });
        route("GET", "/api/v1/auth/me", Auth.USER, c -> profile(c.op));

        // -- devices (PortalClient.enroll / checkCredentials, BridgeClient.sendHeartbeat) --
        route("POST", "/api/v1/devices/enroll", Auth.USER, c -> {
            if (c.op.mustChangePassword) throw err(403, "password_change_required");
            JsonObject b = c.json();
            String id = str(b, "device_id");
            if (blank(id)) throw err(422, "device_id_required");
            Device d = state.devices.get(id.trim());
            if (d != null && d.blocked) throw err(403, "device_blocked");
            boolean created = d == null;
            if (created) {
                d = new Device();
                d.deviceId = id.trim();
                d.readerId = state.nextId("RDR-");
                d.location = defaultLocationName();
                d.enrolledAt = now();
                state.devices.put(d.deviceId, d);
            }
            if (d.apiKey == null) d.apiKey = newKey();
            if (str(b, "model") != null) d.model = str(b, "model");
            if (str(b, "app_version") != null) d.appVersion = str(b, "app_version");
            d.enrolledBy = c.op.username;
            String handedOut = null;
            if (!d.keyIssued) { handedOut = d.apiKey; d.keyIssued = true; }   // the key goes out once
            return new Reply(created ? 201 : 200, map("device_id", d.deviceId, "api_key", handedOut,
                    "reader_id", d.readerId, "location", d.location, "created", created));
        });
        route("GET", "/api/v1/devices/credentials/check", Auth.USER, c -> {
            String id = c.q("device_id");
            String key = c.ex.getRequestHeaders().getFirst("X-Bridge-Api-Key");
            if (blank(id)) throw err(422, "device_id_required");
            if (blank(key)) throw err(422, "api_key_required");
            Device d = state.devices.get(id.trim());
            if (d == null) throw err(404, "device_not_found");
            if (d.blocked) throw err(403, "device_blocked");
            if (!key.trim().equals(d.apiKey)) throw err(403, "invalid_key");
            return map("device_id", d.deviceId, "reader_id", d.readerId, "location", d.location, "valid", true);
        });
        route("POST", "/api/v1/devices/heartbeat", Auth.DEVICE, c -> {
            JsonObject b = c.json();
            HeartbeatRecord h = new HeartbeatRecord();
            h.deviceId = c.device.deviceId;
            h.readerId = str(b, "reader_id");
            h.location = str(b, "location");
            h.batteryLevel = intOrNull(b, "battery_level");
            h.uptimeSeconds = intOrNull(b, "uptime_seconds");
            h.receivedAt = now();
            @SuppressWarnings("unchecked") Map<String, Object> raw = OUT.fromJson(b, Map.class);
            h.body = raw;
            state.heartbeats.add(h);
            Device d = c.device;
            d.batteryLevel = h.batteryLevel;
            d.uptimeSeconds = h.uptimeSeconds;
            d.lastHeartbeatAt = h.receivedAt;
            d.heartbeats++;
            return map("ok", true, "device_id", d.deviceId, "reader_id", d.readerId, "server_time", h.receivedAt);
        });

        // -- bridge (BridgeClient) --
        route("POST", "/api/v1/bridge/v1/reads/batch", Auth.DEVICE, this::readsBatch);
        route("POST", "/api/v1/bridge/v1/diag", Auth.DEVICE, c -> {
            JsonObject b = c.json();
            JsonElement lines = b.get("lines");
            if (lines == null || !lines.isJsonArray()) throw err(422, "lines_required");
            DiagUpload u = new DiagUpload();
            u.id = state.nextId("DIAG-");
            u.deviceId = str(b, "device_id");
            u.sentByDevice = c.device.deviceId;
            u.note = str(b, "note");
            u.receivedAt = now();
            u.lines = new ArrayList<>();
            for (JsonElement e : lines.getAsJsonArray()) u.lines.add(e.isJsonNull() ? "" : e.getAsString());
            state.diagUploads.add(u);
            return new Reply(201, map("id", u.id, "lines", u.lines.size()));
        });

        // -- portal catalog (PortalClient, SyncClient, SearchClient, PrintClient) --
        route("GET", "/api/v1/alerts", Auth.ANY, c -> {
            int limit = c.intParam("limit", 5);
            if (limit < 0) throw err(422, "invalid_limit");
            List<Alert> all = new ArrayList<>(state.alerts.values());
            all.sort(Comparator.comparing((Alert a) -> a.createdAt).reversed());
            return all.subList(0, Math.min(limit, all.size()));
        });
        route("GET", "/api/v1/catalogs/locations", Auth.ANY, c -> {
            boolean onlyActive = "true".equalsIgnoreCase(c.q("active"));
            List<Location> out = new ArrayList<>();
            for (Location l : state.locations.values()) if (!onlyActive || l.active) out.add(l);
            return map("locations", out, "total", out.size());
        });
        route("GET", "/api/v1/catalogs/brands", Auth.ANY, c ->
                map("brands", new ArrayList<>(state.brands.values()), "total", state.brands.size()));
        route("GET", "/api/v1/catalogs/sites", Auth.ANY, c ->
                map("sites", new ArrayList<>(state.sites.values()), "total", state.sites.size()));
        route("GET", "/api/v1/items/paginated", Auth.ANY, c -> {
            String q = c.q("q") == null ? "" : c.q("q").trim().toLowerCase(Locale.ROOT);
            boolean inactiveToo = "true".equalsIgnoreCase(c.q("include_inactive"));
            List<Item> out = new ArrayList<>();
            for (Item i : state.items.values()) {
                if (!i.active && !inactiveToo) continue;
                if (q.isEmpty() || itemMatches(i, q)) out.add(i);
            }
            return page(c, out, i -> i, 50);
        });
        route("POST", "/api/v1/items", Auth.ANY, c -> {
            JsonObject b = c.json();
            String sku = str(b, "sku"), name = str(b, "name"), barcode = str(b, "barcode");
            if (blank(sku) || blank(name)) throw err(422, "sku_and_name_required");
            if (state.itemBySku(sku) != null) throw err(409, "sku_exists").with("sku", sku.trim());
            Item i = new Item();
            i.id = state.nextId("ITM-");
            i.sku = sku.trim();
            i.name = name.trim();
            i.barcode = blank(barcode) ? null : barcode.trim();
            for (String k : List.of("brand", "category", "size", "color", "season")) {
                String v = str(b, k);
                if (blank(v)) continue;
                switch (k) {
                    case "brand" -> i.brand = v;
                    case "category" -> i.category = v;
                    case "size" -> i.size = v;
                    case "color" -> i.color = v;
                    default -> i.season = v;
                }
            }
            if (i.brand == null) { Brand br = brandOfGtin(i.barcode); if (br != null) i.brand = br.name; }
            i.updatedAt = now();
            state.items.put(i.id, i);
            return new Reply(201, i);
        });
        route("GET", "/api/v1/gs1/lookup", Auth.ANY, c -> {
            String code = c.q("barcode");
            if (blank(code)) throw err(422, "barcode_required");
            code = code.trim();
            boolean valid = Model.Codes.isValidGtin(code);
            Item existing = state.itemByBarcode(code);
            Map<String, Object> suggested = null;
            String source = "none";
            if (existing != null) {
                source = "catalog";
                suggested = map("name", existing.name, "brand", existing.brand, "category", existing.category,
                        "size", existing.size, "color", existing.color);
            } else if (valid) {
                Brand br = brandOfGtin(code);
                if (br != null) {
                    source = "gs1_prefix";
                    suggested = map("name", null, "brand", br.name, "category", null, "size", null, "color", null);
                }
            }
            return map("gtin", code, "valid_gtin", valid, "found", suggested != null, "source", source,
                    "suggested", suggested, "existing_item_id", existing == null ? null : existing.id);
        });
        route("GET", "/api/v1/search", Auth.ANY, c -> {
            String q = c.q("q");
            if (blank(q)) throw err(422, "q_required");
            String needle = q.trim().toLowerCase(Locale.ROOT);
            String types = c.q("types") == null ? "items,tags" : c.q("types");
            int limit = Math.max(1, Math.min(200, c.intParam("limit", 20)));
            List<Item> items = new ArrayList<>();
            List<Object> tags = new ArrayList<>();
            for (Item i : state.items.values()) if (itemMatches(i, needle) && items.size() < limit) items.add(i);
            for (Tag t : state.tags.values()) {
                Item i = t.itemId == null ? null : state.items.get(t.itemId);
                boolean hit = containsCi(t.epc, needle) || (i != null && (containsCi(i.sku, needle)
                        || containsCi(i.name, needle) || containsCi(i.barcode, needle)));
                if (hit && tags.size() < limit) tags.add(tagView(t, i));
            }
            Map<String, Object> m = map("query", q.trim());
            if (types.contains("items")) m.put("items", items);
            if (types.contains("tags")) m.put("tags", tags);
            m.put("total", (types.contains("items") ? items.size() : 0) + (types.contains("tags") ? tags.size() : 0));
            return m;
        });
        route("GET", "/api/v1/tags", Auth.ANY, c -> {
            String epc = c.q("epc");
            if (blank(epc)) throw err(422, "epc_required");
            Tag t = state.tagByEpc(epc);
            if (t == null) throw err(404, "tag_not_found");
            Item i = t.itemId == null ? null : state.items.get(t.itemId);
            Map<String, Object> m = tagView(t, i);
            m.put("item", i);
            return m;
        });
        route("POST", "/api/v1/tags", Auth.ANY, c -> {
            JsonObject b = c.json();
            String epc = chipEpc(str(b, "epc"));
            String itemId = str(b, "item_id");
            if (blank(itemId)) throw err(422, "item_id_required");
            Item i = state.items.get(itemId.trim());
            if (i == null) throw err(404, "item_not_found");
            Tag existing = state.tagByEpc(epc);
            if (existing != null) throw err(409, "epc_already_registered").with("item_id", existing.itemId);
            Tag t = new Tag();
            t.id = state.nextId("TAG-");
            t.epc = epc;
            t.itemId = i.id;
            t.kind = blank(str(b, "kind")) ? "uhf" : str(b, "kind");
            t.createdAt = now();
            state.tags.put(t.id, t);
            i.updatedAt = t.createdAt;   // so the catalog delta carries the new tag
            return new Reply(201, tagView(t, i));
        });
        route("GET", "/api/v1/sync/catalog-delta", Auth.ANY, this::catalogDelta);
        route("POST", "/api/v1/telemetry/record", Auth.ANY, c -> {
            JsonObject b = c.json();
            String type = str(b, "event_type");
            if (blank(type)) throw err(422, "event_type_required");
            TelemetryRecord t = new TelemetryRecord();
            t.id = state.nextId("TEL-");
            t.eventType = type;
            t.receivedAt = now();
            @SuppressWarnings("unchecked") Map<String, Object> raw = OUT.fromJson(b, Map.class);
            t.payload = raw;
            state.telemetry.add(t);
            return new Reply(201, map("id", t.id, "event_type", type));
        });

        // -- warehouse (ReceivingClient, VerifyClient) --
        route("GET", "/api/v1/warehouse/receipts/paginated", Auth.ANY, c -> {
            List<Receipt> all = new ArrayList<>();
            for (Receipt r : state.receipts.values())
                if (c.q("status") == null || c.q("status").equalsIgnoreCase(r.lifecycleStatus)) all.add(r);
            return page(c, all, r -> {
                int scanned = 0;
                for (DocLine l : r.lines) if (l.qtyScanned >= 1) scanned++;
                return map("id", r.id, "reference", r.reference, "supplier", r.supplier,
                        "purchase_order_id", r.purchaseOrderId, "po_reference", r.poReference,
                        "lifecycle_status", r.lifecycleStatus, "lines_count", r.lines.size(), "scanned_count", scanned);
            }, 50);
        });
        route("GET", "/api/v1/warehouse/dispatches/paginated", Auth.ANY, c -> {
            List<Dispatch> all = new ArrayList<>();
            for (Dispatch d : state.dispatches.values())
                if (c.q("status") == null || c.q("status").equalsIgnoreCase(d.lifecycleStatus)) all.add(d);
            return page(c, all, d -> map("id", d.id, "dispatch_ref", d.dispatchRef, "destination", d.destination,
                    "lifecycle_status", d.lifecycleStatus, "lines_count", d.lines.size()), 50);
        });
        route("GET", "/api/v1/warehouse/(receipts|dispatches)/([^/]+)/lines/paginated", Auth.ANY, c ->
                page(c, documentLines(c.p(1), c.p(2)), StandInBackend::lineView, 100));
        route("POST", "/api/v1/warehouse/receipts/([^/]+)/lines", Auth.ANY, c -> {
            Receipt r = receipt(c, 1);
            JsonObject b = c.json();
            if (!"open".equals(r.lifecycleStatus)) throw err(422, "receipt_closed");
            String epc = chipEpc(str(b, "tag_epc"));
            for (DocLine l : r.lines)
                if (l.tagEpc.equalsIgnoreCase(epc)) throw err(409, "line_exists").with("line_id", l.id);
            Integer qty = intOrNull(b, "qty_expected");
            if (qty != null && qty < 0) throw err(422, "invalid_qty_expected");
            DocLine l = new DocLine();
            l.id = state.nextId("RL-");
            l.tagEpc = epc;
            l.qtyExpected = qty == null ? 1 : qty;
            state.completeLine(l);
            r.lines.add(l);
            return new Reply(201, lineView(l));
        });
        route("PATCH", "/api/v1/warehouse/receipts/([^/]+)/lines/([^/]+)", Auth.ANY, c -> {
            Receipt r = receipt(c, 1);
            DocLine line = null;
            for (DocLine l : r.lines) if (l.id.equals(c.p(2))) line = l;
            if (line == null) throw err(404, "line_not_found");
            JsonObject b = c.json();
            if (!"open".equals(r.lifecycleStatus)) throw err(422, "receipt_closed");
            Integer qty = intOrNull(b, "qty_scanned");
            if (qty == null || qty < 0) throw err(422, "qty_scanned_required");
            line.qtyScanned = qty;
            line.scannedAt = qty > 0 ? now() : null;
            return lineView(line);
        });
        route("POST", "/api/v1/warehouse/receipts/([^/]+)/close", Auth.ANY, c -> {
            Receipt r = receipt(c, 1);
            if (!"open".equals(r.lifecycleStatus)) throw err(409, "already_closed");
            r.lifecycleStatus = "closed";
            r.closedAt = now();
            return map("id", r.id, "reference", r.reference, "lifecycle_status", r.lifecycleStatus, "closed_at", r.closedAt);
        });
        route("GET", "/api/v1/warehouse/receipts/([^/]+)/po-validation", Auth.ANY, c -> poValidation(receipt(c, 1)));
        route("POST", "/api/v1/warehouse/(receipts|dispatches)/([^/]+)/verify", Auth.ANY, c -> {
            List<DocLine> lines = documentLines(c.p(1), c.p(2));
            JsonElement scannedJson = c.json().get("scanned_epcs");
            if (scannedJson == null || !scannedJson.isJsonArray()) throw err(422, "scanned_epcs_required");
            Set<String> scanned = new LinkedHashSet<>();
            for (JsonElement e : scannedJson.getAsJsonArray())
                if (!e.isJsonNull() && !e.getAsString().isBlank()) scanned.add(e.getAsString().trim().toUpperCase(Locale.ROOT));
            Set<String> expected = new LinkedHashSet<>();
            for (DocLine l : lines) expected.add(l.tagEpc.toUpperCase(Locale.ROOT));
            Verification v = new Verification();
            v.id = state.nextId("VER-");
            v.documentId = c.p(2);
            v.kind = c.p(1).equals("receipts") ? "receipt" : "dispatch";
            v.createdAt = now();
            v.scanned = new ArrayList<>(scanned);
            v.missing = new ArrayList<>();
            v.extra = new ArrayList<>();
            for (String e : expected) if (scanned.contains(e)) v.matched++; else v.missing.add(e);
            for (String s : scanned) if (!expected.contains(s)) v.extra.add(s);
            v.totalExpected = expected.size();
            v.complete = v.missing.isEmpty();
            state.verifications.add(v);
            return map("document_id", v.documentId, "kind", v.kind, "total_expected", v.totalExpected,
                    "matched", v.matched, "missing", v.missing, "extra", v.extra, "complete", v.complete);
        });

        // -- rental (RentalClient) --
        route("GET", "/api/v1/rental/projects", Auth.ANY, c -> {
            Set<String> statuses = new LinkedHashSet<>();
            if (!blank(c.q("status"))) for (String s : c.q("status").split(",")) statuses.add(s.trim());
            List<RentalProject> all = new ArrayList<>();
            for (RentalProject p : state.rentalProjects.values())
                if (statuses.isEmpty() || statuses.contains(p.status)) all.add(p);
            return page(c, all, p -> map("id", p.id, "reference", p.reference, "name", p.name, "status", p.status,
                    "customer_name", p.customerName, "starts_at", p.startsAt), 50);
        });
        route("POST", "/api/v1/rental/projects/([^/]+)/(prep|return)/apply-reads", Auth.ANY, this::rentalApply);

        // -- zone audits (ZoneAuditClient) --
        route("GET", "/api/v1/zone-audits", Auth.ANY, c -> {
            List<ZoneAudit> all = new ArrayList<>();
            for (ZoneAudit z : state.zoneAudits.values())
                if (blank(c.q("status")) || c.q("status").equals(z.status)) all.add(z);
            return page(c, all, z -> map("id", z.id, "reference", z.reference, "location_id", z.locationId,
                    "location_name", z.locationName, "status", z.status, "expected", z.expectedEpcs.size(),
                    "found", z.found.size()), 50);
        });
        route("POST", "/api/v1/zone-audits/([^/]+)/apply-reads", Auth.ANY, c -> {
            ZoneAudit z = state.zoneAudits.get(c.p(1));
            if (z == null) throw err(404, "audit_not_found");
            if (!"open".equals(z.status)) throw err(409, "audit_not_open");
            for (StoredRead r : state.reads) {
                if (r.seq <= z.cursor) continue;
                z.cursor = r.seq;
                if (!"chip".equals(r.identifierKind)) continue;
                if (r.location.equalsIgnoreCase(z.locationName) || r.location.equalsIgnoreCase(z.locationId))
                    z.found.add(r.tagEpc);
            }
            List<Object> missing = new ArrayList<>(), unexpected = new ArrayList<>();
            int matched = 0;
            for (String e : z.expectedEpcs) if (z.found.contains(e)) matched++; else missing.add(tagBrief(e));
            for (String f : z.found) if (!z.expectedEpcs.contains(f)) unexpected.add(tagBrief(f));
            return map("audit_id", z.id, "expected", z.expectedEpcs.size(), "found", z.found.size(),
                    "matched", matched, "missing", missing, "unexpected", unexpected, "complete", missing.isEmpty(),
                    "cursor", String.valueOf(z.cursor));
        });

        // -- printing (PrintClient) --
        route("GET", "/api/v1/label-templates", Auth.ANY, c -> {
            boolean onlyActive = "true".equalsIgnoreCase(c.q("active"));
            List<Object> out = new ArrayList<>();
            for (LabelTemplate t : state.labelTemplates.values())
                if (!onlyActive || t.active) out.add(map("id", t.id, "name", t.name, "printer_type", t.printerType,
                        "width_mm", t.widthMm, "height_mm", t.heightMm, "orientation", t.orientation, "active", t.active));
            return map("templates", out, "total", out.size());
        });
        route("POST", "/api/v1/label-templates/([^/]+)/print-payload", Auth.ANY, this::printPayload);
        route("POST", "/api/v1/print-jobs/([^/]+)/report", Auth.ANY, c -> {
            PrintJob j = state.printJobs.get(c.p(1));
            if (j == null) throw err(404, "print_job_not_found");
            JsonObject b = c.json();
            String status = str(b, "status");
            if (!"printed".equals(status) && !"failed".equals(status)) throw err(422, "invalid_status");
            j.status = status;
            j.detail = str(b, "detail");
            j.reportedAt = now();
            return map("id", j.id, "status", j.status, "detail", j.detail);
        });
    }

    // ---- the larger endpoints ---------------------------------------------------------------

    /**
     * reads/batch. Whole batch: body over maxBatchBytes or more than maxBatchReads reads → 413;
     * not a JSON object with a "reads" array → 400; a read without tag_epc, location, reader_id
     * (strings) or a non-blank ingest_id → 422. Per read: a known ingest_id → accepted again as
     * duplicate; intakePaused → rejected "intake_paused" (retryable); a chip read
     * (identifier_kind "chip", the default) whose EPC is a GTIN → "gtin_not_epc", not hex / odd /
     * outside 8..32 chars → "invalid_epc"; a barcode read (identifier_kind "barcode") needs a
     * value; another kind → "unknown_identifier_kind"; a rental context (module_context
     * rental_prep/rental_return) naming no project → "unknown_project"; all non-retryable.
     */
    private Object readsBatch(Call c) {
        if (c.body.length > maxBatchBytes) throw err(413, "payload_too_large").with("max_bytes", maxBatchBytes);
        JsonObject b = c.json();
        JsonElement readsJson = b.get("reads");
        if (readsJson == null || !readsJson.isJsonArray()) throw err(400, "malformed_body");
        JsonArray arr = readsJson.getAsJsonArray();
        if (arr.size() > maxBatchReads) throw err(413, "batch_too_large").with("max_reads", maxBatchReads);
        List<Object> invalid = new ArrayList<>();
        for (int i = 0; i < arr.size(); i++) {
            if (!arr.get(i).isJsonObject()) { invalid.add(map("index", i, "field", "read")); continue; }
            JsonObject r = arr.get(i).getAsJsonObject();
            for (String f : List.of("tag_epc", "location", "reader_id", "ingest_id")) {
                JsonElement e = r.get(f);
                boolean ok = e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()
                        && (!f.equals("ingest_id") || !e.getAsString().isBlank());
                if (!ok) invalid.add(map("index", i, "field", f));
            }
        }
        if (!invalid.isEmpty()) throw err(422, "validation_error").with("errors", invalid);

        List<Object> accepted = new ArrayList<>(), rejected = new ArrayList<>();
        List<StoredRead> stored = new ArrayList<>();
        for (JsonElement e : arr) {
            JsonObject r = e.getAsJsonObject();
            String ingest = str(r, "ingest_id").trim();
            StoredRead known = state.readsByIngestId.get(ingest);
            if (known != null) {
                accepted.add(map("id", known.id, "ingest_id", ingest, "duplicate", true));
                continue;
            }
            String kind = blank(str(r, "identifier_kind")) ? "chip" : str(r, "identifier_kind");
            String value = str(r, "tag_epc").trim();
            String module = blank(str(r, "module_context")) ? "bridge" : str(r, "module_context");
            String ref = str(r, "context_ref");
            String code = null;
            if (intakePaused) code = "intake_paused";
            else if (kind.equals("chip")) {
                value = value.toUpperCase(Locale.ROOT);
                if (Model.Codes.isValidGtin(value)) code = "gtin_not_epc";
                else if (!Model.Codes.isChipId(value)) code = "invalid_epc";
            } else if (kind.equals("barcode")) {
                if (value.isEmpty()) code = "empty_value";
            } else code = "unknown_identifier_kind";
            if (code == null && module.startsWith("rental_")
                    && (!(module.equals("rental_prep") || module.equals("rental_return"))
                        || blank(ref) || !state.rentalProjects.containsKey(ref.trim()))) code = "unknown_project";
            if (code != null) {
                rejected.add(map("ingest_id", ingest, "code", code, "retryable", code.equals("intake_paused")));
                continue;
            }
            StoredRead s = new StoredRead();
            s.seq = state.readSeq.incrementAndGet();
            s.id = "RD-" + s.seq;
            s.ingestId = ingest;
            s.tagEpc = value;
            s.location = str(r, "location");
            s.readerId = str(r, "reader_id");
            s.deviceId = str(r, "device_id");
            s.rssi = intOrNull(r, "rssi");
            s.moduleContext = module;
            s.contextRef = ref == null ? null : ref.trim();
            s.identifierKind = kind;
            s.symbology = str(r, "symbology");
            s.operatorId = str(r, "operator_id");
            s.receivedAt = now();
            s.sentByDevice = c.device.deviceId;
            Item item = kind.equals("chip") ? state.itemOfEpc(value) : state.itemByBarcode(value);
            s.itemId = item != null ? item.id : str(r, "item_id");
            state.readsByIngestId.put(ingest, s);
            stored.add(s);
            accepted.add(map("id", s.id, "ingest_id", ingest, "duplicate", false));
        }
        state.reads.addAll(stored);
        return map("accepted", accepted, "rejected_count", rejected.size(), "rejected", rejected);
    }

    /**
     * Applies the stored reads carrying this project's rental context (module_context
     * rental_prep / rental_return, context_ref = id) with seq after the cursor, up to
     * applyPageSize. prep: an EPC whose item's SKU has a project line with room is assigned;
     * return: an assigned EPC is marked returned.
     */
    private Object rentalApply(Call c) {
        RentalProject p = state.rentalProjects.get(c.p(1));
        if (p == null) throw err(404, "project_not_found");
        String mode = c.p(2);
        boolean prep = mode.equals("prep");
        Set<String> allowed = prep ? Set.of("confirmed", "prepping") : Set.of("out", "returned");
        if (!allowed.contains(p.status)) throw err(409, "wrong_status").with("status", p.status);
        long after = 0;
        if (!blank(c.q("after"))) {
            try { after = Long.parseLong(c.q("after").trim()); } catch (NumberFormatException e) { throw err(400, "invalid_cursor"); }
        }
        String context = prep ? "rental_prep" : "rental_return";
        long cursor = after;
        int scanned = 0;
        List<Object> rejected = new ArrayList<>();
        for (StoredRead r : state.reads) {
            if (r.seq <= after || !context.equals(r.moduleContext) || !p.id.equals(r.contextRef)) continue;
            if (scanned >= applyPageSize) break;
            scanned++;
            cursor = r.seq;
            String epc = r.tagEpc;
            if (prep) {
                if (p.assigned.contains(epc)) continue;
                Item item = state.itemOfEpc(epc);
                RentalLine line = null;
                if (item != null) for (RentalLine l : p.lines) if (l.sku.equalsIgnoreCase(item.sku)) line = l;
                String reason = null;
                if (item == null) reason = "unknown_tag";
                else if (line == null) reason = "not_in_project";
                else if (assignedElsewhere(p, epc)) reason = "assigned_elsewhere";
                else if (countAssigned(p, line.sku, false) >= line.expected) reason = "line_full";
                if (reason != null) { rejected.add(map("epc", epc, "reason", reason, "read_id", r.id)); continue; }
                p.assigned.add(epc);
                if (p.status.equals("confirmed")) p.status = "prepping";
            } else {
                if (!p.assigned.contains(epc)) { rejected.add(map("epc", epc, "reason", "not_out_with_project", "read_id", r.id)); continue; }
                p.returned.add(epc);
            }
        }
        List<Object> lines = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        int ready = 0;
        for (RentalLine l : p.lines) {
            int expected = prep ? l.expected : countAssigned(p, l.sku, false);
            int assigned = countAssigned(p, l.sku, !prep);
            if (assigned >= expected) ready++; else if (prep) missing.add(l.sku);
            lines.add(map("sku", l.sku, "expected", expected, "assigned", assigned));
        }
        if (!prep) for (String e : p.assigned) if (!p.returned.contains(e)) missing.add(e);
        boolean complete = ready == p.lines.size();
        if (!prep && complete && p.status.equals("out") && !p.assigned.isEmpty()) p.status = "returned";
        String cur = String.valueOf(cursor);
        p.cursors.put(mode, cur);
        return map("project_id", p.id, "mode", mode, "cursor", cur, "scanned", scanned, "rejected", rejected,
                "progress", map("total_lines", p.lines.size(), "ready_lines", ready, "ready", complete, "lines", lines),
                "missing", missing, "complete", complete, "status", p.status);
    }

    private int countAssigned(RentalProject p, String sku, boolean returnedOnly) {
        int n = 0;
        for (String epc : returnedOnly ? p.returned : p.assigned) {
            Item i = state.itemOfEpc(epc);
            if (i != null && i.sku.equalsIgnoreCase(sku)) n++;
        }
        return n;
    }

    private boolean assignedElsewhere(RentalProject p, String epc) {
        for (RentalProject o : state.rentalProjects.values())
            if (o != p && o.assigned.contains(epc) && !o.returned.contains(epc)) return true;
        return false;
    }

    /** Items (and their tags) changed after `since`, paged by page/page_size; has_more, sync_at. */
    private Object catalogDelta(Call c) {
        String syncAt = now();
        Instant since;
        try {
            since = blank(c.q("since")) ? Instant.EPOCH : Instant.parse(c.q("since").trim());
        } catch (java.time.format.DateTimeParseException e) {
            throw err(400, "invalid_since");
        }
        List<Item> changed = new ArrayList<>();
        for (Item i : state.items.values()) if (i.updatedAt != null && Instant.parse(i.updatedAt).isAfter(since)) changed.add(i);
        changed.sort(Comparator.comparing((Item i) -> Instant.parse(i.updatedAt)).thenComparing(i -> i.id));
        Map<String, Object> m = page(c, changed, i -> i, 200);
        List<Object> tags = new ArrayList<>();
        for (Object o : (List<?>) m.get("items")) for (Tag t : state.tagsOfItem(((Item) o).id)) tags.add(t);
        int page = (Integer) m.get("page"), size = (Integer) m.get("page_size");
        m.put("tags", tags);
        m.put("has_more", (long) page * size < changed.size());
        m.put("sync_at", syncAt);
        return m;
    }

    private List<DocLine> documentLines(String collection, String id) {
        if (collection.equals("receipts")) {
            Receipt r = state.receipts.get(id);
            if (r == null) throw err(404, "receipt_not_found");
            return r.lines;
        }
        Dispatch d = state.dispatches.get(id);
        if (d == null) throw err(404, "dispatch_not_found");
        return d.lines;
    }

    /**
     * Scanned lines (qty_scanned ≥ 1) per SKU against the PO lines: missing/surplus per SKU,
     * unexpected = scanned lines whose SKU the PO lacks, unregistered = scanned EPCs with no item.
     */
    private Object poValidation(Receipt r) {
        if (r.purchaseOrderId == null) throw err(404, "no_purchase_order");
        Map<String, Integer> received = new LinkedHashMap<>();
        List<Object> unexpected = new ArrayList<>(), unregistered = new ArrayList<>();
        Set<String> poSkus = new LinkedHashSet<>();
        for (PoLine pl : r.poLines) poSkus.add(pl.sku.toUpperCase(Locale.ROOT));
        for (DocLine l : r.lines) {
            if (l.qtyScanned < 1) continue;
            Item i = state.itemOfEpc(l.tagEpc);
            if (i == null) { unregistered.add(map("line_id", l.id, "tag_epc", l.tagEpc)); continue; }
            String sku = i.sku.toUpperCase(Locale.ROOT);
            if (!poSkus.contains(sku)) { unexpected.add(map("line_id", l.id, "tag_epc", l.tagEpc, "sku", i.sku)); continue; }
            received.merge(sku, l.qtyScanned, Integer::sum);
        }
        int missingTotal = 0, surplusTotal = 0;
        List<Object> lines = new ArrayList<>();
        for (PoLine pl : r.poLines) {
            int got = received.getOrDefault(pl.sku.toUpperCase(Locale.ROOT), 0);
            int missing = Math.max(0, pl.qty - got), surplus = Math.max(0, got - pl.qty);
            missingTotal += missing;
            surplusTotal += surplus;
            lines.add(map("sku", pl.sku, "ordered", pl.qty, "received", got, "missing", missing, "surplus", surplus));
        }
        boolean complete = missingTotal == 0 && surplusTotal == 0 && unexpected.isEmpty() && unregistered.isEmpty();
        return map("receipt_id", r.id, "purchase_order_id", r.purchaseOrderId, "po_reference", r.poReference,
                "lines", lines, "missing_total", missingTotal, "surplus_total", surplusTotal,
                "unexpected", unexpected, "unregistered", unregistered, "complete", complete);
    }

    /** Fills {{field}} placeholders with the item (found by SKU) and the EPC; records a print job. */
    private Object printPayload(Call c) {
        LabelTemplate t = state.labelTemplates.get(c.p(1));
        if (t == null) throw err(404, "template_not_found");
        if (!t.active) throw err(409, "template_inactive");
        JsonObject b = c.json();
        String sku = str(b, "sku");
        if (blank(sku)) throw err(422, "sku_required");
        Item item = state.itemBySku(sku);
        if (item == null) throw err(404, "item_not_found");
        String epc = str(b, "epc") == null ? "" : str(b, "epc").trim().toUpperCase(Locale.ROOT);
        if (!epc.isEmpty() && !Model.Codes.isChipId(epc)) throw err(422, "invalid_epc");
        Map<String, String> values = new LinkedHashMap<>();
        values.put("epc", epc);
        values.put("sku", item.sku);
        values.put("name", item.name);
        values.put("barcode", item.barcode);
        values.put("brand", item.brand);
        values.put("category", item.category);
        values.put("size", item.size);
        values.put("color", item.color);
        values.put("season", item.season);
        values.put("image_url", item.imageUrl);
        values.put("item_id", item.id);
        Matcher m = Pattern.compile("\\{\\{\\s*([a-z_]+)\\s*}}").matcher(t.body);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String v = values.get(m.group(1));
            if (v == null || v.isEmpty()) { String fromBody = str(b, m.group(1)); v = fromBody == null ? "" : fromBody; }
            m.appendReplacement(sb, Matcher.quoteReplacement(v));
        }
        m.appendTail(sb);
        String script = sb.toString();
        PrintJob j = new PrintJob();
        j.id = state.nextId("PJ-");
        j.templateId = t.id;
        j.itemId = item.id;
        j.sku = item.sku;
        j.epc = epc;
        j.script = script;
        j.status = "pending";
        j.createdAt = now();
        state.printJobs.put(j.id, j);
        String type = t.printerType.toLowerCase(Locale.ROOT);
        return map("print_job_id", j.id, "template_id", t.id, "template_name", t.name, "printer_type", t.printerType,
                "width_mm", t.widthMm, "height_mm", t.heightMm, "orientation", t.orientation,
                "zpl", type.equals("zpl") ? script : null, "tspl", type.equals("tspl") ? script : null,
                "epl", type.equals("epl") ? script : null,
                "raw_hex", HexFormat.of().withUpperCase().formatHex(script.getBytes(StandardCharsets.UTF_8)));
    }

    private Map<String, Object> tagBrief(String epc) {
        Item i = state.itemOfEpc(epc);
        return map("epc", epc, "sku", i == null ? null : i.sku, "name", i == null ? null : i.name);
    }

    private Brand brandOfGtin(String code) {
        String g = Model.Codes.gtin14(code);
        if (g == null) return null;
        String g13 = g.substring(1);   // GTIN-13 form (indicator digit dropped)
        for (Brand br : state.brands.values())
            if (br.gs1Prefix != null && (g13.startsWith(br.gs1Prefix) || g.startsWith(br.gs1Prefix))) return br;
        return null;
    }
}
