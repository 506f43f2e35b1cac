/*
 * Collects form parameters with chained put calls; getParams gives the map a FormPostRequest
 * sends. Keys and values are stored as strings.
 */
package com.pelromex.startouch.app.h;

import java.util.HashMap;
import java.util.Map;

public class ParamBuilder<K, V> {
    private final Map<String, String> params = new HashMap<>();

    /**
     * A null value is stored as "", because Volley refuses to encode a null.
     */
    public ParamBuilder<K, V> put(K key, V value) {
        params.put(String.valueOf(key), value == null ? "" : String.valueOf(value));
        return this;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
