package com.oracle.glcm.patch.auto.db.framework.validation;

import java.util.HashMap;
import java.util.Map;

/**
 * The values a validator reads, keyed by a key's ordinal.
 */
public class ValidationParam {
    private final Map<Integer, Object> params = new HashMap<Integer, Object>();

    /**
     * The value set for the key, or null.
     */
    public Object get(int key) {
        return params.get(key);
    }

    public void set(int key, Object value) {
        params.put(key, value);
    }
}
