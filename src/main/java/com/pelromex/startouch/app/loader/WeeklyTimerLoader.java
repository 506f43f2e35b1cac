/*
 * Fetches weekly timer schedules for either one device or one group, and parses each entry with
 * Schedule.fromJson. The mac and groupId fields choose the target. The chainable setters fill
 * them, and they must be set before the loader starts, because fetchWeeklyTimers reads them when
 * it builds the query URL. The request blocks on a Volley RequestFuture, so the fetch runs in
 * loadInBackground or on another background thread.
 */
package com.pelromex.startouch.app.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.text.TextUtils;

import com.android.volley.toolbox.RequestFuture;
import com.pelromex.startouch.app.StarTouchApplication;
import com.pelromex.startouch.app.device.Schedule;
import com.pelromex.startouch.app.network.WebGetRequest;
import com.pelromex.startouch.app.h.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @apiNote Use {@link #fetchWeeklyTimers()} to fetch data synchronously.
 */
public class WeeklyTimerLoader extends AsyncTaskLoader<List<Schedule>> {

    /**
     * Used only when mac is null or empty. It defaults to 0 when never set, which gives the query
     * groupId=0.
     */
    private long groupId;
    private String mac;

    public WeeklyTimerLoader(Context context) {
        super(context);
    }

    /**
     * Returns this so the setters can be chained onto the constructor, e.g. new
     * WeeklyTimerLoader(ctx).setGroupId(7).
     */
    public WeeklyTimerLoader setGroupId(long groupId) {
        this.groupId = groupId;
        return this;
    }

    public WeeklyTimerLoader setMac(String mac) {
        this.mac = mac;
        return this;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public List<Schedule> loadInBackground() {
        return fetchWeeklyTimers();
    }

    /**
     * @return {@link List} of {@link Schedule}
     */
    public List<Schedule> fetchWeeklyTimers() {

        List<Schedule> schedules = new ArrayList<>();

        RequestFuture<String> future = RequestFuture.newFuture();
        // mac takes precedence. With mac "AA" the query is mac=AA, whatever groupId holds. With
        // mac null and groupId 7 it is groupId=7.
        String urlQuery = TextUtils.isEmpty(mac) ? "groupId=" + groupId : "mac=" + mac;
        WebGetRequest webRequest = new WebGetRequest("/schedule/querytimer?" + urlQuery, future, future);
        StarTouchApplication.getInstance().addRequest(webRequest);

        try {
            String resultJson = future.get();

            JSONObject json = new JSONObject(resultJson);

            int returnCode = json.getInt("result");
            // return code is 0 if request is successful
            if (returnCode == 0) {
                JSONArray jsonArray = json.getJSONArray("attachment");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Schedule schedule = Schedule.fromJson(jsonObject);
                    schedules.add(schedule);
                }
            } else {
                // With a non-zero result code, the response is logged and an empty list is
                // returned.
                Logger.logError(String.format("WeeklyTimerLoader: %s", json));
            }

        } catch (InterruptedException e) {
            Logger.logErrorWithTrace("WeeklyTimerLoader: " + e.getMessage(), e.getCause());
        } catch (ExecutionException e) {
            Logger.logErrorWithTrace("WeeklyTimerLoader: " + e.getMessage(), e.getCause());
        } catch (JSONException e) {
            Logger.logErrorWithTrace("WeeklyTimerLoader: " + e.getMessage(), e.getCause());
        }
        // Holds the schedules parsed before any failure.
        return schedules;
    }

}
