/*
 * Installs process-wide HTTPS defaults for HttpsURLConnection: a hostname verifier that requires
 * both the platform check and the given host text, and a TLS socket factory built on the system's
 * default trust managers. Calling installHostCheckedSsl again replaces both defaults, while the
 * trust managers are created once and reused.
 */
package com.pelromex.startouch.app.network;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The trust methods below are empty; installHostCheckedSsl does not use this class as a trust
 * manager.
 */
public class SslConfig implements X509TrustManager {

    private static final X509Certificate[] NO_CERTIFICATES = new X509Certificate[0];
    private static TrustManager[] trustManagers;
    /**
     * Captured when the class loads, before installHostCheckedSsl replaces the default, so the
     * wrapper delegates to the platform verifier rather than to itself and repeated calls do not
     * nest.
     */
    private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER =
            HttpsURLConnection.getDefaultHostnameVerifier();

    public static void installHostCheckedSsl(final String host){
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // Example: with host "abc", hostname "api.abc.net" passes only if the platform
                // verifier also accepts the session for it.
                return PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session)
                        && hostname.toLowerCase().indexOf(host) >= 0;
            }
        });

        SSLContext context = null;
        try {
            if (trustManagers == null) {
                TrustManagerFactory factory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trust store.
                factory.init((KeyStore) null);
                trustManagers = factory.getTrustManagers();
            }

            // A fresh TLS context is built on each call, sharing the cached trust managers.
            context = SSLContext.getInstance("TLS");
            context.init(null, trustManagers, new SecureRandom());

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) {

    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) {

    }

    public X509Certificate[] getAcceptedIssuers() {
        return NO_CERTIFICATES;
    }
}
