/*
 * Reads the current Wi-Fi connection through WifiManager and ConnectivityManager for the given
 * Context. getCurrentSsid and getBssid return null unless a Wi-Fi network is connected.
 * resolveSsid starts a scan and polls the results to recover a matching network's SSID from its
 * raw bytes.
 */
package com.pelromex.startouch.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;
import java.util.List;

public class ApHelper {
    private final Context context;

    public ApHelper(Context context) {
        this.context = context;
    }

    private WifiInfo getWifiInfo() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo();
    }

    private boolean isWifiConnected() {
        NetworkInfo info = getWifiNetworkInfo();
        return info != null ? info.isConnected() : false;
    }

    private NetworkInfo getWifiNetworkInfo() {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Strips one pair of surrounding double quotes, so a reported "Home" in quotes becomes Home; a
     * value without quotes is returned as it is.
     */
    public String getCurrentSsid() {
        String ssid = null;
        WifiInfo wifiInfo = getWifiInfo();
        if (wifiInfo != null && isWifiConnected()) {
            int len = wifiInfo.getSSID().length();
            if (wifiInfo.getSSID().startsWith("\"") && wifiInfo.getSSID().endsWith("\"")) {
                ssid = wifiInfo.getSSID().substring(1, len - 1);
            } else {
                ssid = wifiInfo.getSSID();
            }
        }
        return ssid;
    }

    /**
     * Polls the scan results every 20 ms. On the first result whose SSID equals the argument, it
     * reads the wifiSsid field by reflection and decodes its octets as ISO-8859-1, one char per
     * byte. It stops after a match or once 100 ms have passed, and returns the argument unchanged
     * if nothing matched, reflection failed or the sleep was interrupted.
     */
    public String resolveSsid(String ssid) {
        String defaultRet = ssid;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.startScan();

        boolean matched = false;
        long start = System.currentTimeMillis();

        while (true) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return defaultRet;
            }
            List<ScanResult> scanResults = wifiManager.getScanResults();

            for (ScanResult result : scanResults) {
                if (result.SSID != null && result.SSID.equals(ssid)) {
                    // read the raw SSID bytes through the hidden wifiSsid field
                    try {
                        Field wifiSsid = ScanResult.class.getDeclaredField("wifiSsid");
                        wifiSsid.setAccessible(true);
                        Class wifiSsidClass = wifiSsid.getType();
                        Object wifiSsidValue = wifiSsid.get(result);
                        byte[] octets = (byte[]) wifiSsidClass.getDeclaredMethod("getOctets").invoke(wifiSsidValue);
                        defaultRet = new String(octets, "ISO-8859-1");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Set even when reflection failed, so any match ends the polling.
                    matched = true;
                    break;
                }
            }

            if (System.currentTimeMillis() - start < 100 && !matched) {
                continue;
            }

            break;
        }

        return defaultRet;
    }

    /**
     * Returns the access point's BSSID, or null when Wi-Fi is not connected.
     */
    public String getBssid() {
        String bssid = null;
        WifiInfo wifiInfo = getWifiInfo();
        if (wifiInfo != null && isWifiConnected()) {
            bssid = wifiInfo.getBSSID();
        }
        return bssid;
    }
}
