package com.oracle.glcm.patch.auto.db.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.opatchauto.core.binary.OPatchPatchInfo;

/**
 * What the patching session knows of each home, keyed by the home's path.
 */
public class SessionData {
    private static final SessionData instance = new SessionData();

    private final Map<String, ArrayList<OPatchPatchInfo>> analyzedPatchLists = new ConcurrentHashMap<String, ArrayList<OPatchPatchInfo>>();
    private final Map<String, Map<String, List<String>>> hostPatchDataMaps = new ConcurrentHashMap<String, Map<String, List<String>>>();
    private volatile boolean sqlPatchAvailable = false;

    public static SessionData getInstance() {
        return instance;
    }

    public ArrayList<OPatchPatchInfo> getAnalyzedPatchList(String home) {
        return analyzedPatchLists.get(home);
    }

    public void setAnalyzedPatchList(String home, ArrayList<OPatchPatchInfo> patches) {
        analyzedPatchLists.put(home, patches);
    }

    /**
     * Every host of the home, this one included, to the ids of the home's patches already on that
     * host.
     */
    public Map<String, List<String>> getHostPatchDataMap(String home) {
        return hostPatchDataMaps.get(home);
    }

    public void setHostPatchDataMap(String home, Map<String, List<String>> hostPatchData) {
        hostPatchDataMaps.put(home, hostPatchData);
    }

    public boolean isSqlPatchAvailable() {
        return sqlPatchAvailable;
    }

    public void setSqlPatchAvailable(boolean sqlPatchAvailable) {
        this.sqlPatchAvailable = sqlPatchAvailable;
    }
}
