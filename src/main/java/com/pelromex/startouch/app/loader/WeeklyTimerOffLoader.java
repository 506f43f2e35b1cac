/*
 * Fetches the timer-off entries from /schedule/timeroff and converts each array element with
 * Timer.fromJson. A Volley RequestFuture makes the request blocking, so the work runs in
 * loadInBackground or in direct calls to fetchWeeklyTimerOffs from a background thread. Every
 * failure is logged, and the method still returns a list holding the timers parsed before the
 * failure.
 */
package com.pelromex.startouch.app.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.android.volley.toolbox.RequestFuture;
import com.pelromex.startouch.app.StarTouchApplication;
import com.pelromex.startouch.app.device.Timer;
import com.pelromex.startouch.app.network.WebGetRequest;
import com.pelromex.startouch.app.h.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @apiNote Use {@link #fetchWeeklyTimerOffs()} to fetch data synchronously.
 */
public class WeeklyTimerOffLoader extends AsyncTaskLoader<List<Timer>> {

    public WeeklyTimerOffLoader(Context context) {
        super(context);
    }

    /**
     * Each start forces a new fetch, and stopping cancels the pending one.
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
    public List<Timer> loadInBackground() {
        return fetchWeeklyTimerOffs();
    }

    public List<Timer> fetchWeeklyTimerOffs() {
        List<Timer> results = new ArrayList<>();

        RequestFuture<String> future = RequestFuture.newFuture();
        // The future serves as both callbacks for the request, so future.get() below reports its
        // outcome.
        WebGetRequest webRequest = new WebGetRequest("/schedule/timeroff", future, future);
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
                    // Timers are appended one at a time, so an exception from a later element
                    // leaves the earlier ones in results.
                    results.add(Timer.fromJson(jsonObject));
                }
            } else {
                Logger.logError(String.format("WeeklyTimerOffLoader: %s", json));
            }

        } catch (InterruptedException e) {
            Logger.logErrorWithTrace("WeeklyTimerOffLoader: " + e.getMessage(), e.getCause());
        } catch (ExecutionException e) {
            Logger.logErrorWithTrace("WeeklyTimerOffLoader: " + e.getMessage(), e.getCause());
        } catch (JSONException e) {
            Logger.logErrorWithTrace("WeeklyTimerOffLoader: " + e.getMessage(), e.getCause());
        } catch (Exception e) {
            Logger.logErrorWithTrace("WeeklyTimerOffLoader: " + e.getMessage(), e.getCause());
        }
        return results;
    }
}
