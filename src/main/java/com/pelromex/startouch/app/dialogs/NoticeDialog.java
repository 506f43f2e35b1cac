/*
 * Notice dialog, with only a close button, that NoticeDialog.showDialog opens under the tag
 * CallMeSentDialog; CallMeDialog calls it after /callme returns result 0. The layout switches on
 * AppUtils.isS4(). The same tag in dismissExisting ensures a new call replaces an
 * instance already shown.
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

import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.h.AppUtils;

public class NoticeDialog extends DialogFragment {

    public static NoticeDialog newInstance() {
        return new NoticeDialog();
    }

    public static void showDialog(FragmentManager fm) {
        dismissExisting(fm);
        NoticeDialog dialog = newInstance();
        // The tag must stay equal to the one dismissExisting searches for.
        dialog.show(fm, "CallMeSentDialog");
    }

    public static void dismissExisting(FragmentManager fm) {
        Fragment existing = fm.findFragmentByTag("CallMeSentDialog");
        if (existing != null) {
            fm.beginTransaction().remove(existing).commit();
        }
    }

    public void doClose(View view) {
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Either layout must contain close_btn, which is wired without a null check.
        final View view = LayoutInflater.from(getActivity()).inflate(AppUtils.isS4() ? R.layout.dialog_callme_sent_s4 : R.layout.dialog_callme_sent, null);
        builder.setView(view);
        view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        return builder.create();
    }
}
