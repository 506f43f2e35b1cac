/*
 * Fetches the group list from the server's /group endpoint, turns each entry into a Preset and
 * returns the list. A Volley RequestFuture makes the queued request blocking, so fetchGroups runs
 * in loadInBackground or on another background thread. Each parsed Preset is also put into the
 * application's shared groupsById, keyed by its id. Failures are logged, and the method returns
 * whatever has been parsed so far.
 */
package com.pelromex.startouch.app.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.android.volley.toolbox.RequestFuture;
import com.pelromex.startouch.app.StarTouchApplication;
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
 * @apiNote Use {@link #fetchGroups()} to fetch data synchronously.
 */
public class GroupLoader extends AsyncTaskLoader<List<Preset>> {

    public GroupLoader(Context context) {
        super(context);
    }

    /**
     * Every start forces a new request instead of delivering a kept result.
     */
    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public List<Preset> loadInBackground() {
        return fetchGroups();
    }

    public List<Preset> fetchGroups() {
        List<Preset> results = new ArrayList<>();

        RequestFuture<String> future = RequestFuture.newFuture();
        // The future is passed in both callback positions, so the request's outcome is delivered
        // to future.get() below.
        WebGetRequest groupWebRequest = new WebGetRequest("/group", future, future);
        StarTouchApplication.getInstance().addRequest(groupWebRequest);

        try {
            // Blocks the calling thread until the request completes, so this must not run on the
            // main thread.
            String resultJson = future.get();

            JSONObject json = new JSONObject(resultJson);
            int returnCode = json.getInt("result");
            // return code is 0 if request is successful
            if (returnCode == 0) {
                JSONArray jsonArray = json.getJSONArray("attachment");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Preset preset = Preset.fromJson(jsonObject);

                    results.add(preset);

                    // Each preset is registered as soon as it is parsed. If a later entry throws
                    // JSONException, the earlier presets stay both in the returned list and in
                    // groupsById.
                    StarTouchApplication.getInstance().groupsById.put(preset.getId(), preset);
                }
            } else {
                // With a non-zero result code, the whole response is logged and the list stays
                // empty.
                Logger.logError(String.format("GroupLoader: %s", json));
            }

        } catch (InterruptedException e) {
            Logger.logErrorWithTrace("GroupLoader: " + e.getMessage(), e.getCause());
        } catch (ExecutionException e) {
            Logger.logErrorWithTrace("GroupLoader: " + e.getMessage(), e.getCause());
        } catch (JSONException e) {
            Logger.logErrorWithTrace("GroupLoader: " + e.getMessage(), e.getCause());
        }
        return results;
    }

}
