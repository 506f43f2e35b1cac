/*
 * POST request whose body is a JSON object and whose response is read as a string. It does not
 * extend CookieStringRequest, so it calls that class's static storeCookies and buildHeaders
 * itself, sharing the same session cookie, persistent cookie and five-minute timer with the other
 * requests.
 */
package com.pelromex.startouch.app.network;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.StarTouchApplication;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class JsonPostRequest extends JsonRequest<String> {

	public JsonPostRequest(String path, JSONObject jsonObject,
						   Listener<String> listener, ErrorListener errorListener) {
		super(Request.Method.POST,  
			    String.format(Locale.CHINA, 
			    "%s://%s:%d%s", 
			    StarTouchApplication.getInstance().getString(R.string.http_protocol),
			    StarTouchApplication.getInstance().getString(R.string.server_name),
			    StarTouchApplication.getInstance().getResources().getInteger(R.integer.web_port),
			    path),
				jsonObject.toString(),
				listener,
				errorListener);
        
        // No retries: a -1 retry count makes the first 10-second timeout final.
        setRetryPolicy(new DefaultRetryPolicy(10000,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}

	@Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
        	// Cookies are stored before decoding, so they are kept even when the charset falls
        	// back below.
        	CookieStringRequest.storeCookies(response);
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset falls back to the platform default so the body is still
            // delivered.
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

	@Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String,String> headerMap = super.getHeaders();

        // Request's default headers are an immutable empty map, so a HashMap replaces it.
        if (headerMap == null || headerMap.equals(Collections.emptyMap())) {
        	headerMap = new HashMap<>();
        }
        
        // buildHeaders sets these same three keys to the same values, plus isServer and Cookie,
        // and its putAll runs last.
        headerMap.put("X-Timezone", TimeZone.getDefault().getID());
        headerMap.put("X-Client", "Android.Star.Touch");
        headerMap.put("User-Agent", "BlueStar");

        // Set the session Cookie Header
        headerMap.putAll(CookieStringRequest.buildHeaders());

        return headerMap;
    }
}
