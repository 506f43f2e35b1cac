/*
 * Lists notifications from a loader with id 5 and lets the user act on each one by its "type"
 * field. A tap on type 3 opens a usage dialog, on type 2 asks for a reset and sends /h250/reset
 * with the item's mac, and on type 1 runs a two-step confirm before sending /errorCode/sure. A
 * long press offers delete only for received type 1 items and for type 3 items, and selectedItem
 * carries the pressed item from menu creation to menu selection. Successful actions reload the
 * list through restartLoader(5), which calls onLoadFinished and fillList again. An "error" extra
 * holding a JSON object string starts the type 1 confirm flow as soon as the screen opens.
 */
package com.pelromex.startouch.app.activity;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.pelromex.startouch.app.BaseActivity;
import com.pelromex.startouch.app.ConfirmListener;
import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.adapter.NotificationAdapter;
import com.pelromex.startouch.app.dialogs.FixErrorCodeDialog;
import com.pelromex.startouch.app.dialogs.NoticeDialog;
import com.pelromex.startouch.app.dialogs.ResetConfirmDialog;
import com.pelromex.startouch.app.dialogs.SecondConfirmDialog;
import com.pelromex.startouch.app.dialogs.SmarterUseDialog;
import com.pelromex.startouch.app.network.FormPostRequest;
import com.pelromex.startouch.app.network.WebGetRequest;
import com.pelromex.startouch.app.h.AppUtils;
import com.pelromex.startouch.app.h.Logger;
import com.pelromex.startouch.app.h.ParamBuilder;
import com.pelromex.startouch.app.loader.NotificationLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LoaderCallbacks is used without a type argument, so onLoadFinished receives an Object and casts
 * it to the list type.
 */
public class NotificationMgmtActivity extends BaseActivity implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener, ConfirmListener {

    ListView listView;
    NotificationAdapter adapter;
    /**
     * Holds an item only while the delete menu is showing for it, and is null otherwise, so
     * onContextItemSelected can tell whether delete applies.
     */
    private JSONObject selectedItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_mgmt);
        listView = findView(R.id.list_view, ListView.class);
        listView.setEmptyView(findViewById(android.R.id.empty));
        adapter = new NotificationAdapter(this, new ArrayList<JSONObject>());
        listView.setAdapter(adapter);
        // Id 5 is the only loader id used here. onCreateLoader returns null for any other id, and
        // fillList and onLoaderReset ignore other ids.
        getLoaderManager().initLoader(5, null, this);
        listView.setOnItemClickListener(this);
        registerForContextMenu(listView);
        Intent intent = getIntent();
        // If the extra is not valid JSON, the parse error is printed and the screen opens without
        // the dialog.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("error")) {
            String error = intent.getStringExtra("error");
            try {
                confirmDismiss(new JSONObject(error));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v == listView) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            selectedItem = adapter.getItem(info.position);
            // Example: a type 1 item with "received" false gets no menu, a type 3 item always gets
            // one, and types 2 and others never do.
            if ((AppUtils.optInt(selectedItem, "type") == 1 && AppUtils.optBoolean(selectedItem, "received")
            ) || AppUtils.optInt(selectedItem, "type") == 3) {
                getMenuInflater().inflate(R.menu.main, menu);
            } else {
                // Cleared so that an item from an earlier long press cannot be deleted through a
                // menu that was never offered for this one.
                selectedItem = null;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (selectedItem != null && item.getItemId() == R.id.delete) {
            String type;
            // Only types 1 and 3 can reach here, so type 3 maps to "turnoff". For example, type 1
            // with id 42 posts id=42 to /notification/errorCode/delete.
            if (AppUtils.optInt(selectedItem, "type") == 1) {
                type = "errorCode";
            } else {
                type = "turnoff";
            }
            // Captured so that the callback removes the item this request was made for.
            final JSONObject deleted = selectedItem;
            FormPostRequest req = new FormPostRequest(String.format("/notification/%s/delete", type), new ParamBuilder<String, String>().put("id", String.valueOf(AppUtils.optLong(deleted, "id"))).getParams(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject object = new JSONObject(response);
                                if (object.getInt("result") == 0) {
                                    // The item chosen for this request, not selectedItem, which a
                                    // later context menu may have changed by now.
                                    adapter.remove(deleted);
                                    showMessageRes(R.string.operation_success);
                                } else {
                                    showMessageRes(R.string.operation_failure);
                                }
                            } catch (JSONException ignore) {
                            }
                        }
                    }, this);
            // The request runs asynchronously. Both branches return the superclass result, so the
            // delete leaves the menu result unchanged.
            getApp().addRequest(req);
            return super.onContextItemSelected(item);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public Loader<List<JSONObject>> onCreateLoader(int id, Bundle args) {
        if (id == 5) {
            return new NotificationLoader(this);
        }
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final JSONObject notification = adapter.getItem(position);
        int type = AppUtils.optInt(notification, "type");
        // The mac is concatenated into the reset query exactly as it is read from the item.
        final String mac = AppUtils.optString(notification, "mac");

        // A type other than 1, 2 or 3 does nothing on tap.
        if (type == 3) {
            SmarterUseDialog.showDialog(getFragmentManager(), notification);
        } else if (type == 2) {
            ResetConfirmDialog.showDialog(getFragmentManager(), new ConfirmListener() {
                @Override
                public void onConfirm() {
                    WebGetRequest req = new WebGetRequest("/h250/reset?mac=" + mac, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject object = new JSONObject(response);
                                if (object.getInt("result") != 0) {
                                    showMessageRes(R.string.operation_failure);
                                } else {
                                    // The list reloads only when the reset returns result 0. A
                                    // non-zero result or a malformed reply shows a failure message
                                    // instead.
                                    getLoaderManager().restartLoader(5, null, NotificationMgmtActivity.this);
                                }
                            } catch (JSONException e) {
                                showMessageRes(R.string.operation_failure);
                                Logger.logErrorWithTrace("reset counter failure!", e);
                            }
                        }
                    }, NotificationMgmtActivity.this);
                    getApp().addRequest(req);
                }
            });
        } else if (type == 1) {
            confirmDismiss(notification);
        }
    }

    /**
     * Replaces the whole adapter content with the loaded list, and only for loader 5.
     */
    public void fillList(Loader<List<JSONObject>> loader, List<JSONObject> list) {
        if (loader.getId() == 5) {
            adapter.clear();
            adapter.addAll(list);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The cast is unchecked, so the loader must deliver a List of JSONObject.
        fillList(loader, (List<JSONObject>) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (loader.getId() == 5) {
            adapter.clear();
        }
    }

    @Override
    public void onJsonResult(JSONObject object) {
        // While logged in, any JSON result passed to this activity reloads the list. Otherwise it
        // goes to the superclass handling.
        if (!isLoggedIn()) {
            super.onJsonResult(object);
        } else {
            getLoaderManager().restartLoader(5, null, this);
        }
    }

    /**
     * Both onCreate, using the "error" extra, and taps on type 1 items call this.
     * FixErrorCodeDialog must confirm, then SecondConfirmDialog must confirm, before the request
     * is sent.
     */
    public void confirmDismiss(final JSONObject notification) {
        FixErrorCodeDialog.showDialog(getFragmentManager(), new ConfirmListener() {
            @Override
            public void onConfirm() {
                SecondConfirmDialog.showDialog(getFragmentManager(), new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        WebGetRequest req = new WebGetRequest("/errorCode/sure?id=" + AppUtils.optLong(notification, "id"), new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The list reloads either way; the notice is shown only for result 0.
                                getLoaderManager().restartLoader(5, null, NotificationMgmtActivity.this);
                                try {
                                    if (new JSONObject(response).getInt("result") != 0) {
                                        showMessageRes(R.string.operation_failure);
                                        return;
                                    }
                                } catch (JSONException e) {
                                    showMessageRes(R.string.operation_failure);
                                    return;
                                }
                                // Reached only when the reply parses and its result is 0.
                                NoticeDialog.showDialog(getFragmentManager());
                            }
                        }, NotificationMgmtActivity.this);
                        getApp().addRequest(req);
                    }
                }, notification);
            }
        }, notification);
    }

    @Override
    public void onConfirm() {
        // When this activity acts as a ConfirmListener, confirming reloads the notification list.
        getLoaderManager().restartLoader(5, null, this);
    }
}
