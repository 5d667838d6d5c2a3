package oracle.opatch;

import org.w3c.dom.Element;

/**
 * An installed patch, loaded from the home's inventory.
 */
public class PatchObject {
    private final Element entry;
    private OneOffEntry oneOffEntry;

    public PatchObject(Element entry) {
        this.entry = entry;
    }

    public String getPatchID() {
        return entry.getAttribute("id");
    }

    /**
     * The patch's folder name under .patch_storage: its id and unique id.
     */
    public String getCookedPatchID() {
        return getPatchID() + "_" + entry.getAttribute("uniqueId");
    }

    public OneOffEntry toOneOffEntry(String oracleHome) {
        return new OneOffEntry(entry);
    }

    public void setOneOffEntryObj(OneOffEntry oneOffEntry) {
        this.oneOffEntry = oneOffEntry;
    }

    public OneOffEntry getOneOffEntryObj() {
        return oneOffEntry;
    }
}
