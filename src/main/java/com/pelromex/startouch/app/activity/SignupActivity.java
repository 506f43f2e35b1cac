/*
 * Reads a sign-up form, checks it field by field in a fixed order, and posts the trimmed values to
 * /user/signup. The first empty field stops the check and takes focus. The email must also pass
 * AppUtils.isValidEmail, and the password must equal its confirmation. The reply's "result" code
 * chooses what happens next: -13 and -14 focus the clashing field with a toast, any other non-zero
 * code shows a system error, and 0 shows a dialog whose confirmation returns RESULT_OK and closes
 * the screen. Network errors show the same system error toast and are logged.
 */
package com.pelromex.startouch.app.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelromex.startouch.app.BaseActivity;
import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.dialogs.SignupAlertDialog;
import com.pelromex.startouch.app.network.FormPostRequest;
import com.pelromex.startouch.app.h.AppUtils;
import com.pelromex.startouch.app.h.Logger;
import com.pelromex.startouch.app.h.Notifier;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends BaseActivity {

    EditText fullName;
    EditText address;
    EditText phone;
    EditText email;
    EditText password;
    EditText confirmPassword;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_form);
        fullName = findView(R.id.full_name, EditText.class);
        address = findView(R.id.address, EditText.class);
        phone = findView(R.id.phone, EditText.class);
        email = findView(R.id.email, EditText.class);
        password = findView(R.id.password, EditText.class);
        confirmPassword = findView(R.id.confirm_password, EditText.class);
    }

    /**
     * The View parameter is not used. Each failed check returns before any request is built.
     */
    public void doSignup(View view) {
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
        } else if (!AppUtils.isValidEmail(email.getText().toString())) {
            email.setError(getString(R.string.email_not_valid));
            email.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(password.getText().toString().trim())) {
            password.requestFocus();
            return;
        }
        // Fields are checked and compared trimmed, as they are sent. So "abc " and "abc" match and
        // "abc" is submitted, and a field of spaces counts as empty.
        if (!password.getText().toString().trim().equals(confirmPassword.getText().toString().trim())) {
            confirmPassword.requestFocus();
            return;
        }
        final String pwd = password.getText().toString().trim();
        final String name = fullName.getText().toString().trim();
        final String addr = address.getText().toString().trim();
        final String phoneNum = phone.getText().toString().trim();
        final String emailAddr = email.getText().toString().trim();

        Map<String, String> params = new HashMap<String, String>();
        // The full name is sent as both username and fullname, which is why code -13 (username
        // exists) focuses the name field.
        params.put("username", name);
        params.put("fullname", name);
        params.put("address", addr);
        params.put("password", pwd);
        params.put("phone", phoneNum);
        params.put("email", emailAddr);

        FormPostRequest req = new FormPostRequest("/user/signup", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    int returnCode = object.getInt("result");
                    if (returnCode != 0) {
                        EditText t = null;
                        // Only -13 and -14 assign t. The default case returns first, so t is never
                        // null when requestFocus runs below.
                        switch (returnCode) {
                            case -13:
                                t = fullName;
                                Notifier.showToast(getString(R.string.username_exists), Toast.LENGTH_SHORT);
                                break;
                            case -14:
                                t = email;
                                Notifier.showToast(getString(R.string.email_exists), Toast.LENGTH_SHORT);
                                break;
                            default:
                                Notifier.showToast(getString(R.string.system_error), Toast.LENGTH_SHORT);
                                return;
                        }
                        t.requestFocus();
                    } else {
                        SignupAlertDialog.showDialog(getFragmentManager(), new SignupAlertDialog.SignupAlertCallback() {
                            @Override
                            public boolean onConfirm() {
                                // The caller receives RESULT_OK only after the user confirms the
                                // success dialog.
                                setResult(RESULT_OK);
                                finish();
                                return true;
                            }
                        });
                    }
                } catch (JSONException ex) {
                    // A reply that is not valid JSON, or has no "result", is only logged, and the
                    // user sees no message.
                    Logger.logErrorWithTrace(ex.getMessage(), ex);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure leaves the form filled in, so the user can tap again.
                Notifier.showToast(getString(R.string.system_error), Toast.LENGTH_SHORT);
                Logger.logErrorWithTrace(error.getMessage(), error);
            }
        });
        getApp().addRequest(req);
    }

}
