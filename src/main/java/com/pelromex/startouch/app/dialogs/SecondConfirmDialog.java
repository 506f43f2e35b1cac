/*
 * Dialog that shows an error's code and description from errorInfo and lets the user add a
 * message. It posts the error plus that message as content to /callme. On result 0 it closes and
 * calls the ConfirmListener, and transport errors show a toast. The tag CallMeFixErrorDialog ties
 * showDialog to dismissExisting, so showing again replaces any instance already present.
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
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelromex.startouch.app.BaseActivity;
import com.pelromex.startouch.app.ConfirmListener;
import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.StarTouchApplication;
import com.pelromex.startouch.app.h.AppUtils;
import com.pelromex.startouch.app.h.Logger;
import com.pelromex.startouch.app.h.Notifier;
import com.pelromex.startouch.app.h.ParamBuilder;
import com.pelromex.startouch.app.network.FormPostRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SecondConfirmDialog extends DialogFragment {

    /**
     * Error record whose appCode and description fields fill the dialog and prefix the sent
     * message. It is set only through newInstance.
     */
    private JSONObject errorInfo;
    /**
     * Receives onConfirm once the message is accepted with result 0. May be null, in which case the
     * dialog just closes.
     */
    private ConfirmListener listener;

    public static SecondConfirmDialog newInstance(ConfirmListener listener, final JSONObject errorInfo) {
        SecondConfirmDialog secondConfirmDialog = new SecondConfirmDialog();
        secondConfirmDialog.errorInfo = errorInfo;
        secondConfirmDialog.listener = listener;
        return secondConfirmDialog;
    }

    public static void dismissExisting(FragmentManager fm) {
        Fragment existing = fm.findFragmentByTag("CallMeFixErrorDialog");
        if (existing != null) {
            fm.beginTransaction().remove(existing).commit();
        }
    }

    /**
     * Removes any existing dialog under the shared tag before showing the new one.
     */
    public static void showDialog(FragmentManager fm, ConfirmListener listener, final JSONObject errorInfo) {
        dismissExisting(fm);
        SecondConfirmDialog dialog = newInstance(listener, errorInfo);
        dialog.show(fm, "CallMeFixErrorDialog");
    }

    public void doClose(View view) {
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View view = LayoutInflater.from(getActivity()).inflate(AppUtils.isS4() ? R.layout.dialog_callme_fix_error_s4 : R.layout.dialog_callme_fix_error, null);
        builder.setView(view);
        view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        TextView ecNumber = BaseActivity.findView(view, R.id.ec_number, TextView.class);
        TextView ecDescription = BaseActivity.findView(view, R.id.ec_description, TextView.class);
        // The {0} placeholder in system_diagnose is replaced by the error's appCode.
        ecNumber.setText(getString(R.string.system_diagnose).replace("{0}", AppUtils.optString(errorInfo, "appCode")));
        // Hebrew locales read descriptionHebrew and others read description. The submit text makes
        // the same choice, so shown and sent descriptions agree.
        ecDescription.setText(AppUtils.optString(errorInfo, AppUtils.isHebrewLocale() ? "descriptionHebrew" : "description"));
        final EditText editText = (EditText) view.findViewById(R.id.text);
        view.findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty message is not sent; focus returns to the field.
                if (TextUtils.isEmpty(editText.getText().toString())) {
                    editText.requestFocus();
                } else {
                    // Example: appCode E12, description Low pressure and typed text Please call
                    // give the content "E12: Low pressure," then a newline and "Please call".
                    String text = AppUtils.optString(errorInfo, "appCode") + ": " + AppUtils.optString(errorInfo, AppUtils.isHebrewLocale() ? "descriptionHebrew" : "description")
                            + ",\n" + editText.getText().toString();
                    FormPostRequest request = new FormPostRequest("/callme", new ParamBuilder<>()
                            .put("content", text)
                            .getParams(), new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            try {
                                JSONObject jsonObject = new JSONObject(s);
                                int result = jsonObject.getInt("result");
                                // Dismissal comes before the listener call. A non-zero result
                                // keeps the dialog open and skips the listener.
                                if (result == 0) {
                                    dismissAllowingStateLoss();
                                    if (listener != null) {
                                        listener.onConfirm();
                                    }
                                }
                            } catch (JSONException ex) {
                                Logger.logErrorWithTrace("/callme error " + s, ex);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // Only transport failures reach this toast; server result codes are
                            // handled above.
                            Notifier.showToast(getString(R.string.system_error), Toast.LENGTH_SHORT);
                        }
                    });
                    StarTouchApplication.getInstance().addRequest(request);
                }
            }
        });
        return builder.create();
    }
}
