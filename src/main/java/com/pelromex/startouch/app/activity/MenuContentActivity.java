/*
 * Shows a tappable list built from the menu_array string resource and sends each tap to an action
 * chosen by the row's position. Rows 0 to 4 open other screens, row 5 passes the tapped view to
 * callMe, and row 6 opens a sign-out confirmation with this activity as its listener. Confirming
 * clears the stored login flag, finishes every activity in the task's affinity, and closes the
 * app's web socket.
 */
package com.pelromex.startouch.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelromex.startouch.app.BaseActivity;
import com.pelromex.startouch.app.ConfirmListener;
import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.dialogs.SignOutConfirmDialog;
import com.pelromex.startouch.app.h.AppUtils;

public class MenuContentActivity extends BaseActivity implements AdapterView.OnItemClickListener, ConfirmListener {

    ListView menuList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_content);
        menuList = findView(R.id.menu_list_view, ListView.class);

        // The order of the entries in R.array.menu_array must match the case numbers in
        // onItemClick, since rows are matched only by position.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.menu_array, R.layout.simple_list_item);
        menuList.setAdapter(adapter);
        menuList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent;
        // A position above 6 matches no case, so the tap does nothing.
        switch (position) {
            case 0:
                intent = new Intent(this, AirConMgmtSortableActivity.class);
                startActivity(intent);
                return;
            case 1:
                intent = new Intent(this, GroupMgmtActivity.class);
                startActivity(intent);
                return;
            case 2:
                intent = new Intent(this, WorkingHoursCounterActivity.class);
                startActivity(intent);
                return;
            case 3:
                intent = new Intent(this, AboutUsActivity.class);
                startActivity(intent);
                return;
            case 4:
                intent = new Intent(this, LegalTermsActivity.class);
                startActivity(intent);
                return;
            case 5:
                callMe(view);
                return;
            case 6:
                SignOutConfirmDialog.showDialog(getFragmentManager(), this);
                return;
        }
    }

    @Override
    public void onConfirm() {
        // The key is spelled "login_sucess", the same spelling SplashActivity reads and writes, so
        // both must change together. commit writes synchronously before the activities close.
        AppUtils.getEditor().putBoolean("login_sucess", false).commit();
        finishAffinity();
        getApp().closeWebSocket();
    }
}
