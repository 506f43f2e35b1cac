/*
 * Collects a verification code and a new password typed twice, and passes the code and password to
 * a listener. showDialog removes any earlier dialog with the same tag before showing a new one.
 * onCreateDialog wires a close button and a submit handler that validates the three inputs in
 * order and only then dismisses and calls submitReset.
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

public class ResetPwdVerifyDialog extends DialogFragment {
    /**
     * Held in a plain field set by newInstance; submit uses it only after all checks pass.
     */
    private ResetPwdVerifyListener listener;


    public static ResetPwdVerifyDialog newInstance(ResetPwdVerifyListener listener) {
        ResetPwdVerifyDialog dialog = new ResetPwdVerifyDialog();
        dialog.listener = listener;
        return dialog;
    }

    public static void removeExisting(FragmentManager fm) {
        Fragment prev = fm.findFragmentByTag("ResetPwdVerifyDialog");
        if (prev != null) {
            fm.beginTransaction().remove(prev).commit();
        }
    }
    public static void showDialog(FragmentManager fm,  ResetPwdVerifyListener listener) {
        removeExisting(fm);
        ResetPwdVerifyDialog dialog = newInstance(listener);
        dialog.show(fm, "ResetPwdVerifyDialog");
    }



    public void doClose(View v) {
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View dialogView = inflater.inflate(R.layout.dialog_reset_pwd_verify, null);

        // Pass null as the parent view because its going in the dialog layout
        builder.setView(dialogView);
        View closeBtn = dialogView.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        final EditText verifyCodeInput = (EditText) dialogView.findViewById(R.id.verify_code);
        final EditText passwordInput = (EditText) dialogView.findViewById(R.id.password);
        final EditText confirmPasswordInput = (EditText) dialogView.findViewById(R.id.confirm_password);


        Button submitBtn = (Button) dialogView.findViewById(R.id.submit_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure, focusing the field to fix: an
                // empty code first, then an empty password.
                if (TextUtils.isEmpty(verifyCodeInput.getText().toString())) {
                    verifyCodeInput.requestFocus();
                    return;
                }
                if (TextUtils.isEmpty(passwordInput.getText().toString())) {
                    passwordInput.requestFocus();
                    return;
                }
                // The confirmation must equal the password exactly, with case and spaces counted;
                // "abc1" and "abc1 " differ, so focus moves to the confirm field and the dialog
                // stays open. An empty confirmation cannot pass, because the password is already
                // known to be non-empty.
                if (!passwordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
                    confirmPasswordInput.requestFocus();
                    return;
                }

                dismissAllowingStateLoss();
                // Only the code and the first password are passed; the confirmation served just
                // for the check above.
                ResetPwdVerifyDialog.this.listener.submitReset(verifyCodeInput.getText().toString(), passwordInput.getText().toString());
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public interface ResetPwdVerifyListener {
        /**
         * newPwd is the untrimmed password text.
         */
        void submitReset(String verifyCode, String newPwd);
    }
}
