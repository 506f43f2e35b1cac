/*
 * Application subclass that, in the main process only, holds app-wide state: a lazily built Volley
 * queue, a websocket client pinged by a 20-second heartbeat thread, and maps of devices, presets
 * and outside temperatures. Strings emitted by the DeviceStatusBus observable are parsed as JSON.
 * Those with a fan or mode field become DeviceStatus entries, which uiHandler stores before
 * notifying the status listeners. Any other string goes to the error listeners, or raises a
 * notification when none is registered. Network-state broadcasts reopen the websocket and are
 * either forwarded to Wi-Fi listeners or shown as a notification. getInstance() works only after
 * onCreate() has run in the main process.
 */
package com.pelromex.startouch.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.pelromex.startouch.app.activity.LeaveWifiActivity;
import com.pelromex.startouch.app.activity.NotificationMgmtActivity;
import com.pelromex.startouch.app.database.DatabaseHelper;
import com.pelromex.startouch.app.device.DeviceStatus;
import com.pelromex.startouch.app.device.OutsideTemp;
import com.pelromex.startouch.app.device.Preset;
import com.pelromex.startouch.app.h.AppUtils;
import com.pelromex.startouch.app.h.Logger;
import com.pelromex.startouch.app.h.NetworkHelper;
import com.pelromex.startouch.app.h.Notifier;
import com.pelromex.startouch.app.h.SecureRequests;
import com.pelromex.startouch.app.net.WebSocketClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 持有一些全局变量
 *
 */
public class StarTouchApplication extends Application implements Thread.UncaughtExceptionHandler {

    private RequestQueue requestQueue;

    /**
     * Assigned in onCreate() only after the main-process check passes. In any other process it
     * stays null, and getInstance() throws.
     */
    private static StarTouchApplication instance;
    private DatabaseHelper databaseHelper;
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Keyed by DeviceStatus.getMac(). The websocket observer and uiHandler both write to it, so a
     * later status for the same MAC replaces the earlier one.
     */
    public Map<String, DeviceStatus> deviceStatusMap = new HashMap<>();
    public Map<Long, Preset> groupsById = new HashMap<>();
    public Map<String, OutsideTemp> outsideTempMap = new HashMap<>();
    private List<StatusListener> statusListeners = new LinkedList<>();
    private List<OnJsonResultListener> errorListeners = new LinkedList<>();
    private List<OnWifiChangedListener> networkListeners = new LinkedList<>();
    private Thread mainThread;
    private WeakReference<Activity> currentActivity = null;
    private DeviceStatusBus deviceStatusBus;

    /**
     * Nothing in this class sets it to false, so the heartbeat thread loops for the life of the
     * process.
     */
    private boolean heartbeatRunning = true;

    /**
     * Throws instead of returning null, so a call from a secondary process or before onCreate()
     * fails immediately.
     */
    public static synchronized StarTouchApplication getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Instance not initialized..");
        }
        return instance;
    }

    private Runnable heartbeatTask = new Runnable() {

        @Override
        public void run() {

            // Each pass sleeps first, so the first heartbeat goes out about 20 seconds after
            // onCreate(). A heartbeat is sent only when a websocket exists and reports itself
            // connected.
            while (heartbeatRunning) {
                try {
                    TimeUnit.SECONDS.sleep(20);
                } catch (InterruptedException e) {
                    Logger.logInfo("heartbeat thread was interrupted.");
                    // Restore the interrupted status
                    Thread.currentThread().interrupt();
                }
                if (webSocket != null && webSocket.isConnected()) {
                    try {
                        webSocket.send("heartbeat");
                    } catch (Throwable e) {
                        Logger.logError("heartbeat error::" + e.getMessage());
                    }
                }
            }
        }
    };

    private NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver();

    /**
     * Finds this pid among the running processes and compares that entry's name with the package
     * name. A secondary process has a different name, so it returns false, as it also does when no
     * entry matches.
     */
    private boolean isMainProcess() {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return packageName.equals(appProcess.processName);
            }
        }
        return false;
    }

    private void registerNetworkReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("aircon.netstate.changed");
            // A registration failure is only printed, and startup continues.
            registerReceiver(networkReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public <T> void addRequest(Request<T> req) {
        //给每个请求添加一个标记
        req.setTag("air");
        req.setShouldCache(false);
        //把创建好的请求加入到队列
        getRequestQueue().add(req);
    }

    public void addStatusListener(StatusListener statusListener) {
        Log.d("status", "registerListener status listener");
        if (statusListeners.indexOf(statusListener) < 0) {
            statusListeners.add(statusListener);
        }
    }

    public void addErrorListener(OnJsonResultListener errorListener) {
        if (errorListeners.indexOf(errorListener) < 0) {
            errorListeners.add(errorListener);
        }
    }

    // NetworkListener
    public void addNetworkListener(OnWifiChangedListener networkListener) {
        // Unlike the status and error lists, whose indexOf check uses equals() to skip duplicates,
        // this list accepts the same listener twice, and that listener then gets every change
        // twice.
        networkListeners.add(networkListener);
    }

    public DeviceStatusBus getDeviceStatusBus() {
        return deviceStatusBus;
    }

    public void removeStatusListener(StatusListener statusListener) {
        statusListeners.remove(statusListener);
    }

    public void removeErrorListener(OnJsonResultListener errorListener) {
        errorListeners.remove(errorListener);
    }

    // NetworkListener
    public void removeNetworkListener(OnWifiChangedListener networkListener) {
        networkListeners.remove(networkListener);
    }

    public void showWifiLeaveNotification() {
        // Notifies only when NetworkHelper reports a change of network type. The current SSID is
        // passed to LeaveWifiActivity as the "newssid" extra.
        if (NetworkHelper.hasNetworkTypeChanged(this)) {
            Intent intent = new Intent(instance, LeaveWifiActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            String ssid = NetworkHelper.getConnectedWifiSsid(this);
            intent.putExtra("newssid", ssid);

            Notifier.showNotification(getString(R.string.wifi_leave_notify),
                    intent, getString(R.string.confirm));
        }
    }

    /**
     * synchronized so that two threads calling at once cannot each build a queue. The queue is
     * created on first use and reused afterwards.
     */
    public synchronized RequestQueue getRequestQueue() {
        //这里getApplicationContext()其实就是application，这样就不用担心请求队列因为上下文而销毁的问题了
        if (requestQueue == null) {
            requestQueue = SecureRequests.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    private WebSocketClient webSocket;

    public void openWebSocket() {
        // Requires a network connection and the "login_sucess" preference set to true. Otherwise
        // it only logs.
        if (AppUtils.isNetworkConnected() && AppUtils.getPrefs().contains("login_sucess")
                && AppUtils.getPrefs().getBoolean("login_sucess", false)) {
            // The client is created once and reused, so a later call after disconnect reconnects
            // the same instance.
            if (webSocket == null) {
                webSocket = new WebSocketClient(this);

            }

            if (!webSocket.isConnected()) {
                Logger.logInfo("reopen websocket");
                webSocket.connect();
            }
        } else {
            Logger.logInfo("Has no internet, omit open websocket");
        }
    }

    public void closeWebSocket() {
        if (webSocket != null) {
            webSocket.disconnect();
        }
    }

    /**
     * The client reads the session cookie once, so a new sign-in gets a new client.
     */
    public void refreshSession() {
        closeWebSocket();
        webSocket = null;
        openWebSocket();
    }

    Handler uiHandler = new Handler(Looper.getMainLooper()) {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // what 1 carries a DeviceStatus from the websocket observer. what 2 expects msg.obj
            // whose toString() is error JSON.
            switch (msg.what) {
                case 1:
                    DeviceStatus item = (DeviceStatus) msg.obj;
                    // This runs on the main looper, so listeners are called on the main thread
                    // after the map already holds the new status.
                    StarTouchApplication.this.deviceStatusMap.put(item.getMac(), item);

                    for (StatusListener listener : statusListeners) {
                        listener.onDeviceChanged(item);
                    }
                    break;

                case 2:

                    JSONObject errorItem = null;
                    try {
                        errorItem = new JSONObject(msg.obj.toString());

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Unparseable error text is dropped and no one is notified.
                        return;
                    }

                    for (OnJsonResultListener errorListener : errorListeners) {
                        errorListener.onJsonResult(errorItem);
                    }

                    // The notification is only a fallback for when no error listener exists. Its
                    // body uses descriptionHebrew for a Hebrew locale and description otherwise,
                    // and the name field replaces {0} in the title string.
                    if (errorListeners.isEmpty()) {
                        Intent intent = new Intent(instance, NotificationMgmtActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("error", msg.obj.toString());
                        Notifier.showNotification(
                                AppUtils.optString(errorItem, AppUtils.isHebrewLocale() ? "descriptionHebrew" : "description"),
                                intent, getString(R.string.error_code_error_in).replace("{0}", AppUtils.optString(errorItem, "name")));
                    }
                    break;

            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Secondary processes skip all setup, leaving instance null and installing no receivers,
        // heartbeat or subscription.
        if (!isMainProcess()) {
            Logger.logError("isMyProcess false! So return!");
            return;
        }
        deviceStatusBus = new DeviceStatusBus();

        // The heartbeat thread starts before instance is set. It touches only webSocket, which
        // stays null until openWebSocket() runs.
        new Thread(heartbeatTask).start();

        //禁用keepAlive
        System.setProperty("http.keepAlive", "false");

        instance = this;
        mainThread = Thread.currentThread();
        databaseHelper = new DatabaseHelper(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (currentActivity.get() == activity)
                    currentActivity.clear();
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Only creation updates this reference, so it points at the most recently created
                // activity, not necessarily the visible one.
                currentActivity = new WeakReference<>(activity);
            }
        });

        //注册网络状态变化的广播
        registerNetworkReceiver();

        IntentFilter intentFilter = new IntentFilter("aircon.netstate.changed");
        intentFilter.addAction("aircon.netstate.connected");
        // Handles both actions. "aircon.netstate.changed" also reaches networkReceiver, which was
        // registered just above.
        registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if ("aircon.netstate.connected".equals(intent.getAction())) {
                    StarTouchApplication.this.openWebSocket();
                }
                NetworkHelper.hasNetworkTypeChanged(StarTouchApplication.getInstance());
                String newssid = intent.getStringExtra("newssid");
                String oldssid = intent.getStringExtra("oldssid");

                // With no Wi-Fi listener, the SSID change becomes a notification that opens
                // LeaveWifiActivity. Otherwise each listener gets the new and old SSID, and either one
                // is null when its extra is missing.
                if (networkListeners.isEmpty()) {
                    Intent leaveWifiIntent = new Intent(instance, LeaveWifiActivity.class);
                    leaveWifiIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    leaveWifiIntent.putExtra("newssid", newssid);
                    leaveWifiIntent.putExtra("oldssid", oldssid);

                    Notifier.showNotification(getString(R.string.wifi_leave_notify),
                            leaveWifiIntent, getString(R.string.confirm));
                }

                for (OnWifiChangedListener networkListener : networkListeners) {
                    networkListener.onWifiChanged(newssid, oldssid);
                }
            }
        }, intentFilter);

        // subscribe on a background scheduler, observe on the main thread
        disposables.add(
                deviceStatusBus.getObservable()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Object>() {
                            @Override
                            public void accept(Object o) {
                                // Each emitted item is cast to String, so any other type throws
                                // ClassCastException.
                                String msg = (String) o;
                                Logger.logInfo("Websocket onStringAvailable [" + msg + "]");
                                JSONObject json;
                                try {
                                    json = new JSONObject(msg);
                                    // id and light are removed before classification. A message
                                    // with neither fan nor mode, such as
                                    // {"name":…,"description":…}, counts as an error report, which
                                    // uiHandler case 2 gives to the error listeners or, when
                                    // there are none, shows as a notification.
                                    json.remove("id");
                                    json.remove("light");
                                    if (!(json.has("fan") || json.has("mode"))) {
                                        uiHandler.sendMessage(uiHandler.obtainMessage(2, msg));
                                    } else {
                                        Logger.logInfo("Websocket DeviceStatus status  " + json.toString());

                                        // Stored here, then stored again and announced to the
                                        // status listeners by uiHandler case 1.
                                        DeviceStatus st = DeviceStatus.fromJson(json);
                                        deviceStatusMap.put(st.getMac(), st);
                                        //提供事件的源，用于将消息发送到处理程序。
                                        Message message = new Message();
                                        message.what = 1;
                                        message.obj = st;
                                        uiHandler.sendMessage(message);
                                    }
                                } catch (JSONException e) {
                                    // Malformed JSON is logged with the raw message and then
                                    // ignored. Because the exception is caught here, later
                                    // messages are still handled.
                                    Logger.logErrorWithTrace("MyAppliction parse status error!" + msg, e);
                                }
                            }
                        }));
    }

    public void tryReconnect() {
        // Same network and login test as openWebSocket(), but without the contains() check. After
        // 2 seconds on the main looper it may show the Wi-Fi notification and then reopens the
        // socket.
        if (AppUtils.isNetworkConnected() && AppUtils.getPrefs().getBoolean("login_sucess", false)) {
            Log.i("ws", "tryReconnect()");
            uiHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    StarTouchApplication.this.showWifiLeaveNotification();
                    StarTouchApplication.this.openWebSocket();
                }
            }, 2000);

        }
    }

    class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only logs the "status" extra. The real reaction to network changes is in the
            // receiver registered in onCreate().
            String status = intent.getStringExtra("status");
            Log.d("APP", " network chagned: " + status);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Logs and returns, so on any thread using this handler the exception is recorded but not
        // rethrown.
        Logger.logErrorWithTrace(String.format("Thread[%s] exception", t.getName()), e);
    }
}
