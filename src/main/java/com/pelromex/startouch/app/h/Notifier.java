/*
 * Toasts and notifications shown through the application Context from
 * StarTouchApplication.getInstance().
 */
package com.pelromex.startouch.app.h;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.StarTouchApplication;

public class Notifier {
    /**
     * AutoOffReceiver posts under id 1; these notifications share id 2, so a later one replaces the
     * earlier.
     */
    private static final int NOTIFICATION_ID = 2;

    public static void showToast(CharSequence text, int duration) {
        Toast.makeText(StarTouchApplication.getInstance(), text, duration).show();
    }

    /**
     * Posts an auto-cancel notification with the given title and text; tapping it opens target.
     */
    @SuppressWarnings("deprecation")
    public static void showNotification(String text, Intent target, String title) {
        Context context = StarTouchApplication.getInstance();
        // started from outside an activity
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, target, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
