/*
 * Callback that receives the DeviceInfo of a module that changed.
 */
package com.pelromex.startouch.app;

import com.pelromex.startouch.app.device.DeviceInfo;

public interface DeviceActionListener {
    void onDeviceDeleteRequested(DeviceInfo device);
}
