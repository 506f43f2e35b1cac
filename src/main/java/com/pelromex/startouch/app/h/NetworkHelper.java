/*
 * Network checks for a given Context: whether the kind of network (Wi-Fi, mobile or none) changed
 * since the previous check, and the SSID of the connected Wi-Fi.
 */
package com.pelromex.startouch.app.h;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.pelromex.startouch.app.ApHelper;

public class NetworkHelper {

    /**
     * Records the current network type in the "network_type" pref and returns true if it differs
     * from the one recorded by the previous call; the first call returns false.
     */
    public static boolean hasNetworkTypeChanged(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        String type;
        if (info == null || !info.isConnected()) {
            type = "NONE";
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            type = "WIFI";
        } else {
            type = "MOBILE";
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String lastType = prefs.getString("network_type", null);
        prefs.edit().putString("network_type", type).commit();
        return lastType != null && !lastType.equals(type);
    }

    /**
     * SSID of the connected Wi-Fi without quotes, or null off Wi-Fi.
     */
    public static String getConnectedWifiSsid(Context context) {
        return new ApHelper(context).getCurrentSsid();
    }
}
