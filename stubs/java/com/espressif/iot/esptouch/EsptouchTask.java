// Stand-in for the EsptouchForAndroid library (com.espressif.iot.esptouch): instead of encoding
// the credentials in Wi-Fi frame lengths it sends them in clear over UDP to a unit stand-in.
// Settings (system properties): esptouch.host (default 127.0.0.1), esptouch.port (28082),
// esptouch.timeout (ms, 5000).
// Request datagram (UTF-8, resent every 500 ms): "ESPTOUCH\n<ssid>\n<bssid>\n<password>", a null
// value sent as "". Reply datagram: "<mac, 12 hex digits> <ipv4>"; others are ignored.
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EsptouchTask implements IEsptouchTask {

    private static final Pattern REPLY =
            Pattern.compile("\\s*(\\p{XDigit}{12})\\s+(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\s*");
    private static final long RESEND_MS = 500;

    private final byte[] request;
    private volatile IEsptouchListener listener;
    private volatile boolean interrupted;
    private volatile DatagramSocket socket;

    /** aesKey is accepted for the real library's signature but unused: this protocol is clear text. */
    public EsptouchTask(String apSsid, String apBssid, String apPassword, byte[] aesKey, Context context) {
        request = ("ESPTOUCH\n" + text(apSsid) + "\n" + text(apBssid) + "\n" + text(apPassword))
                .getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        this.listener = listener;
    }

    /**
     * This stub can run executeForResults again on the same task, whereas the real library throws
     * IllegalStateException on a second call, since its task runs only once.
     */
    @Override
    public List<IEsptouchResult> executeForResults(int expectCount) {
        String host = System.getProperty("esptouch.host", "127.0.0.1");
        int port = Integer.getInteger("esptouch.port", 28082);
        long deadline = System.currentTimeMillis() + Long.getLong("esptouch.timeout", 5000L);
        Map<String, IEsptouchResult> found = new LinkedHashMap<>();
        try (DatagramSocket s = new DatagramSocket()) {
            socket = s;
            DatagramPacket out = new DatagramPacket(request, request.length, InetAddress.getByName(host), port);
            byte[] buffer = new byte[512];
            long nextSend = 0;
            while (!interrupted && !Thread.currentThread().isInterrupted()
                    && (expectCount <= 0 || found.size() < expectCount)) {
                long now = System.currentTimeMillis();
                if (now >= deadline) {
                    break;
                }
                if (now >= nextSend) {
                    s.send(out);
                    nextSend = now + RESEND_MS;
                }
                s.setSoTimeout((int) Math.max(1, Math.min(nextSend, deadline) - now));
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                try {
                    s.receive(in);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                IEsptouchResult result = parse(new String(in.getData(), in.getOffset(), in.getLength(),
                        StandardCharsets.UTF_8));
                if (result != null && found.putIfAbsent(result.getBssid().toLowerCase(Locale.ROOT), result) == null) {
                    IEsptouchListener l = listener;
                    if (l != null) {
                        l.onEsptouchResultAdded(result);
                    }
                }
            }
        } catch (IOException e) {
            // socket closed by interrupt(), or no network: return what arrived so far
        } finally {
            socket = null;
        }
        // If no unit answered, this stub returns an empty list, whereas the real library returns a
        // list holding one failed result, so callers there check isSuc() instead of the list's
        // size.
        return new ArrayList<>(found.values());
    }

    @Override
    public void interrupt() {
        interrupted = true;
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static IEsptouchResult parse(String reply) {
        Matcher m = REPLY.matcher(reply);
        if (!m.matches()) {
            return null;
        }
        byte[] ip = new byte[4];
        for (int i = 0; i < 4; i++) {
            int part = Integer.parseInt(m.group(i + 2));
            if (part > 255) {
                return null;
            }
            ip[i] = (byte) part;
        }
        try {
            return new Result(m.group(1), InetAddress.getByAddress(ip));
        } catch (IOException e) {
            return null; // cannot happen for 4 bytes
        }
    }

    private static final class Result implements IEsptouchResult {
        private final String bssid;
        private final InetAddress address;

        Result(String bssid, InetAddress address) {
            this.bssid = bssid;
            this.address = address;
        }

        @Override
        public String getBssid() {
            return bssid;
        }

        @Override
        public InetAddress getInetAddress() {
            return address;
        }

        @Override
        public String toString() {
            return bssid + " " + address.getHostAddress();
        }
    }
}
