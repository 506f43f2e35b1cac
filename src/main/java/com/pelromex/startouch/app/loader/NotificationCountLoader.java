/*
 * Asks /notification/count for a count and returns it as an Integer. It blocks on a Volley
 * RequestFuture inside loadInBackground, or when fetchNotificationCount is called directly from a
 * background thread. Every failure path falls back to 0, so a caller cannot tell a zero count from
 * a failed request.
 */
package com.pelromex.startouch.app.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.android.volley.toolbox.RequestFuture;
import com.pelromex.startouch.app.StarTouchApplication;
import com.pelromex.startouch.app.network.WebGetRequest;
import com.pelromex.startouch.app.h.Logger;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @apiNote Use {@link #fetchNotificationCount()} to fetch data synchronously.
 */
public class NotificationCountLoader extends AsyncTaskLoader<Integer> {

    public NotificationCountLoader(Context context) {
        super(context);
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
    public Integer loadInBackground() {
        return fetchNotificationCount();
    }

    public Integer fetchNotificationCount() {

        RequestFuture<String> future = RequestFuture.newFuture();
        WebGetRequest webRequest = new WebGetRequest("/notification/count", future, future);
        StarTouchApplication.getInstance().addRequest(webRequest);

        try {
            String resultJson = future.get();
            // A plain "ok" body, in any letter case, counts as 0 and skips JSON parsing.
            if (resultJson.equalsIgnoreCase("ok")) {
                return 0;
            } else {
                JSONObject json = new JSONObject(resultJson);
                int returnCode = json.getInt("result");
                // return code is 0 if request is successful
                if (returnCode == 0) {
                    // The count is read from attachment. If that key is missing or not an integer,
                    // getInt throws JSONException and the method ends up returning 0.
                    return json.getInt("attachment");
                } else {
                    Logger.logError(String.format("WeeklyTimerOffLoader: %s", json));
                }
            }
        } catch (InterruptedException e) {
            Logger.logErrorWithTrace("WeeklyTimerOffLoader: " + e.getMessage(), e.getCause());
        } catch (ExecutionException e) {
            Logger.logErrorWithTrace("WeeklyTimerOffLoader: " + e.getMessage(), e.getCause());
        } catch (JSONException e) {
            Logger.logErrorWithTrace("WeeklyTimerOffLoader: " + e.getMessage(), e.getCause());
        }
        // Reached after a non-zero result code or any caught exception.
        return 0;
    }


}
