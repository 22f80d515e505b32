// Stand-in for the RFID Bridge backend's data store (the portal's database behind
// https://rfid-backend.example): the in-memory state the stand-in server works on, loaded from
// stubs/backend/seed.json. Field names map to the JSON keys in snake_case (apiKey <-> api_key).
package stubs.backend;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

/** In-memory model. Maps are keyed by id (sorted); all collections are safe to read from tests. */
public final class Model {

    public static final class Operator {
        public String id, username, password, name, role;
        public boolean mustChangePassword;
    }

    public static final class Session {
        public String token, username, createdAt;
        public volatile boolean revoked;
    }

    public static final class Device {
        public String deviceId, model, appVersion, readerId, location, apiKey, enrolledBy, enrolledAt;
        /** true once the key was handed out (enroll answer or portal rotation). */
        public boolean keyIssued;
        public boolean blocked;
        public Integer batteryLevel, uptimeSeconds;
        public String lastHeartbeatAt;
        public int heartbeats;
    }

    public static final class Item {
        public String id, sku, name, barcode, brand, category, size, color, season, imageUrl, updatedAt;
        public boolean active = true;
    }

    public static final class Tag {
        public String id, epc, itemId, kind, createdAt;
    }

    public static final class Location {
        public String id, name, locationType;
        public boolean active = true;
    }

    public static final class Alert { public String id, severity, title, body, createdAt; }
    public static final class Brand { public String id, name, gs1Prefix; }
    public static final class Site { public String id, name, city; }

    public static final class Receipt {
        public String id, reference, supplier, purchaseOrderId, poReference, lifecycleStatus, closedAt;
        public List<DocLine> lines = new ArrayList<>();
        /** Purchase order lines (sku, qty); empty for a free receipt. */
        public List<PoLine> poLines = new ArrayList<>();
    }

    public static final class Dispatch {
        public String id, dispatchRef, destination, lifecycleStatus;
        public List<DocLine> lines = new ArrayList<>();
    }

    /** A receipt or dispatch line: one tag. */
    public static final class DocLine {
        public String id, tagEpc, sku, itemId, scannedAt;
        public int qtyExpected = 1;
        public volatile int qtyScanned;
    }

    public static final class PoLine { public String sku; public int qty; }

    public static final class Verification {
        public String id, documentId, kind, createdAt;
        public int totalExpected, matched;
        public List<String> scanned, missing, extra;
        public boolean complete;
    }

    public static final class RentalProject {
        public String id, reference, name, status, customerName, startsAt;
        public List<RentalLine> lines = new ArrayList<>();
        /** EPCs assigned to the project by prep apply-reads (or seeded as out). */
        public Set<String> assigned = new CopyOnWriteArraySet<>();
        /** EPCs back from the project (return apply-reads). */
        public Set<String> returned = new CopyOnWriteArraySet<>();
        /** Last cursor handed out per mode ("prep"/"return"). */
        public Map<String, String> cursors = new ConcurrentSkipListMap<>();
    }

    public static final class RentalLine { public String sku; public int expected; }

    public static final class LabelTemplate {
        public String id, name, printerType, orientation, body;
        public int widthMm, heightMm;
        public boolean active = true;
    }

    public static final class ZoneAudit {
        public String id, reference, locationId, locationName, status;
        public List<String> expectedEpcs = new ArrayList<>();
        public Set<String> found = new CopyOnWriteArraySet<>();
        /** Sequence of the last stored read applied. */
        public volatile long cursor;
    }

    public static final class StoredRead {
        public long seq;
        public String id, ingestId, tagEpc, location, readerId, itemId, deviceId, moduleContext,
                contextRef, identifierKind, symbology, operatorId, receivedAt;
        public Integer rssi;
        /** device_id of the API key that sent it. */
        public String sentByDevice;
    }

    public static final class PrintJob {
        public String id, templateId, itemId, sku, epc, script, status, detail, createdAt, reportedAt;
    }

    public static final class DiagUpload {
        public String id, deviceId, sentByDevice, note, receivedAt;
        public List<String> lines;
    }

    public static final class HeartbeatRecord {
        public String deviceId, readerId, location, receivedAt;
        public Integer batteryLevel, uptimeSeconds;
        public Map<String, Object> body;
    }

    public static final class TelemetryRecord {
        public String id, eventType, receivedAt;
        public Map<String, Object> payload;
    }

    public static final class Settings { public String defaultEnrollLocation; }

    // ---- state ----------------------------------------------------------------------------

    public Settings settings = new Settings();
    public final Map<String, Operator> operators = new ConcurrentSkipListMap<>();   // by username
    public final Map<String, Session> sessions = new ConcurrentSkipListMap<>();     // by token
    public final Map<String, Device> devices = new ConcurrentSkipListMap<>();       // by device_id
    public final Map<String, Item> items = new ConcurrentSkipListMap<>();
    public final Map<String, Tag> tags = new ConcurrentSkipListMap<>();             // by id
    public final Map<String, Location> locations = new ConcurrentSkipListMap<>();
    public final Map<String, Alert> alerts = new ConcurrentSkipListMap<>();
    public final Map<String, Brand> brands = new ConcurrentSkipListMap<>();
    public final Map<String, Site> sites = new ConcurrentSkipListMap<>();
    public final Map<String, Receipt> receipts = new ConcurrentSkipListMap<>();
    public final Map<String, Dispatch> dispatches = new ConcurrentSkipListMap<>();
    public final Map<String, RentalProject> rentalProjects = new ConcurrentSkipListMap<>();
    public final Map<String, LabelTemplate> labelTemplates = new ConcurrentSkipListMap<>();
    public final Map<String, ZoneAudit> zoneAudits = new ConcurrentSkipListMap<>();
    public final Map<String, PrintJob> printJobs = new ConcurrentSkipListMap<>();
    /** Stored reads in arrival order (seq 1, 2, ...). */
    public final List<StoredRead> reads = new CopyOnWriteArrayList<>();
    public final Map<String, StoredRead> readsByIngestId = new ConcurrentSkipListMap<>();
    public final List<DiagUpload> diagUploads = new CopyOnWriteArrayList<>();
    public final List<HeartbeatRecord> heartbeats = new CopyOnWriteArrayList<>();
    public final List<TelemetryRecord> telemetry = new CopyOnWriteArrayList<>();
    public final List<Verification> verifications = new CopyOnWriteArrayList<>();

    /** Counter for ids the server makes (1001, 1002, ...). */
    final AtomicLong ids = new AtomicLong(1000);
    final AtomicLong readSeq = new AtomicLong(0);

    String nextId(String prefix) { return prefix + ids.incrementAndGet(); }

    // ---- lookups --------------------------------------------------------------------------

    public Device deviceByKey(String key) {
        if (key == null) return null;
        for (Device d : devices.values()) if (key.equals(d.apiKey)) return d;
        return null;
    }

    public Tag tagByEpc(String epc) {
        if (epc == null) return null;
        for (Tag t : tags.values()) if (t.epc.equalsIgnoreCase(epc.trim())) return t;
        return null;
    }

    public Item itemBySku(String sku) {
        if (sku == null) return null;
        for (Item i : items.values()) if (i.sku.equalsIgnoreCase(sku.trim())) return i;
        return null;
    }

    /** Item whose barcode is the same GTIN (compared as GTIN-14), or the same text. */
    public Item itemByBarcode(String code) {
        if (code == null || code.isBlank()) return null;
        String c = code.trim();
        String g = Codes.gtin14(c);
        for (Item i : items.values()) {
            if (i.barcode == null) continue;
            if (i.barcode.equals(c)) return i;
            if (g != null && g.equals(Codes.gtin14(i.barcode))) return i;
        }
        return null;
    }

    public Item itemOfEpc(String epc) {
        Tag t = tagByEpc(epc);
        return t == null || t.itemId == null ? null : items.get(t.itemId);
    }

    public List<Tag> tagsOfItem(String itemId) {
        List<Tag> out = new ArrayList<>();
        for (Tag t : tags.values()) if (itemId.equals(t.itemId)) out.add(t);
        return out;
    }

    // ---- seed -----------------------------------------------------------------------------

    static final Gson SEED_GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    private static final class Seed {
        Settings settings;
        List<Operator> operators;
        List<Device> devices;
        List<Item> items;
        List<Tag> tags;
        List<Location> locations;
        List<Alert> alerts;
        List<Brand> brands;
        List<Site> sites;
        List<Receipt> receipts;
        List<Dispatch> dispatches;
        List<RentalProject> rentalProjects;
        List<LabelTemplate> labelTemplates;
        List<ZoneAudit> zoneAudits;
    }

    /** Loads stubs/backend/seed.json from the class path. */
    public static Model fromSeed() {
        try (InputStream in = Model.class.getResourceAsStream("/stubs/backend/seed.json")) {
            if (in == null) throw new IllegalStateException("stubs/backend/seed.json not on the class path");
            Seed s = SEED_GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
            Model m = new Model();
            if (s.settings != null) m.settings = s.settings;
            for (Operator o : nn(s.operators)) m.operators.put(o.username, o);
            for (Device d : nn(s.devices)) m.devices.put(d.deviceId, d);
            for (Item i : nn(s.items)) m.items.put(i.id, i);
            for (Tag t : nn(s.tags)) { t.epc = t.epc.toUpperCase(Locale.ROOT); m.tags.put(t.id, t); }
            for (Location l : nn(s.locations)) m.locations.put(l.id, l);
            for (Alert a : nn(s.alerts)) m.alerts.put(a.id, a);
            for (Brand b : nn(s.brands)) m.brands.put(b.id, b);
            for (Site x : nn(s.sites)) m.sites.put(x.id, x);
            for (Receipt r : nn(s.receipts)) {
                r.lines = new CopyOnWriteArrayList<>(nn(r.lines));
                r.poLines = new CopyOnWriteArrayList<>(nn(r.poLines));
                for (DocLine l : r.lines) m.completeLine(l);
                m.receipts.put(r.id, r);
            }
            for (Dispatch d : nn(s.dispatches)) {
                d.lines = new CopyOnWriteArrayList<>(nn(d.lines));
                for (DocLine l : d.lines) m.completeLine(l);
                m.dispatches.put(d.id, d);
            }
            for (RentalProject p : nn(s.rentalProjects)) {
                p.lines = new CopyOnWriteArrayList<>(nn(p.lines));
                p.assigned = new CopyOnWriteArraySet<>(p.assigned == null ? Set.of() : p.assigned);
                p.returned = new CopyOnWriteArraySet<>(p.returned == null ? Set.of() : p.returned);
                p.cursors = new ConcurrentSkipListMap<>();
                m.rentalProjects.put(p.id, p);
            }
            for (LabelTemplate t : nn(s.labelTemplates)) m.labelTemplates.put(t.id, t);
            for (ZoneAudit z : nn(s.zoneAudits)) {
                z.expectedEpcs = new CopyOnWriteArrayList<>(nn(z.expectedEpcs));
                z.found = new CopyOnWriteArraySet<>();
                m.zoneAudits.put(z.id, z);
            }
            return m;
        } catch (java.io.IOException e) {
            throw new IllegalStateException("seed.json unreadable", e);
        }
    }

    /** Fills a line's sku/item from the tag registry. */
    void completeLine(DocLine l) {
        l.tagEpc = l.tagEpc.toUpperCase(Locale.ROOT);
        Item it = itemOfEpc(l.tagEpc);
        if (it != null) { l.itemId = it.id; if (l.sku == null) l.sku = it.sku; }
    }

    private static <T> List<T> nn(List<T> l) { return l == null ? List.of() : l; }

    /** EPC / GTIN rules shared by the endpoints. */
    public static final class Codes {
        private Codes() {}

        /** A chip id: hex only, even length, 8..32 characters (UHF EPC 24..32, HF/NFC UID 8..16). */
        public static boolean isChipId(String v) {
            if (v == null) return false;
            int n = v.length();
            if (n < 8 || n > 32 || n % 2 != 0) return false;
            for (int i = 0; i < n; i++) if (Character.digit(v.charAt(i), 16) < 0) return false;
            return true;
        }

        /** Digits only, 8/12/13/14 long, GS1 mod-10 check digit right. */
        public static boolean isValidGtin(String v) {
            if (v == null) return false;
            String c = v.trim();
            int n = c.length();
            if (n != 8 && n != 12 && n != 13 && n != 14) return false;
            for (int i = 0; i < n; i++) if (!Character.isDigit(c.charAt(i))) return false;
            return checkDigit(c.substring(0, n - 1)) == c.charAt(n - 1) - '0';
        }

        public static int checkDigit(String body) {
            int sum = 0;
            boolean three = true;
            for (int i = body.length() - 1; i >= 0; i--) {
                sum += (body.charAt(i) - '0') * (three ? 3 : 1);
                three = !three;
            }
            return (10 - sum % 10) % 10;
        }

        /** The GTIN left-padded to 14 digits, or null when it is not a valid GTIN. */
        public static String gtin14(String v) {
            if (!isValidGtin(v)) return null;
            String c = v.trim();
            return "0".repeat(14 - c.length()) + c;
        }
    }
}
