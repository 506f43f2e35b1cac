/*
 * Stand-in for the Wi-Fi air-conditioner units on the local network: their answer to the ESPTouch
 * stand-in's set-up datagram, and their raw HTTP "POST /config" service on port 80 of their own
 * loopback address (what DeviceConfigTask talks to). It is not real unit firmware.
 */
package com.pelromex.startouch.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelromex.startouch.stub.Model.Unit;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class UnitNetwork {
    private final Model model;
    private final String host;
    private final int esptouchPort;
    private final int unitPort;
    private final Map<String, ServerSocket> listeners = new HashMap<>();
    private DatagramSocket udp;

    UnitNetwork(Model model, String host, int esptouchPort, int unitPort) {
        this.model = model;
        this.host = host;
        this.esptouchPort = esptouchPort;
        this.unitPort = unitPort;
    }

    synchronized void start() throws IOException {
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(InetAddress.getByName(host), esptouchPort));
        thread("stand-in-esptouch", this::answerSetUp);
        StandInServer.log("ESPTouch set-up listening on udp " + host + ":" + esptouchPort);
    }

    /** Closes the datagram socket and every unit's listener; their threads then end on their own. */
    synchronized void stop() {
        if (udp != null) {
            udp.close();
        }
        for (ServerSocket s : listeners.values()) {
            try {
                s.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        listeners.clear();
        udp = null;
    }

    /** Starts the unit's own TCP service once the network runs; an address that cannot be bound is logged. */
    synchronized void listen(Unit u) {
        if (udp == null || u.address.isEmpty() || listeners.containsKey(u.mac)) {
            return;
        }
        try {
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(InetAddress.getByName(u.address), unitPort));
            listeners.put(u.mac, s);
            thread("stand-in-unit-" + u.mac, () -> acceptConfig(u, s));
            StandInServer.log("unit " + u.mac + " serves tcp " + u.address + ":" + unitPort);
        } catch (IOException e) {
            StandInServer.log("WARNING: unit " + u.mac + " cannot serve " + u.address + ":" + unitPort + ": " + e);
        }
    }

    private static void thread(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }

    /** "ESPTOUCH\n<ssid>\n<bssid>\n<password>": every waiting unit answers "<mac> <ip>" and joins. */
    private void answerSetUp() {
        DatagramSocket socket = udp;
        byte[] buf = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                String[] lines = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8).split("\n", 4);
                if (lines.length < 4 || !"ESPTOUCH".equals(lines[0].trim())) {
                    StandInServer.log("ignored set-up datagram from " + in.getSocketAddress());
                    continue;
                }
                List<String> answers = new ArrayList<>();
                synchronized (model) {
                    for (Unit u : model.units.values()) {
                        if (u.waiting && !u.address.isEmpty()) {
                            u.waiting = false;
                            u.ssid = lines[1].trim();
                            u.bssid = lines[2].trim();
                            answers.add(u.mac.toLowerCase(Locale.ROOT) + " " + u.address);
                        }
                    }
                }
                StandInServer.log("ESPTouch set-up for ssid " + lines[1].trim() + ": answered " + answers);
                for (String answer : answers) {
                    byte[] out = answer.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    StandInServer.log("ESPTouch listener: " + e);
                }
            }
        }
    }

    private void acceptConfig(Unit u, ServerSocket server) {
        while (!server.isClosed()) {
            try (Socket c = server.accept()) {
                serveConfig(u, c);
            } catch (IOException e) {
                if (!server.isClosed()) {
                    StandInServer.log("unit " + u.mac + ": " + e);
                }
            }
        }
    }

    /** Reads one request (headers, then Content-Length bytes), answers, then drains and closes. */
    private void serveConfig(Unit u, Socket c) throws IOException {
        c.setSoTimeout(5000);
        InputStream in = new BufferedInputStream(c.getInputStream());
        String requestLine = line(in);
        int length = 0;
        for (String h = line(in); !h.isEmpty(); h = line(in)) {
            int colon = h.indexOf(':');
            if (colon > 0 && h.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(h.substring(colon + 1).trim());
            }
        }
        String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
        StandInServer.log("unit " + u.mac + " got: " + requestLine);
        String[] parts = requestLine.split(" ");
        String target = parts.length > 1 ? parts[1] : "";
        String command = target.startsWith("/config?") ? query(target, "command") : "";
        String status = "200 OK";
        JsonObject reply = new JsonObject();
        synchronized (model) {
            if (!"POST".equals(parts[0]) || !target.startsWith("/config")) {
                status = "404 Not Found";
            } else if ("client".equals(command)) {
                try {
                    JsonObject first = JsonParser.parseString(body).getAsJsonObject()
                            .getAsJsonArray("client_set").get(0).getAsJsonObject();
                    u.cloudEndpoint = first.get("protocol").getAsString() + " " + first.get("ip").getAsString()
                            + ":" + first.get("port").getAsString();
                    reply.addProperty("cloud", u.cloudEndpoint);
                } catch (RuntimeException e) {
                    status = "400 Bad Request";
                }
            } else if ("restore".equals(command)) {
                u.waiting = true;
                u.ssid = "";
                u.bssid = "";
                u.cloudEndpoint = "";
            } else {
                status = "400 Bad Request";
            }
        }
        reply.addProperty("mac", u.mac.toLowerCase(Locale.ROOT));
        reply.addProperty("command", command);
        reply.addProperty("result", status.startsWith("200") ? "ok" : "error");
        byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + data.length
                + "\r\nConnection: close\r\n\r\n";
        OutputStream out = c.getOutputStream();
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(data);
        out.flush();
        c.shutdownOutput();
        StandInServer.log("unit " + u.mac + " answered " + status + " to " + command);
        try {
            c.setSoTimeout(1000);
            while (in.read() != -1) {
                // the client's unread trailing CRLF; reading it avoids a reset on close
            }
        } catch (SocketTimeoutException ignored) {
            // the client keeps its end open; close anyway
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int ch = in.read(); ch != '\n'; ch = in.read()) {
            if (ch == -1) {
                throw new IOException("connection closed mid-request");
            }
            b.write(ch);
        }
        return b.toString(StandardCharsets.ISO_8859_1).replace("\r", "");
    }

    private static String query(String target, String key) {
        for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
            if (pair.startsWith(key + "=")) {
                return pair.substring(key.length() + 1);
            }
        }
        return "";
    }
}
