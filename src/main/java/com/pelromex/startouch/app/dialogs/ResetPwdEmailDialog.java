/*
 * Asks for an email address and hands it to a listener so a password reset can be requested.
 * showDialog removes any dialog with the same tag and shows a fresh one holding the listener in a
 * plain field. The submit handler checks the field, closes the dialog, then calls requestReset.
 */
package com.pelromex.startouch.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pelromex.startouch.app.R;

public class ResetPwdEmailDialog extends DialogFragment {
    /**
     * Set by newInstance and called from the submit handler once the email field is filled.
     */
    private ResetPwdEmailListener listener;


    public static ResetPwdEmailDialog newInstance(ResetPwdEmailListener listener) {
        ResetPwdEmailDialog dialog = new ResetPwdEmailDialog();
        dialog.listener = listener;
        return dialog;
    }

    public static void removeExisting(FragmentManager fm) {
        Fragment prev = fm.findFragmentByTag("ResetPwdEmailDialog");
        if (prev != null) {
            fm.beginTransaction().remove(prev).commit();
        }
    }
    /**
     * Removing first means a repeated call replaces the dialog shown under this tag instead of
     * adding a second one.
     */
    public static void showDialog(FragmentManager fm,  ResetPwdEmailListener listener) {
        removeExisting(fm);
        ResetPwdEmailDialog dialog = newInstance(listener);
        dialog.show(fm, "ResetPwdEmailDialog");
    }



    public void doClose(View v) {
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View dialogView = inflater.inflate(R.layout.dialog_reset_pwd_email, null);

        // Pass null as the parent view because its going in the dialog layout
        builder.setView(dialogView);
        View closeBtn = dialogView.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        final EditText emailInput = (EditText) dialogView.findViewById(R.id.email);

        Button submitBtn = (Button) dialogView.findViewById(R.id.submit_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a truly empty field is rejected: a field of spaces passes, since the text
                // is not trimmed the way LoginDialog trims it.
                if (TextUtils.isEmpty(emailInput.getText().toString())) {
                    emailInput.requestFocus();
                    return;
                }
                // Dismissal comes first; the text is then read again from the input view, which
                // the handler still holds.
                dismissAllowingStateLoss();
                ResetPwdEmailDialog.this.listener.requestReset(emailInput.getText().toString());
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public interface ResetPwdEmailListener {
        /**
         * Receives the email exactly as typed, untrimmed.
         */
        void requestReset(String email);
    }
}
