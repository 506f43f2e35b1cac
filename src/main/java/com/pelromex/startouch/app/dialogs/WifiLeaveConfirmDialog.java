/*
 * Shows a confirmation dialog with close, cancel and submit buttons, in a layout chosen by
 * AppUtils.isS4(). showDialog removes any fragment under the same tag, then shows a new instance
 * holding a ConfirmListener and a DialogInterface.OnDismissListener. Every button dismisses the
 * dialog, and only submit also calls the ConfirmListener. The dismiss listener is called from the
 * fragment's onDestroy, not by the AlertDialog itself.
 */
package com.pelromex.startouch.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.pelromex.startouch.app.ConfirmListener;
import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.h.AppUtils;

public class WifiLeaveConfirmDialog extends DialogFragment {
    private ConfirmListener callback;
    /**
     * This listener is never attached to the AlertDialog. onDestroy calls it, so it runs whenever
     * the fragment is destroyed: when a button closes the dialog, and also when the hosting
     * activity goes away.
     */
    private DialogInterface.OnDismissListener dismissListener;

    public static WifiLeaveConfirmDialog newInstance(ConfirmListener callback, DialogInterface.OnDismissListener dismissListener) {
        WifiLeaveConfirmDialog dialog = new WifiLeaveConfirmDialog();
        dialog.callback = callback;
        dialog.dismissListener = dismissListener;
        return dialog;
    }

    public static void dismissExisting(FragmentManager fm) {
        final Fragment fragment = fm.findFragmentByTag("WifiLeaveConfirmDialog");
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commit();
        }
    }

    public static void showDialog(FragmentManager fm, ConfirmListener callback, DialogInterface.OnDismissListener onDismissListener) {
        dismissExisting(fm);
        WifiLeaveConfirmDialog dialog = newInstance(callback, onDismissListener);
        dialog.show(fm, "WifiLeaveConfirmDialog");
    }

    public void doClose(View v) {
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        boolean isS4 = AppUtils.isS4();

        int layoutId = isS4 ? R.layout.dialog_wifi_leave_confirm_s4 : R.layout.dialog_wifi_leave_confirm;
        View view = LayoutInflater.from(getActivity()).inflate(layoutId, null);
        builder.setView(view);

        view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        Button submitBtn = (Button) view.findViewById(R.id.submit_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismissAllowingStateLoss commits the removal asynchronously, so onConfirm runs
                // before onDestroy and therefore before the dismiss listener.
                dismissAllowingStateLoss();
                if (callback != null) {
                    callback.onConfirm();
                }
            }
        });

        final AlertDialog dialog = builder.create();

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dismissListener != null) {
            // The argument is null, so a listener must not use its DialogInterface parameter. Both
            // listeners live only in fields, so a fragment the framework recreates from saved
            // state has them null.
            dismissListener.onDismiss(null);
        }
    }


}
