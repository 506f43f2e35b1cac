package com.pelromex.startouch.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelromex.startouch.app.activity.HomePageActivity;
import com.pelromex.startouch.app.network.FormPostRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;

/** Helpers for the home page tests. */
public abstract class HomePageTest extends AppTest {
    protected HomePageActivity home;
    private TimeZone zone;

    /** Robolectric's spinner otherwise tells the listener twice about one choice. */
    @Before
    public void realSpinners() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        zone = TimeZone.getDefault();
    }

    @After
    public void restore() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        TimeZone.setDefault(zone);
    }

    /** Opens the home page of the signed-in user and waits for both lists and for the websocket. */
    protected HomePageActivity openHome(String user) {
        home = open(HomePageActivity.class);
        waitFor("the lists", () -> spinner(R.id.spinner_air_cons).getCount() == server.units(user).size() + 1
                && spinner(R.id.spinner_groups).getCount() == server.groups(user).size() + 1);
        idle(2500);
        return home;
    }

    protected Spinner spinner(int id) {
        return home.findViewById(id);
    }

    /** The screen ignores a choice made within 200 ms of the previous one. */
    protected void choose(int spinnerId, int position) {
        idle(250);
        spinner(spinnerId).setSelection(position);
        idle(300);
    }

    /** Presses a button, waits for the unit to take the change and lets its pushed status reach the app. */
    protected void press(String label, String mac, String key, int value) {
        click(home, label);
        waitStatus(mac, key, value);
        idle(300);
    }

    protected String shown(int viewId) {
        View v = home.findViewById(viewId);
        if (v instanceof TextSwitcher) {
            // Robolectric's ViewAnimator keeps its own displayed index; the real one, which picks
            // the view the next text goes to, stays put, so the text set last is in getNextView()
            v = ((TextSwitcher) v).getNextView();
        }
        return ((TextView) v).getText().toString();
    }

    protected int image(int viewId) {
        return shadowOf(((ImageButton) home.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    protected boolean lit(int viewId) {
        return home.findViewById(viewId).isActivated();
    }

    protected static void click(DialogFragment dialog, String label) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getDialog().getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Sends a request to the stand-in with the app's session, as the app's other screens do. */
    protected static JsonObject send(String path, String... params) {
        Map<String, String> p = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            p.put(params[i], params[i + 1]);
        }
        String[] reply = {null};
        StarTouchApplication.getInstance().addRequest(new FormPostRequest(path, p, s -> reply[0] = s, e -> reply[0] = "{}"));
        waitFor(path, () -> reply[0] != null);
        return JsonParser.parseString(reply[0]).getAsJsonObject();
    }

    protected static int status(String mac, String key) {
        return server.unitStatus(mac).get(key).getAsInt();
    }

    protected static void waitStatus(String mac, String key, int value) {
        waitFor(key + " " + value + " on " + mac, () -> status(mac, key) == value);
    }

    /** The app reads the calendar in the default time zone, so a shifted zone moves its date and hour. */
    protected static void setClock(int day, int hour) {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long shift = Long.MAX_VALUE;
        for (int month = -1; month <= 1; month++) {
            Calendar c = (Calendar) now.clone();
            c.add(Calendar.MONTH, month);
            c.set(Calendar.DATE, day);
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, 30);
            long s = c.getTimeInMillis() - now.getTimeInMillis();
            shift = Math.abs(s) < Math.abs(shift) ? s : shift;
        }
        TimeZone.setDefault(new SimpleTimeZone((int) shift, "UTC"));
    }

    protected static void setHour(int hour) {
        setClock(Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DATE), hour);
    }
}
