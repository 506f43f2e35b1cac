package com.pelromex.startouch.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.pelromex.startouch.app.activity.FirstLoginActivity;
import com.pelromex.startouch.app.activity.HomePageActivity;
import com.pelromex.startouch.app.h.AppUtils;
import com.pelromex.startouch.app.network.CookieStringRequest;
import com.pelromex.startouch.stub.StandInServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app under Robolectric against one StandInServer on loopback; each test gets its own
 * account and units, so tests do not see each other's state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String PASSWORD = "secret123";
    protected static StandInServer server;
    private static int serial;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new StandInServer();
            server.start();
        }
        CookieStringRequest.clearSessionCookie();
    }

    protected static String newAccount() {
        String user = "user" + (++serial) + "x" + System.nanoTime() % 100000;
        server.addAccount(user, PASSWORD, user + "@example.com");
        return user;
    }

    protected static String newUnit(String owner, String name) {
        String mac = String.format("AABB%08X", ++serial + (int) (System.nanoTime() % 0xFFFFFF) * 256);
        server.addUnit(owner, mac, name);
        return mac;
    }

    /** Lets the main looper and the clock move on while the worker threads talk to the stand-in. */
    protected static void idle(long millis) {
        for (long t = 0; t < millis; t += 20) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle(20);
        }
    }

    protected static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits for the app to start a screen and returns its intent. */
    protected static Intent nextScreen() {
        Intent[] next = new Intent[1];
        waitFor("a screen to start", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Signs in through the sign-in screen's own login, as its dialog does; that screen then closes. */
    protected static void signIn(String user) {
        ActivityController<FirstLoginActivity> login = Robolectric.buildActivity(FirstLoginActivity.class).setup();
        login.get().login(user, PASSWORD, "");
        waitFor("sign-in", () -> AppUtils.getPrefs().getBoolean("login_sucess", false));
        login.pause().stop();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Clicks the view that shows this word or description, as a person taps it. */
    protected static void click(Activity screen, String label) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, label,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (found.isEmpty()) {
            fail("no view shows " + label);
        }
        found.get(0).performClick();
    }

    protected static DialogFragment dialog(Activity screen, String tag) {
        idle(20);
        return (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
    }

    /** Rotates the screen, as the system rebuilds it, and returns the dialog it brought back. */
    protected static DialogFragment rotated(ActivityController<?> screen, String tag) {
        idle(20);
        screen.recreate();
        return dialog(screen.get(), tag);
    }

    /** Types the account into the sign-in dialog and submits it; the home page opens next. */
    protected static void signInThrough(DialogFragment login, String user) {
        ((EditText) view(login, R.id.email)).setText(user);
        ((EditText) view(login, R.id.password)).setText(PASSWORD);
        view(login, R.id.submit_btn).performClick();
        assertEquals(HomePageActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    protected static View view(DialogFragment dialog, int id) {
        return dialog.getDialog().findViewById(id);
    }

    protected static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    protected static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }
}
