package com.pelromex.startouch.app.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.pelromex.startouch.app.device.DeviceInfo;
import com.pelromex.startouch.app.device.Preset;

import java.util.Collections;
import java.util.List;

/**
 * Fetches all devices as a {@link List} of {@link DeviceInfo}. Devices which belong to the provided {@link Preset}
 * are flagged via {@link DeviceInfo#setOnline(boolean)}. If group is null no device is flagged.
 * <p>
 * Uses {@link DevicesLoader} to get list of devices.
 */
public class GroupDevicesLoader extends AsyncTaskLoader<List<DeviceInfo>> {
    Preset device;

    public GroupDevicesLoader(Context context, Preset device) {
        super(context);
        this.device = device;
    }

    @Override
    public List<DeviceInfo> loadInBackground() {
        return fetchGroupDevices();
    }

    public List<DeviceInfo> fetchGroupDevices() {
        // Makes two blocking requests when a group is set: all devices first, then the group's
        // devices.
        List<DeviceInfo> allDevices = DevicesLoader.fetchDevices(null);
        if (device != null) {
            // The list starts empty, so the group fetch below always runs.
            List<DeviceInfo> groupDevices = Collections.emptyList();
            if (groupDevices.isEmpty()) {
                groupDevices = DevicesLoader.fetchDevices(device);
            }
            for (DeviceInfo deviceInfo : groupDevices) {
                // Matching relies on DeviceInfo.equals; only devices present in both lists are
                // flagged, and each match costs a linear scan.
                int index = allDevices.indexOf(deviceInfo);
                if (index >= 0) {
                    allDevices.get(index).setOnline(true);
                }
            }
        }
        return allDevices;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
