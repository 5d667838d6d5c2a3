package oracle.opatch.conflicttextualinterpreter;

import java.util.Collection;

/**
 * An installed patch. Patches are equal by id. The natural order puts the larger superset value
 * first, that is the patch that more installed patches supersede, and breaks ties by id.
 */
public class IPatch implements Comparable<IPatch> {
    private final String patchId;
    private final String appliedDate;
    private final Collection<String> overlaysID;
    private int superset;

    public IPatch(String patchId, String appliedDate, Collection<String> overlaysID) {
        this.patchId = patchId;
        this.appliedDate = appliedDate;
        this.overlaysID = overlaysID;
    }

    public String getPatchId() {
        return patchId;
    }

    public String getAppliedDate() {
        return appliedDate;
    }

    /**
     * Ids of the patches this one overlays; empty for a base patch.
     */
    public Collection<String> getOverlaysID() {
        return overlaysID;
    }

    public void setSuperset(int superset) {
        this.superset = superset;
    }

    @Override
    public int compareTo(IPatch other) {
        if (superset != other.superset) {
            return Integer.compare(other.superset, superset);
        }
        return patchId.compareTo(other.patchId);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof IPatch && patchId.equals(((IPatch) obj).patchId);
    }

    @Override
    public int hashCode() {
        return patchId.hashCode();
    }
}
