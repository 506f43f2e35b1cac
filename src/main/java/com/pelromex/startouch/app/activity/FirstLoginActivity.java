/*
 * Handles the first sign-in screen: login, sign-up and password recovery, plus a location
 * permission request at start-up. Login posts the credentials as a form; on success it records the
 * username, opens the home page and finishes. Recovery runs in two steps. First, an email request
 * stores the address and opens the verification dialog. Then a reset sends that stored address
 * with the code and the new password. Dialogs call back into this activity through the listener
 * interfaces it implements.
 */
package com.pelromex.startouch.app.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.ServerError;
import com.pelromex.startouch.app.BaseActivity;
import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.dialogs.LoginDialog;
import com.pelromex.startouch.app.dialogs.ResetPwdEmailDialog;
import com.pelromex.startouch.app.dialogs.ResetPwdVerifyDialog;
import com.pelromex.startouch.app.dialogs.SignupDialog;
import com.pelromex.startouch.app.network.FormPostRequest;
import com.pelromex.startouch.app.h.AppUtils;
import com.pelromex.startouch.app.h.Logger;
import com.pelromex.startouch.app.h.Notifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FirstLoginActivity extends BaseActivity implements LoginDialog.LoginListener, ResetPwdEmailDialog.ResetPwdEmailListener, ResetPwdVerifyDialog.ResetPwdVerifyListener {
    /**
     * Request code that ties the location request to onRequestPermissionsResult.
     */
    private final int locationPermissionRequestCode = 124;
    private LoginDialog signInDialog;

    /**
     * Only the Confirm button runs the given listener; Cancel just closes the dialog.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onlyPositiveButtonClick) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton("Confirm", onlyPositiveButtonClick).setNegativeButton("Cancel", null).create().show();
    }

    // Adds the permission to the list when not granted; returns false if no rationale should be shown
    @TargetApi(Build.VERSION_CODES.M)
    private boolean requestMissingPermissions(List<String> list, String permission) {
        boolean result = true;
        // A permission for which a rationale is advised still goes in the list, but the result
        // stays true.
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            list.add(permission);
            if (!shouldShowRequestPermissionRationale(permission)) {
                result = false;
            }
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestLocationPermission() {
        // requireLocation is true only when the permission is missing and the system advises no
        // rationale, and only then is the confirm dialog shown. If a rationale is advised, the
        // request is made directly without the dialog.
        boolean requireLocation;
        List<String> permissions = new ArrayList();
        List<String> rationaleNeeded = new ArrayList();
        if (requestMissingPermissions(permissions, Manifest.permission.ACCESS_FINE_LOCATION)) {
            requireLocation = false;
        } else {
            requireLocation = true;
        }
        if (requireLocation) {
            rationaleNeeded.add("Show Location");
        }
        // Nothing happens when the permission is already granted, because the list is then empty.
        if (permissions.size() > 0) {
            if (rationaleNeeded.size() > 0) {
                // Entries are joined with ", " after the prefix; with the single entry used here,
                // the text is the prefix plus "Show Location".
                String rationalText = "Require permission\uff1a" + rationaleNeeded.get(0);
                for (int i = 1; i < rationaleNeeded.size(); i++) {
                    rationalText = rationalText + ", " + rationaleNeeded.get(i);
                }
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FirstLoginActivity.this.requestPermissions(permissions.toArray(new String[permissions.size()]), locationPermissionRequestCode);
                    }
                };
                showConfirmDialog(rationalText, confirmListener);
                return;
            }
            requestPermissions(permissions.toArray(new String[permissions.size()]), this.locationPermissionRequestCode);
        }
    }

    @Override
    public void login(final String username, final String password, String captcha) {
        // The Wi-Fi MAC address is sent as the device id.
        String macAddress = ((WifiManager) getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        Map<String, String> credentials = new HashMap();
        credentials.put("username", username);
        credentials.put("password", password);
        credentials.put("remember-me", "true");
        credentials.put("isServer", "false");
        credentials.put("device-id", macAddress);
        // A null or blank captcha sends the isDebug flag instead of a reCAPTCHA response.
        if (captcha == null || captcha.trim().equalsIgnoreCase("")) {
            credentials.put("isDebug", "tRue");
        } else {
            credentials.put("g-recaptcha-response", captcha);
        }
        Notifier.showToast("invoke login on server", Toast.LENGTH_SHORT);
        // /j_spring_security_check is the Spring Security form-login endpoint; the error listener
        // resets the login flag on failure.
        FormPostRequest loginReq = new FormPostRequest("/j_spring_security_check", credentials, new Response.Listener<String>() {
            @Override
            public void onResponse(String r) {
                Notifier.showToast(" login on server success", Toast.LENGTH_SHORT);
                Log.d("login", r);
                // Only the username is kept: any stored password is removed, and the login_sucess
                // flag marks a completed login. The session is refreshed after the home page is
                // started and this activity finishes.
                AppUtils.getEditor().putString("username", username).commit();
                AppUtils.getEditor().remove("password").commit();
                AppUtils.getEditor().putBoolean("login_sucess", true).commit();
                FirstLoginActivity.this.startActivity(new Intent(FirstLoginActivity.this.getApplicationContext(), HomePageActivity.class));
                FirstLoginActivity.this.finish();
                FirstLoginActivity.this.getApp().refreshSession();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Notifier.showToast(" login on server failed", Toast.LENGTH_SHORT);
                AppUtils.getPrefs().edit().putBoolean("login_sucess", false).commit();
                Logger.logErrorWithTrace(error.getMessage(), error);
                // Server errors skip the generic handler, but every failure ends with the
                // password-incorrect message.
                if (!(error instanceof ServerError)) {
                    FirstLoginActivity.this.handleVolleyError(error);
                }
                FirstLoginActivity.this.showMessageRes(R.string.password_incorrect);
            }
        });
        getApp().addRequest(loginReq);
    }

    @Override
    public void submitReset(String verifyCode, String newPwd) {
        Map<String, String> params = new HashMap();
        // The email comes from the username preference that forgotPassword writes after a
        // successful request.
        params.put("email", AppUtils.getPrefs().getString("username", ""));
        params.put("verifyCode", verifyCode);
        params.put("password", newPwd);
        FormPostRequest req = new FormPostRequest("/user/resetPassword", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String str) {
                try {
                    // A result of -11 means the code expired, and the email dialog reopens. A
                    // result of 0 means the password was reset, and the sign-in dialog opens. Any
                    // other value shows a system error. A reply that is not JSON is only logged.
                    int result = new JSONObject(str).getInt("result");
                    if (result == -11) {
                        Notifier.showToast(FirstLoginActivity.this.getString(R.string.verify_code_expiration), Toast.LENGTH_SHORT);
                        ResetPwdEmailDialog.showDialog(FirstLoginActivity.this.getFragmentManager(), FirstLoginActivity.this);
                    } else if (result == 0) {
                        Notifier.showToast(FirstLoginActivity.this.getString(R.string.reset_password_success), Toast.LENGTH_SHORT);
                        FirstLoginActivity.this.doSignIn(null);
                    } else {
                        Notifier.showToast(FirstLoginActivity.this.getText(R.string.system_error), Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    Logger.logErrorWithTrace(e.getMessage(), e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                FirstLoginActivity.this.handleVolleyError(error);
            }
        });
        getApp().addRequest(req);
    }

    @Override
    public void requestReset(String email) {
        // Both listener callbacks lead to the same recovery request.
        forgotPassword(email);
    }

    @Override
    public void forgotPassword(String email) {
        // An empty email reopens the email dialog instead of sending a request.
        if (TextUtils.isEmpty(email)) {
            ResetPwdEmailDialog.showDialog(getFragmentManager(), this);
            return;
        }
        Map<String, String> params = new HashMap();
        params.put("email", email);
        FormPostRequest req = new FormPostRequest("/user/requestRecoverPassword", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String str) {
                try {
                    int result = new JSONObject(str).getInt("result");
                    // A result of 0 stores the email as the username and opens the verification
                    // dialog. A result of 14 means the email is not registered, and the email
                    // dialog asks again. Other results show nothing.
                    if (result == 0) {
                        AppUtils.getEditor().putString("username", email).commit();
                        Notifier.showToast(FirstLoginActivity.this.getString(R.string.check_email_verify_code), Toast.LENGTH_SHORT);
                        ResetPwdVerifyDialog.showDialog(FirstLoginActivity.this.getFragmentManager(), FirstLoginActivity.this);
                    } else if (result == 14) {
                        Notifier.showToast(FirstLoginActivity.this.getString(R.string.email_noexists), Toast.LENGTH_SHORT);
                        ResetPwdEmailDialog.showDialog(FirstLoginActivity.this.getFragmentManager(), FirstLoginActivity.this);
                    }
                } catch (JSONException e) {
                    Logger.logErrorWithTrace(e.getMessage(), e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logErrorWithTrace(error.getMessage(), error);
                // Auth failures get their own message; all other errors show a system error.
                Notifier.showToast(FirstLoginActivity.this.getText(error instanceof AuthFailureError ? R.string.auth_failure : R.string.system_error), Toast.LENGTH_SHORT);
            }
        });
        getApp().addRequest(req);
    }

    public void doSignIn(View view) {
        this.signInDialog = LoginDialog.showDialog(getFragmentManager(), this);
    }

    public void doSignUp(View view) {
        // S4 devices use a full sign-up activity with request code 1, whose RESULT_OK opens the
        // sign-in dialog; other devices get a sign-up dialog.
        if (AppUtils.isS4()) {
            startActivityForResult(new Intent(this, SignupActivity.class), 1);
        } else {
            SignupDialog.showDialog(getFragmentManager());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    doSignIn(null);
                    return;
                }
                return;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runtime permissions exist from API 23 (M), so older versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestLocationPermission();
        }
        setContentView(R.layout.activity_first_login);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != this.locationPermissionRequestCode) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Fine location is pre-filled as granted and then overwritten by the returned results, so
        // if the arrays come back empty the request counts as authorized. A denial shows a toast
        // and closes the activity.
        Map<String, Integer> perms = new HashMap();
        perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
        for (int i = 0; i < permissions.length; i++) {
            perms.put(permissions[i], grantResults[i]);
        }
        if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Authorized\uff01", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "Partial permissions are rejected\uff01 :(", Toast.LENGTH_SHORT).show();
        finish();
    }
}
