/*
 * POST request that sends a map of form fields to a path on the app's configured server, with the
 * cookie and client headers inherited from CookieStringRequest. Volley form-encodes whatever
 * getParams returns as the body.
 */
package com.pelromex.startouch.app.network;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.StarTouchApplication;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FormPostRequest extends CookieStringRequest {

	private Map<String, String> params;
	private String action;
	
	public FormPostRequest(String path, Map<String, String> parameters,
						   Listener<String> listener, ErrorListener errorListener) {
		super(Request.Method.POST,  
			    String.format(Locale.CHINA, 
			    "%s://%s:%d%s", 
			    StarTouchApplication.getInstance().getString(R.string.http_protocol),
			    StarTouchApplication.getInstance().getString(R.string.server_name),
			    StarTouchApplication.getInstance().getResources().getInteger(R.integer.web_port),
			    path),
				listener,
				errorListener);
		
		action = path;
		// A null map becomes an empty one, so getParams never returns null and the body is then
		// empty.
		params = (parameters == null) ? new HashMap<String, String>() : parameters;
        
        // 10-second timeout; a max retry count of -1 leaves no retry, so the first timeout goes
        // straight to errorListener.
        setRetryPolicy(new DefaultRetryPolicy(10000,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}

    @Override
    protected Map<String, String> getParams()
    {
    	Log.d("PostRequest", "action: [" + action + "]");
    	
    	// Only keys are logged; values never are.
    	for(Map.Entry<String, String> entry : params.entrySet()) {
		    String key = entry.getKey();
		    
	    	Log.d("PostRequest", "[" + key + "]");
    	}
    	
        return params;
    }
}
