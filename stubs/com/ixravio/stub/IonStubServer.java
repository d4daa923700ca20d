package com.ixravio.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * A stand-in for the Ion server, its sign-in pages and the Staff Manager web app's /device_terminate,
 * which no machine here reaches. It runs in the test process on the JDK's HTTP server, on this
 * machine's loopback, and stands for region "1" of both environments (assets/buildsettings.json
 * points there: http://127.0.0.1:18080). Every answer comes from what the app sent and what was
 * stored: access codes seeded by the test, the device identifiers handed out by validate, one-time
 * sign-in codes, sessions (whose id is both the {@code _ion_server_session} cookie and the
 * {@code sessionId} of the authn response), PINs per user and device maps per device.
 * <p>
 * The sign-in pages are a plain stand-in. Each answers at once with a 302 to the app's own scheme,
 * which is the {@code appId} the app puts in the page address:
 * <ul>
 *     <li>{@code login/{tenantId}}, {@code reauth/{tenantId}}: {@code {appId}://authn/finish?code=C}
 *     (no code when nobody can sign in); reauth also unlocks the session named by {@code assize}.</li>
 *     <li>{@code login?regions=...} (join-any): {@code {appId}://authn/joined?tenantId=T&idsp=I&principalUri=P&code=C},
 *     or {@code {appId}://authn/joined} alone when the browser holds no sign-in.</li>
 *     <li>{@code session/abdicate}: {@code {appId}://authn/abdicated?success=true}; it ends the browser's sign-in.</li>
 * </ul>
 * The user at the browser is the one given to {@link #signInAs}, unless the page address names a username.
 * {@code access/request} is the plain page for people who have no access code.
 */
public final class IonStubServer {

    private static final String REGION = "1";
    private static final String SESSION_COOKIE = "_ion_server_session";
    private static final String TENANTS_KEY = "PROVISIONED_TENANT_STORE_KEY";
    private static final String IDENTIFIERS_KEY = "DEVICE_IDENTIFIERS";
    private static final int MAX_PIN_ATTEMPTS = 5;

    private static final class AccessCode {
        String tenantId, tenantDisplay, idsp, username;
    }

    private static final class User {
        String username, firstName, lastName;
    }

    /** A sign-in at the browser: what a one-time code stands for. */
    private static final class Login {
        String tenantId, idsp;
        User user;
        AccessCode accessCode;
    }

    private static final class Session {
        String id, tenantId, idsp, globalId, csrf, secret, status;
        boolean signInExpired;
        User user;
    }

    private final HttpServer server;
    private final Map<String, AccessCode> accessCodes = new HashMap<>();
    private final Map<String, AccessCode> deviceIdentifiers = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Login> codes = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> pins = new HashMap<>();
    private final Map<String, Integer> pinFailures = new HashMap<>();
    private final Map<String, Map<String, String>> deviceMaps = new HashMap<>();
    private final List<String> terminatedDevices = new ArrayList<>();
    private final Map<String, Integer> failures = new HashMap<>();
    private final Map<String, JsonElement> failureBodies = new HashMap<>();
    private final Map<String, String> failurePages = new HashMap<>();
    private final List<String> unreachable = new ArrayList<>();
    private final List<String> heartbeats = new ArrayList<>();
    private User browserUser;
    private Login browserLogin;
    private String minimumVersion;
    private int daysTillExpired;
    private String followUpUrl;

    private IonStubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts the stand-in on the given port, or on a free one for 0. */
    public static IonStubServer start(int port) throws IOException {
        IonStubServer stub = new IonStubServer(port);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** An access code for a tenant; username is the user it is meant for, or null for a shared badge. */
    public synchronized void addAccessCode(String code, String tenantId, String tenantDisplay, String idsp, String username) {
        AccessCode c = new AccessCode();
        c.tenantId = tenantId;
        c.tenantDisplay = tenantDisplay;
        c.idsp = idsp;
        c.username = username;
        accessCodes.put(code, c);
    }

    /** The person at the browser, who signs in on the next sign-in page. */
    public synchronized void signInAs(String username, String firstName, String lastName) {
        browserUser = user(username);
        browserUser.firstName = firstName;
        browserUser.lastName = lastName;
    }

    /** The sign-in behind the session has expired: its calls get 401 until the user signs in again on the reauth page. */
    public synchronized void expireSignIn(String sessionId) {
        sessions.get(sessionId).signInExpired = true;
    }

    public synchronized void markLoggedOff(String sessionId) {
        Session s = sessions.get(sessionId);
        if (s != null) {
            s.status = "logged_off";
        }
    }

    /** Versions below this one are out of date; daysTillExpired is the time left to update (0: now). */
    public synchronized void setMinimumAppVersion(String version, int daysTillExpired) {
        minimumVersion = version;
        this.daysTillExpired = daysTillExpired;
    }

    /** The page a logout sends the user to, or null for none. */
    public synchronized void setFollowUpUrl(String url) {
        followUpUrl = url;
    }

    /** The device aliases the web app was told to terminate, oldest first. */
    public synchronized List<String> terminatedDevices() {
        return new ArrayList<>(terminatedDevices);
    }

    /** The next call to this path gets this status and no body. */
    public synchronized void failNext(String path, int status) {
        failures.put(path, status);
    }

    /** The next call to this path gets this status and this body. */
    public synchronized void failNext(String path, int status, JsonElement body) {
        failures.put(path, status);
        failureBodies.put(path, body);
    }

    /** The next call to this path gets this status and this HTML page, as from a proxy on the way. */
    public synchronized void failNext(String path, int status, String page) {
        failures.put(path, status);
        failurePages.put(path, page);
    }

    /** Calls to this path are dropped unanswered, as when the network went away, until called with false. */
    public synchronized void unreachable(String path, boolean dropped) {
        unreachable.remove(path);
        if (dropped) {
            unreachable.add(path);
        }
    }

    /** The sessions of the heartbeats taken (right session cookie, session_id and csrf_token), oldest first. */
    public synchronized List<String> heartbeats() {
        return new ArrayList<>(heartbeats);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            Map<String, String> q = query(ex);
            Integer failure = failures.remove(ex.getRequestURI().getPath());
            if (unreachable.contains(ex.getRequestURI().getPath())) {
                // The JDK server closes the connection of a handler that throws.
                throw new IOException("unreachable");
            } else if (failure != null && failurePages.containsKey(ex.getRequestURI().getPath())) {
                byte[] page = failurePages.remove(ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                ex.sendResponseHeaders(failure, page.length);
                ex.getResponseBody().write(page);
            } else if (failure != null) {
                send(ex, failure, failureBodies.remove(ex.getRequestURI().getPath()));
            } else if (route.startsWith("GET /api/v2/access/region/")) {
                JsonArray regions = new JsonArray();
                if (accessCodes.containsKey(tail(route))) {
                    JsonObject region = new JsonObject();
                    region.addProperty("id", REGION);
                    regions.add(region);
                }
                send(ex, 200, regions);
            } else if (route.equals("POST /api/v2/access/validate")) {
                validate(ex);
            } else if (route.equals("POST /api/v2/access/authorize")) {
                authorize(ex);
            } else if (route.equals("DELETE /api/v2/access/deauthorize")) {
                deauthorize(ex, q.get("kados_device_id"));
            } else if (route.startsWith("GET /api/v2/authn/login/") || route.startsWith("GET /api/v2/authn/reauth/")) {
                signIn(ex, q, tail(route), route.contains("/reauth/"));
            } else if (route.equals("GET /api/v2/authn/login")) {
                Login b = browserLogin;
                redirect(ex, q, "joined", "tenantId", b == null ? null : b.tenantId, "idsp", b == null ? null : b.idsp,
                        "principalUri", b == null ? null : globalId(b.tenantId, b.user), "code", b == null ? null : code(b));
            } else if (route.equals("GET /api/v2/authn/session/abdicate")) {
                browserLogin = null;
                redirect(ex, q, "abdicated", "success", "true");
            } else if (route.equals("POST /api/v2/authn/session/create")) {
                createSession(ex);
            } else if (route.equals("GET /api/v2/authn/session")) {
                send(ex, 200, status(session(ex)));
            } else if (route.equals("DELETE /api/v2/authn/session")) {
                deleteSession(ex);
            } else if (route.equals("POST /api/v2/authn/session/lock")) {
                Session s = open(ex);
                if (s != null) {
                    s.status = "locked";
                    send(ex, 200, status(s));
                }
            } else if (route.equals("POST /api/v2/authn/session/unlock")) {
                Session s = open(ex);
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (s != null && body.startsWith("secret=")
                        && s.secret.equals(URLDecoder.decode(body.substring(7), StandardCharsets.UTF_8))) {
                    s.status = "unlocked";
                    send(ex, 200, status(s));
                } else if (s != null) {
                    send(ex, 401, null);
                }
            } else if (route.equals("POST /api/v2/authn/session/heartbeat")) {
                Session s = live(ex);
                JsonObject b = s == null ? null : body(ex);
                if (s != null && s.csrf.equals(str(b, "csrf_token")) && s.id.equals(str(b, "session_id"))) {
                    heartbeats.add(s.id);
                    send(ex, 204, null);
                } else if (s != null) {
                    send(ex, 403, null);
                }
            } else if (route.equals("GET /api/v2/authn/retrieve_cat")) {
                if (live(ex) != null) {
                    JsonObject cat = new JsonObject();
                    cat.addProperty("cat", UUID.randomUUID().toString());
                    send(ex, 200, cat);
                }
            } else if (route.equals("POST /api/v2/authn/pin/create") || route.equals("POST /api/v2/authn/pin/validate")
                    || route.equals("POST /api/v2/authn/session/pin/unlock") || route.equals("DELETE /api/v2/authn/pin")) {
                pin(ex, route);
            } else if (route.equals("GET /devices")) {
                Map<String, String> map = deviceMaps.get(q.get("kados_device_id"));
                JsonObject r = null;
                if (map != null) {
                    r = new JsonObject();
                    map.forEach(r::addProperty);
                }
                send(ex, r == null ? 404 : 200, r);
            } else if (route.startsWith("PUT /devices/") && route.endsWith("/items/DEVICE_STORAGE")) {
                Map<String, String> map = deviceMaps.computeIfAbsent(route.split("/")[2], k -> new HashMap<>());
                body(ex).entrySet().forEach(e -> map.put(e.getKey(), e.getValue().getAsString()));
                send(ex, 204, null);
            } else if (route.startsWith("GET /application/versions/")) {
                String version = tail(route);
                boolean latest = minimumVersion == null || compareVersions(version, minimumVersion) >= 0;
                JsonObject r = new JsonObject();
                r.addProperty("version", latest ? version : minimumVersion);
                r.addProperty("latest_version", latest);
                r.addProperty("days_till_expired", latest ? 0 : daysTillExpired);
                send(ex, 200, r);
            } else if (route.equals("GET /access/request")) {
                byte[] page = "<html><body><h1>No access code?</h1><p>Ask your administrator for one.</p></body></html>"
                        .getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                ex.sendResponseHeaders(200, page.length);
                ex.getResponseBody().write(page);
            } else if (route.equals("POST /device_terminate")) {
                terminatedDevices.add(str(body(ex), "deviceAlias"));
                send(ex, 204, null);
            } else {
                send(ex, 404, null);
            }
        } finally {
            ex.close();
        }
    }

    /** The tenant credential of an access code, with a new device identifier for this device. */
    private void validate(HttpExchange ex) throws IOException {
        String code = str(body(ex), "access_code");
        AccessCode c = accessCodes.get(code);
        if (c == null) {
            send(ex, 404, errorCode("101"));
            return;
        }
        String id = UUID.randomUUID().toString();
        deviceIdentifiers.put(id, c);
        JsonObject r = new JsonObject();
        r.addProperty("id", id);
        r.addProperty("accessCode", code);
        r.addProperty("tenantId", c.tenantId);
        r.addProperty("tenantDisplay", c.tenantDisplay);
        r.addProperty("idsp", c.idsp);
        r.addProperty("regionId", REGION);
        send(ex, 200, r);
    }

    /** Claims the access code for the signed-in user: the tenant goes into the device's map. */
    private void authorize(HttpExchange ex) throws IOException {
        Session s = live(ex);
        if (s == null) {
            return;
        }
        JsonObject b = body(ex);
        AccessCode c = accessCodes.get(str(b, "access_code"));
        if (c == null || !c.tenantId.equals(str(b, "tenantId"))) {
            send(ex, 207, errorCode("101"));
            return;
        }
        if (c.username != null && !c.username.equals(s.user.username)) {
            send(ex, 207, errorCode("105"));
            return;
        }
        // The same record the app builds from the credential after the claim.
        JsonObject tenant = new JsonObject();
        tenant.addProperty("tenantId", c.tenantId);
        for (String key : new String[]{"tenantDisplay", "tenantDomain", "tenantColor", "regionId", "prod", "idsp", "idspDescription"}) {
            tenant.add(key, b.get(key));
        }
        JsonObject user = new JsonObject();
        if (c.username != null) {
            user.addProperty("username", s.user.username);
            user.addProperty("fullName", s.user.lastName + ", " + s.user.firstName);
            user.addProperty("firstName", s.user.firstName);
            user.addProperty("lastName", s.user.lastName);
            user.addProperty("globalId", s.globalId);
        }
        tenant.add("user", user);
        Map<String, String> map = deviceMaps.computeIfAbsent(str(b, "kados_device_id"), k -> new HashMap<>());
        JsonArray tenants = new JsonArray();
        for (JsonElement t : tenants(map)) {
            if (!c.tenantId.equals(str(t.getAsJsonObject(), "tenantId")) || !Objects.equals(str(user, "globalId"), userGlobalId(t))) {
                tenants.add(t);
            }
        }
        tenants.add(tenant);
        map.put(TENANTS_KEY, tenants.toString());
        JsonObject identifiers = map.containsKey(IDENTIFIERS_KEY) ? JsonParser.parseString(map.get(IDENTIFIERS_KEY)).getAsJsonObject() : new JsonObject();
        identifiers.addProperty(environmentKey(b.get("prod").getAsBoolean(), str(b, "regionId")), str(b, "provisionDeviceIdentifier"));
        map.put(IDENTIFIERS_KEY, identifiers.toString());
        JsonObject r = new JsonObject();
        r.addProperty("username", c.username == null ? null : s.user.username);
        send(ex, 200, r);
    }

    /** Removes the session's tenant from the device's map, and the device identifier with its region's last tenant. */
    private void deauthorize(HttpExchange ex, String kadosDeviceId) throws IOException {
        Session s = live(ex);
        if (s == null) {
            return;
        }
        Map<String, String> map = deviceMaps.getOrDefault(kadosDeviceId, new HashMap<>());
        JsonArray kept = new JsonArray();
        JsonObject removed = null;
        for (JsonElement t : tenants(map)) {
            String owner = userGlobalId(t);
            if (s.tenantId.equals(str(t.getAsJsonObject(), "tenantId")) && (owner == null || owner.equals(s.globalId))) {
                removed = t.getAsJsonObject();
            } else {
                kept.add(t);
            }
        }
        if (removed == null) {
            send(ex, 207, errorCode("301"));
            return;
        }
        map.put(TENANTS_KEY, kept.toString());
        String key = environmentKey(removed.get("prod").getAsBoolean(), str(removed, "regionId"));
        boolean regionEmpty = true;
        for (JsonElement t : kept) {
            regionEmpty &= !key.equals(environmentKey(t.getAsJsonObject().get("prod").getAsBoolean(), str(t.getAsJsonObject(), "regionId")));
        }
        if (regionEmpty && map.containsKey(IDENTIFIERS_KEY)) {
            JsonObject identifiers = JsonParser.parseString(map.get(IDENTIFIERS_KEY)).getAsJsonObject();
            identifiers.remove(key);
            map.put(IDENTIFIERS_KEY, identifiers.toString());
        }
        send(ex, 204, null);
    }

    /** The sign-in page: the browser's user signs in to the tenant at once. */
    private void signIn(HttpExchange ex, Map<String, String> q, String tenantId, boolean reauth) throws IOException {
        User u = q.containsKey("username") ? user(q.get("username")) : browserUser;
        Login login = null;
        if (u != null) {
            login = new Login();
            login.tenantId = tenantId;
            login.idsp = q.get("idsp");
            login.user = u;
            if ("true".equals(q.get("provisioning"))) {
                login.accessCode = deviceIdentifiers.get(q.get("deviceId"));
            }
            browserLogin = login;
            // Signing in again at the identity provider lifts a PIN lock-out.
            pinFailures.remove(globalId(tenantId, u));
            Session s = reauth ? sessions.get(q.get("assize")) : null;
            if (s != null && s.globalId.equals(globalId(tenantId, u)) && !"terminated_session".equals(s.status)) {
                s.status = "unlocked";
                s.signInExpired = false;
            }
        }
        redirect(ex, q, "finish", "code", login == null ? null : code(login));
    }

    /** Turns a one-time code into a session, set as the session cookie. */
    private void createSession(HttpExchange ex) throws IOException {
        JsonObject b = body(ex);
        Login login = codes.remove(str(b, "code"));
        if (login == null || !login.tenantId.equals(str(b, "tenant_id"))) {
            send(ex, 400, null);
            return;
        }
        Session s = new Session();
        s.id = UUID.randomUUID().toString();
        s.tenantId = login.tenantId;
        s.idsp = login.idsp;
        s.user = login.user;
        s.globalId = globalId(login.tenantId, login.user);
        s.csrf = UUID.randomUUID().toString();
        s.secret = UUID.randomUUID().toString();
        s.status = "unlocked";
        sessions.put(s.id, s);
        // While provisioning the badge is shared when its access code is meant for nobody.
        boolean shared = "true".equals(str(b, "provisioning")) && login.accessCode != null
                ? login.accessCode.username == null : "true".equals(str(b, "shared"));
        JsonObject user = new JsonObject();
        user.addProperty("openId", s.globalId);
        user.addProperty("globalId", s.globalId);
        user.addProperty("username", s.user.username);
        user.addProperty("firstName", s.user.firstName);
        user.addProperty("lastName", s.user.lastName);
        user.addProperty("idsp", s.idsp);
        user.addProperty("hasPin", pins.containsKey(s.globalId));
        user.addProperty("exceededMaxAttempts", pinFailures.getOrDefault(s.globalId, 0) >= MAX_PIN_ATTEMPTS);
        user.addProperty("sharedProvision", shared);
        JsonObject r = new JsonObject();
        r.add("user", user);
        r.addProperty("tenant", s.tenantId);
        r.addProperty("status", s.status);
        r.addProperty("sessionId", s.id);
        r.addProperty("csrfToken", s.csrf);
        r.addProperty("unlockSecret", s.secret);
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + s.id + "; Path=/; HttpOnly");
        send(ex, 200, r);
    }

    /** Ends the session and the browser's sign-in; the body names the follow-up page when one is set. */
    private void deleteSession(HttpExchange ex) throws IOException {
        Session s = session(ex);
        if (s != null) {
            s.status = "terminated_session";
        }
        browserLogin = null;
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=; Path=/; Max-Age=0");
        JsonObject r = null;
        if (followUpUrl != null) {
            r = new JsonObject();
            r.addProperty("follow_up_url", followUpUrl);
        }
        send(ex, r == null ? 204 : 200, r);
    }

    /** PIN create, validate, delete and unlock, for the session's user. */
    private void pin(HttpExchange ex, String route) throws IOException {
        boolean unlock = route.endsWith("/session/pin/unlock");
        Session s = unlock ? open(ex) : live(ex);
        if (s == null) {
            return;
        }
        String pin = route.startsWith("DELETE") ? null : str(body(ex), "pin");
        if (route.endsWith("/pin/create")) {
            if (obvious(pin)) {
                JsonObject error = new JsonObject();
                error.addProperty("error", "PIN_BLACKLISTED");
                send(ex, 422, error);
                return;
            }
            pins.put(s.globalId, pin);
            pinFailures.remove(s.globalId);
        } else if (route.startsWith("DELETE")) {
            pins.remove(s.globalId);
        } else if (!pinMatches(ex, s, pin)) {
            return;
        } else if (unlock) {
            s.status = "unlocked";
        }
        send(ex, 204, null);
    }

    /** Counts a wrong PIN; at the limit every PIN is refused until the user signs in again. */
    private boolean pinMatches(HttpExchange ex, Session s, String pin) throws IOException {
        int failures = pinFailures.getOrDefault(s.globalId, 0);
        if (failures < MAX_PIN_ATTEMPTS && pin != null && pin.equals(pins.get(s.globalId))) {
            pinFailures.remove(s.globalId);
            return true;
        }
        if (failures < MAX_PIN_ATTEMPTS) {
            pinFailures.put(s.globalId, ++failures);
        }
        if (failures >= MAX_PIN_ATTEMPTS) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "PIN_ATTEMPTS_EXCEEDED");
            send(ex, 404, error);
        } else {
            send(ex, 403, null);
        }
        return false;
    }

    /** All digits the same, or counting up or down by one. */
    private static boolean obvious(String pin) {
        boolean same = true, up = true, down = true;
        for (int i = 1; i < pin.length(); i++) {
            int step = pin.charAt(i) - pin.charAt(i - 1);
            same &= step == 0;
            up &= step == 1;
            down &= step == -1;
        }
        return same || up || down;
    }

    private Session session(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && sessions.containsKey(pair[1])) {
                    return sessions.get(pair[1]);
                }
            }
        }
        return null;
    }

    /** The session when it is locked or unlocked, else a 401 is sent and null returned. */
    private Session open(HttpExchange ex) throws IOException {
        Session s = session(ex);
        if (s != null && (s.status.equals("unlocked") || s.status.equals("locked"))) {
            return s;
        }
        send(ex, 401, null);
        return null;
    }

    /** The session when it is unlocked and its sign-in current, else a 423 (locked) or 401 is sent and null returned. */
    private Session live(HttpExchange ex) throws IOException {
        Session s = session(ex);
        if (s != null && s.status.equals("unlocked") && !s.signInExpired) {
            return s;
        }
        send(ex, s != null && s.status.equals("locked") ? 423 : 401, null);
        return null;
    }

    private JsonObject status(Session s) {
        JsonObject r = new JsonObject();
        r.addProperty("status", s == null ? "invalid_session" : s.status);
        if (s != null) {
            r.addProperty("userHasPin", pins.containsKey(s.globalId));
        }
        return r;
    }

    private User user(String username) {
        return users.computeIfAbsent(username, name -> {
            User u = new User();
            u.username = name;
            return u;
        });
    }

    private String code(Login login) {
        String code = UUID.randomUUID().toString();
        codes.put(code, login);
        return code;
    }

    private static String globalId(String tenantId, User user) {
        return "urn:ion:" + tenantId + ":" + user.username;
    }

    private static String environmentKey(boolean prod, String regionId) {
        return (prod ? "PROD_" : "NON_PROD_") + regionId;
    }

    private static JsonArray tenants(Map<String, String> map) {
        return map.containsKey(TENANTS_KEY) ? JsonParser.parseString(map.get(TENANTS_KEY)).getAsJsonArray() : new JsonArray();
    }

    private static String userGlobalId(JsonElement tenant) {
        JsonElement user = tenant.getAsJsonObject().get("user");
        return user == null || !user.isJsonObject() ? null : str(user.getAsJsonObject(), "globalId");
    }

    private static JsonObject errorCode(String code) {
        JsonObject error = new JsonObject();
        error.addProperty("errorCode", code);
        return error;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Long.compare(part(x, i), part(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static long part(String[] parts, int i) {
        return i < parts.length && !parts[i].isEmpty() ? Long.parseLong(parts[i]) : 0;
    }

    private static String tail(String route) {
        return route.substring(route.lastIndexOf('/') + 1);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** A 302 to {appId}://authn/{what}, carrying the non-null pairs as its query. */
    private static void redirect(HttpExchange ex, Map<String, String> q, String what, String... pairs) throws IOException {
        String appId = q.get("appId");
        if (appId == null) {
            send(ex, 400, null);
            return;
        }
        StringBuilder location = new StringBuilder(appId).append("://authn/").append(what);
        char separator = '?';
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                location.append(separator).append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
                separator = '&';
            }
        }
        ex.getResponseHeaders().set("Location", location.toString());
        ex.sendResponseHeaders(302, -1);
    }

    private static void send(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        if (body != null) {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
