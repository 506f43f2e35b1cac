/*
 * The websocket under WebSocketClient, built on Java-WebSocket. The http or https URL it is given
 * is opened as ws or wss, with the caller's headers on the upgrade request. The library does the
 * connecting and reading on its own thread and hands each text message to the Listener there.
 */
package com.pelromex.startouch.app.net;

import android.util.Log;

import com.android.volley.Header;

import org.java_websocket.WebSocket;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebSocketConnection {

    private final Listener listener;
    private final URI uri;
    private final Map<String, String> headers = new HashMap<>();
    /**
     * A new library client per connect(), since one cannot be connected twice; null before
     * connect() and after disconnect().
     */
    private volatile org.java_websocket.client.WebSocketClient socket;

    public WebSocketConnection(Listener listener, String url, List<Header> headers) {
        this.listener = listener;
        // http://host:port/ws becomes ws://host:port/ws, https becomes wss
        this.uri = URI.create(url.replaceFirst("(?i)^http", "ws"));
        for (Header header : headers) {
            // the upgrade needs its own "Connection: Upgrade", which keep-alive would replace
            if ("Connection".equalsIgnoreCase(header.getName())) {
                continue;
            }
            this.headers.put(header.getName(), header.getValue());
        }
    }

    /**
     * Starts opening a new socket and returns at once; ignored while an earlier handshake is still
     * in flight.
     */
    public synchronized void connect() throws NoSuchAlgorithmException {
        if (socket != null && socket.getReadyState() == ReadyState.NOT_YET_CONNECTED) {
            return;
        }
        org.java_websocket.client.WebSocketClient client = new org.java_websocket.client.WebSocketClient(uri, headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                Log.i("WebSocketConnection", "open " + uri);
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.i("WebSocketConnection", "closed " + code + " " + reason);
            }

            @Override
            public void onError(Exception ex) {
                Log.e("WebSocketConnection", "socket error", ex);
            }
        };
        if ("wss".equalsIgnoreCase(uri.getScheme())) {
            client.setSocketFactory(SslContexts.createSslContext("TLS").getSocketFactory());
        }
        socket = client;
        // the library connects on its own thread
        client.connect();
    }

    public synchronized void disconnect() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    public void send(String text) {
        WebSocket current = socket;
        if (current != null) {
            current.send(text);
        }
    }

    /**
     * The library socket; isOpen() tells whether it is connected.
     */
    public WebSocket getSocket() {
        return socket;
    }

    public interface Listener {
        void onMessage(String message);
    }
}
