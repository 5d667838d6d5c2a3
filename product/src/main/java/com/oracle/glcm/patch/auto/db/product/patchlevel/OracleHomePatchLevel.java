/*
 * Holds, for each Oracle home path, the list of OPatch patch infos recorded for it in a
 * serializable map. Callers fill the map through addOracleHomePatchLevel and read the live map
 * back through the getter. toString renders every home and its patches as a text report. As a side
 * effect, it flags in the SessionData singleton that a SQL patch is available whenever a listed
 * patch reports isSQLPatch. equals compares the patch lists home by home, driven by the other
 * object's entries.
 */
package com.oracle.glcm.patch.auto.db.product.patchlevel;

import com.oracle.glcm.patch.auto.db.framework.SessionData;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import oracle.opatchauto.core.binary.OPatchPatchInfo;

public class OracleHomePatchLevel implements Serializable{

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(OracleHomePatchLevel.class.getName());
    
    /**
     * ConcurrentHashMap rejects null keys and values, so passing a null home or a null patch list
     * to put throws NullPointerException.
     */
    private Map<String, List<OPatchPatchInfo>> oracleHomePatchLevel = new ConcurrentHashMap<String, List<OPatchPatchInfo>>();

    public void addOracleHomePatchLevel(String oracleHome, List<OPatchPatchInfo> patchBeans ) {
        // A second call for the same home replaces its earlier list rather than merging the two.
        oracleHomePatchLevel.put(oracleHome, patchBeans);
    }
    
    public Map<String, List<OPatchPatchInfo>> getOracleHomePatchLevel(){
        // Returns the map itself rather than a copy, so changes callers make show up in this
        // object.
        return oracleHomePatchLevel;
    }
    
    @Override
    public String toString(){
        StringBuilder builder = new StringBuilder();
        logger.fine("Reading OH patch level");
        Iterator<String> ohItr = oracleHomePatchLevel.keySet().iterator();

        while(ohItr.hasNext()){
            String oh = ohItr.next();
            builder.append("\nFor Oracle Home: "+oh);
            builder.append(" following are the patch levels: ");
            builder.append(" \n=========================================================================");
            List<OPatchPatchInfo> patchInfos = oracleHomePatchLevel.get(oh);
            for (OPatchPatchInfo info : patchInfos){
                builder.append("\nPatch ID: "+info.getPatchID());
                builder.append("\nUnique Patch ID: "+info.getUniquePatchID());
                builder.append("\nSQL Patch: "+info.isSQLPatch());
                // Building the report is not read-only: each SQL patch found sets the session
                // flag. A failure to obtain the session is only logged, so the report is still
                // returned.
                if (info.isSQLPatch()) {
                    logger.fine("Writing to session data");
                    try {
                        SessionData sessionData = SessionData.getInstance();
                        logger.fine("Created session data");
                        if (null == sessionData) {
                            logger.fine("session data is NULL");
                        } else {
                            sessionData.setSqlPatchAvailable(true);
                            logger.fine("Finished writing to session data");
                        }
                    } catch (Exception e) {
                        logger.fine("INFO: Failed initializing session data");
                    }
                }
            }
        }
    
        return builder.toString();
    }


    @Override
    public boolean equals(Object obj){
        OracleHomePatchLevel oracleHomePatchLevel = (OracleHomePatchLevel)obj;

        Set<Map.Entry<String, List<OPatchPatchInfo>>> entrySet = oracleHomePatchLevel.getOracleHomePatchLevel().entrySet();
        
       // Only the other object's keys are walked, so a home present here but absent there does not
       // make the result false. Each list must match in size and contain all of the other's
       // entries, in any order.
       for (Map.Entry<String, List<OPatchPatchInfo>> entry : entrySet){
           List<OPatchPatchInfo> patchInfoList = this.oracleHomePatchLevel.get(entry.getKey());
           if(patchInfoList != null && patchInfoList.size() == entry.getValue().size()){
               if (!patchInfoList.containsAll(entry.getValue())){
                   return false;
               }
           }
           else {
               return false;
           }
        }
        return true;
       
    }

}
