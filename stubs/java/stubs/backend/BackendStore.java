package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Part of the backend stand-in, not part of the app: what the stand-in server holds. The content (the
 * destinations list, the hotel partners, the city and hotel content with their node trees and POIs,
 * notifications, site texts, a transit line and the media files) is read from the data folder (stubs/data);
 * everything the app sends (users with passwords and tokens, devices and their subscriptions, synced
 * objects, chat users/rooms/messages and media, health keys and visits, Wi-Fi identifications and tickets,
 * ad clicks, answers, stays, call sessions) is kept in memory for the life of the server.
 */
final class BackendStore {

    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");

    final File dataDir;
    final File mediaDir;

    // ---- content from the data folder
    final JsonArray destinations;
    final Map<String, JsonObject> partners = new LinkedHashMap<>();
    final Map<String, JsonObject> cities = new HashMap<>();
    final Map<String, JsonObject> hotels = new HashMap<>();
    final Map<String, Long> contentVersion = new HashMap<>();
    final JsonObject site;
    final JsonObject transit;
    final List<JsonObject> notifications = new ArrayList<>();

    // ---- what the app sends
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Stored> objects = new LinkedHashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final List<JsonObject> tracks = new ArrayList<>();
    final Map<String, String> journalLinks = new HashMap<>();
    final Map<String, String> journalAccess = new HashMap<>();
    final Map<String, String> deferredQueries = new HashMap<>();
    final Map<String, Stay> stays = new HashMap<>();
    final Map<String, JsonObject> chatUsers = new LinkedHashMap<>();
    final Map<String, JsonObject> chatRooms = new LinkedHashMap<>();
    final Map<String, JsonObject> chatRoomUsers = new LinkedHashMap<>();
    final Map<String, JsonObject> chatMessages = new LinkedHashMap<>();
    final Map<String, byte[]> chatMedia = new HashMap<>();
    final List<JsonObject> callInvites = new ArrayList<>();
    final List<HealthReport> healthReports = new ArrayList<>();
    final List<JsonObject> visits = new ArrayList<>();
    final Map<String, Identification> identifications = new HashMap<>();
    final List<JsonObject> tickets = new ArrayList<>();
    final List<JsonObject> adClicks = new ArrayList<>();
    final Map<String, JsonArray> partnerProfiles = new HashMap<>();
    final Map<String, Map<String, JsonArray>> nodeAnswers = new HashMap<>();
    final Map<String, Map<String, Boolean>> contextValues = new HashMap<>();
    final Map<String, JsonObject> callSessions = new LinkedHashMap<>();
    final List<JsonObject> passwordResets = new ArrayList<>();

    private final AtomicLong clock = new AtomicLong();

    /** An account: anonymous (one per device) or registered by e-mail or a social network. */
    static final class User {
        String id;
        String email;
        String password;
        String firstName;
        String lastName;
        String nickName;
        String companyName;
        String snUser;
        String socialKey;
        boolean anonymous = true;
        final Set<String> deviceIds = new LinkedHashSet<>();
        /** hotel id -> load date (millis), in load order. */
        final LinkedHashMap<String, Long> downloads = new LinkedHashMap<>();
        final List<JsonObject> identifications = new ArrayList<>();
    }

    /** A phone registered for push: its token, code, language and the topics it subscribes to. */
    static final class Device {
        String deviceToken;
        String deviceCode;
        String deviceOS;
        String language;
        String userId;
        final Set<String> topics = new LinkedHashSet<>();
    }

    /** One object of the /rest/ds/ store: the box as sent (payload included) and its server state. */
    static final class Stored {
        String type;
        String id;
        String group;
        String groupId;
        String ownerId;
        long stamp;
        int status;
        JsonObject box;
    }

    /** A stay of a user at a destination (and hotel), confirmed once the user is near. */
    static final class Stay {
        String id;
        String userId;
        String destinationId;
        String hotelId;
        long created;
        boolean confirmed;
    }

    static final class HealthReport {
        String userId;
        String confirmCode;
        long time;
        final Map<String, String> keys = new LinkedHashMap<>();
    }

    static final class Identification {
        String mobile;
        String code;
        String userId;
        int status;
    }

    BackendStore(File dataDir) {
        this.dataDir = dataDir;
        this.mediaDir = new File(dataDir, "media");
        try {
            destinations = read("destinations.json").getAsJsonArray();
            for (JsonElement p : read("partners.json").getAsJsonArray()) {
                JsonObject partner = p.getAsJsonObject();
                partners.put(str(partner, "id"), partner);
                Map<String, Boolean> values = new LinkedHashMap<>();
                if (partner.has("contextValues")) {
                    for (Map.Entry<String, JsonElement> e : partner.getAsJsonObject("contextValues").entrySet()) {
                        values.put(e.getKey(), e.getValue().getAsBoolean());
                    }
                }
                contextValues.put(str(partner, "id"), values);
            }
            for (JsonElement n : read("notifications.json").getAsJsonArray()) {
                notifications.add(n.getAsJsonObject());
            }
            site = read("site.json").getAsJsonObject();
            transit = read("transit.json").getAsJsonObject();
            File[] content = new File(dataDir, "content").listFiles();
            if (content != null) {
                for (File f : content) {
                    String name = f.getName();
                    if (!name.endsWith(".json")) {
                        continue;
                    }
                    String id = name.substring(name.indexOf('_') + 1, name.length() - 5);
                    JsonObject doc = JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
                    (name.startsWith("city_") ? cities : hotels).put(id, doc);
                    contentVersion.put(id, f.lastModified());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the data set in " + dataDir.getAbsolutePath(), e);
        }
    }

    private JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** Server time in millis, strictly increasing, so every change gets its own stamp. */
    synchronized long now() {
        long t = System.currentTimeMillis();
        long last = clock.get();
        long next = Math.max(t, last + 1);
        clock.set(next);
        return next;
    }

    // ------------------------------------------------------------------ users and tokens

    synchronized User userByToken(String token) {
        String id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    synchronized User userByEmail(String email) {
        if (email == null) {
            return null;
        }
        for (User u : users.values()) {
            if (email.equalsIgnoreCase(u.email)) {
                return u;
            }
        }
        return null;
    }

    synchronized User newUser() {
        User u = new User();
        u.id = newId();
        users.put(u.id, u);
        return u;
    }

    synchronized String newToken(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.id);
        return token;
    }

    /** The anonymous account of a device, created the first time the device asks. */
    synchronized User anonymousUserOfDevice(String deviceId) {
        if (deviceId != null) {
            for (User u : users.values()) {
                if (u.anonymous && u.deviceIds.contains(deviceId)) {
                    return u;
                }
            }
        }
        User u = newUser();
        if (deviceId != null) {
            u.deviceIds.add(deviceId);
        }
        return u;
    }

    /** Moves what an anonymous account gathered (loaded partners, devices) to the account signed in. */
    synchronized void merge(User from, User into) {
        if (from == null || from == into) {
            return;
        }
        for (Map.Entry<String, Long> d : from.downloads.entrySet()) {
            into.downloads.putIfAbsent(d.getKey(), d.getValue());
        }
        into.deviceIds.addAll(from.deviceIds);
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    // ------------------------------------------------------------------ content

    synchronized JsonObject destination(String id) {
        for (JsonElement d : destinations) {
            if (id != null && id.equals(str(d.getAsJsonObject(), "id"))) {
                return d.getAsJsonObject();
            }
        }
        return null;
    }

    /** Records that the user loaded the partner now (the partners history of the app). */
    synchronized void recordDownload(User u, String hotelId) {
        u.downloads.remove(hotelId);
        u.downloads.put(hotelId, now());
    }

    /** One entry of a user's partners history (DownloadPartnerInfo). */
    synchronized JsonObject downloadInfo(String hotelId, long loadDate) {
        JsonObject p = partners.get(hotelId);
        if (p == null) {
            return null;
        }
        JsonObject d = destination(str(p, "destinationId"));
        JsonObject o = new JsonObject();
        o.addProperty("hotelId", hotelId);
        o.addProperty("hotelName", str(p, "name"));
        o.addProperty("hotelImage", str(p, "image"));
        o.addProperty("hotelStartpageViewType", str(p, "startpageViewType"));
        o.addProperty("hotelStartpageImageSize", str(p, "startpageImageSize"));
        o.addProperty("hotelLanguage", str(p, "language"));
        o.addProperty("hotelDestinationId", str(p, "destinationId"));
        o.addProperty("hotelDestinationName", str(d, "name"));
        o.addProperty("hotelDestinationLanguage", str(d, "language"));
        o.addProperty("hotelDestinationImage", str(d, "logo"));
        o.addProperty("hotelLoadDate", loadDate);
        o.addProperty("callAllowed", p.has("callAllowed") && p.get("callAllowed").getAsBoolean());
        o.addProperty("pushAllowed", p.has("pushAllowed") && p.get("pushAllowed").getAsBoolean());
        return o;
    }

    /** The history part of QRResponseDataHolder / QRCodeData: the list and its first (latest) hotel. */
    synchronized void addHistory(JsonObject reply, User u) {
        JsonArray history = new JsonArray();
        List<String> ids = new ArrayList<>(u.downloads.keySet());
        for (int i = ids.size() - 1; i >= 0; i--) {
            JsonObject info = downloadInfo(ids.get(i), u.downloads.get(ids.get(i)));
            if (info != null) {
                history.add(info);
            }
        }
        reply.add("downloadPartnerHistory", history);
        if (history.size() > 0) {
            JsonObject first = history.get(0).getAsJsonObject();
            JsonObject p = partners.get(str(first, "hotelId"));
            reply.addProperty("firstHotelId", str(first, "hotelId"));
            reply.addProperty("firstHotelName", str(first, "hotelName"));
            reply.addProperty("firstHotelImage", str(first, "hotelImage"));
            reply.addProperty("firstHotelLanguage", str(first, "hotelLanguage"));
            reply.addProperty("firstHotelDestinationId", str(first, "hotelDestinationId"));
            reply.addProperty("firstHotelStartpageViewType", str(first, "hotelStartpageViewType"));
            reply.addProperty("firstHotelStartpageImageSize", str(first, "hotelStartpageImageSize"));
            reply.addProperty("firstHotelGalleryFontColor", str(p, "galleryFontColor"));
            reply.addProperty("firstHotelGradientBGColor", str(p, "gradientBGColor"));
        }
    }

    synchronized Stay stay(User u, String destinationId, String hotelId) {
        for (Stay s : stays.values()) {
            if (s.userId.equals(u.id) && s.destinationId.equals(destinationId)
                    && (hotelId == null ? s.hotelId == null : hotelId.equals(s.hotelId))) {
                return s;
            }
        }
        Stay s = new Stay();
        s.id = UUID.randomUUID().toString();
        s.userId = u.id;
        s.destinationId = destinationId;
        s.hotelId = hotelId;
        s.created = now();
        stays.put(s.id, s);
        return s;
    }

    /** Names of the media files that a content document refers to. */
    Set<String> mediaOf(JsonElement e, Set<String> into) {
        if (e == null || e.isJsonNull()) {
            return into;
        }
        if (e.isJsonPrimitive()) {
            String s = e.getAsString();
            if (!s.isEmpty() && !s.contains("/") && new File(mediaDir, s).isFile()) {
                into.add(s);
            }
        } else if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                mediaOf(x, into);
            }
        } else {
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
                mediaOf(x.getValue(), into);
            }
        }
        return into;
    }

    /** A content database name: city_<id>_<lang>.sqlite or hotel_<id>_<lang>.sqlite. */
    static String[] parseDbName(String name) {
        if (name == null || !name.endsWith(".sqlite")) {
            return null;
        }
        String base = name.substring(0, name.length() - 7);
        int first = base.indexOf('_');
        int last = base.lastIndexOf('_');
        if (first < 0 || last <= first) {
            return null;
        }
        return new String[]{base.substring(0, first), base.substring(first + 1, last), base.substring(last + 1)};
    }

    /** The version of a content database: its content file and, for a city, the day of its forecast. */
    synchronized String dbTimestamp(String dbName) {
        String[] p = parseDbName(dbName);
        if (p == null || !contentVersion.containsKey(p[1])) {
            return null;
        }
        long v = contentVersion.get(p[1]);
        return "city".equals(p[0]) ? v + "-" + LocalDate.now().format(DAY) : String.valueOf(v);
    }

    /** Builds the content database of a city or a hotel, or null when the data set has no such content. */
    synchronized byte[] contentDb(String dbName) {
        String[] p = parseDbName(dbName);
        if (p == null) {
            return null;
        }
        Map<String, SqliteFile.Table> t = SqliteFile.tables();
        SqliteFile.Table meta = new SqliteFile.Table("CREATE TABLE meta (key TEXT, value TEXT)");
        SqliteFile.Table nodes = new SqliteFile.Table("CREATE TABLE nodes (id TEXT, json TEXT)");
        String ts = dbTimestamp(dbName);
        if ("city".equals(p[0]) && cities.containsKey(p[1])) {
            JsonObject c = cities.get(p[1]);
            SqliteFile.Table pois = new SqliteFile.Table("CREATE TABLE pois (id TEXT, json TEXT)");
            SqliteFile.Table routes = new SqliteFile.Table("CREATE TABLE routes (id TEXT, json TEXT)");
            JsonObject dest = c.getAsJsonObject("destination").deepCopy();
            for (Map.Entry<String, JsonElement> n : c.getAsJsonObject("nodes").entrySet()) {
                nodes.row(n.getKey(), n.getValue().toString());
            }
            for (Map.Entry<String, JsonElement> n : c.getAsJsonObject("pois").entrySet()) {
                pois.row(n.getKey(), n.getValue().toString());
            }
            if (dest.has("routes")) {
                for (JsonElement r : dest.getAsJsonArray("routes")) {
                    routes.row(str(r.getAsJsonObject(), "id"), r.toString());
                }
            }
            meta.row("destination", dest.toString());
            if (dest.has("maps") && dest.getAsJsonArray("maps").size() > 0) {
                meta.row("mapArea", dest.getAsJsonArray("maps").get(0).toString());
            }
            if (c.has("weather")) {
                meta.row("meteo", meteo(c.getAsJsonObject("weather")).toString());
            }
            if (c.has("destinationInfoDoc")) {
                meta.row("destinationInfoDoc", c.get("destinationInfoDoc").toString());
            }
            addMedia(meta, c, "city/" + p[1] + "/");
            meta.row("timestamp", ts);
            t.put("meta", meta);
            t.put("nodes", nodes);
            t.put("pois", pois);
            t.put("routes", routes);
        } else if ("hotel".equals(p[0]) && hotels.containsKey(p[1])) {
            JsonObject h = hotels.get(p[1]);
            for (Map.Entry<String, JsonElement> n : h.getAsJsonObject("nodes").entrySet()) {
                nodes.row(n.getKey(), n.getValue().toString());
            }
            meta.row("hotelInfo", h.get("hotelInfo").toString());
            meta.row("hotelInfoDoc", h.get("hotelInfoDoc").toString());
            meta.row("backgroundMusic", String.valueOf(h.has("backgroundMusic") && h.get("backgroundMusic").getAsBoolean()));
            addMedia(meta, h, "hotel/" + p[1] + "/");
            meta.row("timestamp", ts);
            t.put("meta", meta);
            t.put("nodes", nodes);
        } else {
            return null;
        }
        t.put("android_metadata", new SqliteFile.Table("CREATE TABLE android_metadata (locale TEXT)").row("en_US"));
        return SqliteFile.build(t);
    }

    private void addMedia(SqliteFile.Table meta, JsonObject content, String prefix) {
        JsonObject urls = new JsonObject();
        long size = 0;
        for (String name : mediaOf(content, new LinkedHashSet<>())) {
            urls.addProperty(name, prefix);
            size += new File(mediaDir, name).length();
        }
        meta.row("mediaUrls", urls.toString());
        meta.row("langMediaUrls", "{}");
        meta.row("mediaSize", String.valueOf(size));
    }

    /** The forecast of the data set's weather pattern, laid on the coming days from today. */
    static JsonObject meteo(JsonObject weather) {
        JsonObject hourly = weather.getAsJsonObject("hourly");
        JsonObject daily = weather.getAsJsonObject("daily");
        int step = hourly.has("stepHours") ? hourly.get("stepHours").getAsInt() : 1;
        int perDay = hourly.getAsJsonArray("temperature").size();
        JsonObject h = new JsonObject();
        JsonArray times = new JsonArray();
        LocalDateTime start = LocalDate.now().atStartOfDay();
        for (int i = 0; i < perDay * 3; i++) {
            times.add(start.plusHours((long) i * step).format(HOUR));
        }
        h.add("time", times);
        for (String key : new String[]{"pictocode", "temperature", "precipitation", "winddirection", "windspeed"}) {
            JsonArray pattern = hourly.getAsJsonArray(key);
            JsonArray values = new JsonArray();
            for (int i = 0; i < times.size(); i++) {
                values.add(pattern.get(i % pattern.size()));
            }
            h.add(key, values);
        }
        JsonObject d = daily.deepCopy();
        JsonArray days = new JsonArray();
        int n = daily.getAsJsonArray("pictocode").size();
        for (int i = 0; i < n; i++) {
            days.add(LocalDate.now().plusDays(i).format(DAY));
        }
        d.add("time", days);
        JsonObject m = new JsonObject();
        m.add("data_1h", h);
        m.add("data_day", d);
        return m;
    }

    // ------------------------------------------------------------------ notifications

    /** Notifications of the owners, newer than timestampFrom, in the language (or without one). */
    synchronized JsonArray notificationsOf(Collection<String> owners, long timestampFrom, String language) {
        JsonArray out = new JsonArray();
        for (JsonObject n : notifications) {
            String lang = str(n, "language");
            if (owners.contains(str(n, "ownerId")) && n.get("updated").getAsLong() > timestampFrom
                    && (lang == null || language == null || lang.equals(language))) {
                JsonObject copy = n.deepCopy();
                copy.remove("language");
                out.add(copy);
            }
        }
        return out;
    }

    synchronized Device device(String deviceToken) {
        Device d = devices.get(deviceToken);
        if (d == null) {
            d = new Device();
            d.deviceToken = deviceToken;
            devices.put(deviceToken, d);
        }
        return d;
    }

    // ------------------------------------------------------------------ /rest/ds objects

    static String key(String type, String id) {
        return type + ":" + id;
    }

    /** The object itself inside a box (journal, comment, userVotes or payload). */
    static JsonObject content(JsonObject box) {
        for (String f : new String[]{"journal", "comment", "userVotes", "payload"}) {
            if (box.has(f) && box.get(f).isJsonObject()) {
                return box.getAsJsonObject(f);
            }
        }
        return null;
    }

    /** Whether a stored object matches an Rcond filter (and/or/not of eq/ne/in ... on type or fields). */
    static boolean matches(Stored s, JsonObject cond) {
        if (cond == null || cond.isJsonNull()) {
            return true;
        }
        String op = str(cond, "type");
        JsonArray conds = cond.has("conds") && cond.get("conds").isJsonArray() ? cond.getAsJsonArray("conds") : new JsonArray();
        if ("and".equals(op)) {
            for (JsonElement c : conds) {
                if (!matches(s, c.getAsJsonObject())) {
                    return false;
                }
            }
            return true;
        }
        if ("or".equals(op)) {
            for (JsonElement c : conds) {
                if (matches(s, c.getAsJsonObject())) {
                    return true;
                }
            }
            return conds.size() == 0;
        }
        if ("not".equals(op)) {
            return conds.size() > 0 && !matches(s, conds.get(0).getAsJsonObject());
        }
        String name = str(cond, "name");
        String value;
        if ("type".equals(name)) {
            value = s.type;
        } else {
            String field = name == null ? null : name.substring(name.lastIndexOf('.') + 1);
            JsonObject obj = content(s.box);
            value = obj == null || field == null ? null : str(obj, field);
        }
        List<String> values = new ArrayList<>();
        if (cond.has("values") && cond.get("values").isJsonArray()) {
            for (JsonElement v : cond.getAsJsonArray("values")) {
                values.add(v.isJsonNull() ? null : v.getAsString());
            }
        } else {
            values.add(null);
        }
        boolean in = values.contains(value);
        return "ne".equals(op) || "nin".equals(op) ? !in : in;
    }

    synchronized Stored stored(String type, String id) {
        return objects.get(key(type, id));
    }

    synchronized void put(Stored s) {
        objects.put(key(s.type, s.id), s);
    }

    synchronized List<Stored> objectsOf(User u, JsonObject group, long since) {
        List<Stored> out = new ArrayList<>();
        String g = str(group, "group");
        String gid = str(group, "id");
        JsonObject filter = group.has("rlist") && group.get("rlist").isJsonObject()
                ? group.getAsJsonObject("rlist").getAsJsonObject("filter") : null;
        for (Stored s : objects.values()) {
            if (s.stamp <= since) {
                continue;
            }
            boolean inGroup;
            if (g == null) {
                inGroup = true;
            } else if ("USR".equals(g)) {
                inGroup = "USR".equals(s.group) && u != null && u.id.equals(s.groupId);
            } else {
                inGroup = g.equals(s.group) && (gid == null || gid.equals(s.groupId));
            }
            if (inGroup && matches(s, filter)) {
                out.add(s);
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ chat

    /** Ids of the rooms a chat user belongs to (owner or member). */
    synchronized Set<String> roomsOf(String chatUserId) {
        Set<String> rooms = new LinkedHashSet<>();
        for (JsonObject r : chatRooms.values()) {
            if (chatUserId != null && chatUserId.equals(str(r, "ownerId"))) {
                rooms.add(str(r, "id"));
            }
        }
        for (JsonObject ru : chatRoomUsers.values()) {
            if (chatUserId != null && chatUserId.equals(str(ru, "userId"))) {
                rooms.add(str(ru, "roomId"));
            }
        }
        return rooms;
    }

    static JsonElement orNull(String s) {
        return s == null ? JsonNull.INSTANCE : new JsonPrimitive(s);
    }
}
