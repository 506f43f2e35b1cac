/*
 * Keeps one WebSocket open to the server's /ws endpoint while the user is logged in and the screen
 * is on, and publishes each received text message to the application's device-status bus.
 * connect() opens a WebSocketConnection when none is open, registers a screen on/off receiver and
 * starts a check that reopens a closed socket every 5 s. disconnect() closes and drops the
 * connection and stops the check. Screen off calls disconnect() and screen on calls connect(), so
 * the socket is released while the screen is off.
 */
package com.pelromex.startouch.app.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.android.volley.Header;
import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.StarTouchApplication;
import com.pelromex.startouch.app.network.CookieStringRequest;
import com.pelromex.startouch.app.h.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WebSocketClient implements WebSocketConnection.Listener {

    private Context context;
    private WebSocketConnection connection;
    private String url;
    private List<Header> headers;
    private Handler handler;

    public WebSocketClient(Context context) {
        this.context = context;
        url = String.format(Locale.CHINA, "%s://%s:%d/ws", context.getString(R.string.http_protocol), context.getString(R.string.server_name), context.getResources().getInteger(R.integer.web_port));
        headers = new ArrayList<>();
        String cookieString = CookieStringRequest.getSessionCookie();
        headers.add(new Header("Cookie", cookieString));
        headers.add(new Header("X-Timezone", TimeZone.getDefault().getID()));
        headers.add(new Header("isServer", "false"));
        headers.add(new Header("isDebug", "tRue"));
        headers.add(new Header("X-Client", "Star.Touch"));
        headers.add(new Header("User-agent", "CoolAir"));
        headers.add(new Header("Accept-Encoding", "gzip, deflate"));
        headers.add(new Header("Connection", "keep-alive"));
        headers.add(new Header("Accept", "*/*"));
        // The no-argument Handler binds to the constructing thread's Looper, so the client must be
        // built on a thread that has one, and the reconnect check runs on that thread.
        handler = new Handler();
    }

    private Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            // Either branch schedules the next check, so the check repeats every 5 s, and a socket
            // that drops later is reopened, until disconnect() cancels it.
            if (connection == null || connection.getSocket() == null || !connection.getSocket().isOpen()) {
                connect();
            } else {
                scheduleReconnect();
            }
        }
    };

    /**
     * One shot: the task reposts itself each run, which turns this into a repeating 5000 ms check.
     */
    private void scheduleReconnect() {
        handler.postDelayed(reconnectTask, 5000L);
    }

    /**
     * Removes every pending post of the task, including any extra ones queued by repeated
     * connect() calls.
     */
    private void cancelReconnect() {
        handler.removeCallbacks(reconnectTask);
    }

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.i("Websocket", "Screen ON");
                connect();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.i("Websocket", "Screen OFF");
                disconnect();
                // disconnect() takes the receiver off; it stays on to hear the screen come on.
                registerScreenReceiver();
            }
        }
    };

    /**
     * Mirrors whether screenReceiver is currently registered with context.
     */
    private boolean screenReceiverRegistered;

    private void registerScreenReceiver() {
        // connect() runs this each time, including from the reconnect check; the filters are added
        // only once, so each broadcast arrives once.
        if (screenReceiverRegistered) {
            return;
        }
        screenReceiverRegistered = true;
        context.registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        context.registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    /**
     * The flag is cleared first, so a second unregister, which throws IllegalArgumentException
     * because the receiver is already gone, is only logged. One call removes both filters, because
     * they were registered on the same receiver object.
     */
    private void unregisterScreenReceiver() {
        try {
            screenReceiverRegistered = false;
            context.unregisterReceiver(screenReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void connect() {
        // Precondition: the stored login flag. When it is false, nothing is scheduled, so after
        // logout the reconnect loop ends the next time reconnectTask calls this.
        if (!AppUtils.getPrefs().getBoolean("login_sucess", false)) {
            Log.i("Websocket", "Error: User is not authorized");
            return;
        }

        try {
            // An existing connection object is reused; it is reopened only when its socket is
            // missing or closed.
            if (connection == null)
                connection = new WebSocketConnection(this, url, headers);
            if (connection.getSocket() == null || !connection.getSocket().isOpen())
                connection.connect();
        } catch (Exception e) {
            // Open failures are only logged; the receiver and the check below still run, so
            // another attempt follows in 5 s.
            Log.e("WebSocketConnection", "open connection failure", e);
        }

        registerScreenReceiver();
        scheduleReconnect();
    }

    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
            // Dropping the reference makes the next connect() build a fresh WebSocketConnection.
            connection = null;
        }

        unregisterScreenReceiver();
        cancelReconnect();
    }

    public void send(String message) {
        // Messages sent while the socket is closed are dropped without error.
        if (isConnected()) {
            connection.send(message);
        }
    }

    public boolean isConnected() {
        return connection != null && connection.getSocket() != null && connection.getSocket().isOpen();
    }


    /**
     * Called by WebSocketConnection for each incoming text message; the application context must
     * be a StarTouchApplication or the cast fails.
     */
    @Override
    public void onMessage(String message) {
        Log.d("onSocketMessage", message);
        StarTouchApplication app = (StarTouchApplication) context.getApplicationContext();
        app.getDeviceStatusBus().publish(message);
    }
}
