/*
 * Handles an auto-off alarm, such as those NetworkChangeReceiver schedules, by posting a
 * notification and playing a ring sound. Tapping the notification opens HomePageActivity with the
 * alarm's extras plus an AUTO_OFF_NOTIFICATION flag.
 */
package com.pelromex.startouch.app.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.activity.HomePageActivity;
import com.pelromex.startouch.app.h.Logger;
import com.pelromex.startouch.app.h.SoundPlayer;

public class AutoOffReceiver extends BroadcastReceiver {

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher).setContentTitle(context.getString(R.string.auto_off_notification_title)).setContentText(context.getString(R.string.auto_off_notification_message));
        Intent notifyIntent = new Intent(context, HomePageActivity.class);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Copies every alarm extra, so the activity receives "mac" (a JSON list of device names)
        // and "autooff".
        notifyIntent.putExtras(intent.getExtras());
        notifyIntent.putExtra("AUTO_OFF_NOTIFICATION", true);
        Logger.logInfo("AutoOffReceiver call, macs:" + notifyIntent.getStringExtra("mac"));
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are
        // replaced by those of the latest alarm.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setAutoCancel(true);

        builder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 makes a later auto-off notification replace an earlier one that is still
        // shown.
        notificationManager.notify(1, builder.build());
        SoundPlayer.play(context, R.raw.autooff_notify_ring);
    }

}
