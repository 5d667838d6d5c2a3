/*
 * Finds the inactive base RU/CPU patches in the Oracle home and the overlay patches attached to
 * them, then either prints them or deletes all but a configured number. Patch relations from the
 * inventory read services are sorted into a cached map from each inactive base to its overlays,
 * and the active base is noted as well. deletePatches checks the retain count, splits that map in
 * its own order, asks for confirmation, backs up the inventory files under .patch_storage, and
 * removes each overlay and base from the inventory, inventory/oneoffs and patch storage. It then
 * re-reads the inventory to check that the deleted IDs are gone, and on any failure copies the
 * backup back. The backup path, cached maps, active patch and set of deleted IDs live in fields
 * shared by these steps, so the same object must take the backup before it can restore.
 */
package oracle.opatch.opatchutil.cleanuphome;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import oracle.glcm.opatch.common.api.install.HomeOperationsExt;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OUIVersion;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchObjectUtil;
import oracle.opatch.PrereqSession;
import oracle.opatch.conflicttextualinterpreter.IPatch;
import oracle.opatch.conflicttextualinterpreter.NPatchRelation;
import oracle.opatch.conflicttextualinterpreter.NPatchRelations;
import oracle.opatch.ipm.HomeInventoryHelper;
import oracle.opatch.ipm.IIPMRWServices;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPM;
import oracle.opatch.opatchlogger.OLogger;

/**
 * One instance serves a single report or delete run. deletePatches relies on
 * getOrderedInactivePatches, saveInventoryBeforeDeleteInactivePatches and deletePatch having
 * filled in this object's fields earlier in the same run.
 */
public class InactivePatchesUtil{
    /**
     * Patch-to-relations map from the read services. It is cached after the first load and cleared
     * by verifyAfter, so the next lookup reloads it.
     */
    private HashMap<IPatch, NPatchRelations> relationsMap = null;
    /**
     * Cached result of findOrderedInactivePatches, a TreeMap from each inactive base patch to its
     * overlay list; null means it has not been built yet.
     */
    private Map<IPatch,List<IPatch>>  orderedInactivePatches = null;
    /**
     * Oracle home path captured once in the constructor and used for the backup, restore and
     * subset-reference paths; deletePatch asks OPatchEnv for the home again instead.
     */
    private String OH = null;
    /**
     * Set by saveInventoryBeforeDeleteInactivePatches to
     * <home>/.patch_storage/backup_delete_inactive/<timestamp>/inventory; restore throws while it
     * is null.
     */
    private Path backupPath = null;
    /**
     * Created lazily in getOrderedInactivePatches and replaced in verifyCupDb with a fresh
     * instance after deletion.
     */
    private IIPMReadServices readServices = null;
    /**
     * Taken from the IPM singleton when the object is built; every inventory write here (remove,
     * add, save, lock reset) goes through it.
     */
    private IIPMRWServices rwServices = IPM.INSTANCE.getRWServices();
    /**
     * The base patch that has neither overlays nor subsets, set during classification; in non-CUP
     * homes deletePatches later rewrites its inventory entry. It stays null when no patch
     * qualifies.
     */
    private IPatch activePatch = null;
    /**
     * IDs already removed in this run, so an overlay attached to several inactive bases is deleted
     * only once.
     */
    private Set<String> deletedPatches = new HashSet<String>();

    public InactivePatchesUtil() {
        this.OH = OPatchEnv.getOracleHome();
    }

    /**
     * Builds the map on first use and returns the cached copy afterwards. If the read services
     * cannot be obtained, the error is logged and rethrown as a RuntimeException that carries only
     * the message. A null relations map also raises a RuntimeException, so callers never receive
     * null from here.
     */
    private Map<IPatch,List<IPatch>> getOrderedInactivePatches() throws RuntimeException {
        OLogger.debug("Entered InactivePatchesUtil:getOrderedInactivePatches() method...");
        if(orderedInactivePatches != null) {
            return orderedInactivePatches;
        }

        if (relationsMap == null) {
            if (readServices == null) {
                try {
                    readServices = PrereqSession.getReadServices(OPatchEnv.getOracleHome());
                } catch (Throwable e) {
                    OLogger.log(OLogger.SEVERE,e.getMessage());
                    OLogger.printStackTrace(e);
                    throw new RuntimeException(e.getMessage());
                }
            }
            // relationsMap is loaded only while it is null; a reload after verifyAfter reuses
            // readServices, which verifyCupDb may already have replaced.
            relationsMap = readServices.getRelationsMap();
        }

        if (relationsMap == null) {
            throw new RuntimeException("Error: relation map is null.");
        }

        orderedInactivePatches = findOrderedInactivePatches(relationsMap);
        OLogger.debug("Finished InactivePatchesUtil:getOrderedInactivePatches() method");
        return orderedInactivePatches;
    }

    /**
     * Classifies patches in two passes over the relations map. A patch with no overlay IDs is a
     * base: with at least one subset it becomes an inactive base with an empty overlay list,
     * otherwise it is recorded as the active patch. The second pass attaches each patch that has
     * both overlay IDs and subsets to the bases it names. The result is copied into a TreeMap, so
     * iteration order, and with it which bases splitMap deletes, follows IPatch's natural
     * ordering. Any failure is rethrown as a RuntimeException with the original message.
     */
    private Map<IPatch,List<IPatch>> findOrderedInactivePatches(HashMap<IPatch, NPatchRelations> relationsMap) throws RuntimeException {
        OLogger.debug("Entered InactivePatchesUtil:findOrderedInactivePatches() method...");
        HashMap<IPatch, List<IPatch>>  result = new HashMap<IPatch, List<IPatch>>();
        TreeMap< IPatch, List<IPatch>> sortedResult = null;

        try {
            //First loop, to find out all inactive superset and active patches
            for (Entry<IPatch, NPatchRelations> entry : relationsMap.entrySet()) {
                IPatch key = entry.getKey();
                NPatchRelations value = entry.getValue();
                Collection<String> overlays = key.getOverlaysID();
                Collection<NPatchRelation> subsets = value.getSubsets();
                // Null and empty overlay collections are both treated as having no overlays.
                if(overlays==null || overlays.size()== 0 ) {
                    if(subsets!=null && subsets.size()>0) {//It is inactive superset
                        // The subset count is written onto the IPatch key itself, which is the
                        // same object held in relationsMap.
                        key.setSuperset(subsets.size());//Used subset.size() as superset from the perspective of an overlay
                        result.put(key, new ArrayList<IPatch>());
                        OLogger.justlog(OLogger.INFO,"Found inactive RU/CPU "+key.getPatchId());
                    } else {
                        // If more than one patch has neither overlays nor subsets, activePatch
                        // ends up as the last one met in HashMap iteration order.
                        activePatch = key;
                        OLogger.justlog(OLogger.INFO,"Found active RU/CPU "+key.getPatchId());
                    }
                }
            }

            //Loop through again to find out overlay relationships
            for (Entry<IPatch, NPatchRelations> entry : relationsMap.entrySet()) {
                IPatch key = entry.getKey();
                NPatchRelations value = entry.getValue();
                Collection<NPatchRelation> subsets = value.getSubsets();
                Collection<String> overlays = key.getOverlaysID();
                // This pass must follow the first because updateOverlays only sees bases already
                // placed in result. A patch with overlays but no subsets is attached to no base,
                // so it is neither reported nor deleted.
                if (overlays!=null && overlays.size()>0 && subsets!=null && subsets.size()>0) {
                    updateOverlays(result,key, overlays);
                }
            }

            // The TreeMap copy orders keys by IPatch's natural ordering; if the keys cannot be
            // compared, the resulting exception is caught below like any other failure.
            sortedResult = new TreeMap< IPatch, List<IPatch>>(result);
        } catch ( Throwable e) {
            OLogger.justlog(OLogger.SEVERE,"Failed in findOrderedInactivePatches method");
            throw new RuntimeException(e.getMessage());
        }

        OLogger.debug("Finished InactivePatchesUtil:findOrderedInactivePatches() method...");
        OLogger.justlog(OLogger.INFO,"Built sorted map of inactive patches in oracle home");
        return sortedResult;
    }

    //Update the overlays to right base patches
    private void updateOverlays(HashMap<IPatch, List<IPatch>>  result, IPatch patch, Collection<String> overlays) {
        for (Entry<IPatch, List<IPatch>> entry : result.entrySet()) {
            IPatch key = entry.getKey();
            List<IPatch> value = entry.getValue();
            if(overlays.contains(key.getPatchId())) {
                value.add(patch);
            }
        }
    }

    /**
     * Report-only entry point that builds or reuses the cached map and prints each inactive base
     * with its overlays; the inventory is not changed.
     */
    public void print() {
        Map<IPatch,List<IPatch>>  result = getOrderedInactivePatches();
        OLogger.println("\nThe oracle home has the following inactive patch(es) and their respective overlay patches:");
        printMap(result);
    }

    /**
     * Prints one line per base in map order, then a total. The overlay total is the sum of the
     * list sizes, so an overlay attached to two bases is counted twice. A null or empty map prints
     * only the none-found message.
     */
    private void printMap(Map<IPatch,List<IPatch>>  result) {
        if(result==null || result.size() == 0) {
            OLogger.println("\nNo Inactive RU/CPU patches found in OH");
        } else {

            int countOverlay = 0;
            for (Entry<IPatch, List<IPatch>> entry : result.entrySet()) {
                IPatch key = entry.getKey();
                List<IPatch> value = entry.getValue();
                countOverlay += value.size();
                OLogger.println("-Inactive RU/CPU " + key.getPatchId() + ", installed on: " + key.getAppliedDate().toString()
                            + ((value.size() > 0) ? ", with overlays: " + listToString(value) : ", with no overlays") );
            }
            OLogger.println("Total: " + result.size()+ " inactive RU/CPU patch(es) and "+ countOverlay + " inactive overlay patch(es).");

        }
    }

    /**
     * Joins patch IDs with ", " and then removes only the last comma, which leaves a trailing
     * space: [A, B] gives "A, B ". An empty list gives "".
     */
    private String listToString(List<IPatch> list){
        StringBuffer result = new StringBuffer();
        for (IPatch p: list){
            result.append(p.getPatchId()+", ");
        }
        if(result.length()>0){
            int i = result.lastIndexOf(",");
            if(i !=-1){
                result.deleteCharAt(i);
            }
        }
        return result.toString();
    }

    /**
     * Full delete flow, in a fixed order: validate and count, split, print both halves, stop in
     * report mode or on a negative answer, back up, delete, rewrite the kept entries, verify.
     * Nothing is deleted unless the backup succeeds, and any Throwable during deletion, rewriting
     * or verification triggers a restore from that backup. Failures are logged, and the method
     * always returns normally rather than throwing.
     */
    public void deletePatches(boolean report) {
        OLogger.debug("Entered InactivePatchesUtil:deletePatches() method...");
        //Check if the value of retainInactivePatches is valid
        int numberOfPatchesToDelete = preValidation();
        // preValidation returns 0 for every rejected case, having already printed the reason.
        if(numberOfPatchesToDelete == 0) {
            return;
        }
        Map<IPatch,List<IPatch>>  toKeepMap = new TreeMap<IPatch,List<IPatch>> ();
        Map<IPatch,List<IPatch>>  toDeleteMap = new TreeMap<IPatch,List<IPatch>> ();

        // Both target maps are TreeMaps, so the printed and deleted order matches the source map's
        // ordering.
        splitMap(numberOfPatchesToDelete, toKeepMap,toDeleteMap);

        OLogger.println("\nOpatch will delete the following inactive patch(es) and their overlays:");
        printMap(toDeleteMap);
        OLogger.println("\nOPatch will keep the following inactive patch(es) and their overlays:");
        printMap(toKeepMap);

        // Report mode returns before the prompt and the backup, so it never writes anything.
        if (report) {
            OLogger.println("\nOPatch is in report mode. No actual deleting happened. Reporting is done.");
            return;
        }

        // Default-yes confirmation; a negative answer stops before any backup is written.
        if(!OPatchEnv.proceedWithOperationDefaultYes(new StringBuffer())){
            OLogger.println("\nOPatch does not delete any inactive patches on user's request.");
            return;
        }

        // save inventory before deleting inactive patches
        try {
            // If the backup fails, the method returns before deleting anything, because a later
            // restore would have nothing to copy back.
            saveInventoryBeforeDeleteInactivePatches();
        }catch( Exception e ) {
            OLogger.justlog(OLogger.SEVERE, "Failed to save inventory before deleting inactive patches. Error: "+e.getMessage());
            OLogger.printStackTrace(e);
            return;
        }

        try {
            //Deleting inactive patches
            for (Entry<IPatch, List<IPatch>> entry : toDeleteMap.entrySet()) {
                IPatch patch = entry.getKey();
                // Each base's overlays are deleted before the base itself; an overlay shared by
                // two bases is skipped the second time by deletePatch.
                List<IPatch> overlayPatches = entry.getValue();

                for (IPatch overlay: overlayPatches) {
                    String patchid = overlay.getPatchId();
                    deletePatch(patchid);
                }
                String patchid = patch.getPatchId();
                deletePatch(patchid);
            }

            /**
             * Below is for non cup home only.
            **/
            if(!OPatchEnv.isCUPSupported() && !OPatchEnv.isNextGenHome()){
                //Delete ref in OneOffs in inventory from remained superset patches
                for (Entry<IPatch, List<IPatch>> entry : toKeepMap.entrySet()) {
                    // Runs only in homes that are neither CUP-supported nor next-gen: each kept
                    // inactive base, and then activePatch, is passed through deleteSubsetOUIRefs.
                    // Any failure here or in the verifyAfter call that follows lands in the catch
                    // below.
                    IPatch patch = entry.getKey();
                    deleteSubsetOUIRefs(patch);
                }

                //Delete ref in OneOffs in inventory from active patch
                deleteSubsetOUIRefs(activePatch);                
            }
            
            //verify if the inactive patches got deleted successfully
            verifyAfter(toDeleteMap);

        }catch( Throwable e ) {
            // Only the backed-up inventory files are copied back; the patch storage directories
            // that deletePatch removed are not part of the backup.
            OLogger.justlog(OLogger.SEVERE, "Failed deleting inactive patches. Error: "+e.getMessage());
            OLogger.printStackTrace(e);
            OLogger.println("Restoring inventory to the state before deleting...");
            //restore
            try {
                // A failed restore is only logged, and the method still returns normally.
                restoreInventoryAfterDeleteInactivePatchesFailed();
                OLogger.println("Inventory got restored to the state before deleting.");
            }catch(Exception e1) {
                OLogger.justlog(OLogger.SEVERE, "Failed to restore inventory to the state before deleting inactive patches. Error: "+e1.getMessage());
                OLogger.printStackTrace(e1);
            }
            return;
        }

        OLogger.debug("Finished InactivePatchesUtil:deletePatches() method...");
        return;
    }

    /**
     * Reloads the patch from the home and builds its one-off entry. It then removes the patch and
     * adds back the same PatchObject before saving, so the rewritten entry is persisted. An
     * exception is logged and rethrown, which makes deletePatches restore the backup.
     */
    private void deleteSubsetOUIRefs(IPatch patch) throws Exception {
        //delete ref in the active list. Need to call overloaded version of remove which
        //takes a patch object and then call save inventory

        try{
            PatchObject po = PatchObjectUtil.loadPatch(OH, patch.getPatchId());
            //Initializing the one-off entry to execute the remove afterwards
            po.setOneOffEntryObj(po.toOneOffEntry(OH)); 

            //removing OUI references
            this.rwServices.remove(po);       

            //adding again to make a copy in oneoffs dir
            this.rwServices.add(po);

            this.rwServices.saveInstallInventory();
            OLogger.justlog(OLogger.INFO,"Cleaningup OUI references is completed from Inventory");
        }catch(Exception e){
            OLogger.justlog(OLogger.SEVERE,"Error while deleting the refs from active list ");
            throw e;
        }
    }

    /**
     * Clears both cached maps so any later lookup reads the inventory again, then picks a check by
     * home type. CUP next-gen homes only log, while CUP non-next-gen homes and non-CUP homes both
     * use verifyCupDb. A failure prints a message and is rethrown to deletePatches, which restores
     * the backup.
     */
    private void verifyAfter(Map<IPatch,List<IPatch>>  toDeleteMap) throws Exception{
        OLogger.justlog(OLogger.INFO, "Start verifying if inactive patches got deleted successfully..");

        relationsMap = null;
        orderedInactivePatches = null;

        try {
            //verify against different oneoffs info depending on different scenarios
            if (OPatchEnv.isCUPSupported()) {

                HomeOperationsExt homeOp = IPM.INSTANCE.getRWServices().getHomeOperations();
                // Next-gen status here comes from the home operations' version info, not from
                // OPatchEnv.isNextGenHome, which is used elsewhere.
                boolean isNextGen = homeOp.getVersionInfo().isNextGen();
                
                if (isNextGen) {
                    verifyCupNextgen(toDeleteMap);

                } else {
                    verifyCupDb(toDeleteMap);
                }

            } else {
                verifyOldLegacy(toDeleteMap);
            }

        } catch(Exception e){
            OLogger.println("The action to delete inactive patches was failed.");
            throw e;
        }

        OLogger.justlog(OLogger.INFO, "Finished verifying. The inactive patches got deleted successfully..");
        return;
    }

    /**
     * Only logs and returns, so verification never fails in CUP next-gen homes.
     */
    private void verifyCupNextgen(Map<IPatch,List<IPatch>>  toDeleteMap) throws Exception{
        OLogger.justlog(OLogger.INFO, "No verifying for nextgen FMW env for now.");
        return;
    }


    /**
     * Destroys the IPM read services and obtains new ones for the home, so the inactive list is
     * read again after the deletions; errors at that step become a RuntimeException. It then
     * throws on the first base or overlay ID from toDeleteMap that still appears among the
     * inactive patches. Example: if base A and overlay X were deleted but X is still listed, the
     * exception names X.
     */
    private void verifyCupDb(Map<IPatch,List<IPatch>>  toDeleteMap) throws Exception{
        try {
            this.readServices = IPM.INSTANCE.getReadServices();
            this.readServices.destroy();

            this.readServices = PrereqSession.getReadServices(OPatchEnv.getOracleHome());
        } catch (Throwable e) {
            OLogger.log(OLogger.SEVERE,e.getMessage());
            OLogger.printStackTrace(e);
            throw new RuntimeException(e.getMessage());
        }

        OneOffEntry[] inactivePatches = this.readServices.getInactivePatches();
        Set<String> inactiveSet = new HashSet<String>() ;
        StringBuffer b = new StringBuffer();
        for(OneOffEntry e: inactivePatches){
            inactiveSet.add(e.getPatchID());
            b.append(e.getPatchID()+",");
        }

        OLogger.justlog(OLogger.INFO, "list of inactive patches after delete:"+ b.toString());

        for (Entry<IPatch, List<IPatch>> entry : toDeleteMap.entrySet()) {
            IPatch key = entry.getKey();
            if( inactiveSet.contains(key.getPatchId())){
                throw new Exception("Failed to verify that patch "+key.getPatchId()+" really got deleted.");
            }
            List<IPatch> value = entry.getValue();
            for(IPatch p: value){
                if( inactiveSet.contains(p.getPatchId())){
                    throw new Exception("Failed to verify that patch "+p.getPatchId()+" really got deleted.");
                }
            }
        }

        OLogger.justlog(OLogger.INFO, "Verifying of delete inactive patches in DB CUP env was completed.");
        return;
    }

    /**
     * Non-CUP homes reuse the same inactive-list check as CUP database homes.
     */
    private void verifyOldLegacy(Map<IPatch,List<IPatch>>  toDeleteMap) throws Exception{
        //reuse same check as DB for now
        verifyCupDb(toDeleteMap);        
    }

    /**
    * validating before deleting inactive patches is to make sure that the value of parameter to keep is valid
    * Return 0 for failed validation
    * Return 1 or larger number of patches to delete for success validation.
    */
    private int preValidation() {
        // Builds the map first, so a read failure surfaces as a RuntimeException before any check
        // runs. It rejects homes whose OUI version contains "11.2" and non-CUP next-gen homes. It
        // also requires at least two inactive bases and a RETAIN_INACTIVE_PATCHES value between 1
        // and mapsize-1. Example: 5 inactive bases with a retain value of 2 returns 3, while
        // retain values of 0, 5 or 6 return 0.
        Map<IPatch,List<IPatch>> map = getOrderedInactivePatches();
        String ouiversion = OUIVersion.getOUIVersion();
        OLogger.justlog(OLogger.INFO,"OUI Version:"+ouiversion);
        // contains matches "11.2" anywhere in the version string.
        if (ouiversion!=null && ouiversion.contains("11.2")) {
            OLogger.println("This Delete Inactive patches feature is not supported for 11.2 OUI based homes");
            return 0;
        }

        if(!OPatchEnv.isCUPSupported() && OPatchEnv.isNextGenHome()){
            OLogger.println("Delete inactive patches operation is not supported for old, non-cup nextgen home.");
            return 0;
        }

        int mapsize = map.size();

        // With fewer than two bases no retain value can be valid, because at least one base must
        // be kept and at least one deleted.
        if(mapsize < 2){
            OLogger.println("Warning: The oracle home has only "+ mapsize+" inactive RU/CPU, therefore no inactive RU/CPU is eligible for delete");
            OLogger.println("Warning: The oracle home must have at least 2, or more inactive RU/CPU for delete inactive patches operation to work.");
            OLogger.println("OPatch does not delete any inactive patches.");
            return 0;
        }

        int keepIP = -1;
        try {
            // A value that cannot be read ends validation with 0 instead of propagating the
            // exception.
            keepIP = OPatchEnv.getInactivePatchesKeep();
        }catch(Exception e) {
            OLogger.println("Error: failed to get the value of RETAIN_INACTIVE_PATCHES in config file. "+e.toString());
            OLogger.println("The value of RETAIN_INACTIVE_PATCHES in config must be an integer greater than 0.");
            OLogger.printStackTrace(e);
            return 0;
        }

        if (keepIP < 1 ) {
            OLogger.println("Warning: The value of parameter RETAIN_INACTIVE_PATCHES set to "+keepIP+" is not supported");
            OLogger.println("The number of inactive patches in oracle home is " + mapsize + ". "
                        + "RETAIN_INACTIVE_PATCHES must be set between 1 and "+ (mapsize-1) + ", inclusive.");
            OLogger.println("Please update the value of RETAIN_INACTIVE_PATCHES in OPatch config file OPatch/config/opatch.properties");
            OLogger.println("OPatch does not delete any inactive patches.");

            return 0;
        }

        // A retain count equal to or above the map size would leave nothing to delete, so it is
        // rejected with the same message as values below 1.
        if (mapsize == keepIP || mapsize < keepIP ) {
            OLogger.println("Warning: The value of parameter RETAIN_INACTIVE_PATCHES set to "+keepIP+" is not supported");
            OLogger.println("The number of inactive patches in oracle home is " + mapsize + ". "
                        + "RETAIN_INACTIVE_PATCHES must be set between 1 and "+ (mapsize-1) + ", inclusive.");
            OLogger.println("Please update the value of RETAIN_INACTIVE_PATCHES in OPatch config file OPatch/config/opatch.properties");
            OLogger.println("OPatch does not delete any inactive patches.");
            return 0;

        }

        // The result is at least 1, since keepIP is at most mapsize-1 at this point.
        int numberOfPatchesToDelete = mapsize - keepIP;
        return numberOfPatchesToDelete;
    }

    /**
     * Walks the cached map in its order, putting the first n bases with their overlay lists into
     * toDelete and the rest into toKeep. The lists are stored by reference, not copied. Example:
     * map [A, B, C, D] with n = 3 deletes A, B and C and keeps D. Inside the loop count never
     * reaches mapsize, so every entry lands in exactly one of the two maps.
     */
    private void splitMap(int n, Map<IPatch,List<IPatch>>  toKeep, Map<IPatch,List<IPatch>>  toDelete) {
        Map<IPatch,List<IPatch>> map = getOrderedInactivePatches();
        int count = 0;
        int mapsize = map.size();

        for (Entry<IPatch, List<IPatch>> entry : map.entrySet()) {
            IPatch patch = entry.getKey();
            List<IPatch> overlayPatches = entry.getValue();

            if (count < n && count < mapsize ) {
                toDelete.put( patch, overlayPatches);
            } else if (count < mapsize){
                toKeep.put( patch, overlayPatches);
            }
            count++;
        }
    }

    /**
    * save inventory folder(saves also oneoffs folder) before start deleting inactive patches
    */
    private void saveInventoryBeforeDeleteInactivePatches() throws Exception{
        // A timestamp with one-second resolution names the backup session folder.
        // Files.createDirectory throws if that folder already exists, so two runs in the same
        // second fail at the backup step.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String deleteSessionID = sdf.format(Calendar.getInstance().getTime());
        String backup = this.OH + File.separator + ".patch_storage" + File.separator
                    + "backup_delete_inactive" + File.separator + deleteSessionID + File.separator+"inventory";
        this.backupPath = Paths.get(backup);

        // Files.createDirectory does not create parents, so .patch_storage must already exist
        // under the home; only backup_delete_inactive is created when missing.
        Path p1 = Paths.get(this.OH, ".patch_storage", "backup_delete_inactive");
        if(!Files.exists(p1)) {
            Files.createDirectory(p1);
        }

        Path p2 = Paths.get(p1.toString(), deleteSessionID);
        Files.createDirectory(p2);

        Files.createDirectory(this.backupPath);

        Path contentsXMLPath = Paths.get(backup, "ContentsXML");
        Files.createDirectory(contentsXMLPath);

        //save comps.xml
        String source = this.OH + File.separator+"inventory";
        String compsxml = "ContentsXML" + File.separator + "comps.xml";
        Path s = Paths.get(source, compsxml);
        Path d = Paths.get(backup, compsxml);
        // comps.xml is copied without an existence check, so a missing file aborts the backup with
        // an exception.
        Files.copy(s,d);
        OLogger.justlog(OLogger.INFO,"File "+ s.toString()+" has been backed up.");

        //save oui-patch.xml if exists
        String ouipatchxml = "ContentsXML" + File.separator + "oui-patch.xml";
        // oui-patch.xml, registry.xml and the patches directory are optional; each is copied only
        // if present, and restore copies each back only if the backup holds it.
        s = Paths.get(source, ouipatchxml);
        if (Files.exists(s)) {
            d = Paths.get(backup, ouipatchxml);
            Files.copy(s,d);
            OLogger.justlog(OLogger.INFO,"File "+ s.toString()+" has been backed up.");
        }

        //save registry.xml if exists
        String registryxml = "registry.xml";
        s = Paths.get(source, registryxml);
        if (Files.exists(s)) {
            d = Paths.get(backup, registryxml);
            Files.copy(s,d);
            OLogger.justlog(OLogger.INFO,"File "+ s.toString()+" has been backed up.");
        }

        //save patches dir
        String patches = "patches";
        s = Paths.get(source,patches);
        if(Files.exists(s)) {
            d = Paths.get(backup, patches);
            copyDirRecursive(s, d);
            OLogger.justlog(OLogger.INFO,"Directory "+ s.toString()+" has been backed up.");
        }

        //save oneoffs
        String oneoffs = "oneoffs";
        s = Paths.get(source,oneoffs);
        d = Paths.get(backup, oneoffs);
        // oneoffs is required: copyDirRecursive throws when the source is missing.
        copyDirRecursive(s, d);
        OLogger.justlog(OLogger.INFO,"Directory "+ s.toString()+" has been backed up.");
    }

    //copy directory recursively
    private void copyDirRecursive(Path source, Path dest) throws Exception{
        // Depth-first copy: it creates dest (one level only, so its parent must exist), recurses
        // into subdirectories and overwrites files with the same name. Files already in dest but
        // absent from source are left in place, so a restore merges into the live directory rather
        // than replacing it. A missing source throws the same inventory message whichever
        // directory it was.
        if(!Files.exists(source)) {
            throw new Exception("Oracle home is invalid. The inventory does not exist.");
        }

        if(!Files.exists(dest)) {
            Files.createDirectory(dest);
        }

        // try-with-resources closes the directory stream; any copy error is logged with both paths
        // and rethrown.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(source)) {
            for(Path lfiles: stream) {
                if(Files.isDirectory(lfiles)) {
                    Path newPath = Paths.get(dest.toString(), lfiles.getFileName().toString());
                    copyDirRecursive(lfiles, newPath);
                } else {
                    Path destPath = Paths.get(dest.toString(), lfiles.getFileName().toString());
                    Files.copy(lfiles, destPath, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }catch(Exception e) {
            OLogger.justlog(OLogger.SEVERE,"Failed to copy from path "+ source.toString() +" to path "+ dest.toString());
            throw e;
        }
    }

    /**
    * restore inventory after failed to delete inactive patches
    */
    private void restoreInventoryAfterDeleteInactivePatchesFailed() throws Exception{
        // Restore works only with the backup taken earlier by this same object. It copies
        // comps.xml back unconditionally, the optional files only when present, and then the
        // patches and oneoffs directories.
        if(this.backupPath == null || !Files.exists(this.backupPath)) {
             throw new Exception("Failed to restore. Backup for restore does not exist.");
        }

        Path contentsXml = Paths.get(this.backupPath.toString(), "ContentsXML");
        if (!Files.exists(contentsXml)) {
            throw new Exception("Failed to restore. Backup directory ContentsXML for restore does not exist.");
        }

        //restore comps.xml
        Path compsxml = Paths.get(contentsXml.toString(), "comps.xml");
        Path destCompsxml = Paths.get(this.OH, "inventory", "ContentsXML", "comps.xml");
        Files.copy(compsxml, destCompsxml, StandardCopyOption.REPLACE_EXISTING);
        OLogger.justlog(OLogger.INFO,"File "+destCompsxml.toString()+" has been restored.");

        //restore oui-patch.xml
        Path ouipatchxml = Paths.get(contentsXml.toString(), "oui-patch.xml");
        if (Files.exists(ouipatchxml) ) {
            Path destOuipatchxml = Paths.get(this.OH, "inventory", "ContentsXML", "oui-patch.xml");
            Files.copy(ouipatchxml, destOuipatchxml, StandardCopyOption.REPLACE_EXISTING);
            OLogger.justlog(OLogger.INFO,"File "+destOuipatchxml.toString()+" has been restored.");
        }

        //restore registry.xml
        Path registryxml = Paths.get(this.backupPath.toString(), "registry.xml");
        if (Files.exists(registryxml) ) {
            Path destRegistryxml = Paths.get(this.OH, "inventory", "registry.xml");
            Files.copy(registryxml, destRegistryxml, StandardCopyOption.REPLACE_EXISTING);
            OLogger.justlog(OLogger.INFO,"File "+destRegistryxml.toString()+" has been restored.");
        }

        //restore patches if exists
        Path patchesDir = Paths.get(this.backupPath.toString(), "patches");
        if (Files.exists(patchesDir) || Files.isDirectory(patchesDir)) {
            Path destPatches = Paths.get(this.OH, "inventory", "patches");
            copyDirRecursive(patchesDir, destPatches);
            OLogger.justlog(OLogger.INFO,"Directory "+destPatches.toString()+" has been restored.");
        }

        //restore oneoffs
        Path oneoffs = Paths.get(this.backupPath.toString(), "oneoffs");
        Path destOneoffs =  Paths.get(this.OH, "inventory", "oneoffs");
        // The oneoffs copy throws if the backup has no oneoffs directory, which ends the restore
        // at this step.
        copyDirRecursive(oneoffs, destOneoffs);
        OLogger.justlog(OLogger.INFO,"Directory "+destOneoffs.toString()+" has been restored.");
    }

    /**
     * Removes one patch in three places: its inventory entry, its directory under
     * inventory/oneoffs, and its patch storage directory found by cooked ID. The ID is added to
     * deletedPatches only after all three succeed, and a repeat call for a recorded ID returns
     * early. A failure inside the try prints a message and is rethrown, which makes deletePatches
     * restore the backup.
     */
    private void deletePatch(String patchid) throws Throwable {
        OLogger.debug("Entered InactivePatchesUtil:deletePatch() method...");
        if ( this.deletedPatches.contains(patchid)) {
            OLogger.justlog(OLogger.INFO,"Patch: "+patchid+" was already deleted. ");
            return;
        }

        PatchObject patchObject =  PatchObjectUtil.loadPatch(OPatchEnv.getOracleHome(), patchid);
        // The patch is loaded and its one-off entry built before the try, so a load failure
        // propagates without the failure message printed below.
        patchObject.setOneOffEntryObj(patchObject.toOneOffEntry(OPatchEnv.getOracleHome()));

        try {
            //delete from inventory
            deleteInactivePatchFromInventory(patchObject);

            //delete from inventory/oneoffs dir
            String patch_in_oneoffs = OPatchEnv.getPatchFilemapInfoLoc(OPatchEnv.getOracleHome(), patchid);
            try {
                OLogger.justlog(OLogger.INFO,"Deleting patch "+ patch_in_oneoffs +" in inventory/oneoffs.");
                HomeInventoryHelper.removePatchDirectoryStructure(patch_in_oneoffs);
                OLogger.justlog(OLogger.INFO,"Deleting patch "+ patch_in_oneoffs +" in inventory/oneoffs is done.");

            }catch(Exception e) {
                // On Windows a failed oneoffs removal is logged and ignored; on other platforms it
                // aborts this patch's deletion.
                if(!OPatchEnv.isWindows()) {
                    throw e;
                } else {
                    OLogger.justlog(OLogger.INFO,"Deleting patch "+patch_in_oneoffs +" in inventory/oneoffs failed in windows. This behavior is acceptable for now and it wont affect Opatch functionality.");
                }
            }

            //delete from patch_storage
            String cookedPatchId = patchObject.getCookedPatchID();
            String patch_loc = OPatchEnv.getPatchStorageDirectoryPath(OPatchEnv.getOracleHome(), cookedPatchId);
            OLogger.justlog(OLogger.INFO,"Deleting patch "+ patch_loc +" in patch storage.");
            OPatchSessionHelper.deleteRecurse(patch_loc);
            OLogger.justlog(OLogger.INFO,"Deleting patch "+ patch_loc +" in patch storage done.");
            this.deletedPatches.add(patchid);
            OLogger.println("Deleted patch: "+patchid);

        } catch (Throwable e) {
            OLogger.println("Failed to delete inactive patch "+patchid);
            throw e;
        }
        OLogger.debug("Finished InactivePatchesUtil:deletePatch() method...");
        return;
    }

    /**
     * Sets OPatchEnv's delete-inactive flag, removes the patch, saves the inventory and resets the
     * home-operation lock. This runs once per patch, so each deletion is saved on its own.
     */
    private void deleteInactivePatchFromInventory(PatchObject patchObject ) throws Throwable {

        String patchid = patchObject.getPatchID();
        OLogger.justlog(OLogger.INFO,"Deleting patch "+ patchid+" from inventory.");
        OPatchEnv.setDeleteInactivePatches(true);
        rwServices.remove(patchObject);
        rwServices.saveInstallInventory();
        rwServices.closeHomeOpResetLock();
        OLogger.justlog(OLogger.INFO,"Deleting patch "+ patchid+" from inventory is done.");
        return;
    }


    /**
     * Deletes a file, or a directory after first deleting its contents depth-first, building child
     * paths from the string argument. A null, empty or missing path is logged and ignored, and any
     * delete error is logged and rethrown.
     */
    private void deleteDirRecursive(String dir) throws Exception {
        OLogger.debug("Entering deleteDirRecursive method");
        if (dir == null || dir.length()==0 || dir.equals("") ) {
            OLogger.justlog(OLogger.INFO,"Directory "+  dir +" is not valid. Ignored deleting");
            return;
        }

        Path dirPath = Paths.get(dir);
        if ( !Files.exists(dirPath) ) {
            OLogger.justlog(OLogger.INFO,"Directory "+  dir +" does not exist. Ignored deleting");
            return ;
        }

        StringBuffer tmpSb = new StringBuffer();
        if (!Files.isDirectory(dirPath)) {
            try {
                Files.deleteIfExists(dirPath);
                OLogger.justlog(OLogger.INFO,"File "+ dir + " has been deleted");
            } catch(Exception e) {
                OLogger.justlog(OLogger.SEVERE, "Failed to delete file "+ dir + " , error " + e.getMessage());
                throw e;
            }
        } else {
            try {
                DirectoryStream<Path> stream = Files.newDirectoryStream(dirPath);
                for(Path lfiles: stream) {
                    tmpSb = new StringBuffer(dir);
                    tmpSb.append(File.separator);
                    tmpSb.append(lfiles.getFileName().toString());

                    deleteDirRecursive(tmpSb.toString());
                }

                Files.deleteIfExists(dirPath);
                OLogger.justlog(OLogger.INFO,"Directory "+ dir +" has been deleted");
            }catch(Exception e) {
               OLogger.justlog(OLogger.SEVERE, "Failed to delete file "+ dir + " , error " + e.getMessage());
               throw e;
            }
        }
        OLogger.debug("Exited deleteDirRecursive method");
        return;
    }

}
