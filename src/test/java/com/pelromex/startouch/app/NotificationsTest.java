/*
 * Covers the notifications list that is reached from the home page badge. Each test gives one unit
 * an error code, a due filter and one manual switch-off, which show up as three notification rows
 * in the order error, filter, off time. Rows are clicked to open their dialogs, and long presses
 * test which rows offer a delete menu. The server's stored notifications and the home badge are
 * then checked against what the screen did.
 */
package com.pelromex.startouch.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelromex.startouch.app.activity.HomePageActivity;
import com.pelromex.startouch.app.activity.NotificationMgmtActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class NotificationsTest extends AppTest {

    @Test
    public void badgeOpensListWhoseRowsOpenTheirActions() {
        String user = newAccount();
        String mac = newUnit(user, "Kitchen 2");
        // Each of these three setup steps adds one notification, so the badge later reads 3.
        server.fault(mac, "E7", "Filter blocked");
        server.filterDue(mac);
        signIn(user);
        switchOffOnce(mac);
        HomePageActivity home = open(HomePageActivity.class);
        waitFor("the badge", () -> badge(home).equals("3"));
        click(home, "Alerts");
        Intent next = nextScreen();
        assertEquals(NotificationMgmtActivity.class.getName(), next.getComponent().getClassName());
        NotificationMgmtActivity screen = open(NotificationMgmtActivity.class, next);
        ListView list = screen.findViewById(R.id.list_view);
        waitFor("the list", () -> list.getCount() == 3);
        // The error title is the string resource with {0} replaced by the unit name.
        assertEquals(text(R.string.error_code_error_in).replace("{0}", "Kitchen 2"), title(list, 0));
        assertEquals(text(R.string.please_clean_filter) + " Kitchen 2", title(list, 1));
        assertEquals(text(R.string.notification_poweroff_title), title(list, 2));
        assertTrue(((TextView) row(list, 2).findViewById(R.id.notification_desc)).getText().toString().contains("Kitchen 2 was"));

        // Clicking by position through the shadow triggers the list's item click listener without
        // going through a child view.
        shadowOf(list).performItemClick(0);
        assertNotNull(dialog(screen, "FixErrorCodeDialog"));
        shadowOf(list).performItemClick(1);
        view(dialog(screen, "CleanFilterDialog"), R.id.big_button_1).performClick();
        // Confirming the filter cleaning resets the unit's counter to 0 and removes that row,
        // which moves the off-time row to position 1.
        waitFor("the filter row to go", () -> list.getCount() == 2);
        assertEquals(0, server.unitInfo(mac).get("workSeconds").getAsLong());
        shadowOf(list).performItemClick(1);
        DialogFragment offTimes = dialog(screen, "SmarterUseDialog");
        assertTrue(((TextView) view(offTimes, R.id.text)).getText().toString().contains("Kitchen 2 was"));
        // only its x button, which confirms the off times, closes it
        offTimes.getDialog().onBackPressed();
        // The back press is swallowed, so the dialog is still showing afterwards.
        assertTrue(offTimes.getDialog().isShowing());
        view(offTimes, R.id.close_btn).performClick();
        // the close button's confirm gets no answer the screen shows, so give it time to arrive
        idle(500);
        HomePageActivity back = open(HomePageActivity.class);
        // The filter row is removed and the off times are confirmed, so a newly opened home page
        // counts 1.
        waitFor("the badge to count the error only", () -> badge(back).equals("1"));
    }

    @Test
    public void onlyReceivedErrorsAndOffTimesCanBeDeleted() {
        String user = newAccount();
        String mac = newUnit(user, "Den");
        server.fault(mac, "E2", "Sensor");
        server.filterDue(mac);
        signIn(user);
        switchOffOnce(mac);
        NotificationMgmtActivity screen = open(NotificationMgmtActivity.class);
        ListView list = screen.findViewById(R.id.list_view);
        waitFor("the list", () -> list.getCount() == 3);
        // Before any fix request, neither the error row nor the filter row opens a context menu.
        assertFalse(longPress(list, 0));
        assertFalse(longPress(list, 1));

        shadowOf(list).performItemClick(0);
        view(dialog(screen, "FixErrorCodeDialog"), R.id.submit_btn).performClick();
        DialogFragment second = dialog(screen, "CallMeFixErrorDialog");
        ((EditText) view(second, R.id.text)).setText("Please call");
        view(second, R.id.submit_btn).performClick();
        // Once the call-me fix request is answered, the row's fix indicator is hidden; only then
        // does a long press on it offer delete.
        waitFor("the fix mark to go", () -> row(list, 0).findViewById(R.id.indicator_type).getVisibility() == View.GONE);
        assertTrue(longPress(list, 0));
        waitFor("the error to go", () -> list.getCount() == 2 && toast().equals(text(R.string.operation_success)));
        assertEquals(0, server.notifications(user).getAsJsonArray("errors").size());
        // After the error row is removed, the filter row is at 0 and the off-time row is at 1.
        assertTrue(longPress(list, 1));
        waitFor("the off times to go", () -> list.getCount() == 1);
        assertEquals(0, server.notifications(user).getAsJsonArray("turnOffTimes").size());
    }

    /** Switches the units on and off through the home page's all on/off, so the server counts an off time. */
    private static void switchOffOnce(String mac) {
        HomePageActivity home = open(HomePageActivity.class);
        // Calls the screen's all-on and all-off handlers directly with a null view, skipping the
        // dialog, and waits for the server to see each state.
        home.allOn(null);
        waitFor("the unit on", () -> server.unitStatus(mac).get("onoff").getAsInt() == 85);
        home.allOff(null);
        waitFor("the unit off", () -> server.unitStatus(mac).get("onoff").getAsInt() == 170);
    }

    /** Long-presses a row and picks Delete when it offers a menu; false when it offers none. */
    private static boolean longPress(ListView list, int position) {
        // Clearing Robolectric's recorded dialogs makes getLatestDialog return null when the long
        // press opens none, rather than an earlier dialog.
        ShadowDialog.reset();
        list.getChildAt(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        if (menu == null) {
            return false;
        }
        shadowOf(menu).clickOnItem(0);
        return true;
    }

    private static View row(ListView list, int position) {
        // Pauses 100 ms so that getChildAt returns views bound after the latest data change.
        idle(100);
        return list.getChildAt(position);
    }

    private static String title(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.notification_title)).getText().toString();
    }

    private static String badge(HomePageActivity home) {
        TextView badge = home.findViewById(R.id.notification_count);
        // A hidden badge reads as an empty string, so a wait on a count never matches stale text
        // left in a hidden view.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }
}
