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

/**
 * Confirmation dialog for deleting a named group; the confirm listener runs only when the submit
 * button is pressed.
 */
public class DeleteGroupConfirmDialog extends DialogFragment {
    private ConfirmListener callback;

    public static DeleteGroupConfirmDialog newInstance(String groupName, ConfirmListener callback) {
        DeleteGroupConfirmDialog dialog = new DeleteGroupConfirmDialog();
        // The name is held in the arguments, which a dialog rebuilt by the system after recreation
        // keeps. The callback is a plain field, so such a dialog has none and submit only closes.
        dialog.callback = callback;
        Bundle args = new Bundle();
        args.putString("groupName", groupName);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Removes any dialog already shown under this tag so that at most one copy is on screen; the
     * tag must match the one used in showDialog.
     */
    public static void removeExisting(FragmentManager fm) {
        Fragment prev = fm.findFragmentByTag("DeleteGroupConfirmDialog");
        if (prev != null) {
            fm.beginTransaction().remove(prev).commit();
        }
    }

    public static void showDialog(FragmentManager fm, String groupName, ConfirmListener callback) {
        removeExisting(fm);
        DeleteGroupConfirmDialog dialog = newInstance(groupName, callback);
        dialog.show(fm, "DeleteGroupConfirmDialog");
    }

    public void doClose(View v) {
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View dialogView = inflater.inflate(R.layout.dialog_delete_group_confirm, null);

        // Pass null as the parent view because its going in the dialog layout
        builder.setView(dialogView);

        TextView messageTV = (TextView) dialogView.findViewById(R.id.dialog_message);
        // The first "{0}" in the localized message is swapped for the group name.
        messageTV.setText(getString(R.string.group_delete_confirm_message).replace("{0}", getArguments().getString("groupName")));
        View closeBtn = dialogView.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        View cancelBtn = dialogView.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        final Button submitBtn = (Button) dialogView.findViewById(R.id.submit_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before notifying, so the listener runs with the dialog already closing
                // and cannot see it open.
                dismissAllowingStateLoss();
                if (callback != null) {
                    callback.onConfirm();
                }
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }


}
