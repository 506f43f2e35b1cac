/*
 * Callback taking a JSONObject; BaseActivity answers it with error-code confirm dialogs.
 */
package com.pelromex.startouch.app;

import org.json.JSONObject;

public interface OnJsonResultListener {
    void onJsonResult(JSONObject result);
}
