package com.pelromex.startouch.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.widget.EditText;

import com.pelromex.startouch.app.activity.FirstLoginActivity;
import com.pelromex.startouch.app.activity.HomePageActivity;
import com.pelromex.startouch.app.activity.SplashActivity;
import com.pelromex.startouch.app.h.AppUtils;
import com.pelromex.startouch.app.network.CookieStringRequest;

import org.junit.Test;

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
        assertEquals(HomePageActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void signInFromDialogOpensHome() {
        String user = newAccount();
        FirstLoginActivity screen = open(FirstLoginActivity.class);
        click(screen, "Sign in");
        DialogFragment login = dialog(screen, "LoginDialog");
        ((EditText) view(login, R.id.email)).setText(user);
        ((EditText) view(login, R.id.password)).setText(PASSWORD);
        view(login, R.id.submit_btn).performClick();
        assertEquals(HomePageActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertTrue(AppUtils.getPrefs().getBoolean("login_sucess", false));
    }

    @Test
    public void wrongPasswordShowsMessage() {
        String user = newAccount();
        FirstLoginActivity screen = open(FirstLoginActivity.class);
        screen.login(user, "wrong-password", "");
        waitFor("the message", () -> toast().equals(text(R.string.password_incorrect)));
        assertFalse(AppUtils.getPrefs().getBoolean("login_sucess", true));
    }

    @Test
    public void emptyPasswordKeepsFocus() {
        FirstLoginActivity screen = open(FirstLoginActivity.class);
        screen.doSignIn(null);
        DialogFragment login = dialog(screen, "LoginDialog");
        ((EditText) view(login, R.id.email)).setText("someone");
        EditText password = (EditText) view(login, R.id.password);
        view(login, R.id.submit_btn).performClick();
        assertTrue(password.hasFocus());
    }
}
