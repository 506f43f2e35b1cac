/*
 * Checks how a fault the server reports for a signed-in user's unit reaches the app: as a
 * notification when no screen is open, as a FixErrorCodeDialog on an open home screen, and as a
 * reload of an open notification list. It follows the dialog path on to a call-me message and the
 * error being marked received, and checks that the websocket comes back after a screen-off cycle
 * and a server restart. Each test first calls awaitSocket so status pushes are flowing before
 * anything else happens.
 */
package com.pelromex.startouch.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelromex.startouch.app.activity.HomePageActivity;
import com.pelromex.startouch.app.activity.NotificationMgmtActivity;
import com.pelromex.startouch.app.network.CookieStringRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FaultTest extends AppTest {

    @Test
    public void faultWithNoScreenNotifiesAndFixMarksItReceived() {
        String user = newAccount();
        String mac = newUnit(user, "Kitchen");
        signIn(user);
        awaitSocket(mac);
        server.fault(mac, "E7", "Filter blocked");
        waitFor("the notification", () -> notification() != null);
        // The title is the error_code_error_in text with {0} replaced by the unit's name, here
        // Kitchen.
        assertEquals(text(R.string.error_code_error_in).replace("{0}", "Kitchen"), shadowOf(notification()).getContentTitle());
        assertEquals("Filter blocked", shadowOf(notification()).getContentText());

        // Opens the screen from the intent saved in the notification's content intent, as a tap on
        // it would.
        NotificationMgmtActivity screen = open(NotificationMgmtActivity.class, shadowOf(notification().contentIntent).getSavedIntent());
        DialogFragment fix = dialog(screen, "FixErrorCodeDialog");
        assertEquals("E7", ((TextView) view(fix, R.id.ec_number)).getText().toString());
        view(fix, R.id.submit_btn).performClick();
        DialogFragment second = dialog(screen, "CallMeFixErrorDialog");
        ((EditText) view(second, R.id.text)).setText("Please call");
        view(second, R.id.submit_btn).performClick();
        waitFor("the notice", () -> dialog(screen, "CallMeSentDialog") != null);
        // The stored message joins code, description and typed text: E7 and Filter blocked with
        // Please call give "E7: Filter blocked,\nPlease call".
        assertEquals("E7: Filter blocked,\nPlease call", server.callMes(user).get(0));
        assertTrue(error(user).get("received").getAsBoolean());
    }

    @Test
    public void faultOnOpenScreenGoesToItsListener() {
        String user = newAccount();
        String mac = newUnit(user, "Hall");
        signIn(user);
        HomePageActivity home = open(HomePageActivity.class);
        awaitSocket(mac);
        server.fault(mac, "E3", "Low pressure");
        waitFor("the fix dialog", () -> dialog(home, "FixErrorCodeDialog") != null);
        assertEquals("Low pressure", ((TextView) view(dialog(home, "FixErrorCodeDialog"), R.id.ec_description)).getText().toString());
        // With the home screen open the fault goes to its dialog, so no notification is posted.
        assertNull(notification());

        NotificationMgmtActivity list = open(NotificationMgmtActivity.class);
        waitFor("the list", () -> ((ListView) list.findViewById(R.id.list_view)).getCount() == 1);
        server.fault(mac, "E4", "High pressure");
        // A second fault reloads the open list to two rows instead of showing a dialog there.
        waitFor("the list to reload", () -> ((ListView) list.findViewById(R.id.list_view)).getCount() == 2);
        assertNull(dialog(list, "FixErrorCodeDialog"));
    }

    @Test
    public void fixIsSentOnlyWithTextAndASession() {
        String user = newAccount();
        String mac = newUnit(user, "Attic");
        signIn(user);
        awaitSocket(mac);
        server.fault(mac, "E9", "Fan stuck");
        waitFor("the notification", () -> notification() != null);
        NotificationMgmtActivity screen = open(NotificationMgmtActivity.class, shadowOf(notification().contentIntent).getSavedIntent());
        // Closing the FixErrorCodeDialog must not lead on to the CallMeFixErrorDialog.
        view(dialog(screen, "FixErrorCodeDialog"), R.id.close_btn).performClick();
        assertNull(dialog(screen, "CallMeFixErrorDialog"));

        ListView list = screen.findViewById(R.id.list_view);
        waitFor("the list", () -> list.getCount() == 1);
        // Reopens the FixErrorCodeDialog from the list's first row.
        shadowOf(list).performItemClick(0);
        view(dialog(screen, "FixErrorCodeDialog"), R.id.submit_btn).performClick();
        DialogFragment second = dialog(screen, "CallMeFixErrorDialog");
        EditText message = (EditText) view(second, R.id.text);
        view(second, R.id.submit_btn).performClick();
        // Submitting with empty text sends nothing and keeps focus on the text field.
        assertTrue(message.hasFocus());
        // Clearing both the session cookie and the stored cookies leaves no session, so the send
        // below ends in the system_error toast.
        CookieStringRequest.clearSessionCookie();
        CookieStringRequest.clearStoredCookies();
        message.setText("Please call");
        view(second, R.id.submit_btn).performClick();
        waitFor("the message", () -> toast().equals(text(R.string.system_error)));
        // After the failure the CallMeFixErrorDialog stays added, the server stores no message and
        // the error stays unreceived.
        assertTrue(second.isAdded());
        assertTrue(server.callMes(user).isEmpty());
        assertFalse(error(user).get("received").getAsBoolean());
    }

    @Test
    public void socketComesBackAfterScreenOffAndADrop() throws Exception {
        String user = newAccount();
        String mac = newUnit(user, "Porch");
        signIn(user);
        awaitSocket(mac);
        Application app = RuntimeEnvironment.getApplication();
        // A screen-off broadcast, 200 ms of idling, then screen-on; the socket must be back
        // afterwards.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(200);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        awaitSocket(mac);
        // the 5 s check has found the socket open; the service then drops it
        idle(6000);
        // Restarting the server drops the socket; awaitSocket then waits for the reconnect.
        server.stop();
        server.start();
        awaitSocket(mac);
    }

    /** Signs in through the sign-in screen, which then goes to the background. */
    /** Waits until the unit's status pushes arrive over the websocket. */
    private static void awaitSocket(String mac) {
        // A one-element array lets the listener lambda set the flag.
        boolean[] pushed = {false};
        // A status push for any unit sets the flag.
        StarTouchApplication.getInstance().addStatusListener(status -> pushed[0] = true);
        waitFor("the websocket", () -> {
            // Each poll marks the unit online on the server and idles 200 ms so a push can arrive;
            // waitFor gives up after 15 seconds.
            server.setOffline(mac, false);
            idle(200);
            return pushed[0];
        });
    }

    private static Notification notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted under id 2, or null while none is.
        return shadowOf(nm).getNotification(2);
    }

    private static JsonObject error(String user) {
        // The first entry of the errors array in the user's notifications on the server.
        return server.notifications(user).getAsJsonArray("errors").get(0).getAsJsonObject();
    }
}
