/*
 * Stand-in for the Android device that hosts the app, not part of the app: boots
 * StarTouchApplication and the launcher activity named by the manifest under Robolectric, follows
 * every screen the app starts and prints it, then stops. With -Dstart.user and -Dstart.password it
 * signs in from the sign-in screen's dialog, as a person would. -Dstart.seconds sets how long it
 * runs (default 15). Run it against a running StandInServer.
 */
package com.pelromex.startouch.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.activity.FirstLoginActivity;
import com.pelromex.startouch.app.activity.HomePageActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

public class AppHost {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Device.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Device {

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity current = show(launch);
            String user = System.getProperty("start.user");
            boolean signInSent = false;
            String units = null;
            long end = System.currentTimeMillis() + Long.getLong("start.seconds", 15L) * 1000;
            while (System.currentTimeMillis() < end) {
                Thread.sleep(100);
                // Unlike a real device, whose main looper runs by itself, Robolectric's looper
                // only moves here: each pass sleeps 100 ms, then idleFor advances the looper clock
                // by 100 ms and runs the tasks that fell due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // Robolectric records started activities instead of opening them, so each recorded
                // intent is taken here and built by show.
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null) {
                    current = show(next);
                } else if (current instanceof FirstLoginActivity && user != null && !signInSent) {
                    signInSent = signIn((FirstLoginActivity) current, user, System.getProperty("start.password", ""));
                } else if (current instanceof HomePageActivity) {
                    String now = items(current.findViewById(R.id.spinner_air_cons));
                    if (!now.equals(units)) {
                        units = now;
                        System.out.println("units: " + units);
                    }
                }
            }
            System.out.println("host: stopped");
        }

        private static Activity show(Intent intent) throws ClassNotFoundException {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("screen: " + screen.getSimpleName());
            return Robolectric.buildActivity(screen, intent).setup().get();
        }

        /**
         * Taps "Sign in", types the account into the dialog and taps its submit button.
         */
        private static boolean signIn(FirstLoginActivity screen, String user, String password) {
            screen.doSignIn(null);
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("LoginDialog");
            ((TextView) dialog.getDialog().findViewById(R.id.email)).setText(user);
            ((TextView) dialog.getDialog().findViewById(R.id.password)).setText(password);
            System.out.println("host: signing in as " + user);
            return dialog.getDialog().findViewById(R.id.submit_btn).performClick();
        }

        private static String items(Spinner spinner) {
            List<String> names = new ArrayList<>();
            for (int i = 0; spinner != null && i < spinner.getCount(); i++) {
                names.add(String.valueOf(spinner.getItemAtPosition(i)));
            }
            return names.toString();
        }
    }
}
