/*
 * Asks the user to confirm deleting a named device. It fills the {0} placeholder of
 * device_delete_confirm_message with deviceName. Close and cancel only dismiss, while submit
 * dismisses and then calls the listener's onConfirm. The tag DeleteDeviceConfirmDialog links
 * showDialog to dismissExisting, so a repeat call replaces an earlier instance.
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
import android.widget.Button;
import android.widget.TextView;

import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.ConfirmListener;

public class ConfirmDeleteDialog extends DialogFragment {

    /**
     * Called after submit; may be null, so submit then only closes. It is not kept when the system
     * rebuilds the dialog, while the name in the arguments is.
     */
    private ConfirmListener listener;

    public static ConfirmDeleteDialog newInstance(final String deviceName, ConfirmListener listener) {
        ConfirmDeleteDialog dialog = new ConfirmDeleteDialog();
        dialog.listener = listener;
        Bundle args = new Bundle();
        args.putString("deviceName", deviceName);
        dialog.setArguments(args);
        return dialog;
    }

    public static void dismissExisting(FragmentManager fm) {
        Fragment existing = fm.findFragmentByTag("DeleteDeviceConfirmDialog");
        if (existing != null) {
            fm.beginTransaction().remove(existing).commit();
        }
    }

    /**
     * Removes any dialog under the same tag before showing this one.
     */
    public static void showDialog(FragmentManager fm, final String deviceName, ConfirmListener listener) {
        dismissExisting(fm);
        ConfirmDeleteDialog dialog = newInstance(deviceName, listener);
        dialog.show(fm, "DeleteDeviceConfirmDialog");
    }

    public void doClose(View view) {
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final TextView textMessage;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_delete_device_confirm, null);
        builder.setView(view);
        textMessage = (TextView) view.findViewById(R.id.dialog_message);
        // Example: with deviceName Bedroom, each {0} in the message string becomes Bedroom.
        textMessage.setText(getString(R.string.device_delete_confirm_message).replace("{0}", getArguments().getString("deviceName")));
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
        // Submit dismisses before calling onConfirm, so the dialog is closed by the time the
        // listener acts.
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        return builder.create();
    }
}
