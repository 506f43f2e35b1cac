/*
 * Shared base for the app's screens: it keeps the window fullscreen and above the lock screen,
 * picks a background by time of day, shows a notification count through a loader, and routes
 * button clicks (power all on/off, home, menu, notifications) to dialogs, activities or server
 * requests. Between onPostResume and onPause it registers itself with the application as error and
 * network listener and registers two broadcast receivers; onPause undoes exactly these, so the two
 * methods must stay paired. Server calls are queued with getApp().addRequest, and most report
 * failures to onErrorResponse, which probes the session and can fall back to the login screen. On
 * a Wi-Fi change it resyncs device status and schedules or cancels per-device auto-off alarms,
 * whose broadcasts come back as a confirm dialog that switches modules off.
 */
package com.pelromex.startouch.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelromex.startouch.app.activity.FirstLoginActivity;
import com.pelromex.startouch.app.activity.HomePageActivity;
import com.pelromex.startouch.app.activity.MenuContentActivity;
import com.pelromex.startouch.app.activity.NotificationMgmtActivity;
import com.pelromex.startouch.app.activity.WeeklyTimerOffActivity;
import com.pelromex.startouch.app.dialogs.CallMeDialog;
import com.pelromex.startouch.app.dialogs.FixErrorCodeDialog;
import com.pelromex.startouch.app.dialogs.NoticeDialog;
import com.pelromex.startouch.app.dialogs.PowerAllOnOffDialog;
import com.pelromex.startouch.app.dialogs.SecondConfirmDialog;
import com.pelromex.startouch.app.dialogs.WifiLeaveConfirmDialog;
import com.pelromex.startouch.app.device.DeviceInfo;
import com.pelromex.startouch.app.device.DeviceRecord;
import com.pelromex.startouch.app.device.DeviceStatus;
import com.pelromex.startouch.app.device.Preset;
import com.pelromex.startouch.app.loader.NotificationCountLoader;
import com.pelromex.startouch.app.network.CookieStringRequest;
import com.pelromex.startouch.app.network.FormPostRequest;
import com.pelromex.startouch.app.network.WebGetRequest;
import com.pelromex.startouch.app.h.AppUtils;
import com.pelromex.startouch.app.h.Logger;
import com.pelromex.startouch.app.h.NetworkHelper;
import com.pelromex.startouch.app.h.Notifier;
import com.pelromex.startouch.app.h.ParamBuilder;
import com.pelromex.startouch.app.h.SoundPlayer;
import com.pelromex.startouch.app.receiver.AutoOffReceiver;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends Activity implements Response.ErrorListener, OnJsonResultListener, OnWifiChangedListener {
    public final static Preset GROUP_PLACEHOLDER = new Preset();
    public final static DeviceInfo DEVICE_PLACEHOLDER = DeviceInfo.create("", "", "");
    /**
     * Callbacks for loader id 6: it creates a NotificationCountLoader and shows the count in the
     * notification_count badge, hiding the badge when the count is zero or less or when the loader
     * is reset; screens without that view are skipped.
     */
    private LoaderManager.LoaderCallbacks<Integer> notificationLoaderCallbacks = new LoaderManager.LoaderCallbacks() {
        public void onCountLoaded(Loader<Integer> loader, Integer result) {
            final TextView notificationView = findView(R.id.notification_count, TextView.class);
            if (notificationView == null) {
                return;
            }

            // Example: a result of 3 shows the badge with the text 3, while 0 hides it with GONE
            // so it takes no layout space.
            if (result > 0) {
                notificationView.setVisibility(View.VISIBLE);
                notificationView.setText(String.valueOf(result));
            } else {
                notificationView.setVisibility(View.GONE);
            }
        }

        @Override
        public Loader<Integer> onCreateLoader(int id, Bundle args) {
            return new NotificationCountLoader(BaseActivity.this);
        }

        @Override
        public void onLoadFinished(Loader loader, Object result) {
            onCountLoaded(loader, (Integer) result);
        }

        @Override
        public void onLoaderReset(Loader loader) {
            final TextView notificationView = findView(R.id.notification_count, TextView.class);
            if (notificationView == null) {
                return;
            }
            notificationView.setVisibility(View.GONE);
        }
    };
    /**
     * Receives the CHANGE_BACKGROUND action registered in onPostResume and picks the time-of-day
     * background again.
     */
    private BroadcastReceiver backgroundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            Logger.logInfo("receive change background broadcast");
            updateBackground();
        }
    };
    /**
     * Handles AUTO_OFF_NOTIFICATION broadcasts only while this screen is resumed; only when
     * NetworkHelper reports a changed network type does it ask for confirmation, then switches off
     * the single module named in the mac extra.
     */
    private BroadcastReceiver autoOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, final Intent i) {
            Logger.logInfo("receive module auto off background broadcast");
            if (NetworkHelper.hasNetworkTypeChanged(c)) {
                WifiLeaveConfirmDialog.showDialog(getFragmentManager(), new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        String mac = i.getStringExtra("mac");
                        WebGetRequest req = new WebGetRequest(String.format("/dev/switchHvac/%s?on=%s", mac, "false"),  new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject resultObj = new JSONObject(response);
                                    int result = resultObj.getInt("returnCode");
                                    if (result == 0) {
                                        Logger.logInfo("wifichanged call, succeed!");
                                        // Only returnCode 0 clears the stored wifi_cmd_rst flag;
                                        // other codes leave it as it was.
                                        AppUtils.getEditor().putBoolean("wifi_cmd_rst", false).commit();
                                    }
                                } catch (JSONException ex) {
                                    Logger.logErrorWithTrace("wifichanged: error! " + response, ex);
                                }
                            }
                        }, BaseActivity.this);
                        getApp().addRequest(req);
                    }
                }, getDismissListener());
            }
        }
    };

    /**
     * cls only drives type inference; the cast is unchecked, so a mismatched class surfaces as
     * ClassCastException at the caller's assignment.
     */
    public static <T> T findView(View view, int viewId, Class<T> cls) {
        return (T) view.findViewById(viewId);
    }

    /**
     * Runs when the screen was opened from an auto-off notification: plays the ring, cancels all
     * of the app's posted notifications, and on confirmation sends one switch-off request per MAC
     * in the JSON list carried by the mac extra.
     */
    private void handleAutoOffIntent(final Intent i) {
        SoundPlayer.play(this, R.raw.autooff_notify_ring);
        NotificationManager nfMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nfMgr.cancelAll();
        WifiLeaveConfirmDialog.showDialog(getFragmentManager(), new ConfirmListener() {
            @Override
            public void onConfirm() {
                // the extra holds a JSON array of module MAC addresses
                String macsJson = i.getStringExtra("mac");

                Logger.logInfo("wifichanged call, macs:" + macsJson);

                // A missing extra sends nothing; otherwise the extra is parsed as a list of
                // strings, so ["m1","m2"] gives two requests and [] gives none.
                if (macsJson == null) {
                    return;
                }

                Gson g = new Gson();
                List<String> macs = g.fromJson(macsJson, new TypeToken<List<String>>() {
                }.getType());
                if (macs.size() == 0) {
                    return;
                }
                Logger.logInfo("wifichanged call, mac:" + macs.get(0));
                for (String mac : macs) {

                    Logger.logInfo("wifichanged call power off module, mac:" + mac);
                    // Each MAC gets its own request with on=false, and its response is handled on
                    // its own; any returnCode 0 clears wifi_cmd_rst.
                    WebGetRequest req = new WebGetRequest(String.format("/dev/switchHvac/%s?on=%s", mac, "false"), new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject resultObj = new JSONObject(response);
                                int result = resultObj.getInt("returnCode");
                                if (result == 0) {
                                    Logger.logInfo("wifichanged call, succeed!");
                                    AppUtils.getEditor().putBoolean("wifi_cmd_rst", false).commit();
                                }
                            } catch (JSONException ex) {
                                Logger.logErrorWithTrace("wifichanged: error! " + response, ex);
                            }
                        }
                    }, BaseActivity.this);
                    getApp().addRequest(req);
                }
            }
        }, getDismissListener());
    }

    /**
     * Hides status and navigation bars while laying content out as if they were absent, so the
     * layout does not shift when they reappear; onWindowFocusChanged applies the same flags again.
     */
    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Same unchecked cast as the static findView, on this activity's layout; it returns null when
     * the id is not in the current layout, which every caller here checks.
     */
    protected <T> T findView(int viewId, Class<T> cls) {
        return (T) findViewById(viewId);
    }

    protected void showMessageRes(int resId) {
        Notifier.showToast(getString(resId), Toast.LENGTH_SHORT);
    }


    /**
     * Error listener given to most requests built here, so every such failure goes through
     * handleVolleyError.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        handleVolleyError(volleyError);
    }

    /**
     * Prefixes the text with "We got"; onActivityResult uses this for QR scan contents.
     */
    protected void showMessage(String text) {
        Notifier.showToast("We got " + text, Toast.LENGTH_SHORT);
    }

    /**
     * Resyncs device status, then posts both SSIDs to the server, which returns device records:
     * remark is compared with the SSIDs, name is sent as a one-entry JSON list in the mac extra, and the code's byteValue
     * is the delay in minutes, so a code of 30 sets an alarm 30 minutes from now.
     */
    @Override
    public void onWifiChanged(final String ssid, final String oldSsid) {
        Logger.logInfo("trigger wifi change from : " + oldSsid + " to: " + ssid);
        syncDeviceStatus();

        FormPostRequest req = new FormPostRequest("/wifichanged/deviceautoffsettings", new ParamBuilder<String, String>().put("newssid", ssid)
                .put("oldssid", oldSsid).getParams(), new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject rtnObj = new JSONObject(s);
                    // Only result 0 is handled; the attachment array is parsed into DeviceRecord
                    // objects.
                    int result = rtnObj.getInt("result");
                    if (result == 0) {
                        List<DeviceRecord> devices = AppUtils.parseJsonList(rtnObj.getJSONArray("attachment").toString(), DeviceRecord[].class);
                        Logger.logInfo("wifi changed call, succeed: " + devices.toString());
                        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

                        for (DeviceRecord d : devices) {
                            Calendar c = Calendar.getInstance();
                            long current = System.currentTimeMillis();
                            c.setTimeInMillis(current);
                            c.add(Calendar.MINUTE, d.getCode().byteValue());
                            Intent i = new Intent(BaseActivity.this, AutoOffReceiver.class);
                            i.putExtra("mac", new Gson().toJson(Collections.singletonList(d.getName())));
                            i.putExtra("autooff", true);
                            // The request code is the hash of the device name, so each device has
                            // one PendingIntent slot: a later alarm for the same device replaces
                            // the earlier one, and the cancel branch below matches the same
                            // intent.
                            PendingIntent pi = PendingIntent.getBroadcast(BaseActivity.this, d.getName().hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);

                            // leaving the module's wifi schedules the auto off, coming back cancels it
                            if (oldSsid.equals(d.getRemark()) && !ssid.equals(d.getRemark())) {
                                am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
                            }
                            // Staying on the same SSID, or moving between two networks that are
                            // both not the module's, neither schedules nor cancels.
                            if (ssid.equals(d.getRemark()) && !oldSsid.equals(d.getRemark())) {
                                am.cancel(pi);
                                // Cancelling the PendingIntent as well removes it, so no stale one
                                // remains for this request code.
                                pi.cancel();
                            }
                        }
                    }
                } catch (JSONException ex) {
                    Logger.logErrorWithTrace("wifichanged: error! " + s, ex);
                }
            }
        }, this);
        getApp().addRequest(req);
    }

    /**
     * Refreshes the badge, then chains two confirm dialogs about the error in json; only after
     * both are accepted does it call /errorCode/sure with the json's id, showing NoticeDialog on
     * any successful response.
     */
    @Override
    public void onJsonResult(final JSONObject json) {
        initNotificationLoader();
        FixErrorCodeDialog.showDialog(getFragmentManager(), new ConfirmListener() {
            @Override
            public void onConfirm() {
                SecondConfirmDialog.showDialog(getFragmentManager(), new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        WebGetRequest req = new WebGetRequest("/errorCode/sure?id=" + AppUtils.optLong(json, "id"), new Response.Listener<String>() {
                            @Override
                            public void onResponse(String s) {
                                NoticeDialog.showDialog(getFragmentManager());
                            }
                        }, BaseActivity.this);
                        getApp().addRequest(req);
                    }
                }, json);
            }
        }, json);
    }

    /**
     * One request switches every device; controlAllDevices(false) requests
     * /dev/switchHvacs?on=false. returnCode 0 and -72 both show the success toast, other codes the
     * failure toast, and an unparseable body is only logged.
     */
    protected void controlAllDevices(boolean value) {
        WebGetRequest req = new WebGetRequest(String.format("/dev/switchHvacs?on=%s", value), new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject rtnObj = new JSONObject(s);
                    int result = rtnObj.getInt("returnCode");
                    if (result == -72 || result == 0) {
                        Notifier.showToast(getString(R.string.operation_success), Toast.LENGTH_SHORT);
                    } else {
                        Notifier.showToast(getString(R.string.operation_failure), Toast.LENGTH_SHORT);
                    }

                } catch (JSONException ex) {
                    Logger.logErrorWithTrace("control device onoff: " + s, ex);
                }
            }
        }, this);
        getApp().addRequest(req);
    }

    /**
     * Registers through addErrorListener; onPause removes it again with removeErrorListener.
     */
    protected void registerErrorListener() {
        getApp().addErrorListener(this);
    }

    public void doBack(View view) {
        onBackPressed();
    }

    public void doClose(View view) {
        finish();
    }

    /**
     * allOff and allOn close the power dialog first, then send the switch request for all devices.
     */
    public void allOff(View view) {
        PowerAllOnOffDialog.removeExisting(getFragmentManager());
        controlAllDevices(false);
    }

    public void allOn(View view) {
        PowerAllOnOffDialog.removeExisting(getFragmentManager());
        controlAllDevices(true);
    }

    public void allPowerOnOff(View view) {
        PowerAllOnOffDialog.showDialog(getFragmentManager());
    }

    public void allWeeklyTimerOff(View view) {
        PowerAllOnOffDialog.removeExisting(getFragmentManager());
        startActivity(new Intent(this, WeeklyTimerOffActivity.class));
    }

    protected StarTouchApplication getApp() {
        return (StarTouchApplication) getApplication();
    }

    protected RequestQueue getRequestQueue() {
        return getApp().getRequestQueue();
    }

    protected boolean isLoggedIn() {
        return AppUtils.getPrefs().getBoolean("login_sucess", false);
    }

    protected void onLoginSuccess() {
        syncDeviceStatus();
    }

    /**
     * Asks to confirm the auto-off for the network change; the dismiss listener is the screen's.
     */
    protected void showLeaveWifiDialog(final String newSsid, final String oldSsid) {
        WifiLeaveConfirmDialog.showDialog(getFragmentManager(), new ConfirmListener() {
            @Override
            public void onConfirm() {
                onWifiChanged(newSsid, oldSsid == null ? "" : oldSsid);
            }
        }, getDismissListener());
    }

    /**
     * With no connection it only asks the user to enable one. Otherwise it calls
     * clearSessionCookie and requests /user/currentUserId; that request has its own error
     * listener, so a second failure never loops back here, and instead it sends the user to
     * FirstLoginActivity with CLEAR_TOP.
     */
    protected void handleVolleyError(VolleyError volleyError) {
        Logger.logErrorWithTrace(volleyError.getMessage(), volleyError.getCause());

        if (!AppUtils.isNetworkConnected()) {
            showMessageRes(R.string.please_enable_connection);
        } else {
            CookieStringRequest.clearSessionCookie();
            WebGetRequest req = new WebGetRequest("/user/currentUserId", new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    Logger.logInfo("retry to login succeed!");
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Logger.logErrorWithTrace("retry to login failed ! " + getLocalClassName(), volleyError);
                    // getClass() is the concrete screen class, so this is an exact match: the
                    // login and home screens never redirect, while their subclasses still would.
                    if (!BaseActivity.this.getClass().equals(FirstLoginActivity.class) && !BaseActivity.this.getClass().equals(HomePageActivity.class)) {
                        showMessageRes(R.string.please_enter_login_info);
                        Intent loginIntent = new Intent(BaseActivity.this, FirstLoginActivity.class);
                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(loginIntent);
                    }
                }
            });
            getApp().addRequest(req);
        }
    }

    public void openMenuActivity(View view) {
        startActivity(new Intent(this, MenuContentActivity.class));
    }

    protected void showBarcode(String text) {
        Notifier.showToast("We got barcode " + text, Toast.LENGTH_SHORT);
    }

    /**
     * Hours 6 to 15 use the noon drawable, 16 and 17 the afternoon one, and 18 through 5 the night
     * one; for example, 17:59 gives afternoon and 18:00 gives night. Screens without root_layout
     * are left alone.
     */
    protected void updateBackground() {
        final ViewGroup root = findView(R.id.root_layout, ViewGroup.class);
        if (root == null)
            return;

        Calendar now = GregorianCalendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int res;
        if (hour >= 6 && hour < 16) {
            res = R.drawable.background_noon;
        } else if (hour >= 16 && hour < 18) {
            res = R.drawable.background_afternoon;
        } else {
            res = R.drawable.background_night;
        }

        root.setBackgroundResource(res);
    }

    public void callMe(View v) {
        CallMeDialog.showDialog(getFragmentManager());
    }

    /**
     * The colour is chosen from the state before the flip: an inactive view becomes activated with
     * small_button_activate_color, and an active one goes back to gray.
     */
    public void changeActivateColor(View v) {
        if (!(v instanceof TextView)) {
            return;
        }
        TextView tv = (TextView) v;
        tv.setTextColor(getResources().getColor(tv.isActivated() ? R.color.gray : R.color.small_button_activate_color));
        tv.setActivated(!tv.isActivated());
    }

    /**
     * Hooks for subclasses; the base returns a new empty list.
     */
    protected ArrayList<DeviceInfo> getDeviceList() {
        return new ArrayList<>();
    }

    protected List<Preset> getGroupList() {
        return new ArrayList<>();
    }

    /**
     * Only screens with a notification_count view load the count. An existing loader 6 is
     * restarted so a fresh count is fetched, because initLoader would reuse the old loader and its
     * last result.
     */
    protected void initNotificationLoader() {
        TextView notificationView = findView(R.id.notification_count, TextView.class);
        if (notificationView == null) {
            return;
        }

        Loader<Integer> notificationNumLoader = getLoaderManager().getLoader(6);
        if (null != notificationNumLoader) {
            getLoaderManager().restartLoader(6, null, notificationLoaderCallbacks);
        } else {
            getLoaderManager().initLoader(6, null, notificationLoaderCallbacks);
        }
    }

    /**
     * Stores each device's status in the application's devices map keyed by MAC, replacing earlier
     * entries for the same MAC. A trimmed body of OK in any case means no devices; a JSON error
     * partway through keeps the entries stored so far and skips onDeviceStatusSynced.
     */
    protected void syncDeviceStatus() {
        WebGetRequest req = new WebGetRequest("/dev/allStatus", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.d("syncAllDeviceStatus", response);
                            if (response == null || response.trim().equalsIgnoreCase("OK")) {
                                Log.d("syncAllDeviceStatus", "no device in current account");
                                return;
                            }
                            JSONObject obj = new JSONObject(response);
                            int ret = obj.getInt("result");
                            if (ret != 0) {
                                return;
                            }
                            JSONArray devices = obj.getJSONArray("attachment");
                            Logger.logInfo("get all device status: " + obj);
                            for (int i = 0; i < devices.length(); i++) {
                                DeviceStatus dev = DeviceStatus.fromJson(devices.getJSONObject(i));
                                getApp().deviceStatusMap.put(dev.getMac(), dev);
                            }

                            onDeviceStatusSynced();
                        } catch (JSONException ex) {
                            Logger.logError(String.format("/dev/allStatus error: %s", ex));
                        }
                    }
                },
                this
        );
        getApp().addRequest(req);
    }

    public void goHomePage(View view) {
        Intent i = new Intent(this, HomePageActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * Hook that runs only after syncDeviceStatus has stored a complete list; it is empty in the
     * base.
     */
    protected void onDeviceStatusSynced() { }

    /**
     * Looks up a fragment by each back-stack entry's id and returns true at the first
     * DialogFragment; an empty back stack gives false.
     */
    protected boolean hasDialogFragment() {
        FragmentManager fm = getFragmentManager();
        int count = fm.getBackStackEntryCount();
        boolean ret = false;
        for (int i = 0; i < count; i++) {
            FragmentManager.BackStackEntry be = fm.getBackStackEntryAt(i);
            Fragment current = fm.findFragmentById(be.getId());
            if (current != null && current instanceof DialogFragment) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * The base returns null, so the auto-off dialogs get no dismiss callback unless a subclass
     * overrides this.
     */
    protected DialogInterface.OnDismissListener getDismissListener() {
        return null;
    }

    /**
     * From Jelly Bean on, hides navigation and status bars, without the immersive and layout flags
     * that hideSystemUi sets.
     */
    protected void applyImmersiveMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            View root = getWindow().getDecorView();
            root.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Does nothing when already on NotificationMgmtActivity; otherwise CLEAR_TOP brings back an
     * existing instance in the task instead of stacking another.
     */
    public void notification(View v) {
        if (getClass().equals(NotificationMgmtActivity.class)) {
            return;
        }
        Intent i = new Intent(this, NotificationMgmtActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * Request code 2 carries a scan result: QR codes go to showMessage, other formats go to
     * showBarcode, and a cancelled scan does nothing. Other codes go to the superclass.
     */
    public
    @Override
    void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                Bundle extras = intent.getExtras();
                // Handle successful scan
                String formatName = extras.getString("SCAN_RESULT_FORMAT");
                String contents = extras.getString("SCAN_RESULT");
                if (BarcodeFormat.QR_CODE.toString().equals(formatName)) {
                    showMessage(contents);
                } else {
                    showBarcode(contents);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Lets the screen show over the lock screen, dismiss the keyguard and turn the display on,
     * then hides the system bars.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );
        hideSystemUi();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * this must stay matched one for one with the registrations in onPostResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Logger.logInfo("onPause: " + getClass().getName());
        getApp().removeErrorListener(this);
        getApp().removeNetworkListener(this);
        unregisterReceiver(backgroundReceiver);
        unregisterReceiver(autoOffReceiver);
    }

    /**
     * Runs after onResume. The AUTO_OFF_NOTIFICATION extra is removed before it is handled, so the
     * same intent does not reopen the dialog on a later resume.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        Logger.logInfo("onPostResume: " + getClass().getName());
        registerErrorListener();
        getApp().addNetworkListener(this);
        registerReceiver(backgroundReceiver, new IntentFilter("com.pelromex.startouch.app.action.CHANGE_BACKGROUND"));
        registerReceiver(autoOffReceiver, new IntentFilter("AUTO_OFF_NOTIFICATION"));

        Intent current = getIntent();
        if (current.getBooleanExtra("AUTO_OFF_NOTIFICATION", false)) {
            Logger.logInfo("onPostResume: AutoOffReceiver:" + current.getBooleanExtra("AUTO_OFF_NOTIFICATION", false));
            current.removeExtra("AUTO_OFF_NOTIFICATION");
            handleAutoOffIntent(current);
        }
    }

    /**
     * Runs before onPostResume: it refreshes the badge and background, then calls tryReconnect on
     * the application.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initNotificationLoader();
        updateBackground();
        getApp().tryReconnect();
    }

    /**
     * Applies the hideSystemUi flags again each time the window regains focus, for example after a
     * dialog closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }
}
