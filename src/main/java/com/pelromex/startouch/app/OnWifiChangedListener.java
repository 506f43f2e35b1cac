/*
 * Callback with the new and previous SSID; BaseActivity uses it to schedule or cancel auto-off
 * alarms.
 */
package com.pelromex.startouch.app;

public interface OnWifiChangedListener {
    void onWifiChanged(String ssid, String oldSsid);
}
