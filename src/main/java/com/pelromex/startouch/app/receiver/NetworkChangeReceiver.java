/*
 * Reacts to connectivity changes while the user is logged in. It reads the current network
 * identifier, stores it if it differs from the stored one, and posts the old and new values to the
 * server. The server answers with device records giving a delay in minutes (code), the device's
 * network (remark) and a name. Devices on the network just left are grouped into one-shot alarms
 * that fire AutoOffReceiver after their delay. Devices on the network just joined have their
 * matching alarms cancelled, matched by a request code hashed from the same key.
 */
package com.pelromex.startouch.app.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelromex.startouch.app.StarTouchApplication;
import com.pelromex.startouch.app.device.DeviceRecord;
import com.pelromex.startouch.app.network.FormPostRequest;
import com.pelromex.startouch.app.h.AppUtils;
import com.pelromex.startouch.app.h.Logger;
import com.pelromex.startouch.app.h.ParamBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent broadcast) {
        String action = broadcast.getAction();
        Logger.logInfo("wifi change receiver: aciton= " + action);
        // Precondition: the stored login flag; without it the broadcast is only logged.
        if (!AppUtils.getPrefs().getBoolean("login_sucess", false)) {
            Logger.logInfo("User not logon success! So omit the enable once timer schedule record!");
            return;
        }
        // Only connectivity broadcasts go further; other actions end here.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
            // A network that is not connected still goes on to the comparison below, unless the
            // broadcast's EXTRA_NO_CONNECTIVITY is true.
            if (activeInfo != null && activeInfo.getState() == NetworkInfo.State.CONNECTED) {
                Logger.logInfo("Network connected");
            } else if (broadcast.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                Logger.logInfo("Network disconnected, so omit");
                return;
            }

            String ssid = AppUtils.getWifiBssid();
            // An empty identifier is recorded as "MOBILE_DATA", so moving between Wi-Fi and mobile
            // data also counts as a change.
            if (TextUtils.isEmpty(ssid))
                ssid = "MOBILE_DATA";
            Logger.logInfo("Network connected, ssid=" + ssid);
            Intent intent = new Intent("aircon.netstate.changed");
            intent.putExtra("newssid", ssid);
            intent.putExtra("oldssid", AppUtils.getCurrentSsid());
            final String oldNetwork = AppUtils.getCurrentSsid();

            // Repeated broadcasts for the same network end here without a request; a stored value
            // of null never matches, so the first broadcast always continues.
            if (ssid.equals(oldNetwork)) {
                Logger.logInfo("ingore same ssid switch. " + ssid);
                return;
            }
            // The new value is stored before the request is sent and whatever its outcome, so the
            // next broadcast for this network returns at the check above.
            AppUtils.setCurrentSsid(ssid);
            Logger.logInfo("wifi changed from " + oldNetwork + " to " + ssid);
            final String newNetwork = ssid;
            // Posts form fields newssid and oldssid; the reply arrives later on Volley's callback,
            // after onReceive has returned.
            FormPostRequest request =
                    new FormPostRequest("/wifichanged/deviceautoffsettings", new ParamBuilder<String, String>().put("newssid", ssid).put("oldssid", oldNetwork).getParams(),
                            new Response.Listener<String>() {

                                @Override
                                public void onResponse(String response) {
                                    try {
                                        Logger.logInfo("onResponse/wifichanged/deviceautoffsettings " + response);
                                        JSONObject json = new JSONObject(response);
                                        // Only result 0 is processed; any other result is logged
                                        // above and nothing is scheduled or cancelled.
                                        if (json.getInt("result") == 0) {
                                            Logger.logInfo("wifi changed call, succeed: " + json.getJSONArray("attachment").toString());
                                            List<DeviceRecord> records =
                                                    new Gson().fromJson(json.getJSONArray("attachment").toString(), new TypeToken<List<DeviceRecord>>() {}.getType());
                                            // Taken from the application instance, not from the
                                            // receiver's context, because this callback runs after
                                            // onReceive has returned.
                                            AlarmManager alarmManager = (AlarmManager) StarTouchApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
                                            // Each key is "<code>-<remark>": the delay in minutes
                                            // and the device's network. For example, code 30 for
                                            // "Home" gives "30-Home" both on leaving Home and on
                                            // coming back, so the return cancels the alarm set on
                                            // leaving; devices with the same delay share one alarm.
                                            Map<String, List<String>> alarmsToSet = new HashMap<String, List<String>>(); // key is delay-oldssid
                                            Map<String, List<String>> alarmsToCancel = new HashMap<String, List<String>>(); // key is delay-oldssid
                                            // Used only to format log lines.
                                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                                            for (int i = 0; i < records.size(); i++) {
                                                DeviceRecord record = records.get(i);
                                                List<String> macList;
                                                String key = record.getCode() + "-" + record.getRemark();
                                                String logLine;
                                                // For example, when leaving "Home" for "Office", a
                                                // record with remark "Home" sets an alarm, one with
                                                // remark "Office" cancels one, and any other remark
                                                // is only logged.
                                                if (oldNetwork.equals(record.getRemark()) && !newNetwork.equals(record.getRemark())) {
                                                    macList = alarmsToSet.get(key);
                                                    if (macList == null)
                                                        macList = new ArrayList<String>();
                                                    macList.add(record.getName());
                                                    alarmsToSet.put(key, macList);
                                                    Calendar calendar = Calendar.getInstance();
                                                    calendar.setTimeInMillis(System.currentTimeMillis());
                                                    // This time is only logged; the alarm itself is
                                                    // computed from the key prefix below.
                                                    calendar.add(Calendar.MINUTE, record.getCode().byteValue());
                                                    logLine = "set alarm macs: " + record.getName() + " oldssid: " + record.getRemark() + " time: " + simpleDateFormat.format(calendar.getTime());
                                                } else if (newNetwork.equals(record.getRemark())) {
                                                    macList = alarmsToCancel.get(key);
                                                    if (macList == null)
                                                        macList = new ArrayList<String>();
                                                    macList.add(record.getName());
                                                    alarmsToCancel.put(key, macList);
                                                    logLine = "cancel alarm mac: " + record.getName() + " oldssid: " + record.getRemark() + " delay: " + record.getCode();
                                                } else {
                                                    logLine =
                                                            "ignore alarm mac: " + record.getName() + " oldssid: " + record.getRemark() + " delay: " + record.getCode();
                                                }
                                                Logger.logInfo(logLine);
                                            }
                                            // One alarm per key: the "mac" extra holds the grouped
                                            // names as a JSON array, for example ["A","B"] for two
                                            // devices sharing "30-Home".
                                            Iterator<Map.Entry<String, List<String>>> setIterator = alarmsToSet.entrySet().iterator();
                                            while (setIterator.hasNext()) {
                                                Map.Entry<String, List<String>> entry = setIterator.next();
                                                String key = entry.getKey();
                                                String[] keys = key.split("-");
                                                String macs = new Gson().toJson(entry.getValue());
                                                Intent notifyIntent = new Intent(context, AutoOffReceiver.class);
                                                notifyIntent.putExtra("mac", macs);
                                                notifyIntent.putExtra("autooff", true);
                                                // The request code comes from key.hashCode(), so
                                                // setting the same key again replaces the earlier
                                                // alarm and, through FLAG_UPDATE_CURRENT, its
                                                // extras, instead of adding a second alarm.
                                                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, key.hashCode(), notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                                // The delay comes from the key prefix; "30-Home"
                                                // gives an alarm 30 minutes after now.
                                                int delay = Integer.parseInt(keys[0]);
                                                Calendar calendar = Calendar.getInstance();
                                                calendar.setTimeInMillis(System.currentTimeMillis());
                                                calendar.add(Calendar.MINUTE, delay);
                                                // RTC_WAKEUP fires the alarm even if the device is
                                                // asleep at that wall-clock time.
                                                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                                                Logger.logInfo("set alarm macs: " + macs + " oldssid: " + keys[1] + " time: " + simpleDateFormat.format(calendar.getTime()));
                                            }
                                            Iterator<Map.Entry<String, List<String>>> cancelIterator = alarmsToCancel.entrySet().iterator();
                                            while (cancelIterator.hasNext()) {
                                                Map.Entry<String, List<String>> entry = cancelIterator.next();
                                                String key = entry.getKey();
                                                String[] keys = key.split("-");
                                                int delay = Integer.parseInt(keys[0]);
                                                String macs = new Gson().toJson(entry.getValue());
                                                Intent notifyIntent = new Intent(context, AutoOffReceiver.class);
                                                notifyIntent.putExtra("mac", macs);
                                                notifyIntent.putExtra("autooff", true);
                                                // PendingIntent equality ignores extras, so this
                                                // intent, which has the same receiver class and
                                                // request code, matches the one set on leaving and
                                                // lets cancel() remove it.
                                                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, key.hashCode(), notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                                alarmManager.cancel(pendingIntent);
                                                // Also cancels the PendingIntent itself, so it can
                                                // no longer be sent even if held elsewhere.
                                                pendingIntent.cancel();
                                                Logger.logInfo("cancel alarm mac: " + macs + " oldssid: " + keys[1] + " delay: " + delay);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        // A malformed reply, or one missing a field such as
                                        // "result" or "attachment", is logged together with the
                                        // raw response; alarms already set before the failure stay
                                        // set.
                                        Logger.logErrorWithTrace("wifichanged: error! " + response, e);
                                    }

                                }
                            }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                }

                            });
            // Queued on the application's shared request queue; nothing after this line runs in
            // onReceive.
            StarTouchApplication.getInstance().addRequest(request);
        }
    }
}
