package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology;

import com.oracle.glcm.patch.auto.db.framework.SessionData;

import dbmodel.common.Host;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import oracle.opatchauto.core.binary.OPatchPatchInfo;

public class DBPatchingHelper {

    public enum NodeOfPatching {
        FIRST, MIDDLE, LAST
    }

    /**
     * A host is remote when its name is not this machine's.
     */
    public static boolean isRemoteHost(Host host) {
        try {
            return !host.getHostName().equalsIgnoreCase(InetAddress.getLocalHost().getHostName());
        } catch (UnknownHostException e) {
            return true;
        }
    }

    /**
     * FIRST when, of the other hosts, none has the patch yet for an apply, or all still have it for
     * a rollback; LAST in the opposite case; else MIDDLE.
     */
    public static NodeOfPatching identifyNodeOfPatching(String home, String patchId,
                                                        Map<String, List<String>> hostPatchDataMap,
                                                        boolean isRollback) {
        int otherHosts = 0;
        int havingPatch = 0;
        for (Map.Entry<String, List<String>> entry : hostPatchDataMap.entrySet()) {
            if (isRemoteHost(new Host(entry.getKey()))) {
                otherHosts++;
                if (entry.getValue().contains(patchId)) {
                    havingPatch++;
                }
            }
        }
        if (havingPatch == (isRollback ? otherHosts : 0)) {
            return NodeOfPatching.FIRST;
        }
        if (havingPatch == (isRollback ? 0 : otherHosts)) {
            return NodeOfPatching.LAST;
        }
        return NodeOfPatching.MIDDLE;
    }

    /**
     * Whether this node is the FIRST for every analyzed patch of the home.
     */
    public static boolean isFirstNodeForAllPatches(String home, Map<String, List<String>> hostPatchDataMap,
                                                   boolean isRollback) {
        List<OPatchPatchInfo> patches = SessionData.getInstance().getAnalyzedPatchList(home);
        if (patches != null) {
            for (OPatchPatchInfo patch : patches) {
                if (identifyNodeOfPatching(home, patch.getPatchID(), hostPatchDataMap, isRollback) != NodeOfPatching.FIRST) {
                    return false;
                }
            }
        }
        return true;
    }
}
