/*
 * Static entry points for dialogs that screens show by purpose rather than by dialog class.
 */
package com.pelromex.startouch.app.dialogs;

import android.app.FragmentManager;

import com.pelromex.startouch.app.ConfirmListener;

public class DialogHelper {

    /**
     * Asks to confirm resetting the counter (the ResetConfirmDialog); the listener runs on confirmation.
     */
    public static void showResetConfirm(FragmentManager fm, ConfirmListener listener) {
        ResetConfirmDialog.showDialog(fm, listener);
    }
}
