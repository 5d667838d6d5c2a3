package oracle.opatch;

import org.w3c.dom.Element;

import oracle.opatch.ipm.HomeInventory;

public class PatchObjectUtil {

    /**
     * Loads an installed patch from the saved inventory of the home. Throws when the patch is not
     * in it.
     */
    public static PatchObject loadPatch(String oracleHome, String patchId) throws Exception {
        HomeInventory inventory = new HomeInventory(oracleHome);
        inventory.load();
        Element entry = inventory.getPatchEntry(patchId);
        if (entry == null) {
            throw new Exception("Patch " + patchId + " is not in the inventory of " + oracleHome);
        }
        return new PatchObject(entry);
    }
}
