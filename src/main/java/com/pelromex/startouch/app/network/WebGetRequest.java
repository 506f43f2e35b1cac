/*
 * GET request to a path on the configured server, with cookies, client headers and cookie capture
 * inherited from CookieStringRequest.
 */
package com.pelromex.startouch.app.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.StarTouchApplication;

import java.util.Locale;

public class WebGetRequest extends CookieStringRequest {
    public WebGetRequest(String path, Listener<String> listener,
    		ErrorListener errorListener) {
        // Locale.ENGLISH keeps the port digits ASCII whatever the device locale.
        super(Request.Method.GET, 
        	String.format(Locale.ENGLISH, 
        	"%s://%s:%d%s", 
        	StarTouchApplication.getInstance().getString(R.string.http_protocol),
        	StarTouchApplication.getInstance().getString(R.string.server_name),
        	StarTouchApplication.getInstance().getResources().getInteger(R.integer.web_port),
        	path),
        	listener,
        	errorListener);
        
        // 10-second timeout with a -1 retry count, so the first timeout is reported without a
        // retry.
        setRetryPolicy(new DefaultRetryPolicy(10000,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }
}
