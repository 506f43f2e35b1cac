/*
 * Drives the home screen through the HomePageTest helpers. Each test builds its own account and
 * units, sets their state with send or direct server calls, and only then opens the screen, so the
 * screen reads that state when its lists load or when a status is pushed. The tests then wait on
 * or assert what the views show. Tests that depend on the clock shift the default time zone with
 * setClock or setHour, and the base class restores that zone after each test.
 */
package com.pelromex.startouch.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DialogFragment;
import android.content.Intent;
import android.widget.TextView;

import com.pelromex.startouch.app.activity.HomePageActivity;

import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class HomeTest extends HomePageTest {

    @Test
    public void choosingUnitShowsItsStatus() {
        // Units are listed in the order they were created, after the extra entry at position 0, so
        // Living, Bedroom and Study sit at positions 1 to 3 and Bedroom is expected at 2.
        String user = newAccount();
        String living = newUnit(user, "Living");
        String bedroom = newUnit(user, "Bedroom");
        String study = newUnit(user, "Study");
        signIn(user);
        // Only Living and Study are switched on; Bedroom stays off, so it later shows the
        // power-off image.
        send("/dev/switchHvac/" + living + "?on=true");
        send("/dev/switchHvac/" + study + "?on=true");
        send("/group/device", "groupName", "Upstairs", "macs", living);
        openHome(user);
        assertEquals("Bedroom", spinner(R.id.spinner_air_cons).getItemAtPosition(2).toString());
        assertEquals("Upstairs", spinner(R.id.spinner_groups).getItemAtPosition(1).toString());
        choose(R.id.spinner_air_cons, 1);
        // Living is on, so the house reading shows 26° and the big button shows the set point 24°.
        waitFor("the status", () -> shown(R.id.temp_house).equals("26°") && shown(R.id.big_button_text).equals("24°"));
        assertTrue(lit(R.id.mode_cooling) && lit(R.id.fan_auto));
        // a unit with the very same status is painted in full too
        choose(R.id.spinner_air_cons, 3);
        waitFor("the status", () -> shown(R.id.temp_house).equals("26°"));
        assertTrue(lit(R.id.mode_cooling) && lit(R.id.fan_auto));
        choose(R.id.spinner_air_cons, 2);
        waitFor("the status", () -> shown(R.id.temp_house).equals("26°"));
        assertEquals(R.drawable.temp_power_off_bg, image(R.id.big_button));
        assertFalse(lit(R.id.mode_cooling));
        // The offline state is pushed by the server without a new choice, so the test polls the
        // big button until the offline image appears.
        server.setOffline(bedroom, true);
        waitFor("the pushed status", () -> image(R.id.big_button) == R.drawable.temp_device_offline);
    }

    @Test
    public void clockLitOnlyForUnitWithEnabledTimer() {
        String user = newAccount();
        String timed = newUnit(user, "Timed");
        String paused = newUnit(user, "Paused");
        signIn(user);
        // Both units get the same timer, and the timers differ only in the enabled flag, so the
        // clock's lit state can follow that flag alone.
        weeklyTimer(timed, true);
        weeklyTimer(paused, false);
        openHome(user);
        choose(R.id.spinner_air_cons, 1);
        waitFor("the clock lit", () -> lit(R.id.clock));
        choose(R.id.spinner_air_cons, 2);
        waitFor("the clock unlit", () -> !lit(R.id.clock));
    }

    private static void weeklyTimer(String mac, boolean enabled) {
        // Posts a timer for one unit with no group; the reply is not checked, and the call only
        // waits for it.
        send("/schedule/savetimer", "id", "0", "mac", mac, "groupId", "0", "startTime", "08:00", "endTime", "09:00",
                "days", "127", "enabled", String.valueOf(enabled), "mode", "17", "fan", "0", "targettemp", "24");
    }

    @Test
    public void powerAllSwitchesEveryUnit() {
        String user = newAccount();
        String a = newUnit(user, "Living");
        String b = newUnit(user, "Bedroom");
        signIn(user);
        home = open(HomePageActivity.class);
        // The screen is opened with open rather than openHome, so no list wait is needed before
        // using the all on/off dialog.
        powerAll("All on");
        waitFor("the message", () -> toast().equals(text(R.string.operation_success)));
        // Each unit reports 85 for onoff after all on and 170 after all off, as the waits below
        // check.
        assertTrue(status(a, "onoff") == 85 && status(b, "onoff") == 85);
        powerAll("All off");
        waitStatus(a, "onoff", 170);
        waitStatus(b, "onoff", 170);
    }

    @Test
    public void powerAllWithUnitOfflineStillDone() {
        String user = newAccount();
        String a = newUnit(user, "Living");
        // The offline unit is left out of the checks; only the success message and the online
        // unit's status are asserted.
        server.setOffline(newUnit(user, "Bedroom"), true);
        signIn(user);
        home = open(HomePageActivity.class);
        powerAll("All on");
        waitFor("the message", () -> toast().equals(text(R.string.operation_success)));
        assertEquals(85, status(a, "onoff"));
    }

    private void powerAll(String label) {
        // Presses the home button that opens the dialog, then finds the label inside the dialog's
        // own window.
        click(home, "All on/off");
        click(dialog(home, "PowerAllOnOffDialog"), label);
    }

    @Test
    public void firstOfMonthShowsSmarterUse() {
        String user = newAccount();
        String mac = newUnit(user, "Living");
        signIn(user);
        openHome(user);
        choose(R.id.spinner_air_cons, 1);
        // Switching the unit on and then off by hand gives the server one manual off to report.
        press("Power", mac, "onoff", 85);
        press("Power", mac, "onoff", 170);
        // On day 2 the notice must stay hidden. Choosing position 0 and then the unit again makes
        // the screen load the unit again, and choose pauses long enough that the second choice is
        // not ignored.
        setClock(2, 10);
        choose(R.id.spinner_air_cons, 0);
        choose(R.id.spinner_air_cons, 1);
        idle(500);
        assertNull(dialog(home, "SmarterUseDialog"));
        setClock(1, 10);
        choose(R.id.spinner_air_cons, 0);
        choose(R.id.spinner_air_cons, 1);
        waitFor("the notice", () -> dialog(home, "SmarterUseDialog") != null);
        DialogFragment notice = dialog(home, "SmarterUseDialog");
        // The text names the month before the current one: when Calendar.MONTH is 2 the index is
        // (2 + 11) % 12 = 1, and when it is 0 the index wraps to 11.
        String month = home.getResources().getStringArray(R.array.months)[(Calendar.getInstance().get(Calendar.MONTH) + 11) % 12];
        assertEquals("In " + month + ", Living was switched off by hand 1 times. Timers can switch it off for you.",
                ((TextView) view(notice, R.id.text)).getText().toString());
        view(notice, R.id.close_btn).performClick();
        // Closing the notice must reach the server, which then marks the unit's off record as
        // confirmed.
        waitFor("the confirmation", () -> server.unitInfo(mac).getAsJsonObject("offRecord").get("confirmed").getAsBoolean());
    }

    @Test
    public void alarmChangesBackground() {
        // At 15:30 in the shifted zone, the screen opens with the noon background and schedules
        // its next changes.
        setHour(15);
        home = open(HomePageActivity.class);
        assertEquals(R.drawable.background_noon, background());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) home.getSystemService(AlarmManager.class));
        Map<Integer, ScheduledAlarm> byTime = new TreeMap<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(alarm.getTriggerAtMs());
            // Keys each alarm by hour times 100 plus minute in the shifted default zone, so an
            // alarm at 16:00 becomes 1600. A second alarm at the same minute would replace the
            // first.
            byTime.put(c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE), alarm);
        }
        assertEquals(Set.of(600, 1600, 1800), byTime.keySet());
        setHour(16);
        // The clock moves into hour 16 before the 16:00 alarm fires, so the hour read when it
        // fires falls in the afternoon range.
        alarms.fireAlarm(byTime.get(1600));
        idle(100);
        assertEquals(R.drawable.background_afternoon, background());
    }

    @Test
    public void backgroundFollowsHour() {
        home = open(HomePageActivity.class);
        // Each pair gives an hour and the background expected at half past it: night up to 5, noon
        // from 6 through 15, afternoon at 16 and 17, and night again from 18.
        int[][] hours = {{5, R.drawable.background_night}, {6, R.drawable.background_noon}, {15, R.drawable.background_noon},
                {16, R.drawable.background_afternoon}, {17, R.drawable.background_afternoon}, {18, R.drawable.background_night}};
        for (int[] hour : hours) {
            setHour(hour[0]);
            // Sends the change-background broadcast directly, so every hour in the table can be
            // checked on one open screen.
            home.sendBroadcast(new Intent("com.pelromex.startouch.app.action.CHANGE_BACKGROUND"));
            idle(20);
            assertEquals("at " + hour[0], hour[1], background());
        }
    }

    private int background() {
        // Returns the drawable resource that the root layout's background was made from, as
        // Robolectric records it.
        return shadowOf(home.findViewById(R.id.root_layout).getBackground()).getCreatedFromResId();
    }
}
