/*
 * Stand-in for the cloud service that the StarTouch app signs in to and that commands the Wi-Fi
 * air conditioners, and for the units themselves (ESPTouch set-up answer and POST /config on
 * port 80). It is not the real server. Runnable from the command line (main) and startable by
 * tests in the same JVM; every address is a loopback address taken from system properties.
 */
package com.pelromex.startouch.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelromex.startouch.stub.Model.Account;
import com.pelromex.startouch.stub.Model.ErrorReport;
import com.pelromex.startouch.stub.Model.Group;
import com.pelromex.startouch.stub.Model.Unit;

import java.io.IOException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public final class StandInServer {
    private final String host = System.getProperty("stub.host", "127.0.0.1");
    private final int port = Integer.getInteger("stub.port", 28080);
    private final int esptouchPort = Integer.getInteger("stub.esptouchPort", 28082);
    private final String unitNet = System.getProperty("stub.unitNet", "127.0.1.");
    private final int unitPort = Integer.getInteger("stub.unitPort", 80);
    private final long codeMillis = Long.getLong("stub.codeSeconds", 1800) * 1000;
    private final Model model = new Model();
    private final UnitNetwork network = new UnitNetwork(model, host, esptouchPort, unitPort);
    private volatile CloudService cloud;
    private int unitCount;

    /** Reads the settings (stub.* system properties); start() opens the listeners. */
    public StandInServer() {
        if (!unitNet.startsWith("127.") || !(host.startsWith("127.") || host.equals("localhost"))) {
            throw new IllegalArgumentException("stub.host and stub.unitNet must be loopback (127.x)");
        }
    }

    static void log(String line) {
        System.out.println("[stand-in " + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS")) + "] " + line);
    }

    public synchronized void start() throws IOException {
        cloud = new CloudService(host, port, model, this, codeMillis);
        cloud.start(0, true);
        log("cloud service on http://" + host + ":" + port + " (websocket /ws)");
        try {
            network.start();
        } catch (IOException e) {
            stop();
            throw e;
        }
        synchronized (model) {
            model.units.values().forEach(network::listen);
        }
    }

    /** Closes every listener, so another instance can start on the same ports at once. */
    public synchronized void stop() {
        if (cloud != null) {
            cloud.stop();
            cloud = null;
        }
        network.stop();
        log("stopped");
    }

    public int port() {
        return port;
    }

    // ---- set-up and admin actions ----

    public long addAccount(String username, String password, String email) {
        synchronized (model) {
            if (model.account(username) != null || model.account(email) != null) {
                throw new IllegalArgumentException("user name or e-mail already taken: " + username + ", " + email);
            }
            return createAccount(username, password, email).id;
        }
    }

    Account createAccount(String username, String password, String email) {
        synchronized (model) {
            Account a = new Account(model.nextId(), username, password, email);
            model.accounts.add(a);
            log("account " + a.id + " " + username + " <" + email + ">");
            return a;
        }
    }

    /** A unit already registered to the account (null owner: a joined unit of no account); returns its address. */
    public String addUnit(String ownerUsername, String mac, String name) {
        synchronized (model) {
            Account a = ownerUsername == null ? null : account(ownerUsername);
            Unit u = createUnit(mac);
            u.name = name;
            if (a != null) {
                u.owner = a;
                a.order.add(u.mac);
            }
            return u.address;
        }
    }

    /** A unit waiting for the ESPTouch set-up, owned by nobody until the app saves it; returns its address. */
    public String addWaitingUnit(String mac) {
        synchronized (model) {
            Unit u = createUnit(mac);
            u.waiting = true;
            return u.address;
        }
    }

    private Unit createUnit(String mac) {
        String key = Model.mac(mac);
        if (!key.matches("[0-9A-F]{12}") || model.units.containsKey(key)) {
            throw new IllegalArgumentException("need a new MAC of 12 hex digits: " + mac);
        }
        Unit u = new Unit(key, unitNet + (++unitCount));
        model.units.put(key, u);
        network.listen(u);
        return u;
    }

    public long fault(String mac, String appCode, String description) {
        return fault(mac, appCode, description, description);
    }

    /** The unit reports a fault: stored as an error notification and pushed on /ws to the owner. */
    public long fault(String mac, String appCode, String description, String descriptionHebrew) {
        JsonObject message;
        Account owner;
        synchronized (model) {
            Unit u = unit(mac);
            owner = u.owner;
            if (owner == null) {
                throw new IllegalStateException("unit " + u.mac + " is not registered to an account");
            }
            ErrorReport e = new ErrorReport(model.nextId(), u, appCode, description, descriptionHebrew);
            owner.errors.add(e);
            message = Model.GSON.toJsonTree(e).getAsJsonObject();
        }
        push(owner, message);
        return message.get("id").getAsLong();
    }

    /** The unit's working-hours counter reaches 250 h, so its filter is due. */
    public void filterDue(String mac) {
        synchronized (model) {
            Unit u = unit(mac);
            u.workedMillis = Math.max(u.workedMillis, Model.FILTER_MILLIS);
        }
    }

    /** Cuts the unit off the cloud (or reconnects it); the owner's sockets get its status. */
    public void setOffline(String mac, boolean offline) {
        JsonObject status;
        Account owner;
        synchronized (model) {
            Unit u = unit(mac);
            u.offline = offline;
            owner = u.owner;
            status = u.status();
        }
        push(owner, status);
    }

    /** The last recovery code sent to the account with this e-mail (or user name), or null. */
    public String verifyCode(String email) {
        synchronized (model) {
            Account a = model.account(email);
            return a == null ? null : a.verifyCode;
        }
    }

    private void push(Account a, JsonObject message) {
        CloudService c = cloud;
        if (c != null) {
            c.push(a, message);
        }
    }

    // ---- getters for tests ----

    /** The DeviceStatus JSON of a unit (onoff 0 while unreachable). */
    public JsonObject unitStatus(String mac) {
        synchronized (model) {
            return unit(mac).status();
        }
    }

    /** Everything the stand-in keeps for a unit (saved info, set-up state, status), plus owner and workSeconds. */
    public JsonObject unitInfo(String mac) {
        synchronized (model) {
            Unit u = unit(mac);
            JsonObject o = Model.GSON.toJsonTree(u).getAsJsonObject();
            o.addProperty("owner", u.owner == null ? "" : u.owner.username);
            o.addProperty("workSeconds", u.workedMillis() / 1000);
            return o;
        }
    }

    /** MACs of the account's units in display order. */
    public List<String> units(String username) {
        synchronized (model) {
            return new ArrayList<>(account(username).order);
        }
    }

    /** The account's groups as /group lists them, each with its member MACs under "macs". */
    public JsonArray groups(String username) {
        synchronized (model) {
            JsonArray list = new JsonArray();
            for (Group g : account(username).groups.values()) {
                JsonObject o = Model.GSON.toJsonTree(g).getAsJsonObject();
                o.add("macs", Model.GSON.toJsonTree(g.macs));
                list.add(o);
            }
            return list;
        }
    }

    /** The /notification/query attachment of the account. */
    public JsonObject notifications(String username) {
        synchronized (model) {
            return model.notifications(account(username));
        }
    }

    /** The call-me texts the account sent, oldest first. */
    public List<String> callMes(String username) {
        synchronized (model) {
            return new ArrayList<>(account(username).callMes);
        }
    }

    private Account account(String username) {
        Account a = model.account(username);
        if (a == null) {
            throw new IllegalArgumentException("no account " + username);
        }
        return a;
    }

    private Unit unit(String mac) {
        Unit u = model.unit(mac);
        if (u == null) {
            throw new IllegalArgumentException("no unit " + mac);
        }
        return u;
    }

    // ---- the same actions over HTTP, for a person ----

    /** GET /stub/... with query parameters; answers plain text. */
    String admin(String path, Map<String, String> p) {
        switch (path) {
            case "/stub/account":
                return "account " + addAccount(need(p, "username"), need(p, "password"), need(p, "email"));
            case "/stub/unit":
                return "unit " + Model.mac(need(p, "mac")) + " at " + addUnit(need(p, "owner"), p.get("mac"),
                        p.getOrDefault("name", p.get("mac")));
            case "/stub/waiting":
                return "unit " + Model.mac(need(p, "mac")) + " waits for set-up at " + addWaitingUnit(p.get("mac"));
            case "/stub/fault":
                return "error " + fault(need(p, "mac"), need(p, "appCode"), need(p, "description"),
                        p.getOrDefault("descriptionHebrew", p.get("description")));
            case "/stub/filter":
                filterDue(need(p, "mac"));
                return "filter due for " + Model.mac(p.get("mac"));
            case "/stub/offline":
                setOffline(need(p, "mac"), !"false".equals(p.get("offline")));
                return "unit " + Model.mac(p.get("mac")) + " offline=" + !"false".equals(p.get("offline"));
            case "/stub/code":
                return "verify code " + verifyCode(need(p, "email"));
            default:
                return summary();
        }
    }

    private static String need(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.isEmpty()) {
            throw new IllegalArgumentException("missing parameter " + key);
        }
        return v;
    }

    /** Usage, then one line per account and per unit. */
    private String summary() {
        StringBuilder sb = new StringBuilder("GET /stub/account?username=&password=&email=, /stub/unit?owner=&mac=&name=,"
                + " /stub/waiting?mac=, /stub/fault?mac=&appCode=&description=[&descriptionHebrew=],"
                + " /stub/filter?mac=, /stub/offline?mac=&offline=true|false, /stub/code?email=");
        synchronized (model) {
            model.accounts.forEach(a -> sb.append("\naccount ").append(a.username).append(" <").append(a.email).append('>'));
            model.units.values().forEach(u -> sb.append("\nunit ").append(u.address).append(" owner=")
                    .append(u.owner == null ? "-" : u.owner.username).append(" waiting=").append(u.waiting).append(' ')
                    .append(u.status()));
        }
        return sb.toString();
    }

    /**
     * Starts with the settings and runs until killed. Seeds: stub.seed="username:password:email",
     * stub.units="MAC[=name],..." (registered to the seed account), stub.waiting="MAC,..." (waiting for set-up).
     */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer();
        String seed = System.getProperty("stub.seed", "");
        String owner = null;
        if (!seed.isEmpty()) {
            String[] f = seed.split(":", 3);
            server.addAccount(f[0], f[1], f[2]);
            owner = f[0];
            log("seeded account " + f[0] + " / " + f[1] + " <" + f[2] + ">");
        }
        for (String entry : System.getProperty("stub.units", "").split(",")) {
            if (!entry.isBlank()) {
                String[] f = entry.trim().split("=", 2);
                String name = f.length > 1 ? f[1] : "Unit " + (server.unitCount + 1);
                log("seeded unit " + f[0] + " \"" + name + "\" of " + owner + " at " + server.addUnit(owner, f[0], name));
            }
        }
        for (String mac : System.getProperty("stub.waiting", "").split(",")) {
            if (!mac.isBlank()) {
                log("seeded waiting unit " + mac.trim() + " at " + server.addWaitingUnit(mac.trim()));
            }
        }
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        new CountDownLatch(1).await();
    }
}
