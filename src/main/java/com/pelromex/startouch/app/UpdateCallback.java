/*
 * Callback with a single no-argument notification that something changed.
 */
package com.pelromex.startouch.app;

public interface UpdateCallback {
    void update();
}
