/*
 * Shows a notice built from a server notification object. A string template is filled with last
 * month's name and with the notification's name and sum. The object arrives through showDialog,
 * which first removes any fragment under the same tag, and is kept in a field that both
 * onCreateDialog and the close button read. The dialog cannot be cancelled. Its close button sends
 * a GET to /notification/turnoff/confirm with the notification's id and then dismisses the dialog.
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

import com.pelromex.startouch.app.BaseActivity;
import com.pelromex.startouch.app.NoOpCallbacks;
import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.StarTouchApplication;
import com.pelromex.startouch.app.network.WebGetRequest;
import com.pelromex.startouch.app.h.AppUtils;

import java.util.Calendar;

import org.json.JSONObject;

public class SmarterUseDialog extends DialogFragment {
    /**
     * Set only by newInstance and not saved in the arguments bundle; both the text-building code
     * and the close handler read it.
     */
    private JSONObject notification;

    public static SmarterUseDialog newInstance(JSONObject notification) {
        SmarterUseDialog dialog = new SmarterUseDialog();
        dialog.notification = notification;
        return dialog;
    }

    public static void dismissExisting(FragmentManager fm) {
        final Fragment fragment = fm.findFragmentByTag("SmarterUseDialog");
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commit();
        }
    }

    public static void showDialog(FragmentManager fm, JSONObject notification) {
        dismissExisting(fm);
        SmarterUseDialog dialog = newInstance(notification);
        dialog.show(fm, "SmarterUseDialog");
    }

    public void doClose(View v) {
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        boolean isS4 = AppUtils.isS4();

        int layoutId = isS4 ? R.layout.dialog_smarter_use_s4 : R.layout.dialog_smarter_use;
        View dialogView = LayoutInflater.from(getActivity()).inflate(layoutId, null);

        builder.setView(dialogView);

        // bind the x button event
        dialogView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // confirm turning off the notification
                WebGetRequest request = new WebGetRequest("/notification/turnoff/confirm?id=" + AppUtils.optLong(notification, "id"),
                        NoOpCallbacks.INSTANCE, NoOpCallbacks.INSTANCE);
                // Both the response and any error go to NoOpCallbacks.INSTANCE, and the dialog
                // closes without waiting for the reply.
                StarTouchApplication.getInstance().addRequest(request);
                dismissAllowingStateLoss();
            }
        });

        TextView text = BaseActivity.findView(dialogView, R.id.text, TextView.class);

        final Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH counts from zero, so subtracting one gives the previous month. In March
        // this is 2 - 1 = 1. In January it is 0 - 1 = -1, which the next line maps to
        // Calendar.DECEMBER (11), the last month of the prior year.
        final int month = calendar.get(Calendar.MONTH) - 1;
        // The indices used here run from 0 to 11, so this array needs at least twelve entries.
        String[] months = getResources().getStringArray(R.array.months);
        String monthName = months[month < 0 ? Calendar.DECEMBER : month];

        String tpl = getString(R.string.smarter_use_desc);
        // The placeholders are {0}, {1} and {2}, replaced in that order. A digit inside the
        // notification name, such as the "2" of "Room 2", is not a placeholder and stays.
        tpl = tpl.replace("{0}", monthName)
                .replace("{1}", AppUtils.optString(notification, "name"))
                .replace("{2}", String.valueOf(AppUtils.optInt(notification, "sum")));

        text.setText(tpl);
        // Back and outside touches cannot dismiss the dialog, so the server confirmation above
        // always runs when it closes. The fragment's flag is set, since it overrides the builder's.
        setCancelable(false);

        final AlertDialog dialog = builder.create();
        return dialog;
    }

}
