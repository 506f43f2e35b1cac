/*
 * Robolectric tests of what happens when the phone leaves or rejoins the Wi-Fi that a unit was
 * saved on. The helpers set connectivity and Wi-Fi state through Robolectric shadows, send the
 * connectivity broadcast and idle, and save a unit through its edit screen so the server records
 * the current Wi-Fi with it. alarms() keeps only the alarms aimed at AutoOffReceiver. The tests
 * follow the chain from broadcast to alarm, then to notification or LeaveWifiActivity's dialog,
 * and finally to switching units off. They also check that returning to the home network cancels
 * the alarm.
 */
package com.pelromex.startouch.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import com.pelromex.startouch.app.activity.AirConEditActivity;
import com.pelromex.startouch.app.activity.HomePageActivity;
import com.pelromex.startouch.app.activity.LeaveWifiActivity;
import com.pelromex.startouch.app.device.DeviceInfo;
import com.pelromex.startouch.app.receiver.AutoOffReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWifiInfo;

public class WifiChangeTest extends AppTest {
    /**
     * The BSSID reported for the home Wi-Fi; a save on this network stores it as the unit's
     * "remark".
     */
    private static final String HOME = "0a:1b:2c:3d:4e:5f";

    @Test
    public void leavingTheUnitsWifiSetsAnAlarmWhoseNotificationSwitchesThemOff() {
        String user = newAccount();
        String mac = newUnit(user, "Lounge");
        joinWifi(HOME);
        signIn(user);
        // the receiver records the home network as the current one
        networkChanged(false);
        // The remark is the BSSID, not the quoted SSID set in joinWifi.
        saveOnThisWifi(mac, "Lounge");
        assertEquals(HOME, server.unitInfo(mac).get("remark").getAsString());
        HomePageActivity home = open(HomePageActivity.class);
        home.allOn(null);
        waitFor("the unit on", () -> server.unitStatus(mac).get("onoff").getAsInt() == 85);

        useMobileData();
        // Taken before the broadcast, so the alarm's delay is measured from the moment the phone
        // left.
        long left = System.currentTimeMillis();
        networkChanged(false);
        waitFor("the alarm", () -> alarms().size() == 1);
        // Integer division by 60000 ms: the alarm must be due 60 whole minutes after leaving, so
        // any trigger from 60 up to just under 61 minutes passes.
        assertEquals(60, (alarms().get(0).getTriggerAtMs() - left) / 60000);
        // Firing the alarm must post notification 1; its saved content intent opens the home page,
        // whose confirm dialog must switch the unit off.
        shadowOf(alarmManager()).fireAlarm(alarms().get(0));
        idle(100);
        Notification alert = notificationManager().getNotification(1);
        assertEquals(text(R.string.auto_off_notification_title), shadowOf(alert).getContentTitle());
        HomePageActivity opened = open(HomePageActivity.class, shadowOf(alert.contentIntent).getSavedIntent());
        view(dialog(opened, "WifiLeaveConfirmDialog"), R.id.submit_btn).performClick();
        waitFor("the unit off", () -> server.unitStatus(mac).get("onoff").getAsInt() == 170);
    }

    @Test
    public void receiverSkipsLostConnectionAndCancelsTheAlarmOnReturn() {
        String user = newAccount();
        String mac = newUnit(user, "Study");
        joinWifi(HOME);
        signIn(user);
        networkChanged(false);
        saveOnThisWifi(mac, "Study");

        useMobileData();
        // No active network together with EXTRA_NO_CONNECTIVITY set to true is a lost connection,
        // which must set no alarm even after a second of idling.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        networkChanged(true);
        idle(1000);
        assertTrue(alarms().isEmpty());

        useMobileData();
        networkChanged(false);
        waitFor("the alarm", () -> alarms().size() == 1);
        // Rejoining the same BSSID must cancel the pending alarm.
        joinWifi(HOME);
        networkChanged(false);
        waitFor("the alarm to be cancelled", () -> alarms().isEmpty());
    }

    @Test
    public void netstateChangeAsksThroughLeaveWifiOrTheOpenScreen() {
        String user = newAccount();
        String mac = newUnit(user, "Porch");
        joinWifi(HOME);
        signIn(user);
        saveOnThisWifi(mac, "Porch");
        // A custom broadcast naming the new and old network; it must post notification 2, whose
        // tap opens LeaveWifiActivity.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("aircon.netstate.changed")
                .putExtra("newssid", "MOBILE_DATA").putExtra("oldssid", HOME));
        idle(100);
        Intent tap = shadowOf(notificationManager().getNotification(2).contentIntent).getSavedIntent();
        assertEquals(LeaveWifiActivity.class.getName(), tap.getComponent().getClassName());

        // Cancelling finishes the screen without scheduling anything; confirming from a second
        // copy of the same intent schedules one alarm, whose "mac" extra is a JSON array holding
        // the unit's mac.
        LeaveWifiActivity cancelled = open(LeaveWifiActivity.class, tap);
        view(dialog(cancelled, "WifiLeaveConfirmDialog"), R.id.cancel_btn).performClick();
        idle(1000);
        assertTrue(cancelled.isFinishing());
        assertTrue(alarms().isEmpty());
        LeaveWifiActivity confirmed = open(LeaveWifiActivity.class, tap);
        view(dialog(confirmed, "WifiLeaveConfirmDialog"), R.id.submit_btn).performClick();
        waitFor("the alarm", () -> alarms().size() == 1);
        assertTrue(confirmed.isFinishing());
        assertEquals("[\"" + mac + "\"]", shadowOf(alarms().get(0).operation).getSavedIntent().getStringExtra("mac"));

        // With the home page open, the broadcast back to HOME must cancel the alarm.
        open(HomePageActivity.class);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("aircon.netstate.changed")
                .putExtra("newssid", HOME).putExtra("oldssid", "MOBILE_DATA"));
        waitFor("the alarm to be cancelled", () -> alarms().isEmpty());
    }

    /** Saves the unit through its edit screen, which records the phone's Wi-Fi with it. */
    private static void saveOnThisWifi(String mac, String name) {
        DeviceInfo unit = DeviceInfo.create("", mac, "").setName(name);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AirConEditActivity.class)
                .putParcelableArrayListExtra("devices", new ArrayList<>(Collections.singletonList(unit)));
        // Built through a controller so the screen can be paused and stopped after saving.
        ActivityController<AirConEditActivity> edit = Robolectric.buildActivity(AirConEditActivity.class, intent).setup();
        ((EditText) edit.get().findViewById(R.id.serial_number)).setText("SN-1");
        click(edit.get(), "Save");
        waitFor("the save", () -> edit.get().isFinishing());
        edit.pause().stop();
    }

    private static void joinWifi(String bssid) {
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, true);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Wi-Fi is set as connected both for its network type and as the active network.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"Home\"");
        shadowOf(info).setBSSID(bssid);
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private static void useMobileData() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is marked disconnected and mobile becomes active; the WifiManager connection info
        // is left unchanged.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, true));
    }

    private static NetworkInfo network(int type, boolean connected) {
        // The fourth argument marks the network as available; connected decides both the detailed
        // state and the connected flag.
        return ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, type, 0, true, connected);
    }

    private static void networkChanged(boolean lost) {
        // EXTRA_NO_CONNECTIVITY carries lost; the 100 ms idle lets receivers run before the caller
        // checks.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, lost));
        idle(100);
    }

    private static AlarmManager alarmManager() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    /** The scheduled auto-off alarms (the home page also schedules background changes). */
    private static List<ScheduledAlarm> alarms() {
        // Keeps an alarm only when the saved intent of its PendingIntent targets AutoOffReceiver
        // by class name.
        return shadowOf(alarmManager()).getScheduledAlarms().stream().filter(a -> AutoOffReceiver.class.getName()
                .equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())).collect(Collectors.toList());
    }

    private static ShadowNotificationManager notificationManager() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
