/*
 * Shows a notice after signup with a close button and a submit button, and either button dismisses
 * it. showDialog removes any fragment already holding the same tag before it shows a fresh
 * instance. The optional SignupAlertCallback is stored on that instance and is called only from
 * submit.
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

import com.pelromex.startouch.app.R;

public class SignupAlertDialog extends DialogFragment {

    public static interface SignupAlertCallback {
        public boolean onConfirm();
    }

    /**
     * Kept only in this field, so it is null when the framework recreates the fragment from saved
     * state; the click handler checks for that.
     */
    private SignupAlertCallback listener;

    public static SignupAlertDialog newInstance(SignupAlertCallback listener) {
        SignupAlertDialog dialog = new SignupAlertDialog();
        dialog.listener = listener;
        return dialog;
    }

    public static void dismissExisting(FragmentManager fm) {
        final Fragment fragment = fm.findFragmentByTag("SignupAlertDialog");
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commit();
        }
    }

    public static void showDialog(FragmentManager fm, SignupAlertCallback listener) {
        dismissExisting(fm);
        SignupAlertDialog dialog = newInstance(listener);
        dialog.show(fm, "SignupAlertDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_signup_alert, null);
        builder.setView(view);

        view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        Button submitBtn = (Button) view.findViewById(R.id.submit_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal comes first, so the callback runs while the removal transaction is
                // still pending. Nothing else follows in this handler, whatever onConfirm returns.
                dismissAllowingStateLoss();
                if (listener != null) {
                    if (!listener.onConfirm()) {
                        return;
                    }
                }
            }
        });

        final AlertDialog dialog = builder.create();
        return dialog;
    }

}
