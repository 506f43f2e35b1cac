/*
 * Stand-in for the cloud service the app talks to (HTTP endpoints and the /ws websocket on one
 * port). It is not the real server: it answers from the in-memory Model, which the requests
 * change.
 */
package com.pelromex.startouch.stub;

import static com.pelromex.startouch.stub.Model.array;
import static com.pelromex.startouch.stub.Model.obj;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelromex.startouch.stub.Model.Account;
import com.pelromex.startouch.stub.Model.Group;
import com.pelromex.startouch.stub.Model.OffTimer;
import com.pelromex.startouch.stub.Model.Schedule;
import com.pelromex.startouch.stub.Model.Session;
import com.pelromex.startouch.stub.Model.Unit;
import fi.iki.elonen.NanoWSD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.IntStream;
import java.util.stream.Stream;

final class CloudService extends NanoWSD {
    private static final String JSON = "application/json; charset=UTF-8";
    private static final String TEXT = "text/plain; charset=UTF-8";
    private static final String FAILED = "{\"result\":-1,\"returnCode\":-1}";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Model model;
    private final StandInServer admin;
    private final long codeMillis;
    private final Map<Long, Set<Client>> sockets = new ConcurrentHashMap<>();
    private final ExecutorService pusher = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "stand-in-ws-push");
        t.setDaemon(true);
        return t;
    });

    CloudService(String host, int port, Model model, StandInServer admin, long codeMillis) {
        super(host, port);
        this.model = model;
        this.admin = admin;
        this.codeMillis = codeMillis;
    }

    @Override
    public void stop() {
        super.stop();
        pusher.shutdownNow();
        sockets.clear();
    }

    /** Sends a text message to every websocket of the account, in order, off the caller's thread. */
    void push(Account a, JsonObject message) {
        if (a == null || pusher.isShutdown()) {
            return;
        }
        String text = message.toString();
        for (Client c : sockets.getOrDefault(a.id, Set.of())) {
            pusher.execute(() -> {
                try {
                    c.send(text);
                    StandInServer.log("ws push to " + a.username + ": " + text);
                } catch (IOException e) {
                    sockets.getOrDefault(a.id, Set.of()).remove(c);
                }
            });
        }
    }

    @Override
    protected boolean isWebsocketRequested(IHTTPSession s) {
        return "websocket".equalsIgnoreCase(s.getHeaders().get("upgrade"));
    }

    /**
     * NanoHTTPD by default gzips text and JSON replies whenever the client accepts gzip; returning
     * false sends every reply uncompressed.
     */
    @Override
    protected boolean useGzipWhenAccepted(Response r) {
        return false;
    }

    @Override
    public Response serve(IHTTPSession s) {
        String query = s.getQueryParameterString();
        StandInServer.log(s.getMethod() + " " + s.getUri() + (query == null ? "" : "?" + query));
        boolean stub = s.getUri().startsWith("/stub");
        try {
            if (isWebsocketRequested(s)) {
                synchronized (model) {
                    if (!"/ws".equals(s.getUri()) || session(s, null) == null) {
                        return new Reply(Response.Status.UNAUTHORIZED, TEXT, "no websocket for this request");
                    }
                }
                return super.serve(s);
            }
            Map<String, String> files = new HashMap<>();
            if (s.getMethod() == Method.POST) {
                s.parseBody(files);
            }
            @SuppressWarnings("deprecation")
            Map<String, String> p = s.getParms();
            if (stub) {
                return new Reply(Response.Status.OK, TEXT, admin.admin(s.getUri(), p) + "\n");
            }
            synchronized (model) {
                return handle(s, p, files.getOrDefault("postData", ""));
            }
        } catch (RuntimeException | IOException | ResponseException e) {
            StandInServer.log("bad request: " + e);
            return new Reply(Response.Status.BAD_REQUEST, stub ? TEXT : JSON, stub ? e.getMessage() + "\n" : FAILED);
        }
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession s) {
        synchronized (model) {
            return new Client(s, session(s, null));
        }
    }

    private Reply handle(IHTTPSession s, Map<String, String> p, String body) {
        String path = s.getUri();
        switch (path) {
            case "/j_spring_security_check":
                return login(p);
            case "/logout":
                return logout(s);
            case "/user/signup":
                return signup(p);
            case "/user/requestRecoverPassword":
                return requestRecover(p);
            case "/user/resetPassword":
                return resetPassword(p);
            default:
                break;
        }
        List<String> cookies = new ArrayList<>();
        Account a = session(s, cookies);
        if (a == null) {
            return new Reply(Response.Status.UNAUTHORIZED, JSON, FAILED);
        }
        Reply r = route(a, path, s.getMethod() == Method.POST, p, body);
        cookies.forEach(r::cookie);
        return r;
    }

    private Reply route(Account a, String path, boolean post, Map<String, String> p, String body) {
        switch (path) {
            case "/user/currentUserId":
                return code(0, a.id);
            case "/dev/devices":
                return ok(infos(model.unitsOf(a)));
            case "/dev/allStatus":
                return ok(array(model.unitsOf(a).stream().map(Unit::status)));
            case "/dev/setHvac":
                return setHvac(a, JsonParser.parseString(body).getAsJsonObject());
            case "/dev/switchHvacs":
                return apply(a, model.unitsOf(a), u -> model.power(u, bool(p, "on"))) ? code(0) : code(-72);
            case "/dev/saveDevice":
                return saveDevice(a, str(p, "ssid"), JsonParser.parseString(body).getAsJsonObject());
            case "/dev/order":
                return order(a, str(p, "macs"));
            case "/group":
                return ok(array(a.groups.values().stream()));
            case "/group/device":
                return saveGroup(a, p);
            case "/group/remove":
                return removeGroup(a, num(p, "groupId"));
            case "/group/switchGroup":
            case "/group/setGroupFan":
            case "/group/setGroupMode":
            case "/group/setGroupTgtTemp":
                return groupCommand(a, path.substring("/group/".length()), p);
            case "/schedule/querytimer":
                return ok(array(a.schedules.stream().filter(x -> belongs(x, p))));
            case "/schedule/savetimer":
                return saveSchedule(a, p);
            case "/schedule/removetimer":
                return result(a.schedules.removeIf(x -> x.id == num(p, "id")));
            case "/schedule/isHasTimer":
                return ok(a.schedules.stream().anyMatch(x -> x.enabled && belongs(x, p)));
            case "/schedule/timeroff":
                return post ? saveOffTimer(a, p) : ok(array(a.offTimers.stream()));
            case "/schedule/timeroff/delete":
                return result(a.offTimers.removeIf(x -> x.id == num(p, "id")));
            case "/oncetimeroff":
                return post ? onceOff(a, p, (int) num(p, "duration")) : queryOnceOff(a, str(p, "mac"));
            case "/oncetimeroff/disable":
                return onceOff(a, p, null);
            case "/setpoint":
                return post ? saveSetPoint(a, p) : setPoint(a, p);
            case "/h250/reset":
                return resetHours(a, p);
            case "/notification/count":
                return ok(model.attentionCount(a));
            case "/notification/query":
                return ok(model.notifications(a));
            case "/notification/query/hours":
                return ok(array(model.unitsOf(a).stream().map(Unit::hours)));
            case "/notification/query/turnoff":
                return ok(array(model.unitsOf(a).stream().filter(u -> u.mac.equals(Model.mac(str(p, "mac")))
                        && u.offRecord != null && !u.offRecord.confirmed).map(Unit::offJson)));
            case "/notification/turnoff/confirm":
            case "/notification/turnoff/delete":
                return offRecord(a, num(p, "id"), path.endsWith("delete"));
            case "/notification/errorCode/delete":
                return result(a.errors.removeIf(e -> e.id == num(p, "id")));
            case "/errorCode/sure":
                a.errors.stream().filter(e -> e.id == num(p, "id")).forEach(e -> e.received = true);
                return result(a.errors.stream().anyMatch(e -> e.id == num(p, "id")));
            case "/callme":
                a.callMes.add(str(p, "content"));
                StandInServer.log("call-me request from " + a.username + ": " + str(p, "content"));
                return result(true);
            case "/wifichanged/deviceautoffsettings":
                return autoOffRecords(a, str(p, "newssid"), str(p, "oldssid"));
            default:
                return prefixed(a, path, p);
        }
    }

    /** Endpoints that carry a MAC or a group id in the path. */
    private Reply prefixed(Account a, String path, Map<String, String> p) {
        String last = path.substring(path.lastIndexOf('/') + 1);
        Unit u = model.own(a, last);
        if (path.startsWith("/dev/queryHvac/") || path.startsWith("/dev/switchHvac/")) {
            if (u == null || !u.reachable()) {
                return code(u == null ? -1 : -72);
            }
            if (path.startsWith("/dev/switchHvac/")) {
                model.power(u, bool(p, "on"));
            }
            push(a, u.status());
            return code(0);
        }
        if (path.startsWith("/dev/removeDevice/")) {
            if (u != null) {
                model.release(u);
            }
            return result(u != null);
        }
        if (path.startsWith("/group/devices/")) {
            Group g = a.groups.get(Long.parseLong(last));
            return g == null ? result(false) : ok(infos(model.members(a, g)));
        }
        return new Reply(Response.Status.NOT_FOUND, JSON, FAILED);
    }

    // ---- accounts and sessions ----

    private Reply login(Map<String, String> p) {
        Account a = model.account(str(p, "username").trim());
        if (a == null || !a.password.equals(str(p, "password"))) {
            StandInServer.log("sign-in refused for " + str(p, "username"));
            return new Reply(Response.Status.UNAUTHORIZED, JSON, FAILED);
        }
        String token = token();
        model.rememberTokens.put(token, a);
        Reply r = ok(a.id);
        r.cookie("JSESSIONID=" + newSession(a, token) + "; Path=/");
        r.cookie("remember-me=" + token + "; Path=/");
        return r;
    }

    /** Ends the session of the cookie and its remember-me token. */
    private Reply logout(IHTTPSession s) {
        Map<String, String> c = cookies(s);
        Session session = model.sessions.remove(c.getOrDefault("jsessionid", ""));
        if (session != null) {
            model.rememberTokens.remove(session.rememberToken);
        }
        model.rememberTokens.remove(c.getOrDefault("remember-me", ""));
        return result(true);
    }

    private Reply signup(Map<String, String> p) {
        String username = str(p, "username").trim();
        String email = str(p, "email").trim();
        if (username.isEmpty() || email.isEmpty() || str(p, "password").isEmpty()) {
            return result(false);
        }
        if (model.accounts.stream().anyMatch(x -> x.username.equalsIgnoreCase(username))) {
            return result(-13);
        }
        if (model.accounts.stream().anyMatch(x -> x.email.equalsIgnoreCase(email))) {
            return result(-14);
        }
        Account a = admin.createAccount(username, str(p, "password"), email);
        a.fullname = str(p, "fullname");
        a.address = str(p, "address");
        a.phone = str(p, "phone");
        return result(true);
    }

    private Reply requestRecover(Map<String, String> p) {
        Account a = model.account(str(p, "email").trim());
        if (a == null || !a.email.equalsIgnoreCase(str(p, "email").trim())) {
            return result(14);
        }
        a.verifyCode = String.format("%06d", RANDOM.nextInt(1_000_000));
        a.verifyUntil = System.currentTimeMillis() + codeMillis;
        StandInServer.log("verify code for " + a.email + ": " + a.verifyCode);
        return result(true);
    }

    /** "email" names the account by its e-mail or its user name. */
    private Reply resetPassword(Map<String, String> p) {
        Account a = model.account(str(p, "email").trim());
        if (a == null || a.verifyCode == null || System.currentTimeMillis() > a.verifyUntil) {
            return result(-11);
        }
        if (!a.verifyCode.equals(str(p, "verifyCode").trim()) || str(p, "password").isEmpty()) {
            return result(-12);
        }
        a.password = str(p, "password");
        a.verifyCode = null;
        model.sessions.values().removeIf(x -> x.account == a);
        model.rememberTokens.values().removeIf(x -> x == a);
        return result(true);
    }

    /**
     * The signed-in account: by JSESSIONID, else by remember-me, in which case a fresh JSESSIONID
     * cookie is added to newCookies (when that is not null).
     */
    private Account session(IHTTPSession s, List<String> newCookies) {
        Map<String, String> c = cookies(s);
        Session session = model.sessions.get(c.getOrDefault("jsessionid", ""));
        if (session != null) {
            return session.account;
        }
        String token = c.getOrDefault("remember-me", "");
        Account a = model.rememberTokens.get(token);
        if (a != null && newCookies != null) {
            newCookies.add("JSESSIONID=" + newSession(a, token) + "; Path=/");
        }
        return a;
    }

    private String newSession(Account a, String rememberToken) {
        String id = token();
        model.sessions.put(id, new Session(a, rememberToken));
        return id;
    }

    /** Cookie pairs with lower-case names; attribute tokens such as "Path=/" are harmless. */
    private static Map<String, String> cookies(IHTTPSession s) {
        Map<String, String> map = new HashMap<>();
        for (String part : s.getHeaders().getOrDefault("cookie", "").split("[;,]")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                map.putIfAbsent(part.substring(0, eq).trim().toLowerCase(), part.substring(eq + 1).trim());
            }
        }
        return map;
    }

    private static String token() {
        return String.format("%032X", new BigInteger(128, RANDOM));
    }

    // ---- units ----

    private Reply setHvac(Account a, JsonObject j) {
        Unit u = model.own(a, j.get("mac").getAsString());
        int onoff = j.get("onoff").getAsInt();
        int mode = j.get("mode").getAsInt();
        int fan = j.get("fan").getAsInt();
        int tgt = (int) j.get("tgtTemp").getAsDouble();
        if (u == null || !isMode(mode) || fan < 0 || fan > 3 || !Set.of(1, 85, 170, -86).contains(onoff)) {
            return code(-1);
        }
        if (!u.reachable()) {
            return code(-72);
        }
        if (tgt < u.minPoint || tgt > u.maxPoint) {
            return code(-73, u.status());
        }
        u.mode = mode;
        u.fan = fan;
        u.tgtTemp = tgt;
        model.power(u, onoff == 85 || onoff == 1);
        push(a, u.status());
        return code(0, u.status());
    }

    /** Runs the change on every reachable unit and pushes its status; false if some were offline. */
    private boolean apply(Account a, List<Unit> units, Consumer<Unit> change) {
        boolean all = true;
        for (Unit u : units) {
            all &= u.reachable();
            if (u.reachable()) {
                change.accept(u);
                push(a, u.status());
            }
        }
        return all;
    }

    private Reply saveDevice(Account a, String ssid, JsonObject j) {
        String mac = Model.mac(j.get("mac").getAsString());
        Unit u = model.unit(mac);
        if (mac.isEmpty()) {
            return code(-1);
        }
        if (u != null && u.owner != null && u.owner != a) {
            return code(-71);
        }
        if (u == null) {
            u = new Unit(mac, "");
            model.units.put(mac, u);
        }
        if (u.owner == null) {
            u.owner = a;
            a.order.add(mac);
        }
        u.name = text(j, "name", u.name);
        u.type = text(j, "type", u.type);
        u.privateIp = text(j, "privateIp", u.privateIp);
        u.seriesNumber = text(j, "seriesNumber", u.seriesNumber);
        u.model = text(j, "model", u.model);
        u.manufacturer = text(j, "manufacturer", u.manufacturer);
        u.remark = ssid;
        return code(0);
    }

    /** The named units first, in the given order, then the rest in their previous order. */
    private Reply order(Account a, String macs) {
        List<String> order = new ArrayList<>();
        for (String mac : (macs + "|" + String.join("|", a.order)).split("\\|")) {
            Unit u = model.own(a, mac);
            if (u != null && !order.contains(u.mac)) {
                order.add(u.mac);
            }
        }
        a.order.clear();
        a.order.addAll(order);
        return result(true);
    }

    private static JsonElement infos(List<Unit> units) {
        return array(IntStream.range(0, units.size()).mapToObj(i -> units.get(i).info(i)));
    }

    // ---- groups ----

    private Reply saveGroup(Account a, Map<String, String> p) {
        String name = str(p, "groupName").trim();
        long id = num(p, "id");
        if (name.isEmpty() || (id != 0 && !a.groups.containsKey(id))) {
            return result(false);
        }
        if (a.groups.values().stream().anyMatch(x -> x.id != id && x.name.equalsIgnoreCase(name))) {
            return result(-25);
        }
        Group g = id == 0 ? new Group(model.nextId(), name) : a.groups.get(id);
        g.name = name;
        g.macs.clear();
        for (String mac : str(p, "macs").split("\\|")) {
            Unit u = model.own(a, mac);
            if (u != null && !g.macs.contains(u.mac)) {
                g.macs.add(u.mac);
            }
        }
        a.groups.put(g.id, g);
        return ok(g.id);
    }

    private Reply removeGroup(Account a, long id) {
        a.schedules.removeIf(x -> x.mac.isEmpty() && x.groupId == id);
        return result(a.groups.remove(id) != null);
    }

    /** Stores the command in the group's Preset and applies it to every reachable member unit. */
    private Reply groupCommand(Account a, String command, Map<String, String> p) {
        Group g = a.groups.get(num(p, "groupId"));
        if (g == null) {
            return result(false);
        }
        List<Unit> members = model.members(a, g);
        boolean on = !command.equals("switchGroup") || bool(p, "on");
        int fan = command.equals("setGroupFan") ? (int) num(p, "fan") : -1;
        int mode = command.equals("setGroupMode") ? (int) num(p, "mode") : -1;
        int tgt = command.equals("setGroupTgtTemp") ? (int) num(p, "tgtTemp") : -1;
        if (tgt != -1 && (tgt < g.minPoint || tgt > g.maxPoint
                || members.stream().anyMatch(u -> tgt < u.minPoint || tgt > u.maxPoint))) {
            return result(-73);
        }
        if (fan < -1 || fan > 3 || (mode != -1 && !isMode(mode))) {
            return result(false);
        }
        g.onoff = on ? Model.ON : Model.OFF;
        g.fan = fan == -1 ? g.fan : fan;
        g.mode = mode == -1 ? g.mode : mode;
        g.tgtTemp = tgt == -1 ? g.tgtTemp : tgt;
        boolean all = apply(a, members, u -> {
            u.fan = fan == -1 ? u.fan : fan;
            u.mode = mode == -1 ? u.mode : mode;
            u.tgtTemp = tgt == -1 ? u.tgtTemp : tgt;
            model.power(u, on);
        });
        return result(all ? 0 : -72);
    }

    // ---- weekly timers, timer-offs, once-timers, set-points, counters ----

    /** A non-empty mac selects the unit's timers, otherwise groupId selects the group's. */
    private static boolean belongs(Schedule x, Map<String, String> p) {
        String mac = Model.mac(str(p, "mac"));
        return mac.isEmpty() ? x.mac.isEmpty() && x.groupId == num(p, "groupId") : x.mac.equals(mac);
    }

    private Reply saveSchedule(Account a, Map<String, String> p) {
        long id = num(p, "id");
        String mac = Model.mac(str(p, "mac"));
        long groupId = mac.isEmpty() ? num(p, "groupId") : 0;
        int days = (int) num(p, "days");
        boolean target = mac.isEmpty() ? a.groups.containsKey(groupId) : model.own(a, mac) != null;
        Schedule x = a.schedules.stream().filter(old -> old.id == id).findFirst().orElse(null);
        if (!target || days < 1 || days > 127 || (id != 0 && x == null)) {
            return result(false);
        }
        if (x == null) {
            x = new Schedule(model.nextId());
            a.schedules.add(x);
        }
        x.mac = mac;
        x.groupId = groupId;
        x.startTime = str(p, "startTime");
        x.endTime = str(p, "endTime");
        x.days = days;
        x.enabled = bool(p, "enabled");
        x.mode = (int) num(p, "mode");
        x.fan = (int) num(p, "fan");
        x.targettemp = (int) Double.parseDouble(str(p, "targettemp"));
        return ok(x.id);
    }

    private Reply saveOffTimer(Account a, Map<String, String> p) {
        long id = num(p, "id");
        int days = (int) num(p, "days");
        OffTimer t = a.offTimers.stream().filter(old -> old.id == id).findFirst().orElse(null);
        if (days < 1 || days > 127 || (id != 0 && t == null)) {
            return result(false);
        }
        if (t == null) {
            t = new OffTimer(model.nextId());
            a.offTimers.add(t);
        }
        t.time = str(p, "time");
        t.days = days;
        t.enabled = bool(p, "enabled");
        return ok(t.id);
    }

    private Reply queryOnceOff(Account a, String mac) {
        Unit u = model.own(a, mac);
        return u == null ? result(false) : ok(array(Stream.of(u).filter(x -> x.onceOff != null)
                .map(x -> obj("mac", x.mac, "duration", x.onceOff))));
    }

    /** Sets (or with null clears) the once-timer-off of a unit, or of a group and its members. */
    private Reply onceOff(Account a, Map<String, String> p, Integer duration) {
        List<Unit> targets = targets(a, p);
        if (targets == null || (duration != null && (duration < 1 || duration > 127))) {
            return result(false);
        }
        Group g = group(a, p);
        if (g != null) {
            g.onceOff = duration;
        }
        targets.forEach(u -> u.onceOff = duration);
        return result(true);
    }

    private Reply setPoint(Account a, Map<String, String> p) {
        Unit u = model.own(a, str(p, "mac"));
        Group g = group(a, p);
        if (u == null && g == null) {
            return result(false);
        }
        return ok(obj("minPoint", u != null ? u.minPoint : g.minPoint, "maxPoint", u != null ? u.maxPoint : g.maxPoint));
    }

    /** Stores a set-point range; a target outside the new range moves to its nearest end. */
    private Reply saveSetPoint(Account a, Map<String, String> p) {
        int min = (int) num(p, "minPoint");
        int max = (int) num(p, "maxPoint");
        List<Unit> targets = targets(a, p);
        if (targets == null || min < 16 || min > max || max > 32) {
            return result(false);
        }
        Group g = group(a, p);
        if (g != null) {
            g.minPoint = min;
            g.maxPoint = max;
            g.tgtTemp = Math.max(min, Math.min(max, g.tgtTemp));
        }
        for (Unit u : targets) {
            u.minPoint = min;
            u.maxPoint = max;
            if (u.tgtTemp != Math.max(min, Math.min(max, u.tgtTemp))) {
                u.tgtTemp = Math.max(min, Math.min(max, u.tgtTemp));
                push(a, u.status());
            }
        }
        return result(true);
    }

    private Reply resetHours(Account a, Map<String, String> p) {
        List<Unit> targets = targets(a, p);
        if (targets == null) {
            return result(false);
        }
        for (Unit u : targets) {
            u.workedMillis = 0;
            u.onSince = u.onoff == Model.ON ? System.currentTimeMillis() : 0;
        }
        return result(true);
    }

    /** The unit named by a non-empty mac, else the members of the group named by groupId, else null. */
    private List<Unit> targets(Account a, Map<String, String> p) {
        Group g = group(a, p);
        if (g != null) {
            return model.members(a, g);
        }
        Unit u = model.own(a, str(p, "mac"));
        return u == null ? null : List.of(u);
    }

    /** The group addressed when no mac is given. */
    private static Group group(Account a, Map<String, String> p) {
        String mac = str(p, "mac");
        return mac.isEmpty() || mac.equals("null") ? a.groups.get(num(p, "groupId")) : null;
    }

    // ---- notifications ----

    private Reply offRecord(Account a, long id, boolean delete) {
        for (Unit u : model.unitsOf(a)) {
            if (u.offRecord != null && u.offRecord.id == id) {
                u.offRecord.confirmed = true;
                u.offRecord = delete ? null : u.offRecord;
                return result(true);
            }
        }
        return result(false);
    }

    /**
     * One record per unit saved on either network: name = MAC, code = the unit's once-timer-off
     * minutes (60 when none is set), remark = the network id saved with the unit.
     */
    private Reply autoOffRecords(Account a, String newssid, String oldssid) {
        return ok(array(model.unitsOf(a).stream()
                .filter(u -> !u.remark.isEmpty() && (u.remark.equals(newssid) || u.remark.equals(oldssid)))
                .map(u -> obj("name", u.mac, "code", u.onceOff != null ? u.onceOff : 60, "remark", u.remark))));
    }

    // ---- replies and parameters ----

    private static Reply ok(Object attachment) {
        return new Reply(Response.Status.OK, JSON, obj("result", 0, "attachment", attachment).toString());
    }

    private static Reply result(boolean success) {
        return result(success ? 0 : -1);
    }

    private static Reply result(int result) {
        return new Reply(Response.Status.OK, JSON, obj("result", result).toString());
    }

    private static Reply code(int returnCode, Object... values) {
        return new Reply(Response.Status.OK, JSON, obj("returnCode", returnCode, "values", values).toString());
    }

    private static boolean isMode(int mode) {
        return IntStream.of(Model.MODES).anyMatch(m -> m == mode);
    }

    private static String str(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    /** A whole number parameter; missing, empty or "null" reads as 0. */
    private static long num(Map<String, String> p, String key) {
        String v = str(p, key).trim();
        return v.isEmpty() || v.equals("null") ? 0 : Long.parseLong(v);
    }

    private static boolean bool(Map<String, String> p, String key) {
        return Boolean.parseBoolean(str(p, key).trim());
    }

    private static String text(JsonObject j, String key, String fallback) {
        JsonElement e = j.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsString();
    }

    /** A response that can carry several Set-Cookie headers. */
    static final class Reply extends Response {
        private final List<String> cookies = new ArrayList<>();

        Reply(IStatus status, String mime, String body) {
            this(status, mime, body.getBytes(StandardCharsets.UTF_8));
        }

        private Reply(IStatus status, String mime, byte[] body) {
            super(status, mime, new ByteArrayInputStream(body), body.length);
        }

        void cookie(String value) {
            cookies.add(value);
            addHeader("Set-Cookie", value);
        }

        /**
         * NanoHTTPD's Response keeps one value per header name, so each cookie call would replace
         * the previous Set-Cookie. This override prints every recorded cookie in its place, which
         * lets login send both JSESSIONID and remember-me.
         */
        @Override
        protected void printHeader(PrintWriter out, String key, String value) {
            if ("Set-Cookie".equals(key)) {
                cookies.forEach(c -> super.printHeader(out, key, c));
            } else {
                super.printHeader(out, key, value);
            }
        }
    }

    /** One app websocket, mapped to the account of its cookie. */
    private final class Client extends WebSocket {
        private final Account account;

        Client(IHTTPSession s, Account account) {
            super(s);
            this.account = account;
        }

        @Override
        protected void onOpen() {
            sockets.computeIfAbsent(account.id, k -> ConcurrentHashMap.newKeySet()).add(this);
            StandInServer.log("ws open for " + account.username);
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean byRemote) {
            sockets.getOrDefault(account.id, Set.of()).remove(this);
            StandInServer.log("ws closed for " + account.username);
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
            if (!"heartbeat".equals(frame.getTextPayload())) {
                StandInServer.log("ws message ignored: " + frame.getTextPayload());
            }
        }

        @Override
        protected void onPong(WebSocketFrame frame) {
        }

        @Override
        protected void onException(IOException e) {
            sockets.getOrDefault(account.id, Set.of()).remove(this);
        }
    }
}
