/*
 * Volley string request that carries cookie-based login state from response to request.
 * storeCookies picks the JSESSIONID and REMEMBER-ME cookies out of Set-Cookie headers and saves
 * them to shared preferences, the session one also in a static field. Outgoing headers get a
 * Cookie from selectCookie, which prefers the in-memory session cookie but uses the persistent one
 * when the session cookie is blank or five minutes have passed since the previous call, plus fixed
 * client headers. All state is static, so every instance, and JsonPostRequest through the static
 * methods, share one cookie and one timer.
 */
package com.pelromex.startouch.app.network;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.pelromex.startouch.app.h.AppUtils;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class CookieStringRequest extends StringRequest {
    /**
     * Static, so it holds the URL of the most recently constructed request, not necessarily the
     * one being sent; it is only used in log output.
     */
    private static String requestUrl  = null;

    /**
     * Time of the previous selectCookie call; starting at 0 makes the first call treat the session
     * cookie as expired.
     */
    private static long lastCookieTime = 0l;
    private static String sessionCookie = null;
    
    public CookieStringRequest(int method, String url, Listener<String> listener,
                                 ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        requestUrl = url;
    }

    /**
     * Checks memory first, then preferences, falling back to "" when neither holds a session
     * cookie.
     */
    public static String getSessionCookie() {
    	if (sessionCookie != null) return sessionCookie;
    	return AppUtils.getPrefs().getString("SESSION_COOKIE", "");
    }
    
    public static String selectCookie() {
    	String cookieValue = sessionCookie;
    	long currentTime = Calendar.getInstance().getTimeInMillis();
    	
    	// Example: calls at t=0 and t=4 min keep the session cookie, but a call at t=10 min sees
    	// more than 300000 ms since the previous one and switches to the persistent cookie. The
    	// clock resets on every call, so the window runs from the last request, not from login.
    	if ((currentTime - lastCookieTime) > 5*60l*1000l) {
    		cookieValue = null;
    	}
    	
    	lastCookieTime = currentTime;
    	
    	// A blank session cookie is treated like a missing one.
    	if (cookieValue == null || cookieValue.trim().isEmpty()) {
    		cookieValue = AppUtils.getPrefs().getString("PERSISTENT_COOKIE", "");
    		Log.d("cookie", "Use persistent cookie");
    	}
    	else {
    		Log.d("cookie", "Use session cookie");
        }
    	
    	return cookieValue;
    }
    
    public static void clearSessionCookie() 
    {
    	sessionCookie = null;
    }
    
    /**
     * Header name and value prefix are matched case-insensitively and the whole Set-Cookie value
     * is kept; a response setting neither cookie leaves both untouched.
     */
    public static void storeCookies(NetworkResponse response) {
        for (int j = 0; j < response.allHeaders.size(); j++) {
            String name = response.allHeaders.get(j).getName();
            String value = response.allHeaders.get(j).getValue();

            if (name.equalsIgnoreCase("Set-Cookie")) {
                if (value.toUpperCase().startsWith("JSESSIONID")) {
                    sessionCookie = value;
                    AppUtils.getEditor().putString("SESSION_COOKIE", value).commit();
                }
                else if (value.toUpperCase().startsWith("REMEMBER-ME")) {
                    AppUtils.getEditor().putString("PERSISTENT_COOKIE", value).commit();
                }
            }
        }
    }

    public static Map<String, String> buildHeaders(){
    	Map<String,String> headerMap = new HashMap<>();

    	// Set the session Cookie Header
    	if (sessionCookie == null) {
    		// From here on sessionCookie is non-null (possibly ""), so later calls take the else
    		// branch, where selectCookie still swaps a stale or blank one for the persistent cookie.
    		sessionCookie = getSessionCookie();

    		// Replaced by the put below whenever selectCookie returns non-null.
    		headerMap.put("Cookie", sessionCookie);

    		String cookieValue = selectCookie();

    		Log.d("CookieStringRequest ", "access " + requestUrl + " with cookie");

    		if (cookieValue != null) {
    			headerMap.put("Cookie", cookieValue);
    		}
    	}
    	else {
    		headerMap.put("Cookie", selectCookie());
    	}

    	headerMap.put("X-Timezone", TimeZone.getDefault().getID());
    	headerMap.put("X-Client", "Android.Star.Touch");
    	headerMap.put("User-Agent", "BlueStar");
    	headerMap.put("isServer", "false");

    	return headerMap;
    }

    /**
     * Removes both cookies from preferences only; the in-memory sessionCookie stays until
     * clearSessionCookie is called.
     */
    public static void clearStoredCookies() {
    	AppUtils.getEditor().remove("SESSION_COOKIE").commit();
    	AppUtils.getEditor().remove("PERSISTENT_COOKIE").commit();
    }
    
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            String str = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Runs during parsing, so the cookies are stored before the listener receives the
            // body.
            storeCookies(response);
            super.parseNetworkResponse(response);
        } catch (UnsupportedEncodingException e) {
        }
        return super.parseNetworkResponse(response);
    }
    
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String,String> headerMap = super.getHeaders();

        // Volley's base getHeaders returns an immutable empty map, so it is swapped for a HashMap
        // before any put.
        if (headerMap == null || headerMap.equals(Collections.emptyMap())) {
        	headerMap = new HashMap<>();
        }

        // Set the session Cookie Header
        if (sessionCookie == null) {
        	sessionCookie = getSessionCookie();

        	String cookieValue = selectCookie();

        	Log.d("CookieStringRequest ", "access " + requestUrl + " with cookie");

        	if (cookieValue != null) {
        		headerMap.put("Cookie", cookieValue);
        	}
        }
        else {
        	headerMap.put("Cookie", selectCookie());
        }
        
        headerMap.put("X-Timezone", TimeZone.getDefault().getID());
        headerMap.put("X-Client", "Android.Star.Touch");
        headerMap.put("User-Agent", "BlueStar");
        headerMap.put("isServer", "false");
        
        return headerMap;
    }
}
