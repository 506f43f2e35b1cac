/*
 * Result callback of DeviceConfigTask; each method gets the address of the unit the task was run
 * for.
 */
package com.pelromex.startouch.app.g;

public interface StatusCallback {
    /**
     * The "client" command succeeded.
     */
    void onDeviceAdded(String targetIp);

    /**
     * Either command failed, or the task ended with any other result.
     */
    void onCommandFailed(String targetIp);

    /**
     * The "restore" command succeeded, so the unit has left the account.
     */
    void onDeviceRestored(String targetIp);
}
