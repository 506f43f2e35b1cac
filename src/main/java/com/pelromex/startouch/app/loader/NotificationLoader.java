/*
 * Fetches pending notifications from /notification/query and flattens them into one list of
 * JSONObject. The response's attachment object holds three arrays: errors, h250 and turnOffTimes.
 * Each element gets a type field of 1, 2 or 3 respectively and is appended in that order, so all
 * errors come before all h250 items. A RequestFuture makes the call blocking, so
 * fetchNotifications must run off the main thread, as loadInBackground does.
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
 * @apiNote Use {@link #fetchNotifications()} to fetch data synchronously.
 */
public class NotificationLoader extends AsyncTaskLoader<List<JSONObject>> {

    public NotificationLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // Each start issues a fresh request rather than delivering a kept result.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public List<JSONObject> loadInBackground() {
        return fetchNotifications();
    }

    /**
     * Populates {@link JSONObject}'s with key value {@code {"type":1 | 2 | 3}}.
     *
     * @return {@link List} of {@link JSONObject}
     */
    public List<JSONObject> fetchNotifications() {
        List<JSONObject> notifications = new ArrayList<>();

        RequestFuture<String> future = RequestFuture.newFuture();
        WebGetRequest webRequest = new WebGetRequest("/notification/query", future, future);
        StarTouchApplication.getInstance().addRequest(webRequest);

        try {
            String resultJson = future.get();

            JSONObject json = new JSONObject(resultJson);

            int returnCode = json.getInt("result");
            if (returnCode == 0) {
                JSONObject attachment = json.getJSONObject("attachment");
                JSONArray errors = attachment.getJSONArray("errors");
                for (int i = 0; i < errors.length(); i++) {
                    JSONObject error = errors.getJSONObject(i);
                    // put replaces any type key the server already sent, so the tag set here wins.
                    error.put("type", 1);
                    notifications.add(error);
                }
                // If this array or the next is missing, getJSONArray throws JSONException. Items
                // already added from earlier arrays stay in the returned list, which gives a
                // partial result.
                JSONArray h250 = attachment.getJSONArray("h250");
                for (int i = 0; i < h250.length(); i++) {
                    JSONObject h250Notice = h250.getJSONObject(i);
                    h250Notice.put("type", 2);
                    notifications.add(h250Notice);
                }
                JSONArray turnOffTimes = attachment.getJSONArray("turnOffTimes");
                for (int i = 0; i < turnOffTimes.length(); i++) {
                    JSONObject turnOffTime = turnOffTimes.getJSONObject(i);
                    turnOffTime.put("type", 3);
                    notifications.add(turnOffTime);
                }
            } else {
                // A non-zero result code leaves the list empty.
                Logger.logError(String.format("WeeklyTimerOffLoader: %s", json));
            }

        } catch (InterruptedException e) {
            Logger.logErrorWithTrace("WeeklyTimerOffLoader: " + e.getMessage(), e.getCause());
        } catch (ExecutionException e) {
            Logger.logErrorWithTrace("WeeklyTimerOffLoader: " + e.getMessage(), e.getCause());
        } catch (JSONException e) {
            Logger.logErrorWithTrace("WeeklyTimerOffLoader: " + e.getMessage(), e.getCause());
        }
        // The list is empty or partial after a failure, and never null.
        return notifications;
    }
}
