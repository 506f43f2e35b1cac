/*
 * Shows one error code from a JSON object in a dialog whose close and submit buttons share a
 * single click handler. showDialog drops any dialog already shown under the same tag, builds a
 * fresh one with the callback and JSON held in plain fields, and shows it. onCreateDialog then
 * fills the name, serial number, code and description views from that JSON. Only the submit button
 * reaches the callback, and it does so after the dialog is dismissed.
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
import android.widget.TextView;

import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.BaseActivity;
import com.pelromex.startouch.app.ConfirmListener;
import com.pelromex.startouch.app.h.AppUtils;

import org.json.JSONObject;

public class FixErrorCodeDialog extends DialogFragment implements View.OnClickListener {
    private ConfirmListener callback;
    /**
     * Kept as a field rather than in the arguments, so a dialog rebuilt by the system after
     * recreation starts with this and the callback unset.
     */
    private JSONObject errorCode;

    public static FixErrorCodeDialog newInstance(ConfirmListener callback, JSONObject errorCode) {
        FixErrorCodeDialog dialog = new FixErrorCodeDialog();
        dialog.callback = callback;
        dialog.errorCode = errorCode;

        return dialog;
    }

    public static void removeExisting(FragmentManager fm) {
        Fragment prev = fm.findFragmentByTag("FixErrorCodeDialog");
        if (prev != null) {
            fm.beginTransaction().remove(prev).commit();
        }
    }

    public static void showDialog(FragmentManager fm, ConfirmListener callback, JSONObject errorCode) {
        removeExisting(fm);
        FixErrorCodeDialog dialog = newInstance(callback, errorCode);
        dialog.show(fm, "FixErrorCodeDialog");
    }

    public void doClose(View v) {
        dismissAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        // Either button closes the dialog first; the id check then lets only submit call the
        // listener, and a missing callback just closes.
        dismissAllowingStateLoss();
        if (v.getId() == R.id.submit_btn) {
            if (callback != null) {
                callback.onConfirm();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // The S4 check picks between two layouts, which must both define every id looked up below.
        View dialogView = inflater.inflate(AppUtils.isS4() ? R.layout.dialog_error_code_fix_s4 : R.layout.dialog_error_code_fix, null);

        View closeBtn = dialogView.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(this);

        final View submitBtn = dialogView.findViewById(R.id.submit_btn);
        submitBtn.setOnClickListener(this);

        TextView tvEcnName = BaseActivity.findView(dialogView, R.id.ec_name, TextView.class);
        TextView tvSnumber = BaseActivity.findView(dialogView, R.id.ec_sn, TextView.class);
        TextView tvEcode = BaseActivity.findView(dialogView, R.id.ec_number, TextView.class);
        TextView tvDescription = BaseActivity.findView(dialogView, R.id.ec_description, TextView.class);

        tvEcnName.setText(getString(R.string.error_code_error_in).replace("{0}", AppUtils.optString(errorCode, "name")));
        tvSnumber.setText(getString(R.string.error_code_snumber).replace("{0}", AppUtils.optString(errorCode, "serialNumber")));
        tvEcode.setText(AppUtils.optString(errorCode, "appCode"));
        // The Hebrew locale reads the "descriptionHebrew" key; every other locale reads
        // "description".
        tvDescription.setText(AppUtils.optString(errorCode, AppUtils.isHebrewLocale() ? "descriptionHebrew" : "description"));


        // Pass null as the parent view because its going in the dialog layout
        builder.setView(dialogView);


        // Create the AlertDialog object and return it
        return builder.create();


    }


}
