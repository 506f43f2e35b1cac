/*
 * Checks the menu screen's rows by position: rows 3 and 4 open the about and legal pages, row 5
 * opens the call-me dialog and row 6 opens the sign-out confirmation. The row helper clicks a list
 * item. The page helper checks which screen the started intent names, then reads the HTML loaded
 * into that screen's web view. The call-me and sign-out tests follow their dialogs through to what
 * the server and the stored preferences hold afterwards.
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
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.pelromex.startouch.app.activity.AboutUsActivity;
import com.pelromex.startouch.app.activity.FirstLoginActivity;
import com.pelromex.startouch.app.activity.LegalTermsActivity;
import com.pelromex.startouch.app.activity.MenuContentActivity;
import com.pelromex.startouch.app.activity.SplashActivity;
import com.pelromex.startouch.app.h.AppUtils;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

public class MenuTest extends AppTest {

    private static void row(Activity menu, int position) {
        ListView list = menu.findViewById(R.id.menu_list_view);
        // Builds a fresh row view from the adapter, so the click works even when the list has not
        // laid out its children; the position also serves as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String page(Class<? extends Activity> screen, Intent intent) {
        // Fails at once if the menu started a different screen, before that screen is opened with
        // the same intent.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        WebView web = open(screen, intent).findViewById(R.id.webView);
        // Reads the data of the last loadDataWithBaseURL call that Robolectric recorded on the web
        // view.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void aboutAndLegalPagesShowTheirText() {
        MenuContentActivity menu = open(MenuContentActivity.class);
        row(menu, 3);
        assertTrue(page(AboutUsActivity.class, nextScreen()).contains("StarTouch is a remote control for Wi-Fi air conditioners."));
        row(menu, 4);
        assertTrue(page(LegalTermsActivity.class, nextScreen()).contains("By using StarTouch you accept these terms."));
    }

    @Test
    public void callMeSendsText() {
        String user = newAccount();
        signIn(user);
        MenuContentActivity menu = open(MenuContentActivity.class);
        row(menu, 5);
        DialogFragment callMe = dialog(menu, "CallMeDialog");
        ((EditText) view(callMe, R.id.text)).setText("Please call me at noon");
        view(callMe, R.id.submit_btn).performClick();
        waitFor("the notice", () -> dialog(menu, "CallMeSentDialog") != null);
        assertTrue(dialog(menu, "CallMeSentDialog").getDialog().isShowing());
        // The server stores each sent text per user, so exactly one entry shows that the first
        // request went through.
        assertEquals(Collections.singletonList("Please call me at noon"), server.callMes(user));

        // closed before the answer comes
        row(menu, 5);
        callMe = dialog(menu, "CallMeDialog");
        ((EditText) view(callMe, R.id.text)).setText("Or at one");
        view(callMe, R.id.submit_btn).performClick();
        // The close press comes straight after the submit, so the dialog is gone before the reply
        // arrives. The test then checks that the request still reaches the server and that the
        // late reply leaves the dialog removed.
        view(callMe, R.id.close_btn).performClick();
        // Runs the pending fragment removal now, so that isAdded reflects the close.
        menu.getFragmentManager().executePendingTransactions();
        waitFor("the second request", () -> server.callMes(user).size() == 2);
        idle(500);
        assertFalse(callMe.isAdded());
    }

    @Test
    public void callMeOnS4SendsNoEmptyText() {
        // Sets the device model that Build reports. With this model, submitting an empty text must
        // keep focus in the field and send nothing.
        ShadowBuild.setModel("GT-I9505");
        String user = newAccount();
        signIn(user);
        MenuContentActivity menu = open(MenuContentActivity.class);
        row(menu, 5);
        DialogFragment callMe = dialog(menu, "CallMeDialog");
        view(callMe, R.id.submit_btn).performClick();
        idle(500);
        assertTrue(view(callMe, R.id.text).hasFocus());
        assertNull(dialog(menu, "CallMeSentDialog"));
        ((EditText) view(callMe, R.id.text)).setText("S4 call");
        view(callMe, R.id.submit_btn).performClick();
        waitFor("the notice", () -> dialog(menu, "CallMeSentDialog") != null);
        assertEquals(Collections.singletonList("S4 call"), server.callMes(user));
    }

    @Test
    public void signOutForgetsCookiesAndStartsAtSignIn() {
        signIn(newAccount());
        MenuContentActivity menu = open(MenuContentActivity.class);
        row(menu, 6);
        // Confirming clears the signed-in flag at once, while the cookies are removed later, hence
        // the wait below.
        view(dialog(menu, "SignOutConfirmDialog"), R.id.submit_btn).performClick();
        assertFalse(AppUtils.getPrefs().getBoolean("login_sucess", true));
        assertTrue(menu.isFinishing());
        waitFor("cookies cleared", () -> !AppUtils.getPrefs().contains("PERSISTENT_COOKIE")
                && !AppUtils.getPrefs().contains("SESSION_COOKIE"));
        open(SplashActivity.class);
        // With the session gone, the splash screen moves on to the first sign-in screen.
        assertEquals(FirstLoginActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void signOutCancelKeepsSession() {
        signIn(newAccount());
        MenuContentActivity menu = open(MenuContentActivity.class);
        row(menu, 6);
        // Cancelling must keep both the signed-in flag and the stored cookie, and must leave the
        // menu open.
        view(dialog(menu, "SignOutConfirmDialog"), R.id.cancel_btn).performClick();
        idle(500);
        assertTrue(AppUtils.getPrefs().getBoolean("login_sucess", false));
        assertNotNull(AppUtils.getPrefs().getString("PERSISTENT_COOKIE", null));
        assertFalse(menu.isFinishing());
    }
}
