/*
 * Robolectric tests of the account flows: sign-up through the dialog on FirstLoginActivity and
 * through the separate SignupActivity screen, refusal of taken or invalid input, and password
 * recovery through the reset dialogs. Each test drives the real views through the AppTest helpers
 * and waits for the asynchronous server answers before checking toasts, dialogs or the next
 * screen. Names and e-mails carry System.nanoTime(), so every run creates fresh accounts that do
 * not clash with earlier ones.
 */
package com.pelromex.startouch.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.pelromex.startouch.app.activity.FirstLoginActivity;
import com.pelromex.startouch.app.activity.HomePageActivity;
import com.pelromex.startouch.app.activity.SignupActivity;
import com.pelromex.startouch.app.h.AppUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    private static EditText field(View form, int id) {
        return (EditText) form.findViewById(id);
    }

    /**
     * Password and confirmation always match, and address and phone are fixed, so only the name,
     * e-mail and password decide whether sign-up is accepted.
     */
    private static void fill(View form, String name, String email, String password) {
        field(form, R.id.full_name).setText(name);
        field(form, R.id.address).setText("1 Main St");
        field(form, R.id.phone).setText("5550100");
        field(form, R.id.email).setText(email);
        field(form, R.id.password).setText(password);
        field(form, R.id.confirm_password).setText(password);
    }

    /**
     * Returns the decor view of the dialog tagged SignupDialog, so that fill and findViewById
     * reach its fields.
     */
    private static View signupDialog(FirstLoginActivity screen) {
        click(screen, "Sign up");
        return dialog(screen, "SignupDialog").getDialog().getWindow().getDecorView();
    }

    /**
     * GT-I9505 contains "GT-I95" from AppUtils.S4_MODELS, and with that model the same click
     * starts SignupActivity, as the assertion checks, instead of showing the dialog.
     */
    private static Intent signupIntent(FirstLoginActivity first) {
        ShadowBuild.setModel("GT-I9505");
        click(first, "Sign up");
        Intent intent = nextScreen();
        assertEquals(SignupActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static SignupActivity signupScreen() {
        return open(SignupActivity.class, signupIntent(open(FirstLoginActivity.class)));
    }

    /**
     * The first argument only names what is awaited; the wait ends when the latest toast shows the
     * given string.
     */
    private static void waitForToast(int resId) {
        waitFor(text(resId), () -> toast().equals(text(resId)));
    }

    @Test
    public void signUpInDialogCreatesAccount() {
        String name = "new" + System.nanoTime();
        FirstLoginActivity screen = open(FirstLoginActivity.class);
        View form = signupDialog(screen);
        fill(form, name, name + "@example.com", PASSWORD);
        form.findViewById(R.id.submit_btn).performClick();
        // The alert appears only after the server answers; signing in with the new name then
        // proves that the account exists.
        waitFor("the sign-up alert", () -> dialog(screen, "SignupAlertDialog") != null);
        signIn(name);
    }

    @Test
    public void signUpClosedBeforeTheAnswerStillCreatesAccount() {
        String name = "gone" + System.nanoTime();
        FirstLoginActivity screen = open(FirstLoginActivity.class);
        View form = signupDialog(screen);
        fill(form, name, name + "@example.com", PASSWORD);
        form.findViewById(R.id.submit_btn).performClick();
        // Closing right after submitting leaves the request running; executePendingTransactions
        // removes the dialog at once, and the 1500 ms idle lets the answer arrive.
        form.findViewById(R.id.close_btn).performClick();
        screen.getFragmentManager().executePendingTransactions();
        idle(1500);
        // The closed dialog must not raise its alert, yet the account is still created.
        assertNull(dialog(screen, "SignupAlertDialog"));
        signIn(name);
    }

    @Test
    public void signUpScreenReturnsToSignIn() {
        String name = "s4new" + System.nanoTime();
        FirstLoginActivity first = open(FirstLoginActivity.class);
        Intent intent = signupIntent(first);
        SignupActivity screen = open(SignupActivity.class, intent);
        fill(screen.getWindow().getDecorView(), name, name + "@example.com", PASSWORD);
        click(screen, "Sign up");
        waitFor("the sign-up alert", () -> dialog(screen, "SignupAlertDialog") != null);
        // Confirming the alert finishes the screen with RESULT_OK.
        view(dialog(screen, "SignupAlertDialog"), R.id.submit_btn).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Robolectric does not deliver activity results by itself, so the result is handed to
        // FirstLoginActivity, which answers by showing its LoginDialog.
        shadowOf(first).receiveResult(intent, Activity.RESULT_OK, null);
        DialogFragment login = dialog(first, "LoginDialog");
        signInThrough(login, name);
    }

    @Test
    public void takenNameOrEmailKeepsDialog() {
        // The returned name also serves as the local part of that account's e-mail.
        String user = newAccount();
        View form = signupDialog(open(FirstLoginActivity.class));
        fill(form, user, "free" + System.nanoTime() + "@example.com", PASSWORD);
        form.findViewById(R.id.submit_btn).performClick();
        // A taken name gives a toast and puts the focus back on the name field, with the form
        // still open for the second try.
        waitForToast(R.string.username_exists);
        assertTrue(field(form, R.id.full_name).hasFocus());
        fill(form, "free" + System.nanoTime(), user + "@example.com", PASSWORD);
        form.findViewById(R.id.submit_btn).performClick();
        waitForToast(R.string.email_exists);
        assertTrue(field(form, R.id.email).hasFocus());
    }

    @Test
    public void takenNameOrEmailKeepsScreen() {
        String user = newAccount();
        SignupActivity screen = signupScreen();
        View form = screen.getWindow().getDecorView();
        fill(form, user, "free" + System.nanoTime() + "@example.com", PASSWORD);
        click(screen, "Sign up");
        waitForToast(R.string.username_exists);
        assertTrue(field(form, R.id.full_name).hasFocus());
        fill(form, "free" + System.nanoTime(), user + "@example.com", PASSWORD);
        click(screen, "Sign up");
        waitForToast(R.string.email_exists);
        assertTrue(field(form, R.id.email).hasFocus());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void invalidEmailOrShortPasswordIsNotSent() {
        String name = "bad" + System.nanoTime();
        FirstLoginActivity first = open(FirstLoginActivity.class);
        View form = signupDialog(first);
        fill(form, name, "not-an-email", PASSWORD);
        form.findViewById(R.id.submit_btn).performClick();
        // A malformed e-mail is flagged on its field by setError rather than by a toast.
        assertEquals(text(R.string.email_not_valid), String.valueOf(field(form, R.id.email).getError()));
        // A password of six characters counting its spaces is refused with the length toast.
        fill(form, name, name + "@example.com", " abc12 ");
        form.findViewById(R.id.submit_btn).performClick();
        assertEquals(text(R.string.error_password_length), toast());
        assertTrue(field(form, R.id.password).hasFocus());
        // After clearing the toasts and idling, no alert may appear and the form must still be
        // open, showing that neither invalid form was sent.
        ShadowToast.reset();
        idle(500);
        assertNull(dialog(first, "SignupAlertDialog"));
        assertNotNull(dialog(first, "SignupDialog"));

        // The screen variant applies the same e-mail check.
        SignupActivity screen = signupScreen();
        View page = screen.getWindow().getDecorView();
        fill(page, name, "not-an-email", PASSWORD);
        click(screen, "Sign up");
        assertEquals(text(R.string.email_not_valid), String.valueOf(field(page, R.id.email).getError()));
    }

    @Test
    public void recoveredPasswordSignsIn() {
        String user = newAccount();
        FirstLoginActivity screen = open(FirstLoginActivity.class);
        click(screen, "Sign in");
        DialogFragment login = dialog(screen, "LoginDialog");
        ((EditText) view(login, R.id.email)).setText(user + "@example.com");
        view(login, R.id.forgot_password).performClick();
        // With an e-mail already typed into the login form, "forgot password" skips the e-mail
        // dialog and goes straight to the code dialog once the server has sent the code.
        waitFor("the code dialog", () -> dialog(screen, "ResetPwdVerifyDialog") != null);
        assertEquals(text(R.string.check_email_verify_code), toast());
        DialogFragment verify = dialog(screen, "ResetPwdVerifyDialog");
        ((EditText) view(verify, R.id.verify_code)).setText(server.verifyCode(user + "@example.com"));
        ((EditText) view(verify, R.id.password)).setText("newpass77");
        ((EditText) view(verify, R.id.confirm_password)).setText("newpass77");
        // The code is read from the test server, so the reset goes through with a valid code.
        view(verify, R.id.submit_btn).performClick();
        waitForToast(R.string.reset_password_success);
        // After a successful reset the login dialog shows again with the e-mail prefilled, so only
        // the new password has to be typed.
        login = dialog(screen, "LoginDialog");
        assertEquals(user + "@example.com", ((EditText) view(login, R.id.email)).getText().toString());
        ((EditText) view(login, R.id.password)).setText("newpass77");
        view(login, R.id.submit_btn).performClick();
        assertEquals(HomePageActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void recoveryAsksAgainForUnknownEmailAndRefusesWrongCode() {
        String user = newAccount();
        FirstLoginActivity screen = open(FirstLoginActivity.class);
        click(screen, "Sign in");
        DialogFragment login = dialog(screen, "LoginDialog");
        ((EditText) view(login, R.id.email)).setText("");
        // With the e-mail field empty, the app asks for the address in ResetPwdEmailDialog.
        view(login, R.id.forgot_password).performClick();
        DialogFragment ask = dialog(screen, "ResetPwdEmailDialog");
        ((EditText) view(ask, R.id.email)).setText("nobody" + System.nanoTime() + "@example.com");
        view(ask, R.id.submit_btn).performClick();
        waitForToast(R.string.email_noexists);
        DialogFragment again = dialog(screen, "ResetPwdEmailDialog");
        // An unknown address gives a toast and a new instance of the e-mail dialog, so the user
        // can type another address.
        assertTrue(again != ask && again.getDialog().isShowing());
        ((EditText) view(again, R.id.email)).setText(user + "@example.com");
        view(again, R.id.submit_btn).performClick();
        waitFor("the code dialog", () -> dialog(screen, "ResetPwdVerifyDialog") != null);
        DialogFragment verify = dialog(screen, "ResetPwdVerifyDialog");
        String code = server.verifyCode(user + "@example.com");
        ((EditText) view(verify, R.id.verify_code)).setText(code.equals("000000") ? "111111" : "000000");
        ((EditText) view(verify, R.id.password)).setText("newpass77");
        ((EditText) view(verify, R.id.confirm_password)).setText("newpass78");
        // Unequal passwords are caught before sending: the focus moves to the confirmation field.
        view(verify, R.id.submit_btn).performClick();
        assertTrue(view(verify, R.id.confirm_password).hasFocus());
        ((EditText) view(verify, R.id.confirm_password)).setText("newpass77");
        view(verify, R.id.submit_btn).performClick();
        // With matching passwords the wrong code reaches the server, which refuses it with the
        // generic error toast.
        waitForToast(R.string.system_error);
        assertEquals(code, server.verifyCode(user));
    }
}
