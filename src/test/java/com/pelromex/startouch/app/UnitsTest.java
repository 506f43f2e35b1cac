/*
 * Robolectric tests of the unit-management screens: reordering units by dragging, editing and
 * saving a unit, deleting it after a confirmation dialog, and that dialog across a rotation. They
 * also cover the raw DeviceConfigTask exchange with a unit and the refusals for another account's
 * unit, an incomplete form and a save the server rejects. unitScreen() signs in and reaches the
 * sortable list through the first menu entry, units() waits for rows, and names() reads the shown
 * names in row order. editScreen() opens the edit screen with a one-element "devices" list as its
 * extra. Each result is checked on screen and against the test server's stored order and unit
 * info.
 */
package com.pelromex.startouch.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelromex.startouch.app.activity.AirConEditActivity;
import com.pelromex.startouch.app.activity.AirConMgmtSortableActivity;
import com.pelromex.startouch.app.activity.MenuContentActivity;
import com.pelromex.startouch.app.device.DeviceInfo;
import com.pelromex.startouch.app.g.StatusCallback;
import com.pelromex.startouch.app.network.DeviceConfigTask;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class UnitsTest extends AppTest {

    @Test
    public void dragSavesNewOrder() {
        String user = newAccount();
        String living = newUnit(user, "Living");
        String bedroom = newUnit(user, "Bedroom");
        ListView list = units(unitScreen(user));
        assertEquals(List.of("Living", "Bedroom"), names(list));
        // A long press on row 0 starts the drag: the idle exceeds the tap timeout plus the
        // long-press timeout by 100 ms, and then the finger moves to row 1 and lifts there.
        touch(list, MotionEvent.ACTION_DOWN, 0);
        idle(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
        touch(list, MotionEvent.ACTION_MOVE, 1);
        touch(list, MotionEvent.ACTION_UP, 1);
        // The server's order is compared by mac and the screen's by name; both must put Bedroom
        // first.
        waitFor("the new order", () -> server.units(user).equals(List.of(bedroom, living)));
        idle(100);
        assertEquals(List.of("Bedroom", "Living"), names(list));
    }

    @Test
    public void editedUnitIsSaved() {
        String user = newAccount();
        String mac = newUnit(user, "Living");
        AirConMgmtSortableActivity screen = unitScreen(user);
        ListView list = units(screen);
        // Clicking the first row starts the edit screen; its intent is kept so the result can be
        // handed back to the list screen below.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent next = nextScreen();
        AirConEditActivity edit = open(AirConEditActivity.class, next);
        assertEquals(mac, ((EditText) edit.findViewById(R.id.mac)).getText().toString());
        fill(edit, "SN-1", "Kitchen");
        ((Spinner) edit.findViewById(R.id.spinner)).setSelection(2);
        click(edit, "Save");
        waitFor("the screen to close", edit::isFinishing);
        JsonObject info = server.unitInfo(mac);
        assertEquals("Kitchen", info.get("name").getAsString());
        assertEquals("SN-1", info.get("seriesNumber").getAsString());
        assertEquals("Model C", info.get("model").getAsString());
        // Delivers the edit screen's result code to the list screen through its shadow; the list
        // must then show the new name.
        shadowOf(screen).receiveResult(next, shadowOf(edit).getResultCode(), null);
        waitFor("the new name", () -> names(list).equals(List.of("Kitchen")));
    }

    @Test
    public void deletedUnitIsReleasedAndReset() {
        String user = newAccount();
        String mac = newUnit(user, "Living");
        AirConMgmtSortableActivity screen = unitScreen(user);
        ListView list = units(screen);
        list.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        // Reset before confirming, so the toast count below covers only toasts from this delete.
        ShadowToast.reset();
        view(dialog(screen, "DeleteDeviceConfirmDialog"), R.id.submit_btn).performClick();
        waitFor("the row to go", () -> list.getChildCount() == 0);
        assertEquals(text(R.string.delete_success), toast());
        assertTrue(server.units(user).isEmpty());
        // The server's "waiting" flag turning true is what this test takes as the unit's reset.
        waitFor("the unit's reset", () -> server.unitInfo(mac).get("waiting").getAsBoolean());
        // the reset unit is dropped from the account once more, as onDeviceRestored does
        waitFor("the second answer", () -> ShadowToast.shownToastCount() == 2);
    }

    @Test
    public void cancelledDeleteKeepsUnit() {
        String user = newAccount();
        newUnit(user, "Living");
        AirConMgmtSortableActivity screen = unitScreen(user);
        ListView list = units(screen);
        list.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        // After cancelling, both the screen and the server must still hold the single unit 500 ms
        // later.
        view(dialog(screen, "DeleteDeviceConfirmDialog"), R.id.cancel_btn).performClick();
        idle(500);
        assertEquals(List.of("Living"), names(list));
        assertEquals(1, server.units(user).size());
    }

    @Test
    public void deleteQuestionOutlivesRotation() {
        String user = newAccount();
        newUnit(user, "Living");
        signIn(user);
        ActivityController<AirConMgmtSortableActivity> screen = Robolectric.buildActivity(AirConMgmtSortableActivity.class).setup();
        units(screen.get()).getChildAt(0).findViewById(R.id.btn_delete).performClick();
        DialogFragment ask = rotated(screen, "DeleteDeviceConfirmDialog");
        // The message must still have {0} replaced by the unit's name after the dialog is
        // recreated.
        assertEquals(text(R.string.device_delete_confirm_message).replace("{0}", "Living"),
                ((TextView) view(ask, R.id.dialog_message)).getText().toString());
    }

    /** A unit that answers "200 OK" in under 59 bytes and closes, then one that never answers. */
    @Test
    public void shortOrMissingAnswerEndsTheUnitCommand() throws Exception {
        List<String> results = new ArrayList<>();
        // Records only which method fired and for which address, as "started", "updated" or
        // "restored", so the waits below can match plain strings.
        StatusCallback callback = new StatusCallback() {
            public void onDeviceAdded(String targetIp) {
                results.add("started " + targetIp);
            }

            public void onCommandFailed(String targetIp) {
                results.add("updated " + targetIp);
            }

            public void onDeviceRestored(String targetIp) {
                results.add("restored " + targetIp);
            }
        };
        // Two listeners on port 80 at separate loopback addresses, each with a backlog of 1.
        try (ServerSocket brief = new ServerSocket(80, 1, InetAddress.getByName("127.0.9.1"));
             ServerSocket silent = new ServerSocket(80, 1, InetAddress.getByName("127.0.9.2"))) {
            // The brief listener reads up to 4096 bytes of the request once, answers with just a
            // status line and a blank line, and closes; I/O errors are ignored, so the thread
            // simply ends.
            new Thread(() -> {
                try (Socket unit = brief.accept()) {
                    unit.getInputStream().read(new byte[4096]);
                    unit.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
                } catch (IOException ignored) {
                }
            }).start();
            // A short answer followed by a close must end the restore in onDeviceRestored.
            new DeviceConfigTask(callback).execute("127.0.9.1", "restore");
            waitFor("the short answer", () -> results.contains("restored 127.0.9.1"));
            // The silent listener's connection sits in its backlog and is never accepted or
            // answered, so only a time-out can end this command, which must report through
            // onCommandFailed.
            new DeviceConfigTask(callback).execute("127.0.9.2", "restore");
            waitFor("the silent unit to time out", () -> results.contains("updated 127.0.9.2"));
        }
    }

    @Test
    public void unitOfAnotherAccountIsRefused() {
        String mac = newUnit(newAccount(), "Theirs");
        String user = newAccount();
        signIn(user);
        // The mac belongs to the first account, so saving it under the second must be refused,
        // leave the screen open, add nothing to the second account and keep the name "Theirs".
        AirConEditActivity edit = editScreen(DeviceInfo.create("", mac, "127.0.0.1"));
        fill(edit, "SN-2", "Mine");
        click(edit, "Save");
        waitFor("the refusal", () -> toast().equals(text(R.string.error_module_owned_by_others)));
        assertFalse(edit.isFinishing());
        assertTrue(server.units(user).isEmpty());
        assertEquals("Theirs", server.unitInfo(mac).get("name").getAsString());
    }

    @Test
    public void incompleteFormIsNotSent() {
        String user = newAccount();
        String mac = newUnit(user, "Living");
        signIn(user);
        AirConEditActivity edit = editScreen(DeviceInfo.create("", mac, "127.0.0.1"));
        EditText serial = edit.findViewById(R.id.serial_number);
        EditText name = edit.findViewById(R.id.aircon_name_et);
        // An empty serial pulls focus to the serial field even though the name field held focus;
        // then an empty name pulls focus back to the name. Neither save reaches the server, so the
        // name stays "Living".
        fill(edit, "", "Kitchen");
        name.requestFocus();
        click(edit, "Save");
        assertTrue(serial.hasFocus());
        fill(edit, "SN-3", "");
        click(edit, "Save");
        assertTrue(name.hasFocus());
        idle(500);
        assertEquals("Living", server.unitInfo(mac).get("name").getAsString());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void refusedSaveShowsFailure() {
        signIn(newAccount());
        // An empty mac must end in the save_failure toast with the screen left open.
        AirConEditActivity edit = editScreen(DeviceInfo.create("", "", "127.0.0.1"));
        fill(edit, "SN-4", "Nameless");
        click(edit, "Save");
        waitFor("the failure", () -> toast().equals(text(R.string.save_failure)));
        assertFalse(edit.isFinishing());
    }

    private static AirConMgmtSortableActivity unitScreen(String user) {
        signIn(user);
        // Menu item 0 must lead to the sortable list; the assertion below fails early if it leads
        // elsewhere.
        ListView menu = open(MenuContentActivity.class).findViewById(R.id.menu_list_view);
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        Intent next = nextScreen();
        assertEquals(AirConMgmtSortableActivity.class.getName(), next.getComponent().getClassName());
        return open(AirConMgmtSortableActivity.class, next);
    }

    private static AirConEditActivity editScreen(DeviceInfo unit) {
        // Copied into an ArrayList because putParcelableArrayListExtra takes an ArrayList and
        // List.of is immutable.
        ArrayList<DeviceInfo> units = new ArrayList<>(List.of(unit));
        return open(AirConEditActivity.class, new Intent().putParcelableArrayListExtra("devices", units));
    }

    private static ListView units(AirConMgmtSortableActivity screen) {
        ListView list = screen.findViewById(R.id.device_list_view);
        // Waits for child views rather than adapter items, because callers read rows through
        // getChildAt.
        waitFor("the units", () -> list.getChildCount() > 0);
        return list;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.aircon_name)).getText().toString());
        }
        return names;
    }

    private static void fill(AirConEditActivity edit, String serial, String name) {
        ((EditText) edit.findViewById(R.id.serial_number)).setText(serial);
        ((EditText) edit.findViewById(R.id.aircon_name_et)).setText(name);
    }

    private static void touch(ListView list, int action, int row) {
        // Each event is created fresh, with the current uptime as both down time and event time,
        // 10 px in from the row's left edge and halfway down it, with no meta state.
        View child = list.getChildAt(row);
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, child.getLeft() + 10,
                child.getTop() + child.getHeight() / 2f, 0));
    }
}
