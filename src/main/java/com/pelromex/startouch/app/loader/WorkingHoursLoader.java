/*
 * Fetches working-hours entries from /notification/query/hours and returns the attachment array's
 * elements as raw JSONObject instances, leaving their fields for the caller to interpret. The call
 * blocks on a Volley RequestFuture, so fetchWorkingHours runs in loadInBackground or on another
 * background thread. Any failure is logged and yields the entries collected so far.
 */
package com.pelromex.startouch.app.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.android.volley.toolbox.RequestFuture;
import com.pelromex.startouch.app.StarTouchApplication;
import com.pelromex.startouch.app.network.WebGetRequest;
import com.pelromex.startouch.app.h.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @apiNote Use {@link #fetchWorkingHours()} to fetch data synchronously.
 */
public class WorkingHoursLoader extends AsyncTaskLoader<List<JSONObject>> {

    public WorkingHoursLoader(Context context) {
        super(context);
    }

    /**
     * Starting always forces a new request, and stopping cancels an unfinished one.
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
    public List<JSONObject> loadInBackground() {
        return fetchWorkingHours();
    }

    public List<JSONObject> fetchWorkingHours() {
        List<JSONObject> hoursList = new ArrayList<>();

        RequestFuture<String> future = RequestFuture.newFuture();
        WebGetRequest webRequest = new WebGetRequest("/notification/query/hours", future, future);
        StarTouchApplication.getInstance().addRequest(webRequest);

        try {
            // Blocks until the request started above completes or fails.
            String resultJson = future.get();

            JSONObject json = new JSONObject(resultJson);

            int returnCode = json.getInt("result");
            // return code is 0 if request is successful
            if (returnCode == 0) {
                JSONArray jsonArray = json.getJSONArray("attachment");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Elements are added without validation. A non-object element makes
                    // getJSONObject throw JSONException, which leaves the earlier elements in
                    // hoursList.
                    hoursList.add(jsonObject);
                }
            } else {
                // A non-zero result code returns an empty list.
                Logger.logError(String.format("WorkingHoursLoader: %s", json));
            }

        } catch (InterruptedException e) {
            Logger.logErrorWithTrace("GroupLoader: " + e.getMessage(), e.getCause());
        } catch (ExecutionException e) {
            Logger.logErrorWithTrace("GroupLoader: " + e.getMessage(), e.getCause());
        } catch (JSONException e) {
            Logger.logErrorWithTrace("GroupLoader: " + e.getMessage(), e.getCause());
        }
        return hoursList;
    }
}
