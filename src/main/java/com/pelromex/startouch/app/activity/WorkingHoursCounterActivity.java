/*
 * Shows working-hour counters, loaded as JSON objects by loader 5, and resets the counter of a
 * chosen row. A row tap records selectedPosition and asks for confirmation. The reset happens in onConfirm, the
 * ConfirmListener callback, which reads the row's mac and sends a GET to /h250/reset. After a
 * successful reset the selection is cleared and the loader restarted, so the list shows fresh
 * values.
 */
package com.pelromex.startouch.app.activity;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.pelromex.startouch.app.BaseActivity;
import com.pelromex.startouch.app.ConfirmListener;
import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.dialogs.DialogHelper;
import com.pelromex.startouch.app.adapter.WorkingHoursAdapter;
import com.pelromex.startouch.app.h.Logger;
import com.pelromex.startouch.app.loader.WorkingHoursLoader;
import com.pelromex.startouch.app.network.WebGetRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkingHoursCounterActivity extends BaseActivity implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener, ConfirmListener {
    WorkingHoursAdapter adapter;
    /**
     * -1 means no row is chosen. onItemClick sets it, and a successful reset puts it back to -1.
     */
    int selectedPosition = -1;
    ListView listView;

    /**
     * Called through ConfirmListener. With a row selected, it takes that row's mac from the
     * adapter and sends it as the query value of the reset request.
     */
    @Override
    public void onConfirm() {
        // Without a selection only reload the list
        if (selectedPosition == -1) {
            getLoaderManager().restartLoader(5, null, this);
            return;
        }
        JSONObject jsonObject = adapter.getItem(selectedPosition);
        String mac = null;
        try {
            mac = jsonObject.getString("mac");
        } catch (JSONException ex) {
            Logger.logErrorWithTrace("WorkingHoursCOunterActivity: error " + ex.getMessage(), ex.getCause());
        }
        WebGetRequest request = new WebGetRequest("/h250/reset?mac=" + mac, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    int result = jsonObject.getInt("result");
                    // A non-zero result keeps the selection, so a later onConfirm tries the same
                    // row again.
                    if (result != 0) {
                        showMessageRes(R.string.operation_failure);
                    } else {
                        // Clearing the selection before reloading means the next onConfirm without
                        // a new tap only reloads.
                        selectedPosition = -1;
                        getLoaderManager().restartLoader(5, null, WorkingHoursCounterActivity.this);
                    }
                } catch (JSONException ex) {
                    // Unparseable replies are shown as failures as well as being logged.
                    showMessageRes(R.string.operation_failure);
                    Logger.logErrorWithTrace("reset counter failure!", ex);
                }
            }
        }, this);
        getApp().addRequest(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_working_hours_counter);
        listView = findView(R.id.list_view, ListView.class);
        listView.setEmptyView(findViewById(android.R.id.empty));
        adapter = new WorkingHoursAdapter(this, new ArrayList<JSONObject>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Loader id 5 must match onCreateLoader, onLoadResult and onLoaderReset.
        getLoaderManager().initLoader(5, null, this);
    }

    @Override
    public Loader<List<JSONObject>> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 5:
                return new WorkingHoursLoader(this);
            default:
                break;
        }
        return null;
    }

    /**
     * Records the tapped position and opens the reset confirmation; nothing is sent until onConfirm.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        selectedPosition = i;
        DialogHelper.showResetConfirm(getFragmentManager(), this);
    }

    /**
     * Replaces the adapter rows with the loaded objects. Other loader ids are ignored.
     */
    public void onLoadResult(Loader<List<JSONObject>> loader, List<JSONObject> list) {
        switch (loader.getId()) {
            case 5:
                adapter.clear();
                adapter.addAll(list);
                break;
        }
    }

    /**
     * The raw callback type passes data as Object, so it is cast to the list loader 5 returns.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onLoadResult(loader, (List<JSONObject>)data);
    }

    /**
     * Empties the list when loader 5 resets.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        switch (loader.getId()) {
            case 5:
                adapter.clear();
                break;
        }
    }
}
