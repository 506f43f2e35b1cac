/*
 * Robolectric tests of sign-in: which screen the splash opens first, signing in through the login
 * dialog, that dialog surviving a rotation, a login check whose connection is cut, a wrong
 * password and an empty one. Each test sets up its state through inherited helpers (accounts,
 * screens, dialogs, idling the looper). It reads results from the next started activity's intent,
 * from toasts and from the stored preferences. The tests share the preference store and the
 * session cookie cleared through CookieStringRequest's static method, so the order of clearing
 * them matters wherever a test acts as a fresh process.
 */
package com.pelromex.startouch.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.widget.EditText;

import com.pelromex.startouch.app.activity.FirstLoginActivity;
import com.pelromex.startouch.app.activity.HomePageActivity;
import com.pelromex.startouch.app.activity.SplashActivity;
import com.pelromex.startouch.app.h.AppUtils;
import com.pelromex.startouch.app.network.CookieStringRequest;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SignInTest extends AppTest {

    @Test
    public void firstStartOpensSignIn() {
        open(SplashActivity.class);
        assertEquals(FirstLoginActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void rememberMeCookieOpensHome() {
        signIn(newAccount());
        // a new process keeps only the stored remember-me cookie
        AppUtils.getEditor().remove("SESSION_COOKIE").commit();
        CookieStringRequest.clearSessionCookie();
        open(SplashActivity.class);
        // Reaching the home page rather than the sign-in screen shows that the splash check passed
        // with the remember-me cookie alone.
        assertEquals(HomePageActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void signInFromDialogOpensHome() {
        String user = newAccount();
        FirstLoginActivity screen = open(FirstLoginActivity.class);
        click(screen, "Sign in");
        DialogFragment login = dialog(screen, "LoginDialog");
        signInThrough(login, user);
        // The success flag must be stored, while no "password" entry may remain in the preferences
        // after signing in.
        assertTrue(AppUtils.getPrefs().getBoolean("login_sucess", false));
        assertFalse(AppUtils.getPrefs().contains("password"));
    }

    @Test
    public void signInDialogOutlivesRotation() {
        String user = newAccount();
        // Built through a controller rather than open() because rotated() needs the controller and
        // the dialog's tag; the sign-in then goes through the dialog it returns.
        ActivityController<FirstLoginActivity> screen = Robolectric.buildActivity(FirstLoginActivity.class).setup();
        click(screen.get(), "Sign in");
        DialogFragment login = rotated(screen, "LoginDialog");
        signInThrough(login, user);
    }

    @Test
    public void refusedLoginCheckOpensOnlySignIn() throws Exception {
        signIn(newAccount());
        CookieStringRequest.clearSessionCookie();
        server.stop();
        try (ServerSocket cut = new ServerSocket(server.port(), 50, InetAddress.getByName("127.0.0.1"))) {
            open(SplashActivity.class);
            // the check's connection is cut; its error waits on the main looper while the service comes back
            cut.accept().close();
        } finally {
            // The service is restarted in finally, so later steps find it running even if opening
            // the screen throws.
            Thread.sleep(1000);
            server.start();
        }
        assertEquals(FirstLoginActivity.class.getName(), nextScreen().getComponent().getClassName());
        // The cut check must lead to the sign-in screen exactly once; after 1500 ms of idling no
        // second screen may have been started, which is the "only" in the test name.
        idle(1500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsMessage() {
        String user = newAccount();
        FirstLoginActivity screen = open(FirstLoginActivity.class);
        screen.login(user, "wrong-password", "");
        waitFor("the message", () -> toast().equals(text(R.string.password_incorrect)));
        // The default of true makes this fail if the flag is absent, so a wrong password must
        // store false explicitly.
        assertFalse(AppUtils.getPrefs().getBoolean("login_sucess", true));
    }

    @Test
    public void emptyPasswordKeepsFocus() {
        FirstLoginActivity screen = open(FirstLoginActivity.class);
        // Opens the dialog by calling the handler directly with null instead of clicking the
        // button.
        screen.doSignIn(null);
        DialogFragment login = dialog(screen, "LoginDialog");
        ((EditText) view(login, R.id.email)).setText("someone");
        EditText password = (EditText) view(login, R.id.password);
        // With a user name but no password, submitting must move focus to the password field and
        // leave the dialog showing.
        view(login, R.id.submit_btn).performClick();
        assertTrue(password.hasFocus());
        assertTrue(login.getDialog().isShowing());
    }
}
