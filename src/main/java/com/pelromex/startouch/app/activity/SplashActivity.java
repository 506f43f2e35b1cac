/*
 * Shows a spinning indicator and routes the app to either the home page or the first-login screen.
 * onCreate clears the stored login flag and saves the Wi-Fi BSSID through setCurrentSsid. After
 * each resume, onPostResume checks for a saved cookie: with none, it opens first-login after 1200
 * ms, and otherwise checkLogin asks /user/currentUserId. A returnCode of 0 stores the login flag,
 * opens the home page in a new task, and opens the web socket, while any other reply opens
 * first-login. The redirected flag limits network-error retries to one, after which checkLogin
 * goes straight to first-login.
 */
package com.pelromex.startouch.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelromex.startouch.app.BaseActivity;
import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.network.CookieStringRequest;

import com.pelromex.startouch.app.network.WebGetRequest;
import com.pelromex.startouch.app.h.AppUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

    private boolean loginChecked = false;
    private boolean redirected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each of the two reflective steps has its own try block, so a missing class, method or
        // field only prints a stack trace. The second step still runs if the first one fails.
        disableHiddenApiWarning();

        setContentView(R.layout.activity_splash);
        ImageView spinner = (ImageView) findViewById(R.id.progress_indicator);
        spinner.startAnimation(AnimationUtils.loadAnimation(this, R.anim.spinner));

        // The flag is removed so that an earlier success does not carry over. Only a returnCode of
        // 0 in checkLogin sets it again.
        AppUtils.getEditor().remove("login_sucess").commit();
        AppUtils.setCurrentSsid(AppUtils.getWifiBssid());
    }

    /**
     * 通过反射屏蔽隐藏Api警告
     */
    private void disableHiddenApiWarning() {
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class activityThread = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = activityThread.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            Object obj = currentActivityThread.invoke(null);

            // Sets this flag on the ActivityThread instance returned by currentActivityThread,
            // which is read through a static call with a null receiver.
            Field mHiddenApiWarningShown = activityThread.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(obj, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onPostResume() {
        super.onPostResume();

        final String cookie = CookieStringRequest.selectCookie();
        // A cookie made only of whitespace counts as missing.
        if (cookie == null || cookie.trim().equalsIgnoreCase("")) {
            // The Handler is created on the main thread, so the switch to first-login runs there
            // after 1200 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(SplashActivity.this, FirstLoginActivity.class));
                    finish();
                }
            }, 1200);
        } else {
            checkLogin();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void checkLogin() {

        // After the redirect no request is sent, so only the first-login screen opens.
        if (redirected) {
            startActivity(new Intent(SplashActivity.this, FirstLoginActivity.class));
            finish();
            return;
        }

        // The session cookie is cleared before the request is built and queued.
        CookieStringRequest.clearSessionCookie();
        WebGetRequest request = new WebGetRequest("/user/currentUserId", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Log.d("judgeLogin", "response: " + response);
                    // This endpoint is read through "returnCode", not the "result" key the other
                    // screens use. A missing key throws and leads to first-login.
                    if (jsonObject.getInt("returnCode") == 0) {
                        AppUtils.getEditor().putBoolean("login_sucess", true).commit();
                        Intent intent = new Intent(SplashActivity.this, HomePageActivity.class);
                        // NEW_TASK with CLEAR_TASK starts the home page in a fresh task, so Back
                        // cannot return to this splash screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                        // onLoginSuccess and openWebSocket run after finish has been called, while
                        // the activity object is still usable.
                        onLoginSuccess();
                        getApp().openWebSocket();
                    } else {
                        startActivity(new Intent(SplashActivity.this, FirstLoginActivity.class));
                        finish();
                    }
                } catch (Exception e) {
                    // Any failure while parsing or routing also leads to first-login.
                    Log.e("request currentUserId", e.getMessage());
                    startActivity(new Intent(SplashActivity.this, FirstLoginActivity.class));
                    finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The first network error calls checkLogin again, which with redirected set opens
                // the first-login screen and sends no further request.
                if (!redirected) {
                    // redirected is never reset in this activity, so later calls to checkLogin
                    // skip the request and go to first-login.
                    redirected = true;
                    checkLogin();
                }
            }
        });
        getApp().addRequest(request);
    }
}
