/*
 * Shows a fixed informational dialog whose only control is a close button. showDialog removes any
 * dialog already shown under the same tag, then shows a new one; onCreateDialog picks the S4 or
 * regular layout and underlines one text view.
 */
package com.pelromex.startouch.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.h.AppUtils;

public class PowerAllOnOffDialog extends DialogFragment {
    public static PowerAllOnOffDialog newInstance() {
        PowerAllOnOffDialog dialog = new PowerAllOnOffDialog();
        return dialog;
    }
    public static void showDialog(FragmentManager fm) {
        removeExisting(fm);
        PowerAllOnOffDialog dialog = newInstance();
        dialog.show(fm, "PowerAllOnOffDialog");
    }

    /**
     * The lookup uses the same tag that showDialog passes to show, so a second showDialog call
     * replaces the first dialog rather than stacking another.
     */
    public static void removeExisting(FragmentManager fm) {
        Fragment prev = fm.findFragmentByTag("PowerAllOnOffDialog");
        if (prev != null) {
            fm.beginTransaction().remove(prev).commit();
        }
    }

    public void doClose(View v) {
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Both layouts must contain the underline_text and close_btn ids, since the lookups below
        // assume they exist.
        View dialogView = inflater.inflate(AppUtils.isS4() ? R.layout.dialog_power_all_on_off_s4 : R.layout.dialog_power_all_on_off, null);
        TextView underlineTV = (TextView)dialogView.findViewById(R.id.underline_text);
        // ORing in the underline flag keeps whatever paint flags the view already had.
        underlineTV.setPaintFlags(underlineTV.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Pass null as the parent view because its going in the dialog layout
        builder.setView(dialogView);
        View closeBtn = dialogView.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });


        // Create the AlertDialog object and return it
        return builder.create();
    }







}
