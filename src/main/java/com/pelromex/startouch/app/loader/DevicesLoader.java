package com.pelromex.startouch.app.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.android.volley.toolbox.RequestFuture;
import com.pelromex.startouch.app.StarTouchApplication;
import com.pelromex.startouch.app.device.DeviceInfo;
import com.pelromex.startouch.app.device.Preset;
import com.pelromex.startouch.app.network.WebGetRequest;
import com.pelromex.startouch.app.h.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @apiNote Use {@link #fetchDevices(Preset)} to fetch data synchronously.
 */
public class DevicesLoader extends AsyncTaskLoader<List<DeviceInfo>> {

    /**
     * Group whose devices are fetched; null means all devices, as passed straight to
     * fetchDevices(Preset).
     */
    Preset group;

    public DevicesLoader(Context context, Preset group) {
        super(context);
        this.group = group;
    }

    /**
     * Use this method when you want to fetch devices asynchronously! Else invoke {@link #fetchDevices(Preset)}
     *
     * @return List of {@link DeviceInfo} for specified group id.
     */
    @Override
    public List<DeviceInfo> loadInBackground() {
        return fetchDevices();
    }

    @Override
    protected void onStartLoading() {
        // Always reloads on start, so every start issues a fresh network request instead of
        // reusing a cached result.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * This method fetches device from web server using volley's Future request.
     * This method is synchronous, i.e. it blocks the calling thread!
     * Invoke this method only from background thread!
     *
     * @param group - provide null to fetch all devices
     * @return List of {@link DeviceInfo} for specified group id. Empty list in case of error
     */
    public static List<DeviceInfo> fetchDevices(Preset group) {
        RequestFuture<String> future = RequestFuture.newFuture();
        // A null group selects the all-devices endpoint; otherwise the group id is appended to the
        // path.
        WebGetRequest devicesWebRequest = new WebGetRequest(group == null ? "/dev/devices" : "/group/devices/" + group.getId(), future, future);
        StarTouchApplication.getInstance().addRequest(devicesWebRequest);

        List<DeviceInfo> results = new ArrayList<>();

        try {
            // Blocks with no timeout until the request queue delivers a response or an error, so a
            // call on the main thread will hang the UI.
            String resultJson = future.get();

            JSONObject json = new JSONObject(resultJson);
            // Two response shapes are accepted: "result"/"attachment" when "result" is present,
            // else "returnCode"/"values".
            boolean hasResultAttachmentFields = json.has("result");
            int returnCode = json.getInt(hasResultAttachmentFields ? "result" : "returnCode");

            // return code is 0 if request is successful
            if (returnCode == 0) {
                JSONArray jsonArray = json.getJSONArray(hasResultAttachmentFields ? "attachment" : "values");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    results.add(DeviceInfo.fromJson(jsonObject));
                }
            } else {
                Logger.logError(String.format("DevicesLoader: %s", json));
            }

        } catch (InterruptedException e) {
            // Every failure is logged and swallowed, so callers cannot tell an error from a group
            // with no devices.
            Logger.logErrorWithTrace("DevicesLoader: " + e.getMessage(), e.getCause());
        } catch (ExecutionException e) {
            Logger.logErrorWithTrace("DevicesLoader: " + e.getMessage(), e.getCause());
        } catch (JSONException e) {
            Logger.logErrorWithTrace("DevicesLoader: " + e.getMessage(), e.getCause());
        }
        // Holds whatever was parsed before a failure, so a JSON error mid-array yields a partial
        // list.
        return results;
    }

    public List<DeviceInfo> fetchDevices() {
        return fetchDevices(group);
    }

}
