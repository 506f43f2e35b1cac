/*
 * Static helpers over the application Context from StarTouchApplication.getInstance(): the app's
 * default shared preferences, connectivity and Wi-Fi, the last chosen unit and group, locale and
 * e-mail checks, and lenient JSON getters that never return null.
 */
package com.pelromex.startouch.app.h;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Patterns;

import com.pelromex.startouch.app.ApHelper;
import com.pelromex.startouch.app.StarTouchApplication;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AppUtils {

    /**
     * Build.MODEL numbers of the Samsung Galaxy S4: the international GT-I95xx models and the US
     * carrier models. Matched with contains, since some carriers report e.g. SAMSUNG-SGH-I337.
     */
    private static final String[] S4_MODELS = {"GT-I95", "SGH-I337", "SCH-I545", "SPH-L720", "SGH-M919"};

    private static Context getContext() {
        return StarTouchApplication.getInstance();
    }

    public static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    public static SharedPreferences.Editor getEditor() {
        return getPrefs().edit();
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * BSSID of the connected Wi-Fi, or null off Wi-Fi.
     */
    public static String getWifiBssid() {
        return new ApHelper(getContext()).getBssid();
    }

    /**
     * The network stored by setCurrentSsid (a BSSID or "MOBILE_DATA"), "" when none was stored; not
     * the live SSID.
     */
    public static String getCurrentSsid() {
        return getPrefs().getString("current_ssid", "");
    }

    public static void setCurrentSsid(String ssid) {
        getEditor().putString("current_ssid", ssid).commit();
    }

    public static void saveMac(String mac) {
        getEditor().putString("last_mac", mac).commit();
    }

    public static String getMac() {
        return getPrefs().getString("last_mac", "");
    }

    public static void saveGid(long gid) {
        getEditor().putLong("last_gid", gid).commit();
    }

    /**
     * -1 when none was saved, since 0 is the id of the placeholder group.
     */
    public static long getGid() {
        return getPrefs().getLong("last_gid", -1L);
    }

    /**
     * True on a Galaxy S4 (see S4_MODELS), the device class the *_s4 layouts are made for.
     */
    public static boolean isS4() {
        String model = Build.MODEL == null ? "" : Build.MODEL.toUpperCase(Locale.US);
        for (String s4 : S4_MODELS) {
            if (model.contains(s4)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Java reports Hebrew as "iw" or "he" depending on the version.
     */
    public static boolean isHebrewLocale() {
        String language = Locale.getDefault().getLanguage();
        return "iw".equals(language) || "he".equals(language);
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String formatDegrees(int temp) {
        return String.format("%d\u00b0", temp);
    }

    public static String optString(JSONObject json, String key) {
        return json == null ? "" : json.optString(key, "");
    }

    public static int optInt(JSONObject json, String key) {
        return json == null ? 0 : json.optInt(key, 0);
    }

    public static long optLong(JSONObject json, String key) {
        return json == null ? 0L : json.optLong(key, 0L);
    }

    public static boolean optBoolean(JSONObject json, String key) {
        return json != null && json.optBoolean(key, false);
    }

    /**
     * Parses a JSON array into a mutable list, e.g. parseJsonList(text, DeviceRecord[].class).
     */
    public static <T> List<T> parseJsonList(String json, Class<T[]> type) {
        return new ArrayList<>(Arrays.asList(new Gson().fromJson(json, type)));
    }
}
