/*
 * Shows a sign-out confirmation dialog whose layout is picked by AppUtils.isS4(); both layouts
 * must contain close_btn, cancel_btn and submit_btn. Callers use showDialog, which removes any
 * fragment already under the same tag and then shows a new instance carrying the caller's
 * ConfirmListener. Close and cancel only dismiss the dialog. Confirming queues a GET to /logout,
 * closes the dialog and calls the listener at once, without waiting for the server. Stored cookies
 * are cleared only if the logout response arrives.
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.pelromex.startouch.app.ConfirmListener;
import com.pelromex.startouch.app.NoOpCallbacks;
import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.StarTouchApplication;
import com.pelromex.startouch.app.network.CookieStringRequest;
import com.pelromex.startouch.app.network.WebGetRequest;
import com.pelromex.startouch.app.h.AppUtils;

public class SignOutConfirmDialog extends DialogFragment {

    /**
     * Held only in this field and not in the arguments bundle, so a fragment the framework
     * recreates from saved state has it null; the submit handler checks for that.
     */
    private ConfirmListener callback;

    public static SignOutConfirmDialog newInstance(ConfirmListener callback) {
        SignOutConfirmDialog dialog = new SignOutConfirmDialog();
        dialog.callback = callback;
        return dialog;
    }

    public static void dismissExisting(FragmentManager fm) {
        final Fragment fragment = fm.findFragmentByTag("SignOutConfirmDialog");
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commit();
        }
    }

    public static void showDialog(FragmentManager fm, ConfirmListener callback) {
        // The removal is committed before show() commits its own transaction, so an earlier dialog
        // under this tag is gone before the new one is added.
        dismissExisting(fm);
        SignOutConfirmDialog dialog = newInstance(callback);
        dialog.show(fm, "SignOutConfirmDialog");
    }

    public void doClose(View v) {
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        boolean isS4 = AppUtils.isS4();

        int layoutId = isS4 ? R.layout.dialog_sign_out_confirm_s4 : R.layout.dialog_sign_out_confirm;
        View view = LayoutInflater.from(getActivity()).inflate(layoutId, null);
        builder.setView(view);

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
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebGetRequest request = new WebGetRequest("/logout", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        CookieStringRequest.clearStoredCookies();
                    }
                }, NoOpCallbacks.INSTANCE) {
                    @Override
                    public RetryPolicy getRetryPolicy() {
                        // Sets a 2000 ms timeout. With a retry count of -1, Volley's retry check
                        // fails on the first error, so a slow or failed logout is not retried.
                        return new DefaultRetryPolicy(2000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                    }
                };

                // The request is only queued here. Dismissing and notifying the listener run right
                // after, so the listener cannot count on cookies already being cleared.
                StarTouchApplication.getInstance().addRequest(request);
                dismissAllowingStateLoss();
                if (callback != null) {
                    callback.onConfirm();
                }
            }
        });

        final AlertDialog dialog = builder.create();
        return dialog;
    }

}
