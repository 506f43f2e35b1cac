/*
 * Creates or edits a group made of a name and a chosen set of devices, then saves it to the
 * server. onCreate reads an optional "group" extra to prefill the name, and starts loader 1, which
 * hands that group (null for a new one) to GroupDevicesLoader. The loaded devices replace the
 * checkable list. saveGroup checks for a non-blank name and at least one selected device, then
 * posts the name, the id when editing, and the selected MACs to /group/device. A result of 0
 * closes the screen, and -25 reports that the name is already taken.
 */
package com.pelromex.startouch.app.activity;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.pelromex.startouch.app.BaseActivity;
import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.adapter.AirConCheckAdapter;
import com.pelromex.startouch.app.device.DeviceInfo;
import com.pelromex.startouch.app.device.Preset;
import com.pelromex.startouch.app.network.FormPostRequest;
import com.pelromex.startouch.app.h.Logger;
import com.pelromex.startouch.app.h.Notifier;
import com.pelromex.startouch.app.loader.GroupDevicesLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupSetupActivity extends BaseActivity implements LoaderManager.LoaderCallbacks {

    EditText nameEdit;
    ListView listView;
    AirConCheckAdapter deviceAdapter;
    /**
     * Null when creating a group. onCreateLoader and saveGroup both read it, so it must be set
     * before the loader starts.
     */
    private Preset group;

    public void setDevices(Loader<List<DeviceInfo>> loader, List<DeviceInfo> deviceList) {
        deviceAdapter.clear();
        deviceAdapter.addAll(deviceList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_setup);

        nameEdit = findView(R.id.group_name, EditText.class);

        listView = findView(R.id.device_list_view, ListView.class);
        deviceAdapter = new AirConCheckAdapter(this, getDeviceList());
        listView.setAdapter(deviceAdapter);

        Intent intent = getIntent();
        // Checking the extras first means a launch without "group", as from addGroup, leaves group
        // null.
        if (intent != null && intent.getExtras() != null
                && intent.getExtras().containsKey("group")) {
            group = intent.getParcelableExtra("group");
            nameEdit.setText(group.getName());
        }

        // initLoader can call onCreateLoader right away, so group has to be assigned above before
        // this call.
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public Loader<List<DeviceInfo>> onCreateLoader(int id, Bundle args) {
        // The id is ignored, so every id builds a GroupDevicesLoader for the current group.
        return new GroupDevicesLoader(this, group);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        setDevices(loader, (List<DeviceInfo>) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        deviceAdapter.clear();
    }

    public void saveGroup(View v) {
        // A name that is empty or only whitespace moves focus back to the field and sends nothing.
        if (TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
            nameEdit.requestFocus();
            return;
        }

        Map<String, String> body = new HashMap<>();
        // The name is sent trimmed, so "  Office " becomes "Office".
        body.put("groupName", nameEdit.getText().toString().trim());
        if (group != null) {
            // Only an edited group sends its id; a new group sends the request without an "id"
            // field.
            body.put("id", String.valueOf(group.getId()));
        }
        List<String> deviceList = new ArrayList<>();
        for (DeviceInfo deviceInfo : deviceAdapter.getItems()) {
            // Only devices whose isSelected() is true are sent. If none are, the request is not
            // made.
            if (deviceInfo.isSelected()) {
                deviceList.add(deviceInfo.getMac());
            }
        }
        if (deviceList.isEmpty()) {
            Notifier.showToast(getString(R.string.please_select_devices), Toast.LENGTH_SHORT);
            return;
        }
        // Selected MACs are joined with "|", so the values "AA" and "BB" become "AA|BB".
        body.put("macs", TextUtils.join("|", deviceList));
        FormPostRequest request = new FormPostRequest("/group/device", body, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject jsonObj = new JSONObject(s);
                    // On 0 the activity finishes. On -25 the user stays to rename, with focus back
                    // in the name field. Any other result does nothing, leaving the screen open.
                    switch (jsonObj.getInt("result")) {
                        case 0:
                            GroupSetupActivity.this.finish();
                            break;
                        case -25:
                            Notifier.showToast(
                                    getString(R.string.group_name_exists),
                                    Toast.LENGTH_SHORT);
                            nameEdit.requestFocus();
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    // A reply that cannot be parsed is only logged, and the activity stays open.
                    Logger.logError(String.format("save group error! %s", e.getMessage()));
                }
            }
        }, this);
        getRequestQueue().add(request);
    }
}
