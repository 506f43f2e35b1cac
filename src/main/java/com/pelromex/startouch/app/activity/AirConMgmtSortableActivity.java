/*
 * Lists the user's air-conditioner devices in a list that can be reordered by dragging, and
 * manages adding, editing and deleting them. A loader with id 1 fills the adapter. The edit screen
 * is started with request code 3, and its RESULT_OK restarts that loader. Scanning, after Wi-Fi
 * and location checks, reports found devices; these are configured as clients, appended to the
 * adapter and sent to the edit screen. Deletion restores the device locally and removes it on the
 * server, and a reorder sends the MAC order to the server.
 */
package com.pelromex.startouch.app.activity;

import android.Manifest;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.Response;
import com.pelromex.startouch.app.BaseActivity;
import com.pelromex.startouch.app.ConfirmListener;
import com.pelromex.startouch.app.DeviceActionListener;
import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.adapter.AirConSortableAdapter;
import com.pelromex.startouch.app.g.StatusCallback;
import com.pelromex.startouch.app.device.DeviceInfo;
import com.pelromex.startouch.app.dialogs.ConfirmDeleteDialog;
import com.pelromex.startouch.app.dialogs.ScanAirConDialog;
import com.pelromex.startouch.app.loader.DevicesLoader;
import com.pelromex.startouch.app.network.DeviceConfigTask;
import com.pelromex.startouch.app.network.FormPostRequest;
import com.pelromex.startouch.app.network.WebGetRequest;
import com.pelromex.startouch.app.h.Logger;
import com.pelromex.startouch.app.h.Notifier;
import com.pelromex.startouch.app.h.ParamBuilder;
import com.pelromex.startouch.app.view.DynamicListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AirConMgmtSortableActivity extends BaseActivity implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener, ScanAirConDialog.ScanResultListener, StatusCallback, DeviceActionListener, DynamicListView.ReorderListener {
    DynamicListView deviceListView;
    /**
     * Request code for the location permission that is asked for before scanning.
     */
    private final int permissionRequestCode = 10000;
    AirConSortableAdapter deviceAdapter = null;
    /**
     * Devices whose private IP is in this set are skipped when configuring newly found devices.
     */
    private Set<String> configuredIps = new HashSet();
    /**
     * Lets onDeviceRestored find the device for a restored IP; removeDevice stores the device
     * under its address as it was before any '/' suffix is cut.
     */
    private Map<String, DeviceInfo> devicesByIp = new HashMap();

    /**
     * Sends a restore command to the device and then deletes it on the server; onDeviceRestored
     * can also issue the delete if the restored IP is found in the map.
     */
    private void removeDevice(final DeviceInfo device) {
        this.devicesByIp.put(device.getPrivateIp(), device);
        Log.d("AirConMgmtSortable", "removeDevice: " + device.getPrivateIp());
        // strip any suffix after '/' from the stored address
        if (device.getPrivateIp().indexOf("/") >= 0) {
            device.setPrivateIp(device.getPrivateIp().substring(0, device.getPrivateIp().indexOf("/")));
        }
        new DeviceConfigTask(this).execute(device.getPrivateIp(), "restore");
        deleteDeviceOnServer(device);
    }

    /**
     * The device leaves the adapter only after the server responds, and positions are then
     * reassigned from the changed list.
     */
    private void deleteDeviceOnServer(final DeviceInfo device) {
        WebGetRequest req = new WebGetRequest("/dev/removeDevice/" + device.getMac(), new Response.Listener<String>() {
            @Override
            public void onResponse(String str) {
                AirConMgmtSortableActivity.this.deviceAdapter.getItems().remove(device);
                AirConMgmtSortableActivity.this.deviceAdapter.notifyDataSetChanged();
                AirConMgmtSortableActivity.this.deviceAdapter.assignPositions();
                Notifier.showToast(AirConMgmtSortableActivity.this.getString(R.string.delete_success), Toast.LENGTH_SHORT);
            }
        }, this);
        // Caching is turned off so each delete request actually goes to the server.
        req.setShouldCache(false);
        getApp().addRequest(req);
    }

    /**
     * Replaces the adapter contents with the loader's list and reassigns positions.
     */
    public void updateDeviceList(Loader<List<DeviceInfo>> loader, List<DeviceInfo> deviceList) {
        this.deviceAdapter.clear();
        this.deviceAdapter.addAll(deviceList);
        this.deviceAdapter.assignPositions();
    }

    @Override
    public void onDeviceDeleteRequested(final DeviceInfo device) {
        ConfirmDeleteDialog.showDialog(getFragmentManager(), device.getName(), new ConfirmListener() {
            @Override
            public void onConfirm() {
                Log.d("config module", "onDeviceDelete");
                AirConMgmtSortableActivity.this.removeDevice(device);
            }
        });
    }

    /**
     * Closes the scan dialog and configures each found device as a client unless its IP is in
     * configuredIps. Devices without a serial number are marked as ready.
     */
    @Override
    public void onDevicesFound(Set<DeviceInfo> devices) {
        Log.d("AirConMgmtSortable", "onAirConResult: " + devices.toString());
        ScanAirConDialog.removeExisting(getFragmentManager());
        Iterator<DeviceInfo> it = devices.iterator();
        while (it.hasNext()) {
            DeviceInfo deviceInfo = it.next();
            Log.d("AirConMgmtSortable", deviceInfo.getMac() + "  " + deviceInfo.getPrivateIp());
            if (this.configuredIps.contains(deviceInfo.getPrivateIp())) {
                Log.w("AirConMgmtSortable", "IP [" + deviceInfo.getPrivateIp() + "] has been configured, ignore");
            } else {
                Log.d("AirConMgmtSortable", "Configuring " + deviceInfo.getMac() + "  " + deviceInfo.getPrivateIp() + "......");
                new DeviceConfigTask(this).execute(deviceInfo.getPrivateIp(), "client");
                if (TextUtils.isEmpty(deviceInfo.getSeriesNumber())) {
                    deviceInfo.setReady(true);
                }
            }
        }
        // Devices not already in the adapter, compared by equals, are added to its backing list
        // and collected for the edit screen; if none are new, nothing is started.
        List<DeviceInfo> pendingDevices = new ArrayList();
        for (DeviceInfo device : devices) {
            if (!this.deviceAdapter.getItems().contains(device)) {
                this.deviceAdapter.getItems().add(device);
                pendingDevices.add(device);
            }
        }
        if (!pendingDevices.isEmpty()) {
            Intent mgmtIntent = new Intent(this, AirConEditActivity.class);
            mgmtIntent.putParcelableArrayListExtra("devices", (ArrayList) pendingDevices);
            startActivityForResult(mgmtIntent, 3);
        }
    }

    @Override
    public void onDeviceAdded(String targetIp) {
    }

    @Override
    public void onCommandFailed(String targetIp) {
    }

    /**
     * When the device at targetIp reports a restore, it is looked up in devicesByIp and deleted on
     * the server; unknown IPs are ignored.
     */
    @Override
    public void onDeviceRestored(String targetIp) {
        DeviceInfo device = this.devicesByIp.get(targetIp);
        if (device != null) {
            deleteDeviceOnServer(device);
        }
    }

    /**
     * Joins the adapter's MACs in display order with '|' and posts them to /dev/order. For devices
     * A, B and C the value is "A|B|C" once the trailing separator is removed. An empty list sends
     * nothing.
     */
    @Override
    public void saveDeviceOrder() {
        StringBuilder cachedOrder = new StringBuilder();
        for (int i = 0; i < this.deviceAdapter.getCount(); i++) {
            cachedOrder.append(this.deviceAdapter.getItem(i).getMac());
            cachedOrder.append("|");
        }
        if (cachedOrder.length() > 0) {
            cachedOrder.deleteCharAt(cachedOrder.length() - 1);
        }
        if (cachedOrder.length() != 0) {
            FormPostRequest req = new FormPostRequest("/dev/order", new ParamBuilder<>().put("macs", cachedOrder.toString()).getParams(), new Response.Listener<String>() {
                @Override
                public void onResponse(String str) {
                    Logger.logInfo("mac order:: " + str);
                }
            }, this);
            getApp().addRequest(req);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 3 is handled here: a successful edit reloads the list, and a cancelled one
        // changes nothing.
        switch (requestCode) {
            case 3:
                if (resultCode == RESULT_OK) {
                    getLoaderManager().restartLoader(1, null, this);
                    return;
                }
                return;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aircon_mgmt_sortable);
        deviceListView = findView(R.id.device_list_view, DynamicListView.class);
        deviceListView.setEmptyView(findViewById(android.R.id.empty));
        deviceListView.setOnItemClickListener(this);
        // The adapter starts from getDeviceList() and is then refilled with the loader's results.
        this.deviceAdapter = new AirConSortableAdapter(this, getDeviceList(), this);
        deviceListView.setAdapter(this.deviceAdapter);
        deviceListView.setReorderListener(this);
        getLoaderManager().initLoader(1, null, this);
        // keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public Loader<List<DeviceInfo>> onCreateLoader(int id, Bundle bundle) {
        // Only loader id 1 exists; any other id gets null.
        switch (id) {
            case 1:
                return new DevicesLoader(this, null);
            default:
                return null;
        }
    }

    @Override
    protected void onDestroy() {
        // The reorder listener is detached first so no reorder callback reaches the activity while
        // it is being destroyed.
        deviceListView.setReorderListener(null);
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Tapping a row opens the edit screen with just that device.
        DeviceInfo airCon = this.deviceAdapter.getItem(i);
        List<DeviceInfo> pendingDevices = new ArrayList();
        pendingDevices.add(airCon);
        Intent mgmtIntent = new Intent(this, AirConEditActivity.class);
        mgmtIntent.putParcelableArrayListExtra("devices", (ArrayList) pendingDevices);
        startActivityForResult(mgmtIntent, 3);
    }

    @Override
    public void onLoadFinished(Loader loader, Object devices) {
        updateDeviceList(loader, (List) devices);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        this.deviceAdapter.clear();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode:
                // Scanning starts only if the first result is granted; a denial or an empty result
                // does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ScanAirConDialog.showDialog(getFragmentManager(), this);
                    return;
                }
                return;
            default:
                return;
        }
    }

    public void scanDevice(View view) {
        // Scanning requires Wi-Fi to be on. Below API 27 (O_MR1) the dialog opens without a
        // location check; otherwise fine location must already be granted, or it is requested
        // first.
        if (!((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()) {
            showMessageRes(R.string.please_enable_wifi);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            ScanAirConDialog.showDialog(getFragmentManager(), this);
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permissionRequestCode);
        }
    }
}
