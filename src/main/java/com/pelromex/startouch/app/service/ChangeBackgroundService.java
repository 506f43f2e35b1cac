/*
 * Schedules the time-of-day background change: daily alarms at 06:00, 16:00 and 18:00, the hours
 * where BaseActivity.updateBackground picks another background, reach ChangeBgReceiver, which
 * sends the CHANGE_BACKGROUND broadcast. Not an Android Service; start and stop only set and
 * cancel the alarms.
 */
package com.pelromex.startouch.app.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pelromex.startouch.app.receiver.ChangeBgReceiver;

import java.util.Calendar;

public class ChangeBackgroundService {

    private static final int[] HOURS = {6, 16, 18};

    public static void start(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int hour : HOURS) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // an hour already past today first fires tomorrow
            if (c.getTimeInMillis() <= System.currentTimeMillis()) {
                c.add(Calendar.DAY_OF_MONTH, 1);
            }
            am.setRepeating(AlarmManager.RTC, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY, buildIntent(context, hour));
        }
    }

    public static void stop(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int hour : HOURS) {
            PendingIntent pi = buildIntent(context, hour);
            am.cancel(pi);
            pi.cancel();
        }
    }

    /**
     * The hour is the request code, so each alarm has its own PendingIntent.
     */
    private static PendingIntent buildIntent(Context context, int hour) {
        return PendingIntent.getBroadcast(context, hour, new Intent(context, ChangeBgReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
