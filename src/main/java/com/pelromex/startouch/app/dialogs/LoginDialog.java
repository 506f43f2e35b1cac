/*
 * Collects an email and password, hands them to a listener, and offers a forgot-password link.
 * showDialog removes any dialog under the same tag and shows a new one; onCreateDialog inflates
 * the layout into the dialogView field, prefills the saved username and wires the buttons. submit
 * and verifyLogin both read the inputs through dialogView, so they only work after onCreateDialog
 * has run. Reached from submit, verifyLogin passes the listener an empty captcha token.
 */
package com.pelromex.startouch.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.StarTouchApplication;
import com.pelromex.startouch.app.h.AppUtils;
import com.pelromex.startouch.app.h.Notifier;

public class LoginDialog extends DialogFragment {
    /**
     * Built once, when the class is first loaded, from the server_name string of the application
     * instance, so that instance must exist by then.
     */
    private static final String URL = "https://" + StarTouchApplication.getInstance().getString(R.string.server_name) + "/mobile/rvt";
    private static final String TAG = "h";
    private LoginListener listener;
    /**
     * Set in onCreateDialog and read by submit and verifyLogin; null before the dialog is created.
     */
    private View dialogView;

    public static LoginDialog showDialog(FragmentManager fm, LoginListener listener) {
        removeExisting(fm);
        LoginDialog dialog = newInstance(listener);
        dialog.show(fm, "LoginDialog");
        return dialog;
    }

    public static LoginDialog newInstance(LoginListener listener) {
        LoginDialog dialog = new LoginDialog();
        dialog.listener = listener;
        return dialog;
    }

    public static void removeExisting(FragmentManager fm) {
        Fragment prev = fm.findFragmentByTag("LoginDialog");
        if (prev != null) {
            fm.beginTransaction().remove(prev).commit();
        }
    }

    /**
     * Blank or whitespace-only fields refocus the empty input and stop with the dialog still open;
     * the trimmed check does not trim the values actually sent.
     */
    public void submit(){
        EditText emailInput = (EditText) dialogView.findViewById(R.id.email);
        EditText passwordInput = (EditText) dialogView.findViewById(R.id.password);
        if (TextUtils.isEmpty(emailInput.getText().toString().trim())) {
            emailInput.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(passwordInput.getText().toString().trim())) {
            passwordInput.requestFocus();
            return;
        }
        // The dialog is dismissed before the login call, yet the inputs stay reachable through
        // dialogView for verifyLogin to read.
        dismissAllowingStateLoss();
        verifyLogin("");

    }
    public void verifyLogin(String responseToken) {
        Log.d(TAG, "Captcha Token"+responseToken);
        // A short toast appears on every call, before the listener is reached.
        Notifier.showToast("verifing TokenOnServer", Toast.LENGTH_SHORT);

        EditText emailInput = (EditText) dialogView.findViewById(R.id.email);
        EditText passwordInput = (EditText) dialogView.findViewById(R.id.password);
            // Values go out untrimmed, as typed, with the token given by the caller; submit passes
            // "".
            this.listener.login(emailInput.getText().toString(), passwordInput.getText().toString(), responseToken);

   }




    public void doClose(View v) {
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog rebuilt by the system has no listener; the screen that shows it is one.
        if (listener == null) {
            // The cast throws ClassCastException if the hosting activity does not implement
            // LoginListener.
            listener = (LoginListener) getActivity();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        dialogView = inflater.inflate(R.layout.dialog_login, null);

        // Pass null as the parent view because its going in the dialog layout
        builder.setView(dialogView);

        View closeBtn = dialogView.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        TextView forgotPassword = (TextView) dialogView.findViewById(R.id.forgot_password);
        // The label is wrapped in an HTML u tag so the link text shows underlined.
        forgotPassword.setText(Html.fromHtml(String.format("<u>%s</u>", getText(R.string.forgot_password))));
        final EditText emailInput = (EditText) dialogView.findViewById(R.id.email);
        // A stored "username" preference, when non-empty, prefills the email field.
        String uname = AppUtils.getPrefs().getString("username", "");
        if (!TextUtils.isEmpty(uname)) {
            emailInput.setText(uname);
        }
        final Button submitBtn = (Button) dialogView.findViewById(R.id.submit_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // submit() closes the dialog only once both fields are filled.
                submit();
            }
        });
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is read before dismissing and passed on as typed, empty included.
                String email = emailInput.getText().toString();
                dismissAllowingStateLoss();
                LoginDialog.this.listener.forgotPassword(email);
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public interface LoginListener {
        /**
         * The third argument carries the token handed to verifyLogin, an empty string when reached
         * from submit.
         */
        void login(String email, String password, String captcha);

        void forgotPassword(String email);
    }
}
