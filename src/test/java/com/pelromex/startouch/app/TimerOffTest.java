/*
 * Robolectric tests of the weekly timer-off screen: adding a timer from the wheel and the day
 * buttons, toggling and deleting it, the day-selection rules, and the refusal shown when a timer
 * is changed after another copy of the screen has removed it. timerOff() reaches the screen from
 * the home page's all on/off dialog. timersOnServer() opens a second copy of the screen from the
 * same intent, so the list is loaded again rather than read from the first copy. Row operations
 * always act on the list's first child, and each test keeps at most one timer.
 */
package com.pelromex.startouch.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelromex.startouch.app.activity.HomePageActivity;
import com.pelromex.startouch.app.activity.WeeklyTimerOffActivity;
import com.pelromex.startouch.app.device.Timer;
import com.pelromex.startouch.app.view.WheelView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class TimerOffTest extends AppTest {

    /**
     * Follows the user's path: the dialog's underlined text starts the timer screen, which is then
     * opened from that intent, and the one-second idle gives its first load time to finish.
     */
    private static WeeklyTimerOffActivity timerOff() {
        HomePageActivity home = open(HomePageActivity.class);
        click(home, "All on/off");
        view(dialog(home, "PowerAllOnOffDialog"), R.id.underline_text).performClick();
        WeeklyTimerOffActivity screen = open(WeeklyTimerOffActivity.class, nextScreen());
        idle(1000);
        return screen;
    }

    /**
     * The list's count is polled until it matches what the server should hold; the extra 100 ms
     * idle lets the rows be laid out before callers read child views.
     */
    private static ListView timersOnServer(WeeklyTimerOffActivity screen, int count) {
        ListView list = open(WeeklyTimerOffActivity.class, screen.getIntent()).findViewById(R.id.list_view);
        idle(1000);
        waitFor("the timers", () -> list.getCount() == count);
        idle(100);
        return list;
    }

    private static View checkBox(ListView list) {
        return list.getChildAt(0).findViewById(R.id.check_box);
    }

    private static void delete(ListView list) {
        // Opens the first row's context menu and clicks the menu's first item, which these tests
        // rely on to delete the timer.
        list.showContextMenuForChild(list.getChildAt(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
    }

    @Test
    public void timerOffAddedToggledDeleted() {
        signIn(newAccount());
        WeeklyTimerOffActivity screen = timerOff();
        WheelView wheel = screen.findViewById(R.id.wheel_view);
        // Scrolls the wheel down 22 rows, measured by the height of its first row, so the selected
        // time becomes the 22:00 asserted below; the 300 ms idle lets the wheel settle.
        wheel.scrollTo(0, 22 * ((ViewGroup) wheel.getChildAt(0)).getChildAt(0).getHeight());
        idle(300);
        click(screen, "Mon");
        click(screen, "Fri");
        click(screen, "Add");
        ListView added = screen.findViewById(R.id.list_view);
        waitFor("the new row", () -> added.getCount() == 1);

        ListView list = timersOnServer(screen, 1);
        // Read back from a reloaded list: time 22:00 and a days mask of 0x22, which is 0x02 |
        // 0x20, the value the test expects for Mon plus Fri.
        Timer saved = (Timer) list.getItemAtPosition(0);
        assertEquals("22:00", saved.getTime());
        assertEquals(0x02 | 0x20, saved.getDays());
        // A new timer starts enabled; clicking its check box must clear the activated state, and
        // when read back again the stored timer must be disabled.
        assertTrue(checkBox(list).isActivated());
        checkBox(list).performClick();
        waitFor("the toggle", () -> !checkBox(list).isActivated());
        assertFalse(((Timer) timersOnServer(screen, 1).getItemAtPosition(0)).isEnabled());

        delete(list);
        waitFor("the delete", () -> list.getCount() == 0);
        timersOnServer(screen, 0);
    }

    @Test
    public void timerOffNeedsADayAndEveryDayStandsAlone() {
        signIn(newAccount());
        WeeklyTimerOffActivity screen = timerOff();
        // every day clears Sun; turning it off again leaves no day
        click(screen, "Sun");
        click(screen, "Every day");
        click(screen, "Every day");
        click(screen, "Add");
        // Add with no day selected is refused with a toast; the count of 1 after the later Add
        // shows that this Add left no row.
        assertEquals(text(R.string.please_select_at_least_oneday), toast());
        // With Every day on again, clicking Sun leaves Sun as the only day, stored as 0x01.
        click(screen, "Every day");
        click(screen, "Sun");
        click(screen, "Add");
        ListView list = screen.findViewById(R.id.list_view);
        waitFor("the new row", () -> list.getCount() == 1);
        assertEquals(0x01, ((Timer) list.getItemAtPosition(0)).getDays());
    }

    @Test
    public void timerOffRemovedElsewhereIsRefused() {
        signIn(newAccount());
        WeeklyTimerOffActivity screen = timerOff();
        click(screen, "Mon");
        click(screen, "Add");
        ListView list = screen.findViewById(R.id.list_view);
        waitFor("the new row", () -> list.getCount() == 1);
        // stale is a second copy loaded while the timer still exists; the delete through the first
        // copy leaves stale showing a row that the server no longer has.
        ListView stale = timersOnServer(screen, 1);
        delete(list);
        waitFor("the delete", () -> list.getCount() == 0);
        // Toggling the stale row is refused with the failure toast and its timer stays enabled;
        // deleting it also changes nothing, so its count is still 1 after 500 ms.
        checkBox(stale).performClick();
        waitFor("the refusal", () -> toast().equals(text(R.string.operation_failure)));
        assertTrue(((Timer) stale.getItemAtPosition(0)).isEnabled());
        delete(stale);
        idle(500);
        assertEquals(1, stale.getCount());
    }
}
