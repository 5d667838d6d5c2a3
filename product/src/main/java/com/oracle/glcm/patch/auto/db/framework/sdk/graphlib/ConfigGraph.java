package com.oracle.glcm.patch.auto.db.framework.sdk.graphlib;

import java.util.ArrayList;
import java.util.List;

/**
 * The targets of a patching session: its hosts and homes.
 */
public class ConfigGraph {
    private final List<Object> targets = new ArrayList<Object>();

    public void addTarget(Object target) {
        targets.add(target);
    }

    /**
     * The targets of the given type, in the order they were added.
     */
    public <T> List<T> getTargets(Class<T> type) {
        List<T> result = new ArrayList<T>();
        for (Object target : targets) {
            if (type.isInstance(target)) {
                result.add(type.cast(target));
            }
        }
        return result;
    }
}
