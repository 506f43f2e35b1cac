/*
 * Builds the app's Volley request queue. HTTPS goes through a HurlStack with a TLS context from
 * SslContexts, after SslConfig has installed the host check for the app's server.
 */
package com.pelromex.startouch.app.h;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.pelromex.startouch.app.R;
import com.pelromex.startouch.app.net.SslContexts;
import com.pelromex.startouch.app.network.SslConfig;

import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.net.ssl.SSLContext;

public class SecureRequests {

    /**
     * Returns a started queue; without TLS support it falls back to Volley's default stack.
     */
    public static RequestQueue newRequestQueue(Context context) {
        // SslConfig compares against the lower-cased host name
        SslConfig.installHostCheckedSsl(context.getString(R.string.server_name).toLowerCase(Locale.US));
        try {
            SSLContext sslContext = SslContexts.createSslContext("TLS");
            return Volley.newRequestQueue(context, new HurlStack(null, sslContext.getSocketFactory()));
        } catch (NoSuchAlgorithmException e) {
            Logger.logErrorWithTrace("TLS not available, using the default stack", e);
            return Volley.newRequestQueue(context);
        }
    }
}
