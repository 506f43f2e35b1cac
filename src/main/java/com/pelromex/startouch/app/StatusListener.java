/*
 * Callback that receives the DeviceStatus of a module that changed.
 */
package com.pelromex.startouch.app;

import com.pelromex.startouch.app.device.DeviceStatus;

public interface StatusListener {
    void onDeviceChanged(DeviceStatus module);
}
