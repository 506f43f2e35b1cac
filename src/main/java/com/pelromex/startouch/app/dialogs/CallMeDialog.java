/*
 * Dialog where the user types a message that is posted as content to /callme. A reply with result
 * 0 closes it and opens NoticeDialog, while transport errors show a toast. The tag CallMeDialog
 * ties showDialog to dismissExisting. The layout switches on AppUtils.isS4(), and
 * both layouts are expected to hold the same button and text ids.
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
import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.StarTouchApplication;
import com.pelromex.startouch.app.h.AppUtils;
import com.pelromex.startouch.app.h.Logger;
import com.pelromex.startouch.app.h.Notifier;
import com.pelromex.startouch.app.h.ParamBuilder;
import com.pelromex.startouch.app.network.FormPostRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CallMeDialog extends DialogFragment {

    public static CallMeDialog newInstance() {
        return new CallMeDialog();
    }

    /**
     * Removes any fragment already under the CallMeDialog tag before showing, so a repeat call
     * replaces the old instance rather than stacking another.
     */
    public static void showDialog(FragmentManager fm) {
        dismissExisting(fm);
        CallMeDialog dialog = newInstance();
        dialog.show(fm, "CallMeDialog");
    }

    public static void dismissExisting(FragmentManager fm) {
        Fragment existing = fm.findFragmentByTag("CallMeDialog");
        if (existing != null) {
            fm.beginTransaction().remove(existing).commit();
        }
    }

    /**
     * dismissAllowingStateLoss lets the dismissal commit even after the activity has saved its
     * state.
     */
    public void doClose(View view) {
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Both layout choices must contain close_btn, text and submit_btn, since those ids are
        // used without null checks.
        final View view = LayoutInflater.from(getActivity()).inflate(AppUtils.isS4() ? R.layout.dialog_callme_s4 : R.layout.dialog_callme, null);
        builder.setView(view);
        view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        final EditText editText = (EditText) view.findViewById(R.id.text);
        view.findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty message is never sent; focus returns to the field instead.
                if (TextUtils.isEmpty(editText.getText().toString())) {
                    editText.requestFocus();
                } else {
                    FormPostRequest request = new FormPostRequest("/callme", new ParamBuilder<>()
                            .put("content", editText.getText().toString())
                            .getParams(), new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            // Closed before the answer came: there is no screen to show it on.
                            if (!isAdded()) {
                                return;
                            }
                            try {
                                JSONObject jsonObject = new JSONObject(s);
                                int result = jsonObject.getInt("result");
                                // Only result 0 closes this dialog and opens NoticeDialog. Any
                                // other result leaves it open with no message, and malformed JSON
                                // is only logged.
                                if (result == 0) {
                                    dismissAllowingStateLoss();
                                    NoticeDialog.showDialog(getFragmentManager());
                                }
                            } catch (JSONException ex) {
                                Logger.logErrorWithTrace("/callme error " + s, ex);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // Fires for Volley transport failures, not for server result codes.
                            if (!isAdded()) {
                                return;
                            }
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
