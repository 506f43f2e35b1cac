/*
 * Collects a new user's name, address, phone, email and password in a dialog and posts them to
 * /user/signup. onCreateDialog inflates the form into the formView field, which bindSubmitButton
 * and signUp both read, so bindSubmitButton must run after that assignment. signUp checks the
 * fields in form order and stops at the first problem, leaving focus on that field; only then does
 * it send the trimmed values. The integer "result" in the server's JSON reply decides the outcome.
 * Success replaces this dialog with SignupAlertDialog, and a known failure shows a toast and
 * focuses the field at fault.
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
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelromex.startouch.app.BaseActivity;
import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.StarTouchApplication;
import com.pelromex.startouch.app.network.FormPostRequest;
import com.pelromex.startouch.app.h.AppUtils;
import com.pelromex.startouch.app.h.Logger;
import com.pelromex.startouch.app.h.Notifier;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupDialog extends DialogFragment {
    /**
     * Assigned in onCreateDialog and null before that, so signUp only works once the form has been
     * inflated and its button bound.
     */
    private View formView;

    public static SignupDialog newInstance() {
        SignupDialog dialog = new SignupDialog();
        return dialog;
    }

    public static void dismissExisting(FragmentManager fm) {
        final Fragment fragment = fm.findFragmentByTag("SignupDialog");
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * Any dialog under the same tag is removed first, so calling this again replaces the form
     * instead of stacking a second one.
     */
    public static void showDialog(FragmentManager fm) {
        dismissExisting(fm);
        SignupDialog dialog = newInstance();
        dialog.show(fm, "SignupDialog");
    }

    public void doClose(View v) {
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        formView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_signup_form, null);
        builder.setView(formView);

        formView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        bindSubmitButton();

        final AlertDialog dialog = builder.create();
        return dialog;
    }

    private void bindSubmitButton() {
        View submitBtn = formView.findViewById(R.id.submit_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button always passes an empty token, which is still sent as the token form
                // parameter.
                signUp("");
            }
        });
    }

    // sign up with email and other info
    private void signUp(String token) {
        // These are final so the response listener below can focus whichever field the server
        // rejects.
        final EditText fullName = BaseActivity.findView(formView, R.id.full_name, EditText.class);
        final EditText address = BaseActivity.findView(formView, R.id.address, EditText.class);
        final EditText phone = BaseActivity.findView(formView, R.id.phone, EditText.class);
        final EditText email = BaseActivity.findView(formView, R.id.email, EditText.class);
        final EditText password = BaseActivity.findView(formView, R.id.password, EditText.class);
        final EditText confirmPassword = BaseActivity.findView(formView, R.id.confirm_password, EditText.class);

        if (TextUtils.isEmpty(fullName.getText().toString().trim())) {
            fullName.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(address.getText().toString().trim())) {
            address.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(phone.getText().toString().trim())) {
            phone.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(email.getText().toString().trim())) {
            email.requestFocus();
            return;
        }

        // This check runs on the untrimmed text, while the value sent later is trimmed.
        if (!AppUtils.isValidEmail(email.getText().toString())) {
            email.setError(getString(R.string.email_not_valid));
            email.requestFocus();
            return;
        }


        // The length is counted on the trimmed text. For example, "  abc123  " trims to 6
        // characters and is refused with a toast, while "abc1234" has 7 and passes.
        if (password.getText().toString().trim().length() < 7) {
            password.requestFocus();
            Notifier.showToast(getString(R.string.error_password_length), Toast.LENGTH_SHORT);
            return;
        }

        if (TextUtils.isEmpty(password.getText().toString().trim())) {
            password.requestFocus();
            return;
        }

        // Trimmed values are compared here, as the trimmed password is what gets sent.
        if (!password.getText().toString().trim().equals(confirmPassword.getText().toString().trim())) {
            confirmPassword.requestFocus();
            return;
        }

        final String passwordStr = password.getText().toString().trim();
        final String fullNameStr = fullName.getText().toString().trim();
        final String addressStr = address.getText().toString().trim();
        final String phoneStr = phone.getText().toString().trim();
        final String emailStr = email.getText().toString().trim();

        Map<String, String> params = new HashMap<String, String>();
        // Both username and fullname carry the full name, which is why a -13 reply below puts
        // focus on the full-name field.
        params.put("username", fullNameStr);
        params.put("fullname", fullNameStr);
        params.put("address", addressStr);
        params.put("password", passwordStr);
        params.put("phone", phoneStr);
        params.put("email", emailStr);
        params.put("isDebug", "tRue");
        params.put("token", token);

        FormPostRequest request = new FormPostRequest("/user/signup", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Closed before the answer came: there is no form to show it on.
                if (!isAdded()) {
                    return;
                }
                try {
                    Logger.logError("signup failed:" + response);
                    final JSONObject json = new JSONObject(response);
                    // getInt throws JSONException when the body is not JSON or has no integer
                    // result. The catch below only logs that, so the user sees no toast in that
                    // case.
                    final int result = json.getInt("result");
                    switch (result) {
                        // A result of 0 closes the form and shows the confirmation alert in its
                        // place, with a callback that returns true.
                        case 0:
                            dismissAllowingStateLoss();
                            // getFragmentManager() is read after dismissAllowingStateLoss(),
                            // while the removal is still pending, so it is not null yet.
                            SignupAlertDialog.showDialog(getFragmentManager(), new SignupAlertDialog.SignupAlertCallback() {
                                @Override
                                public boolean onConfirm() {
                                    return true;
                                }
                            });
                            break;
                        // A taken email (-14) or a taken username (-13) keeps the dialog open with
                        // its entries, so the user can correct the named field and submit again.
                        case -14:
                            Notifier.showToast(getString(R.string.email_exists), Toast.LENGTH_SHORT);
                            email.requestFocus();
                            break;
                        case -13:
                            Notifier.showToast(getString(R.string.username_exists), Toast.LENGTH_SHORT);
                            fullName.requestFocus();
                            break;
                        // Any other code, such as -1 or 5, keeps the form open and shows the
                        // generic system-error toast.
                        default:
                            Notifier.showToast(getString(R.string.system_error), Toast.LENGTH_SHORT);
                    }
                } catch(JSONException e) {
                    Logger.logErrorWithTrace(e.getMessage(), e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // getString needs the fragment to be attached to an activity and throws otherwise,
                // so a network failure that arrives after the dialog has closed is ignored.
                if (!isAdded()) {
                    return;
                }
                Notifier.showToast(getString(R.string.system_error), Toast.LENGTH_SHORT);
                Logger.logErrorWithTrace(error.getMessage(), error);
            }
        });

        // The request goes onto the application's shared queue, and signUp returns at once; the
        // outcome is handled only in the listeners above.
        StarTouchApplication.getInstance().addRequest(request);
    }

}
