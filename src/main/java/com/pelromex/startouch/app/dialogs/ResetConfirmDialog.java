/*
 * Confirmation dialog whose three buttons all route to one onClick. Every button closes the
 * dialog, and only big_button_1 calls the listener's onConfirm. It is shown under the tag
 * CleanFilterDialog, which dismissExisting uses to remove an earlier instance first.
 */
package com.pelromex.startouch.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.ConfirmListener;
import com.pelromex.startouch.app.h.AppUtils;

public class ResetConfirmDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Callback for the confirming button; may be null, in which case every button only closes.
     */
    private ConfirmListener listener;

    public static ResetConfirmDialog newInstance(ConfirmListener listener) {
        ResetConfirmDialog dialog = new ResetConfirmDialog();
        dialog.listener = listener;
        return dialog;
    }

    public static void dismissExisting(FragmentManager fm) {
        Fragment existing = fm.findFragmentByTag("CleanFilterDialog");
        if (existing != null) {
            fm.beginTransaction().remove(existing).commit();
        }
    }

    /**
     * Clears any dialog under the shared tag before showing, so at most one is tracked under it.
     */
    public static void showDialog(FragmentManager fm, ConfirmListener listener) {
        dismissExisting(fm);
        ResetConfirmDialog dialog = newInstance(listener);
        dialog.show(fm, "CleanFilterDialog");
    }

    public void doClose(View view) {
        dismissAllowingStateLoss();
    }

    /**
     * Dismisses first for every button, then calls onConfirm only when the view is big_button_1 and
     * a listener exists; big_button_2 and close_btn just close.
     */
    @Override
    public void onClick(View view) {
        dismissAllowingStateLoss();
        if (view.getId() == R.id.big_button_1 && listener != null) {
            listener.onConfirm();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View view = LayoutInflater.from(getActivity()).inflate(AppUtils.isS4() ? R.layout.dialog_clean_filter_s4 : R.layout.dialog_clean_filter, null);
        // All three buttons share this onClick, which tells them apart by view id.
        view.findViewById(R.id.big_button_2).setOnClickListener(this);
        view.findViewById(R.id.close_btn).setOnClickListener(this);
        view.findViewById(R.id.big_button_1).setOnClickListener(this);
        builder.setView(view);
        return builder.create();
    }
}
