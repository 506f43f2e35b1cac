package com.pelromex.startouch.app.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.pelromex.startouch.app.device.DeviceInfo;
import com.pelromex.startouch.app.device.Preset;

import java.util.List;

/**
 * Fetches all devices as a {@link List} of {@link DeviceInfo}. Devices which belong to the provided {@link Preset}
 * are flagged via {@link DeviceInfo#setSelected(boolean)}. If group is null no device is flagged.
 * <p>
 * Uses {@link DevicesLoader} to get list of devices.
 */
public class GroupDevicesLoader extends AsyncTaskLoader<List<DeviceInfo>> {
    Preset group;

    public GroupDevicesLoader(Context context, Preset group) {
        super(context);
        this.group = group;
    }

    @Override
    public List<DeviceInfo> loadInBackground() {
        return fetchGroupDevices();
    }

    public List<DeviceInfo> fetchGroupDevices() {
        // Makes two blocking requests when a group is set: all devices first, then the group's
        // devices.
        List<DeviceInfo> allDevices = DevicesLoader.fetchDevices(null);
        if (group != null) {
            List<DeviceInfo> groupDevices = DevicesLoader.fetchDevices(group);
            for (DeviceInfo deviceInfo : groupDevices) {
                // Matching relies on DeviceInfo.equals; only devices present in both lists are
                // flagged, and each match costs a linear scan.
                int index = allDevices.indexOf(deviceInfo);
                if (index >= 0) {
                    allDevices.get(index).setSelected(true);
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
