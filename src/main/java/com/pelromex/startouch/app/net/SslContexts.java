package com.pelromex.startouch.app.net;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * Helpers for building SSLContext instances that keep the platform's default key, trust and random
 * sources.
 */
public class SslContexts {

    /**
     * Creates an {@code SSLContext} of the specified protocol, that uses the platform's default
     * certificate validation.
     */
    public static SSLContext createSslContext(final String protocol) throws NoSuchAlgorithmException {
        // Throws NoSuchAlgorithmException when the platform does not support the requested
        // protocol name.
        return initWithDefaultTrust(SSLContext.getInstance(protocol));
    }


    /**
     * Initializes the given {@code SSLContext} with the platform's default trust managers.
     * @param context the {@code SSLContext} to initialize
     * @return the same {@code SSLContext} that was given
     */
    private static SSLContext initWithDefaultTrust(final SSLContext context) {
        try {
            // Null arguments make JSSE use its default key managers, trust managers and
            // SecureRandom.
            context.init(null, null, null);
            return context;
        } catch (final KeyManagementException e) {
            // Rethrown unchecked so callers only need to handle the algorithm lookup failure.
            throw new RuntimeException("Failed to initialize an SSLContext.", e);
        }
    }
}
