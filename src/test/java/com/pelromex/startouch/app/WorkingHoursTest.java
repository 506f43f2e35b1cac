/*
 * Exercises the working-hours counter screen against the test server. Each test creates an account
 * and units, marks their filters due, signs in, opens the counters through the menu and resets a
 * row through the CleanFilterDialog. One test checks that only the tapped unit drops to zero, both
 * on screen and on the server. The other removes the unit with a direct request first, then
 * expects the failure toast and an unchanged counter.
 */
package com.pelromex.startouch.app;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.pelromex.startouch.app.activity.MenuContentActivity;
import com.pelromex.startouch.app.activity.WorkingHoursCounterActivity;
import com.pelromex.startouch.app.network.WebGetRequest;

import org.junit.Test;

public class WorkingHoursTest extends AppTest {

    private static WorkingHoursCounterActivity counters() {
        ListView menu = open(MenuContentActivity.class).findViewById(R.id.menu_list_view);
        // The counters sit at menu position 2, which is passed as the view's row, position and id
        // alike.
        menu.performItemClick(menu.getChildAt(2), 2, 2);
        return open(WorkingHoursCounterActivity.class, nextScreen());
    }

    private static String hours(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.hours)).getText().toString();
    }

    private static void reset(WorkingHoursCounterActivity screen, ListView list, int row) {
        list.performItemClick(list.getChildAt(row), row, row);
        view(dialog(screen, "CleanFilterDialog"), R.id.big_button_1).performClick();
    }

    private static long workSeconds(String mac) {
        return server.unitInfo(mac).get("workSeconds").getAsLong();
    }

    @Test
    public void resetZeroesTheTappedUnit() {
        String user = newAccount();
        String kitchen = newUnit(user, "Kitchen");
        String study = newUnit(user, "Study");
        server.filterDue(kitchen);
        server.filterDue(study);
        signIn(user);
        WorkingHoursCounterActivity screen = counters();
        ListView list = screen.findViewById(R.id.list_view);
        waitFor("the counters", () -> list.getChildCount() == 2);
        assertEquals("Study", ((TextView) list.getChildAt(1).findViewById(R.id.aircon_name)).getText().toString());
        // filterDue leaves a unit at 250 hours, which the server holds as 250 * 3600 = 900000
        // workSeconds, as the last check confirms for the untouched unit.
        assertEquals("250 hours", hours(list, 1));
        reset(screen, list, 1);
        // The list reloads after the reset, so the test waits until row 1 reads 0 hours instead of
        // reading it at once.
        waitFor("the reloaded list", () -> list.getChildCount() == 2 && hours(list, 1).equals("0 hours"));
        assertEquals(0, workSeconds(study));
        assertEquals("250 hours", hours(list, 0));
        assertEquals(250 * 3600, workSeconds(kitchen));
    }

    @Test
    public void resetOfARemovedUnitIsRefused() {
        String user = newAccount();
        String mac = newUnit(user, "Kitchen");
        server.filterDue(mac);
        signIn(user);
        WorkingHoursCounterActivity screen = counters();
        ListView list = screen.findViewById(R.id.list_view);
        waitFor("the counters", () -> list.getChildCount() == 1);
        // A one-element array lets the callback, which can only capture effectively final locals,
        // raise the flag.
        boolean[] removed = {false};
        StarTouchApplication.getInstance().addRequest(
                new WebGetRequest("/dev/removeDevice/" + mac, r -> removed[0] = true, e -> { }));
        waitFor("the removal", () -> removed[0]);
        reset(screen, list, 0);
        waitFor("the refusal", () -> toast().equals(text(R.string.operation_failure)));
        assertEquals("250 hours", hours(list, 0));
    }
}
