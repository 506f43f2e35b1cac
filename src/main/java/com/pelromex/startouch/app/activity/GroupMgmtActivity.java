/*
 * Shows the user's groups (Preset objects) in a list and lets the user open one for editing, start
 * a new one, or delete one. onCreate fills the adapter from getGroupList() and starts loader 2,
 * whose GroupLoader result replaces the adapter contents through onLoadFinished and setGroups.
 * Deleting takes two steps: onDeleteClick asks for confirmation, then deleteGroup posts the id to
 * /group/remove. The adapter loses the row only after the server reports success.
 */
package com.pelromex.startouch.app.activity;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.pelromex.startouch.app.BaseActivity;
import com.pelromex.startouch.app.ConfirmListener;
import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.adapter.GroupAdapter;
import com.pelromex.startouch.app.dialogs.DeleteGroupConfirmDialog;
import com.pelromex.startouch.app.device.Preset;
import com.pelromex.startouch.app.network.FormPostRequest;
import com.pelromex.startouch.app.h.Logger;
import com.pelromex.startouch.app.h.Notifier;
import com.pelromex.startouch.app.loader.GroupLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupMgmtActivity extends BaseActivity implements LoaderManager.LoaderCallbacks, GroupAdapter.GroupActionListener {

    ListView listView;
    GroupAdapter groupAdapter = null;

    /**
     * The adapter changes only when the reply's "result" is 0. A non-zero result shows a toast and
     * is logged, and a reply that cannot be parsed is only logged, so in both cases the row stays.
     */
    private void deleteGroup(final Preset preset) {
        Map<String, String> body = new HashMap<>();
        body.put("groupId", String.valueOf(preset.getId()));
        FormPostRequest request = new FormPostRequest("/group/remove", body, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject jsonObj = new JSONObject(s);
                    if (jsonObj.getInt("result") != 0) {
                        Notifier.showToast(getString(R.string.delete_failed), Toast.LENGTH_SHORT);
                        Logger.logError(String.format("remove group failure! %s", jsonObj));
                    } else {
                        Notifier.showToast(getString(R.string.delete_success), Toast.LENGTH_SHORT);
                        // Changing the adapter's backing list directly does not redraw the
                        // ListView, so notifyDataSetChanged must follow. List.remove(Object) finds
                        // the row by equals on Preset.
                        groupAdapter.getItems().remove(preset);
                        groupAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    Logger.logError("remote group " + e.getMessage());
                }
            }
        }, this);
        getRequestQueue().add(request);
    }

    public void setGroups(Loader<List<Preset>> loader, List<Preset> groupList) {
        // Clearing before addAll replaces the adapter's rows rather than appending duplicates to
        // the initial getGroupList() contents.
        groupAdapter.clear();
        groupAdapter.addAll(groupList);
    }

    @Override
    public void onItemClick(Preset group) {
        // GroupSetupActivity reads the "group" extra to prefill the name and to send the group's
        // id when saving.
        Intent intent = new Intent(this, GroupSetupActivity.class);
        intent.putExtra("group", group);
        startActivity(intent);
    }

    public void addGroup(View v) {
        // No "group" extra is passed, so GroupSetupActivity keeps its group null and saves without
        // an id.
        Intent intent = new Intent(this, GroupSetupActivity.class);
        startActivity(intent);
    }

    @Override
    public void onDeleteClick(final Preset preset) {
        DeleteGroupConfirmDialog.showDialog(getFragmentManager(), preset.getName(), new ConfirmListener() {
            @Override
            public void onConfirm() {
                // deleteGroup runs only from the dialog's onConfirm callback, never straight from
                // the row's delete action.
                deleteGroup(preset);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_mgmt);

        listView = findView(R.id.group_list_view, ListView.class);
        listView.setEmptyView(findViewById(android.R.id.empty));

        groupAdapter = new GroupAdapter(this, getGroupList(), this);
        listView.setAdapter(groupAdapter);
        // The id 2 must match the case in onCreateLoader; any other id makes onCreateLoader return
        // null.
        getLoaderManager().initLoader(2, null, this);
    }

    @Override
    public Loader<List<Preset>> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 2:
                Loader<List<Preset>> loader = new GroupLoader(this);
                return loader;
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The cast holds because onCreateLoader only ever builds a GroupLoader, which yields
        // List<Preset>.
        setGroups(loader, (List<Preset>) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        groupAdapter.clear();
    }

}
