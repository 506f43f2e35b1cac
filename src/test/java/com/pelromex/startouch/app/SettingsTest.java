/*
 * Exercises the settings screen, opened from the home page for one unit or one group. The settings
 * helper selects the named entry, presses Settings and opens the screen from the started intent.
 * The tests then press panels and buttons by their labels and check what the server stores for the
 * unit: the set point range, the automatic-off minutes, the filter work time and the weekly
 * timers. timersOnServer opens the screen again so that timer checks read a freshly loaded list.
 * The request helper sends a raw GET or form POST and waits for any answer.
 */
package com.pelromex.startouch.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelromex.startouch.app.activity.HomePageActivity;
import com.pelromex.startouch.app.activity.HomePageSettingActivity;
import com.pelromex.startouch.app.device.Schedule;
import com.pelromex.startouch.app.network.FormPostRequest;
import com.pelromex.startouch.app.network.WebGetRequest;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTest {

    /** Picks the unit or group on the home page and presses its settings button. */
    private static HomePageSettingActivity settings(int spinner, String name) {
        HomePageActivity home = open(HomePageActivity.class);
        Spinner list = home.findViewById(spinner);
        // Waits until at least one entry besides position 0 is loaded; the matching loop below
        // then skips position 0.
        waitFor("the list", () -> list.getCount() > 1);
        for (int i = 1; i < list.getCount(); i++) {
            if (name.equals(String.valueOf(list.getItemAtPosition(i)))) {
                // If several entries share the name, the last one stays selected; if none matches,
                // the selection is left as it was.
                list.setSelection(i);
            }
        }
        // The 300 ms pause lets the selection settle before Settings is pressed, as choose does
        // for the home page tests.
        idle(300);
        click(home, "Settings");
        HomePageSettingActivity screen = open(HomePageSettingActivity.class, nextScreen());
        idle(1000);
        return screen;
    }

    /** The same settings screen opened again, showing the server's weekly timers. */
    private static ListView timersOnServer(HomePageSettingActivity screen, int count) {
        // A new instance built from the first screen's intent loads the timers again, so only
        // timers the server holds appear.
        HomePageSettingActivity again = open(HomePageSettingActivity.class, screen.getIntent());
        idle(1000);
        click(again, "Weekly timers");
        ListView list = again.findViewById(R.id.list_view);
        // Waits for the exact count, so one timer too many or too few makes this wait time out.
        waitFor("the timers", () -> list.getCount() == count);
        idle(100);
        return list;
    }

    private static void request(String path, Map<String, String> form) {
        boolean[] done = {false};
        // A null form sends a GET and any other form a form POST. Success and error both set the
        // flag, so the call only waits and never reports a failure.
        StarTouchApplication.getInstance().addRequest(form == null
                ? new WebGetRequest(path, r -> done[0] = true, e -> done[0] = true)
                : new FormPostRequest(path, form, r -> done[0] = true, e -> done[0] = true));
        waitFor(path, () -> done[0]);
    }

    private static void tap(View row, int... ids) {
        for (int id : ids) {
            row.findViewById(id).performClick();
        }
    }

    private static int onceOff(String mac) {
        JsonObject info = server.unitInfo(mac);
        // A missing onceOff field counts as 0, which is the same value the tests use for automatic
        // off disabled.
        return info.has("onceOff") ? info.get("onceOff").getAsInt() : 0;
    }

    private static String unitWithSettings(String name) {
        String user = newAccount();
        String mac = newUnit(user, name);
        signIn(user);
        return mac;
    }

    @Test
    public void setPointRangeSaved() {
        String mac = unitWithSettings("Hall");
        HomePageSettingActivity screen = settings(R.id.spinner_air_cons, "Hall");
        click(screen, "Temperature range");
        // Two steps down on the maximum and one step up on the minimum give the 30 and 17 that are
        // checked after saving.
        click(screen, "Maximum");
        click(screen, "-");
        click(screen, "-");
        click(screen, "Minimum");
        click(screen, "+");
        click(screen, "Save");
        waitFor("the panel to close", () -> screen.findViewById(R.id.panel_4).getVisibility() == View.GONE);
        assertEquals(30, server.unitInfo(mac).get("maxPoint").getAsInt());
        assertEquals(17, server.unitInfo(mac).get("minPoint").getAsInt());
    }

    @Test
    public void setPointMinimumNeverAboveMaximum() {
        String mac = unitWithSettings("Hall");
        HomePageSettingActivity screen = settings(R.id.spinner_air_cons, "Hall");
        click(screen, "Temperature range");
        // The first + acts before Maximum is picked. Twenty presses of - then drive the maximum to
        // its floor, and the + on the minimum must not lift it above that maximum, so both end at
        // 16.
        click(screen, "+");
        click(screen, "Maximum");
        for (int i = 0; i < 20; i++) {
            click(screen, "-");
        }
        click(screen, "Minimum");
        click(screen, "+");
        click(screen, "Save");
        waitFor("the range", () -> server.unitInfo(mac).get("maxPoint").getAsInt() == 16);
        assertEquals(16, server.unitInfo(mac).get("minPoint").getAsInt());
    }

    @Test
    public void automaticOffSetAndDisabled() {
        String mac = unitWithSettings("Hall");
        HomePageSettingActivity screen = settings(R.id.spinner_air_cons, "Hall");
        click(screen, "Automatic off");
        idle(1000);
        click(screen, "Automatic off");
        screen.findViewById(R.id.minutes_30).performClick();
        click(screen, "Save");
        waitFor("the panel to close", () -> screen.findViewById(R.id.panel_2).getVisibility() == View.GONE);
        assertEquals(30, onceOff(mac));
        click(screen, "Automatic off");
        // The reopened panel reads back the saved 30 minutes and labels the toggle with the enable
        // string.
        waitFor("the saved minutes", () -> screen.findViewById(R.id.minutes_30).isActivated());
        assertEquals(text(R.string.enable), ((TextView) screen.findViewById(R.id.toggle_btn_txt)).getText().toString());
        click(screen, "Automatic off");
        screen.findViewById(R.id.minutes_15).performClick();
        // After this further press of the label, a minute choice no longer becomes active, and
        // saving clears automatic off on the server.
        assertFalse(screen.findViewById(R.id.minutes_15).isActivated());
        click(screen, "Save");
        waitFor("automatic off disabled", () -> onceOff(mac) == 0);
    }

    @Test
    public void automaticOffOfGroupSetsItsUnits() {
        String user = newAccount();
        String a = newUnit(user, "Left");
        String b = newUnit(user, "Right");
        signIn(user);
        // The group's macs are joined with a vertical bar, and saving the group's automatic off
        // sets the same minutes on both units.
        request("/group/device", Map.of("groupName", "Upstairs", "macs", a + "|" + b));
        HomePageSettingActivity screen = settings(R.id.spinner_groups, "Upstairs");
        click(screen, "Automatic off");
        click(screen, "Automatic off");
        screen.findViewById(R.id.minutes_45).performClick();
        click(screen, "Save");
        waitFor("automatic off", () -> onceOff(a) == 45);
        assertEquals(45, onceOff(b));
    }

    @Test
    public void counterResetZeroesUnit() {
        String mac = unitWithSettings("Hall");
        // After filterDue the unit holds 250 * 3600 work seconds, the value that the cancel branch
        // below expects to stay unchanged.
        server.filterDue(mac);
        HomePageSettingActivity screen = settings(R.id.spinner_air_cons, "Hall");
        click(screen, "Reset filter counter");
        view(dialog(screen, "CleanFilterDialog"), R.id.big_button_1).performClick();
        waitFor("the reset", () -> server.unitInfo(mac).get("workSeconds").getAsLong() == 0);
    }

    @Test
    public void counterResetCancelledOrRefused() {
        String mac = unitWithSettings("Hall");
        server.filterDue(mac);
        HomePageSettingActivity screen = settings(R.id.spinner_air_cons, "Hall");
        click(screen, "Reset filter counter");
        // The second dialog button cancels, so the counter is left untouched.
        view(dialog(screen, "CleanFilterDialog"), R.id.big_button_2).performClick();
        idle(500);
        assertEquals(250 * 3600, server.unitInfo(mac).get("workSeconds").getAsLong());
        // Removing the unit from the account makes the next reset fail on the server, and the
        // screen reports this with the failure message.
        request("/dev/removeDevice/" + mac, null);
        click(screen, "Reset filter counter");
        view(dialog(screen, "CleanFilterDialog"), R.id.big_button_1).performClick();
        waitFor("the failure", () -> toast().equals(text(R.string.operation_failure)));
    }

    @Test
    public void weeklyTimerAddedToggledDeleted() {
        unitWithSettings("Hall");
        HomePageSettingActivity screen = settings(R.id.spinner_air_cons, "Hall");
        click(screen, "Weekly timers");
        click(screen, "Add timer");
        idle(100);
        // The new timer is the list's first child, and the taps go to views inside that row.
        View row = ((ListView) screen.findViewById(R.id.list_view)).getChildAt(0);
        // the wheels are left as they open
        // every day, then Mon and Wed, which clear every day
        tap(row, R.id.day0, R.id.day2, R.id.day4, R.id.mode_heating, R.id.fan_large, R.id.plus);
        click(screen, "Save");
        waitFor("the save", () -> toast().equals(text(R.string.operation_success)));
        ListView added = screen.findViewById(R.id.list_view);
        // Toggling the saved row's check box changes the timer's enabled state, which the server
        // copy later confirms as true.
        added.getChildAt(0).findViewById(R.id.check_box).performClick();
        waitFor("the toggle", () -> added.getChildAt(0).findViewById(R.id.check_box).isActivated());

        ListView list = timersOnServer(screen, 1);
        Schedule saved = (Schedule) list.getItemAtPosition(0);
        assertEquals("05:00-06:00", saved.getStartTime() + "-" + saved.getEndTime());
        // The days form a bit mask, and the expected mask holds exactly two bits.
        assertEquals(0x02 | 0x08, saved.getDays());
        assertEquals(0x22, saved.getMode());
        assertEquals(3, saved.getFan());
        assertEquals(17, saved.getTargetTemp());
        assertTrue(saved.isEnabled());

        // Opens the row's context menu and takes its first item, which removes the timer both from
        // the screen and from the server.
        list.showContextMenuForChild(list.getChildAt(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        waitFor("the delete", () -> list.getCount() == 0);
        timersOnServer(screen, 0);
    }

    @Test
    public void weeklyTimerNeedsDayFanAndMode() {
        unitWithSettings("Hall");
        HomePageSettingActivity screen = settings(R.id.spinner_air_cons, "Hall");
        click(screen, "Weekly timers");
        click(screen, "Add timer");
        // Pressing Add timer a second time does not add another unsaved row.
        click(screen, "Add timer");
        idle(100);
        ListView list = screen.findViewById(R.id.list_view);
        assertEquals(1, list.getCount());
        click(screen, "Save");
        // Save checks in a fixed order, day first, then fan, then mode, and shows one message for
        // the first missing choice.
        assertEquals(text(R.string.please_select_at_least_oneday), toast());
        tap(list.getChildAt(0), R.id.day3);
        click(screen, "Save");
        assertEquals(text(R.string.please_set_fan), toast());
        tap(list.getChildAt(0), R.id.fan_large);
        click(screen, "Save");
        assertEquals(text(R.string.please_set_mode), toast());
        // Waits so that any request a save might have sent is answered before checking that the
        // server holds no timer.
        idle(500);
        timersOnServer(screen, 0);
    }
}
