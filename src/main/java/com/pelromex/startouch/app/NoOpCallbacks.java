/*
 * Shared Volley listener pair: successful responses are ignored, and errors only log the response
 * body as a string, with any exception while doing so, such as a missing network response,
 * swallowed.
 */
package com.pelromex.startouch.app;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelromex.startouch.app.h.Logger;

public class NoOpCallbacks implements Response.ErrorListener, Response.Listener<String> {
    public final static NoOpCallbacks INSTANCE = new NoOpCallbacks();

    @Override
    public void onResponse(String response) {

    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        try {
            Logger.logError("EmptyVolleyListener::" + new String(volleyError.networkResponse.data));
        } catch (Throwable t) {
        }
    }
}
