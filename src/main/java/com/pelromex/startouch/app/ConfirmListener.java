/*
 * Single action run when a dialog is confirmed, passed to the dialogs' showDialog calls.
 */
package com.pelromex.startouch.app;

public interface ConfirmListener {
    void onConfirm();
}
