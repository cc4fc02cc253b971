/*
 * Serves each backend path the app calls from the data BackendStore holds in memory. Its OpenVidu
 * and GraphHopper routes copy those public APIs only in part. A call session is only a stored JSON
 * record, and a route rides the data set's one transit line instead of a street network and
 * timetables.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubs.backend.BackendServer.Exchange;
import stubs.backend.BackendStore.Device;
import stubs.backend.BackendStore.Stored;
import stubs.backend.BackendStore.User;

/**
 * Part of the backend stand-in, not part of the app: the endpoints that the app calls, each reading the
 * request in the form the app's code writes it and answering in the form the app's code parses, from what
 * {@link BackendStore} holds.
 */
final class BackendRoutes {

    /** Ends a request with an HTTP status other than 200. */
    static final class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private BackendRoutes() {
    }

    static void register(BackendServer server, BackendStore store) {
        new Handlers(store).register(server);
    }

    private static final class Handlers {
        private final BackendStore s;

        Handlers(BackendStore store) {
            this.s = store;
        }

        void register(BackendServer server) {
            // accounts
            server.route("/rest/auth/registerAnonym", this::registerAnonym);
            server.route("/rest/auth/delayedRegister", this::register);
            server.route("/rest/auth/delayedLogin", this::login);
            server.route("/rest/auth/delayedLoginViaSN2", this::socialLogin);
            server.route("/rest/auth/forgotFromMobile", this::forgotPassword);
            server.route("/rest/auth/changePasswordFromMobile", this::changePassword);
            server.route("/rest/auth/getDownloadHistory", this::downloadHistory);
            server.route("/rest/auth/updateDeviceCode", this::updateDeviceCode);
            server.route("/rest/auth/gopage/", this::journalPage);
            server.route("/rest/user/updateSelf", this::updateSelf);
            // destinations, partners, codes
            server.route("/rest/datapub/mobdestinations", this::destinations);
            server.route("/rest/datapub/searchpartners", this::searchPartners);
            server.route("/rest/datapub/time", x -> x.send(200, "text/plain; charset=UTF-8",
                    String.valueOf(s.now()).getBytes(StandardCharsets.UTF_8)));
            server.route("/rest/datapub/savetracks", this::saveTracks);
            server.route("/rest/datapub/mobdbts/", this::contentTimestamp);
            server.route("/rest/datapub/mobdb/", this::contentDb);
            server.route("/rest/qrresolver/validateWithConfirmation", this::validate);
            server.route("/rest/qrresolver/lastmobileappquery", this::lastQuery);
            server.route("/rest/qrresolver/checkNewPartner", this::checkNewPartner);
            server.route("/rest/qrresolver/removehistory", this::removeHistory);
            server.route("/mobileapp", this::deepLinkPage);
            server.route("/rest/partner/contextvalues/", this::contextValues);
            // site texts
            server.route("/rest/site/services/", x -> x.json(s.site.get("services")));
            server.route("/rest/site/howitworks/", x -> x.json(s.site.get("howitworks")));
            server.route("/rest/site/onboarding/", this::onboarding);
            server.route("/rest/site/androidUpdateStatus/", this::updateStatus);
            server.route("/rest/site/ldl/", this::legal);
            // notifications
            server.route("/rest/notifications/registerdevice", this::registerDevice);
            server.route("/rest/notifications/subscribe", x -> subscription(x, true));
            server.route("/rest/notifications/unsubscribe", x -> subscription(x, false));
            server.route("/rest/notifications/getnew", this::newNotifications);
            server.route("/rest/notifications/getall", this::allNotifications);
            // synced objects and their media
            server.route("/rest/ds/putdata", this::putData);
            server.route("/rest/ds/upd", this::update);
            server.route("/rest/ds/putbindata", this::putBinData);
            server.route("/rest/ds/putdatamultipart", this::putDataMultipart);
            server.route("/rest/media/pri/", this::privateMedia);
            server.route("/rest/admin/getgojournal", this::journalLink);
            server.route("/rest/journal/access/", this::journalAccess);
            // chat and calls
            server.route("/rest/chat/getMessages", this::chatMessages);
            server.route("/rest/chat/sendMessages", this::chatSend);
            server.route("/rest/chat/checkupload/", this::chatCheckUpload);
            server.route("/rest/chat/upload", this::chatUpload);
            server.route("/rest/chat/media/", this::chatMedia);
            server.route("/rest/chat/callInvite", this::callInvite);
            server.route("/openvidu/api/sessions", this::openVidu);
            // health
            server.route("/rest/health/saveNearUserKeys", this::saveKeys);
            server.route("/rest/health/findInfectedContact", this::findContact);
            server.route("/rest/health/myvisits", this::saveVisit);
            // user data, Wi-Fi, stays, ads
            server.route("/rest/user/identify_get_options", this::identifyOptions);
            server.route("/rest/user/identify_start", this::identifyStart);
            server.route("/rest/user/identify_confirm", this::identifyConfirm);
            server.route("/rest/user/wifi_reqticket", this::wifiTicket);
            server.route("/rest/user/confirmUserStay", this::confirmStay);
            server.route("/rest/user/partnerProfile/", this::partnerProfile);
            server.route("/rest/user/nodeAnswers/", this::nodeAnswers);
            server.route("/rest/ads/updateAdsClicks", this::adClicks);
            // files and routing
            server.route("/pub", this::media);
            server.route("/static/mtg/output/", this::media);
            server.route("/weather/", this::weatherPage);
            server.route("/route", this::route);
        }

        // ============================================================== helpers

        private static JsonObject object(Exchange x) throws IOException {
            JsonElement e = x.json();
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        private User user(Exchange x) {
            return s.userByToken(x.token());
        }

        private User needUser(Exchange x) {
            User u = user(x);
            if (u == null) {
                throw new Failure(401, "unknown or missing token");
            }
            return u;
        }

        private static String str(JsonObject o, String key) {
            return BackendStore.str(o, key);
        }

        private static String[] segments(Exchange x) {
            String rest = x.rest.replaceAll("^/+", "");
            return rest.isEmpty() ? new String[0] : rest.split("/+");
        }

        private static JsonObject ok() {
            JsonObject o = new JsonObject();
            o.addProperty("result", true);
            return o;
        }

        // ============================================================== accounts

        /** TokenHolder: a token for the device's anonymous account and its partners history. */
        private void registerAnonym(Exchange x) throws IOException {
            JsonObject form = object(x);
            User u;
            synchronized (s) {
                u = s.anonymousUserOfDevice(str(form, "deviceId"));
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("token", s.newToken(u));
            reply.addProperty("userId", u.id);
            JsonObject partners = new JsonObject();
            s.addHistory(partners, u);
            reply.add("downloadPartners", partners);
            x.json(reply);
        }

        /** TokenHolderDelayed of an account. */
        private JsonObject accountReply(User u) {
            JsonObject r = new JsonObject();
            r.addProperty("token", s.newToken(u));
            r.addProperty("userId", u.id);
            r.addProperty("firstName", u.firstName);
            r.addProperty("lastName", u.lastName);
            r.addProperty("companyName", u.companyName);
            r.addProperty("profileName", u.nickName);
            r.addProperty("email", u.email);
            r.addProperty("snUser", u.snUser);
            return r;
        }

        private static void profile(User u, JsonObject form) {
            if (str(form, "firstName") != null) {
                u.firstName = str(form, "firstName");
            }
            if (str(form, "lastName") != null) {
                u.lastName = str(form, "lastName");
            }
            if (str(form, "nickName") != null) {
                u.nickName = str(form, "nickName");
            }
            if (str(form, "companyName") != null) {
                u.companyName = str(form, "companyName");
            }
        }

        /** AuthForm: e-mail, password and name; an anonymous caller's account becomes the registered one. */
        private void register(Exchange x) throws IOException {
            JsonObject form = object(x);
            String email = str(form, "email");
            String password = str(form, "password");
            if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
                throw new Failure(400, "e-mail and password needed");
            }
            synchronized (s) {
                if (s.userByEmail(email.trim()) != null) {
                    throw new Failure(409, "such user exists");
                }
                User caller = user(x);
                User u = caller != null && caller.anonymous ? caller : s.newUser();
                u.anonymous = false;
                u.email = email.trim();
                u.password = password;
                profile(u, form);
                x.json(accountReply(u));
            }
        }

        private void login(Exchange x) throws IOException {
            JsonObject form = object(x);
            synchronized (s) {
                User u = s.userByEmail(str(form, "email"));
                if (u == null || u.password == null || !u.password.equals(str(form, "password"))) {
                    throw new Failure(401, "wrong e-mail or password");
                }
                s.merge(user(x), u);
                x.json(accountReply(u));
            }
        }

        /** AuthForm with socialNetwork and socialToken ("<token>@@@<secret>" for Twitter). */
        private void socialLogin(Exchange x) throws IOException {
            JsonObject form = object(x);
            String network = str(form, "socialNetwork");
            String token = str(form, "socialToken");
            if (network == null || token == null || token.isEmpty()) {
                throw new Failure(400, "social network and token needed");
            }
            String key = network + ":" + token.split("@@@")[0];
            synchronized (s) {
                User found = null;
                for (User u : s.users.values()) {
                    if (key.equals(u.socialKey)) {
                        found = u;
                    }
                }
                User caller = user(x);
                if (found == null) {
                    found = caller != null && caller.anonymous ? caller : s.newUser();
                    found.anonymous = false;
                    found.socialKey = key;
                    found.snUser = network;
                    if (str(form, "firstName") != null) {
                        found.firstName = str(form, "firstName");
                    }
                } else {
                    s.merge(caller, found);
                }
                x.json(accountReply(found));
            }
        }

        /** AuthForm(email, "0000000000"): a password reset is recorded for a known e-mail. */
        private void forgotPassword(Exchange x) throws IOException {
            JsonObject form = object(x);
            synchronized (s) {
                User u = s.userByEmail(str(form, "email"));
                if (u == null) {
                    throw new Failure(404, "no such user");
                }
                JsonObject reset = new JsonObject();
                reset.addProperty("userId", u.id);
                reset.addProperty("email", u.email);
                reset.addProperty("code", UUID.randomUUID().toString());
                reset.addProperty("time", s.now());
                s.passwordResets.add(reset);
            }
            JsonObject r = new JsonObject();
            r.addProperty("userId", "");
            x.json(r);
        }

        /** AuthForm(login, new password) with the account's token. */
        private void changePassword(Exchange x) throws IOException {
            JsonObject form = object(x);
            User u = needUser(x);
            synchronized (s) {
                String email = str(form, "email");
                if (u.email == null || email == null || !u.email.equalsIgnoreCase(email)) {
                    throw new Failure(403, "not the signed-in account");
                }
                String password = str(form, "password");
                if (password == null || password.isEmpty()) {
                    throw new Failure(400, "password needed");
                }
                u.password = password;
                JsonObject r = new JsonObject();
                r.addProperty("token", s.newToken(u));
                r.addProperty("userId", u.id);
                x.json(r);
            }
        }

        private void updateSelf(Exchange x) throws IOException {
            JsonObject form = object(x);
            User u = needUser(x);
            synchronized (s) {
                profile(u, form);
                x.json(accountReply(u));
            }
        }

        /** QRCodeData: the account's partners history. */
        private void downloadHistory(Exchange x) throws IOException {
            User u = needUser(x);
            JsonObject r = new JsonObject();
            s.addHistory(r, u);
            x.json(r);
        }

        /** {"deviceCode"}: ties the device to the account and answers the merged history. */
        private void updateDeviceCode(Exchange x) throws IOException {
            JsonObject form = object(x);
            User u = needUser(x);
            String code = str(form, "deviceCode");
            synchronized (s) {
                if (code != null) {
                    for (User other : new ArrayList<>(s.users.values())) {
                        if (other != u && other.anonymous && other.deviceIds.contains(code)) {
                            s.merge(other, u);
                        }
                    }
                    u.deviceIds.add(code);
                }
                JsonObject r = new JsonObject();
                s.addHistory(r, u);
                x.json(r);
            }
        }

        // ============================================================== destinations, partners, codes

        /** {"withDestinationIds": [...], "getActive": "true"}: active destinations plus the ones asked for. */
        private void destinations(Exchange x) throws IOException {
            JsonObject q = object(x);
            Set<String> wanted = new LinkedHashSet<>();
            if (q.has("withDestinationIds") && q.get("withDestinationIds").isJsonArray()) {
                for (JsonElement e : q.getAsJsonArray("withDestinationIds")) {
                    wanted.add(e.getAsString());
                }
            }
            boolean active = !"false".equals(str(q, "getActive"));
            JsonArray out = new JsonArray();
            synchronized (s) {
                for (JsonElement e : s.destinations) {
                    JsonObject d = e.getAsJsonObject();
                    boolean isActive = !d.has("active") || d.get("active").getAsBoolean();
                    if (wanted.contains(str(d, "id")) || (active && isActive)) {
                        out.add(d);
                    }
                }
            }
            x.json(out);
        }

        /** {"destinationId", "partnerName", "language"}: partners of the destination whose name has the text. */
        private void searchPartners(Exchange x) throws IOException {
            JsonObject q = object(x);
            String dest = str(q, "destinationId");
            String name = str(q, "partnerName");
            String needle = name == null ? "" : name.toLowerCase(Locale.ROOT);
            JsonArray out = new JsonArray();
            for (JsonObject p : s.partners.values()) {
                if ((dest == null || dest.equals(str(p, "destinationId")))
                        && str(p, "name").toLowerCase(Locale.ROOT).contains(needle)) {
                    JsonObject r = new JsonObject();
                    r.addProperty("id", str(p, "id"));
                    r.addProperty("title", str(p, "name"));
                    r.addProperty("imageUrl", str(p, "image"));
                    out.add(r);
                }
            }
            x.json(out);
        }

        /**
         * QRData {destinationId, hotelId} or ConfirmDataForm {confirmState, destinationId, hotelId, language}:
         * resolves the code to the destination and hotel, records the load and the stay, answers
         * QRResponseDataHolder.
         */
        private void validate(Exchange x) throws IOException {
            JsonObject q = object(x);
            User u = needUser(x);
            String hotelId = str(q, "hotelId");
            String destId = str(q, "destinationId");
            String language = str(q, "language");
            synchronized (s) {
                JsonObject hotel = hotelId == null || hotelId.isEmpty() ? null : s.partners.get(hotelId);
                if (hotelId != null && !hotelId.isEmpty() && hotel == null) {
                    throw new Failure(404, "unknown partner " + hotelId);
                }
                if ((destId == null || destId.isEmpty() || s.destination(destId) == null) && hotel != null) {
                    destId = str(hotel, "destinationId");
                }
                JsonObject dest = s.destination(destId);
                if (dest == null) {
                    throw new Failure(404, "unknown destination " + destId);
                }
                JsonObject r = new JsonObject();
                r.addProperty("destinationId", destId);
                r.addProperty("destinationName", str(dest, "name"));
                r.addProperty("destinationImage", str(dest, "logo"));
                r.addProperty("destinationPassword", str(dest, "password"));
                r.addProperty("destinationLanguage", contentLanguage(dest, language));
                if (hotel != null) {
                    s.recordDownload(u, hotelId);
                    r.addProperty("hotelId", hotelId);
                    r.addProperty("hotelName", str(hotel, "name"));
                    r.addProperty("hotelImage", str(hotel, "image"));
                    r.addProperty("hotelPassword", str(hotel, "password"));
                    r.addProperty("hotelLanguage", contentLanguage(hotel, language));
                    r.addProperty("hotelDestinationId", str(hotel, "destinationId"));
                    r.addProperty("hotelStartpageViewType", str(hotel, "startpageViewType"));
                    r.addProperty("hotelStartpageImageSize", str(hotel, "startpageImageSize"));
                    if (hotel.has("questions")) {
                        r.add("questionAnswers", hotel.get("questions"));
                    }
                }
                r.addProperty("userStayId", s.stay(u, destId, hotel != null ? hotelId : null).id);
                s.addHistory(r, u);
                x.json(r);
            }
        }

        /** The data set has each content in one language: that one is served whatever is asked for. */
        private static String contentLanguage(JsonObject content, String asked) {
            String own = str(content, "language");
            return own != null ? own : asked;
        }

        /** The web page of a deep link (…/mobileapp?query): remembers the query for the app installed next. */
        private void deepLinkPage(Exchange x) throws IOException {
            String query = x.request.getQueryString();
            if (query != null) {
                synchronized (s) {
                    s.deferredQueries.put(x.request.getRemoteAddr(), query);
                }
            }
            x.send(200, "text/html; charset=UTF-8", ("<html><body><p>Open this link in the app.</p><p>"
                    + (query == null ? "" : escape(query)) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        }

        /** The deep-link query last opened on the web from this address, once (QRResponseDataHolder.query). */
        private void lastQuery(Exchange x) throws IOException {
            JsonObject r = new JsonObject();
            synchronized (s) {
                String q = s.deferredQueries.remove(x.request.getRemoteAddr());
                if (q != null) {
                    r.addProperty("query", q);
                }
            }
            x.json(r);
        }

        /** {"found": true} while a partner the account loaded has no content ready yet. */
        private void checkNewPartner(Exchange x) throws IOException {
            User u = needUser(x);
            boolean found = false;
            synchronized (s) {
                for (String hotelId : u.downloads.keySet()) {
                    if (!s.hotels.containsKey(hotelId)) {
                        found = true;
                    }
                }
            }
            JsonObject r = new JsonObject();
            r.addProperty("found", found);
            x.json(r);
        }

        /** {"ids": [...]}: drops the partners from the account's history. */
        private void removeHistory(Exchange x) throws IOException {
            JsonObject q = object(x);
            User u = needUser(x);
            int removed = 0;
            synchronized (s) {
                if (q.has("ids")) {
                    for (JsonElement id : q.getAsJsonArray("ids")) {
                        if (u.downloads.remove(id.getAsString()) != null) {
                            removed++;
                        }
                    }
                }
            }
            JsonObject r = new JsonObject();
            r.addProperty("removed", removed);
            x.json(r);
        }

        private void contextValues(Exchange x) throws IOException {
            String[] seg = segments(x);
            Map<String, Boolean> values = seg.length == 0 ? null : s.contextValues.get(seg[0]);
            if (values == null) {
                throw new Failure(404, "unknown partner");
            }
            JsonObject r = new JsonObject();
            synchronized (s) {
                for (Map.Entry<String, Boolean> e : values.entrySet()) {
                    r.addProperty(e.getKey(), e.getValue());
                }
            }
            x.json(r);
        }

        private void contentTimestamp(Exchange x) throws IOException {
            String ts = s.dbTimestamp(x.rest.replaceAll("^/+", ""));
            if (ts == null) {
                throw new Failure(404, "no such content");
            }
            x.send(200, "text/plain; charset=UTF-8", ts.getBytes(StandardCharsets.UTF_8));
        }

        private void contentDb(Exchange x) throws IOException {
            byte[] db = s.contentDb(x.rest.replaceAll("^/+", ""));
            if (db == null) {
                throw new Failure(404, "no such content");
            }
            x.send(200, "application/x-sqlite3", db);
        }

        /** A Journal (in a DataBox) with the tracked points of a destination. */
        private void saveTracks(Exchange x) throws IOException {
            JsonObject box = object(x);
            User u = user(x);
            JsonArray confirmed = new JsonArray();
            synchronized (s) {
                if (box.has("objects")) {
                    for (JsonElement e : box.getAsJsonArray("objects")) {
                        JsonObject o = e.getAsJsonObject();
                        JsonObject journal = BackendStore.content(o);
                        JsonObject t = new JsonObject();
                        t.addProperty("userId", u != null ? u.id : null);
                        t.addProperty("journalId", journal != null ? str(journal, "id") : str(o, "id"));
                        t.add("trackers", journal != null && journal.has("trackersList") ? journal.get("trackersList") : new JsonArray());
                        t.addProperty("stamp", s.now());
                        s.tracks.add(t);
                        JsonObject c = new JsonObject();
                        c.addProperty("id", str(t, "journalId"));
                        c.addProperty("type", str(o, "type"));
                        c.addProperty("status", 1);
                        c.addProperty("cmd", "push");
                        c.addProperty("stamp", t.get("stamp").getAsLong());
                        confirmed.add(c);
                    }
                }
            }
            JsonObject data = new JsonObject();
            data.add("objects", confirmed);
            data.addProperty("stamp", s.now());
            JsonObject r = new JsonObject();
            r.add("dataBox", data);
            x.json(r);
        }

        // ============================================================== site texts

        private void onboarding(Exchange x) throws IOException {
            String[] seg = segments(x);
            JsonObject all = s.site.getAsJsonObject("onboarding");
            if (seg.length == 0 || !all.has(seg[0])) {
                throw new Failure(404, "no such onboarding");
            }
            x.json(all.get(seg[0]));
        }

        /** {"appupdatestatus": "0" | "1" (flexible) | "2" (immediate)} for <package>_<versionCode>. */
        private void updateStatus(Exchange x) throws IOException {
            JsonObject statuses = s.site.getAsJsonObject("androidUpdateStatus");
            String app = x.rest.replaceAll("^/+", "");
            String status = statuses.has(app) ? statuses.get(app).getAsString() : statuses.get("default").getAsString();
            JsonObject r = new JsonObject();
            r.addProperty("appupdatestatus", status);
            x.json(r);
        }

        /** [{"name", "description"}] of a legal text, e.g. /rest/site/ldl/en/:legal:agb:useragree. */
        private void legal(Exchange x) throws IOException {
            String[] seg = segments(x);
            JsonObject texts = s.site.getAsJsonObject("legal");
            if (seg.length < 2 || !texts.has(seg[1])) {
                throw new Failure(404, "no such text");
            }
            JsonArray r = new JsonArray();
            r.add(texts.get(seg[1]));
            x.json(r);
        }

        // ============================================================== notifications

        /** FirebaseRequest: the device's push token (replacing its previous one), code, owner and language. */
        private void registerDevice(Exchange x) throws IOException {
            JsonObject q = object(x);
            String token = str(q, "deviceToken");
            if (token == null || token.isEmpty()) {
                throw new Failure(400, "device token needed");
            }
            User u = user(x);
            JsonObject r = new JsonObject();
            synchronized (s) {
                String previous = str(q, "previousDeviceToken");
                Device d = s.device(token);
                Device old = previous == null || previous.equals(token) ? null : s.devices.remove(previous);
                if (old != null) {
                    d.topics.addAll(old.topics);
                }
                d.deviceCode = str(q, "deviceCode");
                d.deviceOS = str(q, "deviceOS");
                d.language = str(q, "language");
                if (u != null) {
                    d.userId = u.id;
                }
                if (str(q, "ownerId") != null) {
                    d.topics.add(str(q, "ownerId"));
                }
                JsonArray topics = new JsonArray();
                d.topics.forEach(topics::add);
                r.addProperty("deviceToken", token);
                r.add("topics", topics);
            }
            x.json(r);
        }

        /** FirebaseRequest with ownerId: the topic (hotel id, sm_<hotel>, user_<id> ...) of the device. */
        private void subscription(Exchange x, boolean subscribe) throws IOException {
            JsonObject q = object(x);
            String token = str(q, "deviceToken");
            String owner = str(q, "ownerId");
            if (token == null || owner == null) {
                throw new Failure(400, "device token and owner needed");
            }
            User u = user(x);
            JsonObject r = new JsonObject();
            synchronized (s) {
                Device d = s.device(token);
                if (str(q, "deviceCode") != null) {
                    d.deviceCode = str(q, "deviceCode");
                }
                if (u != null) {
                    d.userId = u.id;
                }
                boolean changed = subscribe ? d.topics.add(owner) : d.topics.remove(owner);
                r.addProperty("ownerId", owner);
                r.addProperty("subscribed", d.topics.contains(owner));
                r.addProperty("changed", changed);
            }
            x.json(r);
        }

        /** NotificationCriteria {timestampFrom, language, ownerId, ownerIds}: NotificationList. */
        private void newNotifications(Exchange x) throws IOException {
            JsonObject q = object(x);
            Set<String> owners = new LinkedHashSet<>();
            if (str(q, "ownerId") != null) {
                owners.add(str(q, "ownerId"));
            }
            if (q.has("ownerIds")) {
                for (JsonElement e : q.getAsJsonArray("ownerIds")) {
                    owners.add(e.getAsString());
                }
            }
            long from = q.has("timestampFrom") ? q.get("timestampFrom").getAsLong() : 0;
            JsonObject r = new JsonObject();
            r.add("notifications", s.notificationsOf(owners, from, str(q, "language")));
            x.json(r);
        }

        /** {"language", "timestampFrom"}: the notifications of every partner the account loaded or follows. */
        private void allNotifications(Exchange x) throws IOException {
            JsonObject q = object(x);
            User u = needUser(x);
            Set<String> owners = new LinkedHashSet<>();
            synchronized (s) {
                owners.addAll(u.downloads.keySet());
                for (Device d : s.devices.values()) {
                    if (u.id.equals(d.userId)) {
                        for (String topic : d.topics) {
                            owners.add(topic.startsWith("sm_") ? topic.substring(3) : topic);
                        }
                    }
                }
            }
            long from = q.has("timestampFrom") ? q.get("timestampFrom").getAsLong() : 0;
            JsonObject r = new JsonObject();
            r.add("notifications", s.notificationsOf(owners, from, str(q, "language")));
            x.json(r);
        }

        // ============================================================== synced objects

        /** The answer box of one object: the confirmation (without data) or the object with its data. */
        private static JsonObject answerBox(Stored st, boolean withData, String cmd) {
            JsonObject b = withData ? st.box.deepCopy() : new JsonObject();
            b.addProperty("id", st.id);
            if (st.box.has("extId")) {
                b.add("extId", st.box.get("extId"));
            }
            b.addProperty("type", st.type);
            b.addProperty("status", st.status);
            b.addProperty("cmd", cmd);
            b.addProperty("stamp", st.stamp);
            b.addProperty("group", st.group);
            b.addProperty("groupId", st.groupId);
            for (String f : new String[]{"prnType", "prnId"}) {
                if (st.box.has(f)) {
                    b.add(f, st.box.get(f));
                }
            }
            return b;
        }

        /** Stores (push) or removes (del) the objects of a DataBox and answers their confirmations. */
        private JsonArray store(User u, JsonObject dataBox) {
            JsonArray answers = new JsonArray();
            if (!dataBox.has("objects") || !dataBox.get("objects").isJsonArray()) {
                return answers;
            }
            for (JsonElement e : dataBox.getAsJsonArray("objects")) {
                JsonObject o = e.getAsJsonObject();
                String type = str(o, "type");
                if (type == null) {
                    JsonObject a = new JsonObject();
                    a.addProperty("error", "object without type");
                    answers.add(a);
                    continue;
                }
                String id = str(o, "id");
                if (id == null || id.isEmpty()) {
                    id = BackendStore.newId();
                }
                String cmd = str(o, "cmd") != null ? str(o, "cmd") : "push";
                Stored st = s.stored(type, id);
                if (st != null && st.ownerId != null && !st.ownerId.equals(u.id)) {
                    JsonObject a = new JsonObject();
                    a.addProperty("id", id);
                    a.addProperty("type", type);
                    a.addProperty("cmd", cmd);
                    a.addProperty("status", st.status);
                    a.addProperty("error", "object of another user");
                    answers.add(a);
                    continue;
                }
                if (st == null) {
                    st = new Stored();
                    st.type = type;
                    st.id = id;
                    st.ownerId = u.id;
                    String group = str(o, "group");
                    st.group = group == null ? "USR" : group;
                    st.groupId = "USR".equals(st.group) || str(o, "groupId") == null ? u.id : str(o, "groupId");
                }
                st.stamp = s.now();
                if ("del".equals(cmd) || str(o, "status") != null && o.get("status").getAsInt() == 3) {
                    st.status = 3;
                    cmd = "del";
                } else {
                    JsonObject box = o.deepCopy();
                    box.addProperty("id", id);
                    st.box = box;
                    st.status = 1;
                    linkUploadedMedia(st);
                }
                if (st.box == null) {
                    st.box = o.deepCopy();
                }
                s.put(st);
                answers.add(answerBox(st, false, cmd));
            }
            return answers;
        }

        /** Objects of the requested groups changed since their stamps, not counting those just answered. */
        private JsonArray updates(User u, JsonObject rq, JsonArray already) {
            JsonArray out = new JsonArray();
            if (rq == null || !rq.has("groups")) {
                return out;
            }
            Set<String> skip = new LinkedHashSet<>();
            for (JsonElement a : already) {
                skip.add(str(a.getAsJsonObject(), "type") + ":" + str(a.getAsJsonObject(), "id"));
            }
            long rqStamp = rq.has("stamp") ? rq.get("stamp").getAsLong() : 0;
            for (JsonElement g : rq.getAsJsonArray("groups")) {
                JsonObject group = g.getAsJsonObject();
                long since = group.has("stamp") && group.get("stamp").getAsLong() > 0 ? group.get("stamp").getAsLong() : rqStamp;
                for (Stored st : s.objectsOf(u, group, since)) {
                    if (skip.add(BackendStore.key(st.type, st.id))) {
                        out.add(answerBox(st, st.status != 3, st.status == 3 ? "del" : "pull"));
                    }
                }
            }
            return out;
        }

        private JsonObject webResp(JsonObject rq, JsonArray objects) {
            JsonObject data = new JsonObject();
            if (rq != null) {
                data.add("objRequest", rq);
            }
            data.add("objects", objects);
            data.addProperty("stamp", s.now());
            JsonObject r = new JsonObject();
            r.add("dataBox", data);
            return r;
        }

        /** DataBox {objRequest, objects}: stores the pushed objects and answers with the group updates. */
        private void putData(Exchange x) throws IOException {
            JsonObject box = object(x);
            User u = needUser(x);
            synchronized (s) {
                JsonArray answers = store(u, box);
                JsonObject rq = box.has("objRequest") && box.get("objRequest").isJsonObject() ? box.getAsJsonObject("objRequest") : null;
                answers.addAll(updates(u, rq, answers));
                x.json(webResp(rq, answers));
            }
        }

        /**
         * ObjRq (or a DataBox around one): pull answers the objects of the groups changed since the stamps;
         * clone answers copies, owned by the caller, of the objects that the filter selects; every answer
         * naming the USR group also carries the account as a "User" object and as "user".
         */
        private void update(Exchange x) throws IOException {
            JsonObject body = object(x);
            JsonObject rq = body.has("objRequest") && body.get("objRequest").isJsonObject() ? body.getAsJsonObject("objRequest") : body;
            User u = needUser(x);
            synchronized (s) {
                JsonArray objects = new JsonArray();
                boolean usr = false;
                if (rq.has("groups")) {
                    for (JsonElement g : rq.getAsJsonArray("groups")) {
                        usr |= "USR".equals(str(g.getAsJsonObject(), "group"));
                    }
                }
                if ("clone".equals(str(rq, "cmd"))) {
                    for (JsonElement g : rq.getAsJsonArray("groups")) {
                        JsonObject group = g.getAsJsonObject().deepCopy();
                        group.remove("group");
                        for (Stored st : s.objectsOf(u, group, 0)) {
                            if (st.status == 3 || u.id.equals(st.ownerId)) {
                                continue;
                            }
                            Stored copy = new Stored();
                            copy.type = st.type;
                            copy.id = BackendStore.newId();
                            copy.ownerId = u.id;
                            copy.group = "USR";
                            copy.groupId = u.id;
                            copy.stamp = s.now();
                            copy.status = 1;
                            copy.box = st.box.deepCopy();
                            copy.box.addProperty("id", copy.id);
                            copy.box.addProperty("extId", st.id);
                            JsonObject c = BackendStore.content(copy.box);
                            if (c != null && c.has("id")) {
                                c.addProperty("id", copy.id);
                            }
                            s.put(copy);
                            objects.add(answerBox(copy, true, "pull"));
                        }
                    }
                } else {
                    objects.addAll(updates(u, rq, new JsonArray()));
                }
                JsonObject user = userObject(u);
                if (usr) {
                    JsonObject box = new JsonObject();
                    box.addProperty("id", u.id);
                    box.addProperty("type", "User");
                    box.addProperty("status", 1);
                    box.addProperty("cmd", "pull");
                    box.addProperty("stamp", s.now());
                    box.addProperty("group", "USR");
                    box.addProperty("groupId", u.id);
                    box.add("payload", user);
                    objects.add(box);
                }
                JsonObject r = webResp(rq, objects);
                r.add("user", user);
                x.json(r);
            }
        }

        /** The account as the app's User model: id, names and confirmed identifications. */
        private static JsonObject userObject(User u) {
            JsonObject user = new JsonObject();
            user.addProperty("id", u.id);
            user.addProperty("firstName", u.firstName);
            user.addProperty("lastName", u.lastName);
            JsonArray ids = new JsonArray();
            u.identifications.forEach(ids::add);
            user.add("identifications", ids);
            return user;
        }

        /** Puts the address of a media file uploaded for a comment into the stored comment. */
        private void linkUploadedMedia(Stored st) {
            JsonObject comment = st.box.has("comment") && st.box.get("comment").isJsonObject() ? st.box.getAsJsonObject("comment") : null;
            if (comment == null) {
                return;
            }
            String url = st.ownerId + "-" + st.id;
            if (!s.uploads.containsKey(url)) {
                return;
            }
            String type = str(comment, "type");
            String field = "audio".equals(type) ? "audio" : "video".equals(type) ? "video" : "photo";
            String target = "audio".equals(type) ? "full" : "video".equals(type) ? "original" : "tablet";
            JsonObject media = comment.has(field) && comment.get(field).isJsonObject() ? comment.getAsJsonObject(field) : new JsonObject();
            JsonObject files = media.has("files") && media.get("files").isJsonObject() ? media.getAsJsonObject("files") : new JsonObject();
            JsonObject file = new JsonObject();
            file.addProperty("url", url);
            files.add(target, file);
            media.add("files", files);
            comment.add(field, media);
        }

        /** Multipart: "key" and "data" (a DataBox) and the media file of the comment, stored under <user>-<id>. */
        private void putDataMultipart(Exchange x) throws IOException {
            User u = needUser(x);
            Map<String, Part> parts = multipart(x);
            Part data = parts.get("data");
            if (data == null) {
                throw new Failure(400, "no data part");
            }
            JsonObject box = JsonParser.parseString(data.text()).getAsJsonObject();
            synchronized (s) {
                Part file = parts.get("file");
                if (file != null && box.has("objects")) {
                    for (JsonElement e : box.getAsJsonArray("objects")) {
                        String id = str(e.getAsJsonObject(), "id");
                        if (id != null) {
                            s.uploads.put(u.id + "-" + id, file.data);
                        }
                    }
                }
                JsonArray answers = store(u, box);
                x.json(webResp(box.has("objRequest") ? box.getAsJsonObject("objRequest") : null, answers));
            }
        }

        /** A zip stream: "postData" (a DataBox, may be empty) and files, kept under <user>-<name>. */
        private void putBinData(Exchange x) throws IOException {
            User u = needUser(x);
            JsonArray files = new JsonArray();
            JsonObject box = new JsonObject();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(x.bytes()))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    byte[] data = zip.readAllBytes();
                    if ("postData".equals(entry.getName())) {
                        String text = new String(data, StandardCharsets.UTF_8).trim();
                        if (!text.isEmpty()) {
                            box = JsonParser.parseString(text).getAsJsonObject();
                        }
                    } else {
                        synchronized (s) {
                            s.uploads.put(u.id + "-" + entry.getName(), data);
                        }
                        files.add(u.id + "-" + entry.getName());
                    }
                }
            }
            synchronized (s) {
                JsonObject r = webResp(null, store(u, box));
                r.add("files", files);
                x.json(r);
            }
        }

        /** A file the account uploaded, by the url the synced comment carries. */
        private void privateMedia(Exchange x) throws IOException {
            String url = x.rest.replaceAll("^/+", "");
            byte[] data;
            synchronized (s) {
                data = s.uploads.get(url);
            }
            if (data == null) {
                throw new Failure(404, "no such file");
            }
            x.send(200, contentType(url), data);
        }

        /** {"id": journal id, "userId"}: a link key to the page of the account's journal. */
        private void journalLink(Exchange x) throws IOException {
            JsonObject q = object(x);
            User u = needUser(x);
            String id = str(q, "id");
            JsonObject r = new JsonObject();
            synchronized (s) {
                Stored journal = findJournal(id);
                if (journal != null && u.id.equals(journal.ownerId)) {
                    String key = UUID.randomUUID().toString().replace("-", "");
                    s.journalLinks.put(key, journal.id);
                    r.addProperty("rez", "1");
                    r.addProperty("key", key);
                } else {
                    r.addProperty("rez", "0");
                }
            }
            x.json(r);
        }

        private Stored findJournal(String id) {
            if (id == null) {
                return null;
            }
            for (Stored st : s.objects.values()) {
                if ("Journal".equals(st.type) && st.status != 3
                        && (id.equals(st.id) || id.equals(BackendStore.str(st.box, "extId")))) {
                    return st;
                }
            }
            return null;
        }

        /** The web page of a journal opened through its link key. */
        private void journalPage(Exchange x) throws IOException {
            String key = x.rest.replaceAll("^/+", "");
            StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
            synchronized (s) {
                String journalId = s.journalLinks.get(key);
                Stored journal = journalId == null ? null : s.stored("Journal", journalId);
                if (journal == null) {
                    throw new Failure(404, "no such journal link");
                }
                JsonObject j = BackendStore.content(journal.box);
                String title = j != null && str(j, "title") != null ? str(j, "title") : j != null && str(j, "name") != null ? str(j, "name") : "Journal";
                html.append("<h1>").append(escape(title)).append("</h1><ul>");
                for (Stored st : s.objects.values()) {
                    JsonObject c = "Comment".equals(st.type) && st.status != 3 ? BackendStore.content(st.box) : null;
                    if (c != null && (journal.id.equals(str(c, "journalId")) || journal.id.equals(BackendStore.str(journal.box, "extId")) && str(c, "journalId") != null
                            && str(c, "journalId").equals(BackendStore.str(journal.box, "extId")))) {
                        html.append("<li>").append(escape(str(c, "title") != null ? str(c, "title") : String.valueOf(str(c, "text")))).append("</li>");
                    }
                }
            }
            html.append("</ul></body></html>");
            x.send(200, "text/html; charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** /rest/journal/access/<journal id>/<access>: sets who may see the journal. */
        private void journalAccess(Exchange x) throws IOException {
            String[] seg = segments(x);
            if (seg.length < 2) {
                throw new Failure(400, "journal id and access needed");
            }
            JsonObject r = new JsonObject();
            synchronized (s) {
                if (findJournal(seg[0]) == null) {
                    throw new Failure(404, "no such journal");
                }
                s.journalAccess.put(seg[0], seg[1]);
                r.addProperty("id", seg[0]);
                r.addProperty("access", seg[1]);
            }
            x.json(r);
        }

        // ============================================================== chat

        /** The chat user of an account: the one the app named as "me", else the one made for the account. */
        private JsonObject chatMe(User u, String me) {
            if (me != null && s.chatUsers.containsKey(me)) {
                JsonObject cu = s.chatUsers.get(me);
                if (str(cu, "accountId") == null) {
                    cu.addProperty("accountId", u.id);
                }
                return cu;
            }
            for (JsonObject cu : s.chatUsers.values()) {
                if (u.id.equals(str(cu, "accountId"))) {
                    return cu;
                }
            }
            JsonObject cu = new JsonObject();
            cu.addProperty("id", me != null ? me : BackendStore.newId());
            cu.addProperty("nickName", u.nickName != null ? u.nickName : u.firstName);
            cu.addProperty("firstName", u.firstName);
            cu.addProperty("lastName", u.lastName);
            cu.addProperty("companyName", u.companyName);
            cu.addProperty("dateCreated", s.now());
            cu.addProperty("accountId", u.id);
            s.chatUsers.put(str(cu, "id"), cu);
            return cu;
        }

        private static JsonObject withoutAccount(JsonObject chatUser, boolean me) {
            JsonObject c = chatUser.deepCopy();
            c.remove("accountId");
            c.addProperty("me", me);
            return c;
        }

        /**
         * {"language", "from", "me"}: the caller's chat user, the chat partners of its history, its rooms with
         * their members, and the messages received since "from"; "from" answers the time to ask from next.
         */
        private void chatMessages(Exchange x) throws IOException {
            JsonObject q = object(x);
            User u = needUser(x);
            long from = q.has("from") && !q.get("from").isJsonNull() ? q.get("from").getAsLong() : 0;
            JsonObject r = new JsonObject();
            synchronized (s) {
                JsonObject me = chatMe(u, str(q, "me"));
                String meId = str(me, "id");
                Set<String> rooms = s.roomsOf(meId);
                Set<String> members = new LinkedHashSet<>();
                JsonArray roomList = new JsonArray();
                for (String roomId : rooms) {
                    JsonObject room = s.chatRooms.get(roomId);
                    if (room != null) {
                        roomList.add(room);
                        members.add(str(room, "ownerId"));
                    }
                }
                JsonArray roomUsers = new JsonArray();
                for (JsonObject ru : s.chatRoomUsers.values()) {
                    if (rooms.contains(str(ru, "roomId"))) {
                        members.add(str(ru, "userId"));
                        JsonObject copy = ru.deepCopy();
                        if (!meId.equals(str(ru, "userId"))) {
                            copy.remove("roomPrivateKey");
                        }
                        roomUsers.add(copy);
                    }
                }
                JsonArray users = new JsonArray();
                users.add(withoutAccount(me, true));
                for (String id : members) {
                    JsonObject cu = id == null || id.equals(meId) ? null : s.chatUsers.get(id);
                    if (cu != null) {
                        users.add(withoutAccount(cu, false));
                    }
                }
                JsonArray hotels = new JsonArray();
                for (String hotelId : u.downloads.keySet()) {
                    JsonObject p = s.partners.get(hotelId);
                    if (p == null) {
                        continue;
                    }
                    long last = 0;
                    for (JsonObject m : s.chatMessages.values()) {
                        if (hotelId.equals(str(m, "hotelId"))) {
                            last = Math.max(last, m.get("dateReceived").getAsLong());
                        }
                    }
                    JsonObject h = new JsonObject();
                    h.addProperty("id", hotelId);
                    h.addProperty("name", str(p, "name"));
                    h.addProperty("allowed", p.has("chatAllowed") && p.get("chatAllowed").getAsBoolean());
                    h.addProperty("lastDate", last);
                    h.addProperty("callAllowed", p.has("callAllowed") && p.get("callAllowed").getAsBoolean());
                    hotels.add(h);
                }
                JsonArray messages = new JsonArray();
                for (JsonObject m : s.chatMessages.values()) {
                    if (rooms.contains(str(m, "roomId")) && m.get("dateReceived").getAsLong() > from) {
                        messages.add(m);
                    }
                }
                r.add("users", users);
                r.add("hotels", hotels);
                r.add("rooms", roomList);
                r.add("roomUsers", roomUsers);
                r.add("messages", messages);
                r.addProperty("from", s.now());
            }
            x.json(r);
        }

        /** {"messages", "rooms", "roomUsers", "users"} the app has not sent yet; messages get their receipt time. */
        private void chatSend(Exchange x) throws IOException {
            JsonObject q = object(x);
            User u = needUser(x);
            int count = 0;
            synchronized (s) {
                for (JsonElement e : array(q, "users")) {
                    JsonObject cu = e.getAsJsonObject();
                    String id = str(cu, "id");
                    JsonObject known = s.chatUsers.get(id);
                    if (known != null && str(known, "accountId") != null && !u.id.equals(str(known, "accountId"))) {
                        throw new Failure(403, "chat user of another account");
                    }
                    JsonObject stored = cu.deepCopy();
                    stored.addProperty("accountId", u.id);
                    s.chatUsers.put(id, stored);
                    count++;
                }
                for (JsonElement e : array(q, "rooms")) {
                    JsonObject room = e.getAsJsonObject();
                    s.chatRooms.put(str(room, "id"), room);
                    count++;
                }
                for (JsonElement e : array(q, "roomUsers")) {
                    JsonObject ru = e.getAsJsonObject();
                    s.chatRoomUsers.put(str(ru, "roomId") + "/" + str(ru, "userId"), ru);
                    count++;
                }
                for (JsonElement e : array(q, "messages")) {
                    JsonObject m = e.getAsJsonObject().deepCopy();
                    if (!s.chatRooms.containsKey(str(m, "roomId"))) {
                        throw new Failure(404, "unknown room " + str(m, "roomId"));
                    }
                    JsonObject known = s.chatMessages.get(str(m, "id"));
                    m.addProperty("dateReceived", known != null ? known.get("dateReceived").getAsLong() : s.now());
                    JsonElement duration = m.get("duration");
                    if (duration != null && duration.isJsonPrimitive() && duration.getAsJsonPrimitive().isString()) {
                        String d = duration.getAsString().trim();
                        if (d.matches("-?\\d+")) {
                            m.addProperty("duration", Integer.parseInt(d));
                        } else {
                            m.remove("duration");
                        }
                    }
                    if (str(m, "hotelId") == null) {
                        m.add("hotelId", s.chatRooms.get(str(m, "roomId")).get("hotelId"));
                    }
                    s.chatMessages.put(str(m, "id"), m);
                    count++;
                }
            }
            JsonObject r = ok();
            r.addProperty("stored", count);
            x.json(r);
        }

        private static JsonArray array(JsonObject o, String key) {
            return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
        }

        /** /rest/chat/checkupload/<message id>[/<chat user>]: {"result": true} while the media is still needed. */
        private void chatCheckUpload(Exchange x) throws IOException {
            String[] seg = segments(x);
            if (seg.length == 0) {
                throw new Failure(400, "message id needed");
            }
            JsonObject r = new JsonObject();
            synchronized (s) {
                r.addProperty("result", !s.chatMedia.containsKey(seg[0]));
            }
            x.json(r);
        }

        /** Multipart "message" (a ChatMessage) and "file": the media of the message. */
        private void chatUpload(Exchange x) throws IOException {
            needUser(x);
            Map<String, Part> parts = multipart(x);
            Part message = parts.get("message");
            Part file = parts.get("file");
            if (message == null || file == null) {
                throw new Failure(400, "message and file needed");
            }
            String id = str(JsonParser.parseString(message.text()).getAsJsonObject(), "id");
            synchronized (s) {
                s.chatMedia.put(id, file.data);
            }
            x.json(ok());
        }

        /** /rest/chat/media/<message id>[/<chat user>]: the media of a message of the caller's rooms. */
        private void chatMedia(Exchange x) throws IOException {
            String[] seg = segments(x);
            if (seg.length == 0) {
                throw new Failure(400, "media id needed");
            }
            User u = needUser(x);
            byte[] data;
            synchronized (s) {
                JsonObject m = s.chatMessages.get(seg[0]);
                JsonObject named = seg.length > 1 ? s.chatUsers.get(seg[1]) : null;
                if (named != null && str(named, "accountId") != null && !u.id.equals(str(named, "accountId"))) {
                    throw new Failure(403, "chat user of another account");
                }
                String me = str(chatMe(u, seg.length > 1 ? seg[1] : null), "id");
                if (m != null && !s.roomsOf(me).contains(str(m, "roomId"))) {
                    throw new Failure(403, "not a member of the room");
                }
                data = s.chatMedia.get(seg[0]);
            }
            if (data == null) {
                throw new Failure(404, "no such media");
            }
            x.send(200, "application/octet-stream", data);
        }

        /** {"roomId", "callerId", "audioOnly"}: the invitation to the other members of the room. */
        private void callInvite(Exchange x) throws IOException {
            JsonObject q = object(x);
            needUser(x);
            JsonArray invited = new JsonArray();
            synchronized (s) {
                String room = str(q, "roomId");
                for (JsonObject ru : s.chatRoomUsers.values()) {
                    if (room != null && room.equals(str(ru, "roomId")) && !str(ru, "userId").equals(str(q, "callerId"))) {
                        invited.add(str(ru, "userId"));
                    }
                }
                JsonObject invite = q.deepCopy();
                invite.add("invited", invited);
                invite.addProperty("time", s.now());
                s.callInvites.add(invite);
            }
            JsonObject r = ok();
            r.add("invited", invited);
            x.json(r);
        }

        // ============================================================== OpenVidu

        /**
         * OpenVidu's REST API with Basic auth OPENVIDUAPP:&lt;secret&gt;: POST sessions {customSessionId}
         * (409 when it exists), GET sessions, GET/DELETE sessions/&lt;id&gt;, POST sessions/&lt;id&gt;/connection.
         */
        private void openVidu(Exchange x) throws IOException {
            String secret = System.getProperty("openvidu.secret", "MY_SECRET");
            String expected = "Basic " + Base64.getEncoder().encodeToString(("OPENVIDUAPP:" + secret).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(x.request.getHeader("Authorization"))) {
                throw new Failure(401, "wrong OpenVidu credentials");
            }
            String[] seg = segments(x);
            String method = x.request.getMethod();
            synchronized (s) {
                if (seg.length == 0 && "GET".equals(method)) {
                    JsonArray content = new JsonArray();
                    s.callSessions.values().forEach(content::add);
                    JsonObject r = new JsonObject();
                    r.addProperty("numberOfElements", content.size());
                    r.add("content", content);
                    x.json(r);
                } else if (seg.length == 0 && "POST".equals(method)) {
                    JsonObject q = object(x);
                    String id = str(q, "customSessionId") != null ? str(q, "customSessionId") : "ses_" + BackendStore.newId();
                    if (s.callSessions.containsKey(id)) {
                        throw new Failure(409, "session exists");
                    }
                    JsonObject session = new JsonObject();
                    session.addProperty("id", id);
                    session.addProperty("object", "session");
                    session.addProperty("sessionId", id);
                    session.addProperty("createdAt", s.now());
                    session.addProperty("mediaMode", str(q, "mediaMode") != null ? str(q, "mediaMode") : "ROUTED");
                    JsonObject connections = new JsonObject();
                    connections.addProperty("numberOfElements", 0);
                    connections.add("content", new JsonArray());
                    session.add("connections", connections);
                    s.callSessions.put(id, session);
                    x.json(session);
                } else {
                    JsonObject session = s.callSessions.get(seg[0]);
                    if (session == null) {
                        throw new Failure(404, "no such session");
                    }
                    if (seg.length == 1 && "GET".equals(method)) {
                        x.json(session);
                    } else if (seg.length == 1 && "DELETE".equals(method)) {
                        s.callSessions.remove(seg[0]);
                        x.send(204, "text/plain", new byte[0]);
                    } else if (seg.length == 2 && "connection".equals(seg[1]) && "POST".equals(method)) {
                        JsonObject q = object(x);
                        String connectionId = "con_" + BackendStore.newId();
                        String host = x.request.getHeader("Host");
                        JsonObject c = new JsonObject();
                        c.addProperty("id", connectionId);
                        c.addProperty("object", "connection");
                        // A connection stays pending here. Nothing in this code turns it active
                        // when a client joins, as an OpenVidu server does.
                        c.addProperty("status", "pending");
                        c.addProperty("sessionId", seg[0]);
                        c.addProperty("createdAt", s.now());
                        c.addProperty("role", str(q, "role") != null ? str(q, "role") : "PUBLISHER");
                        // The token's address comes from the request's Host header, whereas an
                        // OpenVidu server puts its own configured public address there.
                        c.addProperty("token", "wss://" + (host != null ? host : "localhost") + "?sessionId=" + seg[0]
                                + "&token=tok_" + BackendStore.newId());
                        JsonObject connections = session.getAsJsonObject("connections");
                        connections.getAsJsonArray("content").add(c);
                        connections.addProperty("numberOfElements", connections.getAsJsonArray("content").size());
                        x.json(c);
                    } else {
                        // OpenVidu's REST API has more routes than these, such as getting or
                        // deleting one connection. Here those answer 405.
                        throw new Failure(405, "not supported");
                    }
                }
            }
        }

        // ============================================================== health

        /** {"userKeys": [{"<key>": "<time>"}], "confirmCode"}: a report of illness with the keys met. */
        private void saveKeys(Exchange x) throws IOException {
            JsonObject q = object(x);
            User u = needUser(x);
            BackendStore.HealthReport report = new BackendStore.HealthReport();
            report.userId = u.id;
            report.confirmCode = str(q, "confirmCode");
            for (JsonElement e : array(q, "userKeys")) {
                for (Map.Entry<String, JsonElement> k : e.getAsJsonObject().entrySet()) {
                    report.keys.put(k.getKey(), k.getValue().getAsString());
                }
            }
            synchronized (s) {
                report.time = s.now();
                s.healthReports.add(report);
            }
            x.send(200, "application/json", new byte[0]);
        }

        /** How many reports of other people list a key of the caller (its devices' codes or its id). */
        private void findContact(Exchange x) throws IOException {
            User u = needUser(x);
            int found = 0;
            synchronized (s) {
                Set<String> mine = new LinkedHashSet<>(u.deviceIds);
                mine.add(u.id);
                for (Device d : s.devices.values()) {
                    if (u.id.equals(d.userId) && d.deviceCode != null) {
                        mine.add(d.deviceCode);
                    }
                }
                for (BackendStore.HealthReport r : s.healthReports) {
                    if (!r.userId.equals(u.id) && r.keys.keySet().stream().anyMatch(mine::contains)) {
                        found++;
                    }
                }
            }
            JsonObject r = new JsonObject();
            r.addProperty("infectedContacts", found);
            x.json(r);
        }

        /** VisitInfo {id, timestamp, partnerId, table, eventName, visitors}. */
        private void saveVisit(Exchange x) throws IOException {
            JsonObject q = object(x);
            User u = needUser(x);
            synchronized (s) {
                JsonObject v = q.deepCopy();
                v.addProperty("userId", u.id);
                s.visits.removeIf(old -> str(old, "id") != null && str(old, "id").equals(str(q, "id")));
                s.visits.add(v);
            }
            x.send(200, "application/json", new byte[0]);
        }

        // ============================================================== user data, Wi-Fi, stays, ads

        private void identifyOptions(Exchange x) throws IOException {
            needUser(x);
            JsonObject r = new JsonObject();
            JsonArray options = new JsonArray();
            options.add("sms");
            r.add("availableOptions", options);
            x.json(r);
        }

        /** UserIdentification {itype: sms, mobile}: a code goes to the phone (here: the server's log). */
        private void identifyStart(Exchange x) throws IOException {
            JsonObject q = object(x);
            User u = needUser(x);
            String mobile = str(q, "mobile");
            if (mobile == null || !mobile.replaceAll("[\\s+()-]", "").matches("\\d{6,15}")) {
                x.json(error("mobile", "WRONG_NUMBER", "not a phone number"));
                return;
            }
            BackendStore.Identification id = new BackendStore.Identification();
            id.mobile = mobile;
            id.userId = u.id;
            id.code = String.format("%04d", ThreadLocalRandom.current().nextInt(10000));
            synchronized (s) {
                s.identifications.put(u.id + "/" + mobile, id);
            }
            System.out.println("[backend stand-in] SMS to " + mobile + ": code " + id.code);
            JsonObject ui = new JsonObject();
            ui.addProperty("itype", "sms");
            ui.addProperty("mobile", mobile);
            ui.addProperty("status", 0);
            JsonObject r = new JsonObject();
            r.add("userIdentification", ui);
            x.json(r);
        }

        /** UserIdentification with the code: status 1 and the identification kept on the account when right. */
        private void identifyConfirm(Exchange x) throws IOException {
            JsonObject q = object(x);
            User u = needUser(x);
            synchronized (s) {
                BackendStore.Identification id = s.identifications.get(u.id + "/" + str(q, "mobile"));
                if (id == null || !id.code.equals(str(q, "code"))) {
                    x.json(error("code", "WRONG_CODE", "the code does not match"));
                    return;
                }
                id.status = 1;
                JsonObject ui = new JsonObject();
                ui.addProperty("itype", "sms");
                ui.addProperty("mobile", id.mobile);
                ui.addProperty("status", 1);
                u.identifications.removeIf(old -> id.mobile.equals(str(old, "mobile")));
                u.identifications.add(ui);
                JsonObject r = new JsonObject();
                r.add("userIdentification", ui);
                r.add("user", userObject(u));
                x.json(r);
            }
        }

        private static JsonObject error(String field, String code, String message) {
            JsonObject m = new JsonObject();
            m.addProperty("code", code);
            m.addProperty("message", message);
            JsonObject ferr = new JsonObject();
            ferr.add(field, m);
            JsonObject r = new JsonObject();
            r.add("ferr", ferr);
            return r;
        }

        /** WiTicket {name, provider, owner ...}: a ticket with its access code for a day, for identified accounts. */
        private void wifiTicket(Exchange x) throws IOException {
            JsonObject q = object(x);
            User u = needUser(x);
            synchronized (s) {
                if (u.identifications.isEmpty()) {
                    x.json(error("user", "NOT_IDENTIFIED", "identify the account first"));
                    return;
                }
                JsonObject t = q.deepCopy();
                t.addProperty("id", BackendStore.newId());
                t.addProperty("code", String.format("%08d", ThreadLocalRandom.current().nextInt(100000000)));
                t.addProperty("expires", Instant.ofEpochMilli(s.now()).plusSeconds(86400).toString());
                t.addProperty("status", "active");
                t.addProperty("owner", str(q, "owner") != null ? str(q, "owner") : u.id);
                // Where the ticket is valid: the hotel partner that offers the network, its
                // destination, the network and the provider's connection to it.
                JsonObject partner = s.partners.values().iterator().next();
                t.addProperty("partnerId", str(partner, "id"));
                t.addProperty("destinationId", str(partner, "destinationId"));
                t.addProperty("providerId", str(q, "provider") != null ? str(q, "provider") : "");
                t.addProperty("wifiId", "wifi-" + str(q, "name"));
                t.addProperty("wifiConnId", "wifi-" + str(q, "name") + "-" + t.get("providerId").getAsString());
                s.tickets.add(t);
                JsonObject r = new JsonObject();
                r.add("wiTicket", t);
                x.json(r);
            }
        }

        /** {"confirmedStatus": "1", "id": stay id, "userId"}. */
        private void confirmStay(Exchange x) throws IOException {
            JsonObject q = object(x);
            JsonObject r = new JsonObject();
            synchronized (s) {
                BackendStore.Stay stay = s.stays.get(str(q, "id"));
                if (stay == null || !stay.userId.equals(str(q, "userId"))) {
                    throw new Failure(404, "no such stay");
                }
                stay.confirmed = "1".equals(str(q, "confirmedStatus"));
                r.addProperty("id", stay.id);
                r.addProperty("confirmed", stay.confirmed);
            }
            x.json(r);
        }

        /** /rest/user/partnerProfile/<user>: the answered profile questions, kept per user. */
        private void partnerProfile(Exchange x) throws IOException {
            String[] seg = segments(x);
            if (seg.length == 0) {
                throw new Failure(400, "user needed");
            }
            JsonElement body = x.json();
            synchronized (s) {
                if ("GET".equals(x.request.getMethod())) {
                    x.json(s.partnerProfiles.getOrDefault(seg[0], new JsonArray()));
                    return;
                }
                JsonArray answers = s.partnerProfiles.computeIfAbsent(seg[0], k -> new JsonArray());
                mergeAnswers(answers, body);
            }
            x.json(new JsonArray());
        }

        /** Replaces answers to the same question id, adds the others. */
        private static void mergeAnswers(JsonArray into, JsonElement body) {
            if (body == null || !body.isJsonArray()) {
                return;
            }
            for (JsonElement e : body.getAsJsonArray()) {
                String id = e.isJsonObject() ? str(e.getAsJsonObject(), "id") : null;
                for (int i = into.size() - 1; i >= 0 && id != null; i--) {
                    if (id.equals(str(into.get(i).getAsJsonObject(), "id"))) {
                        into.remove(i);
                    }
                }
                into.add(e);
            }
        }

        /**
         * POST /rest/user/nodeAnswers/<user>/<node> with the answered questions; GET /rest/user/nodeAnswers/<user>
         * answers {"nodeAnswers": [{"nodeId", "nodeAnswers": [{"id", "selectedAnswerIds"}]}]}.
         */
        private void nodeAnswers(Exchange x) throws IOException {
            String[] seg = segments(x);
            if (seg.length == 0) {
                throw new Failure(400, "user needed");
            }
            if ("GET".equals(x.request.getMethod())) {
                JsonArray nodes = new JsonArray();
                synchronized (s) {
                    for (Map.Entry<String, JsonArray> e : s.nodeAnswers.getOrDefault(seg[0], new LinkedHashMap<>()).entrySet()) {
                        JsonObject n = new JsonObject();
                        n.addProperty("nodeId", e.getKey());
                        JsonArray answers = new JsonArray();
                        for (JsonElement a : e.getValue()) {
                            JsonObject q = new JsonObject();
                            q.add("id", a.getAsJsonObject().get("id"));
                            q.add("selectedAnswerIds", a.getAsJsonObject().has("selectedAnswerIds")
                                    ? a.getAsJsonObject().get("selectedAnswerIds") : new JsonArray());
                            answers.add(q);
                        }
                        n.add("nodeAnswers", answers);
                        nodes.add(n);
                    }
                }
                JsonObject r = new JsonObject();
                r.add("nodeAnswers", nodes);
                x.json(r);
                return;
            }
            if (seg.length < 2) {
                throw new Failure(400, "node needed");
            }
            JsonElement body = x.json();
            synchronized (s) {
                JsonArray answers = s.nodeAnswers.computeIfAbsent(seg[0], k -> new LinkedHashMap<>())
                        .computeIfAbsent(seg[1], k -> new JsonArray());
                mergeAnswers(answers, body);
            }
            x.json(new JsonArray());
        }

        /** A list of AdvertisementStatistic: the shown times and clicks of the partner ads. */
        private void adClicks(Exchange x) throws IOException {
            JsonElement body = x.json();
            User u = user(x);
            int n = 0;
            synchronized (s) {
                if (body != null && body.isJsonArray()) {
                    for (JsonElement e : body.getAsJsonArray()) {
                        JsonObject c = e.getAsJsonObject().deepCopy();
                        c.addProperty("userId", u != null ? u.id : null);
                        c.addProperty("received", s.now());
                        s.adClicks.add(c);
                        n++;
                    }
                }
            }
            JsonObject r = new JsonObject();
            r.addProperty("stored", n);
            x.json(r);
        }

        // ============================================================== files and routing

        /**
         * Media of the data set under any folder (/pub/city/<id>/<name>, /static/mtg/output//<hotel>/<name>,
         * /pub/<name>, /pubcity/<id>/<name> as PoiGridAdapter2 writes it ...), and the files users uploaded. The data set holds no vector tiles, offline maps or
         * routing graphs: those answer 404.
         */
        private void media(Exchange x) throws IOException {
            String rest = x.rest.replaceAll("^/+", "");
            String name = rest.substring(rest.lastIndexOf('/') + 1);
            if (name.isEmpty() || name.startsWith(".")) {
                throw new Failure(404, "no file named");
            }
            File f = new File(s.mediaDir, name);
            if (f.isFile()) {
                x.file(f, contentType(name));
                return;
            }
            byte[] data;
            synchronized (s) {
                data = s.uploads.get(name);
            }
            if (data == null) {
                throw new Failure(404, "no such file: " + rest);
            }
            x.send(200, contentType(name), data);
        }

        static String contentType(String name) {
            String n = name.toLowerCase(Locale.ROOT);
            return n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                    : n.endsWith(".wav") ? "audio/wav" : n.endsWith(".mp3") ? "audio/mpeg" : n.endsWith(".mp4") ? "video/mp4"
                    : n.endsWith(".pdf") ? "application/pdf" : n.endsWith(".json") ? "application/json" : "application/octet-stream";
        }

        /** The weather page of a destination (the online target of the weather node). */
        private void weatherPage(Exchange x) throws IOException {
            String[] seg = segments(x);
            JsonObject city = seg.length == 0 ? null : s.cities.get(seg[0]);
            if (city == null || !city.has("weather")) {
                throw new Failure(404, "no weather for this destination");
            }
            JsonObject days = BackendStore.meteo(city.getAsJsonObject("weather")).getAsJsonObject("data_day");
            StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h1>")
                    .append(escape(str(city.getAsJsonObject("destination"), "name"))).append("</h1><table>");
            for (int i = 0; i < days.getAsJsonArray("time").size(); i++) {
                html.append("<tr><td>").append(days.getAsJsonArray("time").get(i).getAsString()).append("</td><td>")
                        .append(days.getAsJsonArray("temperature_min").get(i).getAsString()).append(" / ")
                        .append(days.getAsJsonArray("temperature_max").get(i).getAsString()).append(" °C</td><td>")
                        .append(days.getAsJsonArray("precipitation").get(i).getAsString()).append(" mm</td></tr>");
            }
            html.append("</table></body></html>");
            x.send(200, "text/html; charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
        }

        /**
         * GraphHopper-style public transport answer (/route?point=lat,lng&point=lat,lng&pt.earliest_departure_time=…):
         * walk to the nearest stop of the data set's line, ride to the stop nearest the target, walk on.
         */
        private void route(Exchange x) throws IOException {
            // GraphHopper routes over the street network and the feed's timetables. This answer
            // instead uses the single line in s.transit, with departures every headwayMinutes
            // counted from the epoch and a fixed speed between stops. For example, with a
            // 10-minute headway and arrival at the stop at 12:03:20, the ride departs at 12:10:00.
            String[] points = x.request.getParameterValues("point");
            JsonObject r = new JsonObject();
            if (points == null || points.length < 2) {
                r.addProperty("code", 400);
                r.addProperty("message", "two points needed");
                r.add("paths", new JsonArray());
                x.json(r);
                return;
            }
            double[] from = latLng(points[0]);
            double[] to = latLng(points[points.length - 1]);
            String departure = x.request.getParameter("pt.earliest_departure_time");
            ZonedDateTime start = departure == null ? ZonedDateTime.now(ZoneOffset.UTC)
                    : ZonedDateTime.parse(departure, DateTimeFormatter.ISO_DATE_TIME);
            JsonObject line = s.transit;
            JsonArray stops = line.getAsJsonArray("stops");
            int a = nearestStop(stops, from);
            int b = nearestStop(stops, to);
            double walkSpeed = 1.4;
            JsonArray legs = new JsonArray();
            ZonedDateTime t = start;
            double total = 0;
            if (a == b) {
                double d = meters(from, to);
                legs.add(walkLeg(from, to, t, d, walkSpeed));
                t = t.plusSeconds((long) (d / walkSpeed));
                total += d;
            } else {
                double[] sa = stop(stops, a);
                double[] sb = stop(stops, b);
                double d1 = meters(from, sa);
                legs.add(walkLeg(from, sa, t, d1, walkSpeed));
                t = t.plusSeconds((long) (d1 / walkSpeed));
                total += d1;
                long headway = line.get("headwayMinutes").getAsLong() * 60;
                long epoch = t.toEpochSecond();
                ZonedDateTime dep = t.plusSeconds((headway - epoch % headway) % headway);
                double speed = line.get("speedKmh").getAsDouble() / 3.6;
                JsonObject pt = new JsonObject();
                pt.addProperty("type", "pt");
                pt.addProperty("route_id", str(line, "routeId"));
                pt.addProperty("route_type", line.get("routeType").getAsInt());
                pt.addProperty("trip_headsign", a < b ? str(line, "headsign") : str(stops.get(0).getAsJsonObject(), "name"));
                pt.addProperty("departure_time", dep.format(DateTimeFormatter.ISO_INSTANT));
                JsonArray coords = new JsonArray();
                JsonArray ptStops = new JsonArray();
                double rideDistance = 0;
                int step = a < b ? 1 : -1;
                for (int i = a, seq = 0; ; i += step, seq++) {
                    double[] p = stop(stops, i);
                    if (i != a) {
                        rideDistance += meters(stop(stops, i - step), p);
                    }
                    coords.add(coordinate(p));
                    JsonObject st = new JsonObject();
                    st.addProperty("stop_name", str(stops.get(i).getAsJsonObject(), "name"));
                    st.addProperty("stop_sequence", seq);
                    JsonObject g = new JsonObject();
                    g.add("coordinates", coordinate(p));
                    st.add("geometry", g);
                    ptStops.add(st);
                    if (i == b) {
                        break;
                    }
                }
                ZonedDateTime arr = dep.plusSeconds((long) (rideDistance / speed));
                pt.addProperty("arrival_time", arr.format(DateTimeFormatter.ISO_INSTANT));
                pt.addProperty("distance", rideDistance);
                JsonObject geometry = new JsonObject();
                geometry.add("coordinates", coords);
                pt.add("geometry", geometry);
                pt.add("stops", ptStops);
                legs.add(pt);
                total += rideDistance;
                double d2 = meters(sb, to);
                legs.add(walkLeg(sb, to, arr, d2, walkSpeed));
                t = arr.plusSeconds((long) (d2 / walkSpeed));
                total += d2;
            }
            JsonObject path = new JsonObject();
            path.add("legs", legs);
            path.addProperty("distance", total);
            path.addProperty("time", (t.toEpochSecond() - start.toEpochSecond()) * 1000);
            JsonArray paths = new JsonArray();
            paths.add(path);
            r.add("paths", paths);
            x.json(r);
        }

        /**
         * A walk leg here is one straight great-circle segment at a fixed speed, where GraphHopper
         * gives the points of the street path it found.
         */
        private static JsonObject walkLeg(double[] from, double[] to, ZonedDateTime start, double distance, double speed) {
            JsonObject leg = new JsonObject();
            leg.addProperty("type", "walk");
            leg.addProperty("departure_time", start.format(DateTimeFormatter.ISO_INSTANT));
            leg.addProperty("arrival_time", start.plusSeconds((long) (distance / speed)).format(DateTimeFormatter.ISO_INSTANT));
            leg.addProperty("distance", distance);
            JsonArray coords = new JsonArray();
            coords.add(coordinate(from));
            coords.add(coordinate(to));
            JsonObject geometry = new JsonObject();
            geometry.add("coordinates", coords);
            leg.add("geometry", geometry);
            leg.add("stops", new JsonArray());
            return leg;
        }

        private static JsonArray coordinate(double[] p) {
            JsonArray c = new JsonArray();
            c.add(p[1]);
            c.add(p[0]);
            return c;
        }

        private static double[] latLng(String point) {
            String[] p = point.split(",");
            if (p.length != 2) {
                throw new Failure(400, "point is lat,lng");
            }
            return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        }

        private static double[] stop(JsonArray stops, int i) {
            JsonObject st = stops.get(i).getAsJsonObject();
            return new double[]{st.get("lat").getAsDouble(), st.get("lng").getAsDouble()};
        }

        private static int nearestStop(JsonArray stops, double[] p) {
            int best = 0;
            for (int i = 1; i < stops.size(); i++) {
                if (meters(p, stop(stops, i)) < meters(p, stop(stops, best))) {
                    best = i;
                }
            }
            return best;
        }

        /** Great-circle distance in meters. */
        static double meters(double[] a, double[] b) {
            double r = 6371000;
            double dLat = Math.toRadians(b[0] - a[0]);
            double dLng = Math.toRadians(b[1] - a[1]);
            double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                    + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
            return 2 * r * Math.asin(Math.sqrt(h));
        }

        static String escape(String s) {
            return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    }

    // ================================================================== multipart

    /** One part of a multipart/form-data body. */
    static final class Part {
        final String name;
        final String fileName;
        final byte[] data;

        Part(String name, String fileName, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** The parts of a multipart/form-data request, by name. */
    static Map<String, Part> multipart(Exchange x) throws IOException {
        String type = x.request.getContentType();
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            throw new Failure(400, "not multipart");
        }
        String boundary = type.substring(at + 9).replace("\"", "").split(";")[0].trim();
        byte[] body = x.bytes();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int dataEnd = next - 2; // CRLF before the next delimiter
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(body, dataStart, Math.max(0, dataEnd - dataStart));
            String name = attribute(headers, "name");
            if (name != null) {
                parts.put(name, new Part(name, attribute(headers, "filename"), data.toByteArray()));
            }
            pos = next;
        }
        return parts;
    }

    private static String attribute(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition")) {
                for (String piece : line.split(";")) {
                    String p = piece.trim();
                    if (p.startsWith(key + "=")) {
                        return p.substring(key.length() + 1).replace("\"", "");
                    }
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
