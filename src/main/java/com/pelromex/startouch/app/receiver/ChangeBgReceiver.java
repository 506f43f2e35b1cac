/*
 * Turns any broadcast it receives into the app's CHANGE_BACKGROUND broadcast after logging the
 * incoming action.
 */
package com.pelromex.startouch.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelromex.startouch.app.h.Logger;

public class ChangeBgReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo("ChangeBgReceiver receive::" + intent.getAction());
        context.sendBroadcast(new Intent("com.pelromex.startouch.app.action.CHANGE_BACKGROUND"));
    }

}
