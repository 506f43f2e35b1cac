/*
 * Stand-in for the cloud service's and the air-conditioner units' state: the accounts, units,
 * groups, timers and notifications that a real cloud service would keep. It is not the real
 * server; everything lives in memory and is computed from what the requests change.
 */
package com.pelromex.startouch.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** All state of the stand-in. Callers lock this object around every read or change. */
final class Model {
    static final int ON = 85;
    static final int OFF = 170;
    static final int[] MODES = {17, 34, 51, 68, 85};
    static final long FILTER_MILLIS = 250L * 3600 * 1000;
    static final Gson GSON = new Gson();

    final List<Account> accounts = new ArrayList<>();
    final Map<String, Unit> units = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Account> rememberTokens = new HashMap<>();
    private long lastId;

    /** A JSON object from key, value pairs. */
    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
        }
        return o;
    }

    static JsonArray array(Stream<?> items) {
        JsonArray list = new JsonArray();
        items.forEach(x -> list.add(GSON.toJsonTree(x)));
        return list;
    }

    long nextId() {
        return ++lastId;
    }

    /** Finds an account by user name or e-mail, ignoring case. */
    Account account(String nameOrEmail) {
        return accounts.stream().filter(a -> a.username.equalsIgnoreCase(nameOrEmail)
                || a.email.equalsIgnoreCase(nameOrEmail)).findFirst().orElse(null);
    }

    /** 12 upper-case hex digits, the form the app saves. */
    static String mac(String mac) {
        return mac == null ? "" : mac.replace(":", "").replace("-", "").trim().toUpperCase(Locale.ROOT);
    }

    Unit unit(String mac) {
        return units.get(mac(mac));
    }

    /** The account's own unit with this MAC, or null. */
    Unit own(Account a, String mac) {
        Unit u = unit(mac);
        return u != null && u.owner == a ? u : null;
    }

    /** The account's units in display order. */
    List<Unit> unitsOf(Account a) {
        return a.order.stream().map(units::get).collect(Collectors.toList());
    }

    List<Unit> members(Account a, Group g) {
        return unitsOf(a).stream().filter(u -> g.macs.contains(u.mac)).collect(Collectors.toList());
    }

    /** Turns a unit on or off; a switch-off ends a working period and counts as an off time. */
    void power(Unit u, boolean on) {
        long now = System.currentTimeMillis();
        if (on && u.onoff != ON) {
            u.onoff = ON;
            u.onSince = now;
        } else if (!on && u.onoff == ON) {
            u.workedMillis += now - u.onSince;
            u.onSince = 0;
            u.onoff = OFF;
            if (u.offRecord == null) {
                u.offRecord = new OffRecord(nextId());
            }
            u.offRecord.sum++;
            u.offRecord.confirmed = false;
        }
    }

    /** Detaches a unit from its owner and forgets what the owner set for it. */
    void release(Unit u) {
        Account a = u.owner;
        if (a == null) {
            return;
        }
        a.order.remove(u.mac);
        a.groups.values().forEach(g -> g.macs.remove(u.mac));
        a.schedules.removeIf(s -> s.mac.equals(u.mac));
        u.owner = null;
        u.remark = "";
        u.onceOff = null;
        u.offRecord = null;
    }

    /** The /notification/query attachment: errors, filters due and off times. */
    JsonObject notifications(Account a) {
        return obj("errors", array(a.errors.stream()),
                "h250", array(unitsOf(a).stream().filter(u -> u.workedMillis() >= FILTER_MILLIS).map(Unit::hours)),
                "turnOffTimes", array(unitsOf(a).stream().filter(u -> u.offRecord != null).map(Unit::offJson)));
    }

    /** Notifications that still need attention: unreceived errors, filters due, unconfirmed off times. */
    int attentionCount(Account a) {
        return (int) (a.errors.stream().filter(e -> !e.received).count()
                + unitsOf(a).stream().filter(u -> u.workedMillis() >= FILTER_MILLIS).count()
                + unitsOf(a).stream().filter(u -> u.offRecord != null && !u.offRecord.confirmed).count());
    }

    static final class Account {
        final long id;
        final String username;
        final String email;
        String password, fullname = "", address = "", phone = "", verifyCode;
        long verifyUntil;
        /** MACs of the account's units in display order. */
        final List<String> order = new ArrayList<>();
        final Map<Long, Group> groups = new LinkedHashMap<>();
        final List<Schedule> schedules = new ArrayList<>();
        final List<OffTimer> offTimers = new ArrayList<>();
        final List<ErrorReport> errors = new ArrayList<>();
        final List<String> callMes = new ArrayList<>();

        Account(long id, String username, String password, String email) {
            this.id = id;
            this.username = username;
            this.password = password;
            this.email = email;
        }
    }

    static final class Session {
        final Account account;
        final String rememberToken;

        Session(Account account, String rememberToken) {
            this.account = account;
            this.rememberToken = rememberToken;
        }
    }

    static final class Unit {
        final String mac;
        /** The unit's own loopback address, or "" for a unit the stand-in only knows from the app. */
        final String address;
        transient Account owner;
        /** What the app saved (DeviceInfo); remark is the network id sent with /dev/saveDevice?ssid=. */
        String name = "", type = "", privateIp, seriesNumber = "", model = "", manufacturer = "", remark = "";
        /** Set-up state: waiting for ESPTouch, the Wi-Fi joined, the cloud endpoint from POST /config. */
        boolean waiting;
        String ssid = "", bssid = "", cloudEndpoint = "";
        boolean offline;
        int onoff = OFF, mode = 17, fan = 0, tgtTemp = 24, minPoint = 16, maxPoint = 32;
        double envTemp = 26.0;
        Integer onceOff;
        long workedMillis, onSince;
        OffRecord offRecord;

        Unit(String mac, String address) {
            this.mac = mac;
            this.address = address;
            this.privateIp = address;
        }

        /** The cloud can reach a unit that has joined a Wi-Fi network and is not cut off. */
        boolean reachable() {
            return !offline && !waiting;
        }

        long workedMillis() {
            return workedMillis + (onoff == ON ? System.currentTimeMillis() - onSince : 0);
        }

        JsonObject status() {
            return obj("mac", mac, "onoff", reachable() ? onoff : 0, "mode", mode, "fan", fan, "envTemp", envTemp,
                    "tgtTemp", tgtTemp, "envTempShow", Math.round(envTemp));
        }

        JsonObject info(int index) {
            return obj("type", type, "mac", mac, "privateIp", privateIp, "name", name, "seriesNumber", seriesNumber,
                    "model", model, "manufacturer", manufacturer, "index", index);
        }

        JsonObject hours() {
            return obj("name", name, "sum", workedMillis() / 1000, "mac", mac);
        }

        JsonObject offJson() {
            return obj("id", offRecord.id, "mac", mac, "name", name, "sum", offRecord.sum);
        }
    }

    /** Group = Preset (serialised as id, name, onoff, mode, fan, tgtTemp), and its member units. */
    static final class Group {
        final long id;
        String name;
        int onoff = OFF, mode = 17, fan = 0, tgtTemp = 24;
        final transient List<String> macs = new ArrayList<>();
        transient int minPoint = 16, maxPoint = 32;
        transient Integer onceOff;

        Group(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** A weekly timer of one unit (mac) or one group (groupId, mac ""), serialised as is. */
    static final class Schedule {
        final long id;
        String mac, startTime, endTime;
        long groupId;
        int days, mode, fan, targettemp;
        boolean enabled;

        Schedule(long id) {
            this.id = id;
        }
    }

    /** A weekly "timer off" for all of the account's units. */
    static final class OffTimer {
        final long id;
        String time;
        int days;
        boolean enabled;

        OffTimer(long id) {
            this.id = id;
        }
    }

    static final class ErrorReport {
        final long id;
        final String mac, name, serialNumber, appCode, description, descriptionHebrew;
        final long startTime = System.currentTimeMillis();
        boolean received;

        ErrorReport(long id, Unit u, String appCode, String description, String descriptionHebrew) {
            this.id = id;
            this.mac = u.mac;
            this.name = u.name;
            this.serialNumber = u.seriesNumber;
            this.appCode = appCode;
            this.description = description;
            this.descriptionHebrew = descriptionHebrew;
        }
    }

    /** Switch-offs of one unit counted since the record was created (deleting it starts a new one). */
    static final class OffRecord {
        final long id;
        int sum;
        boolean confirmed;

        OffRecord(long id) {
            this.id = id;
        }
    }
}
