/*
 * Serializable value describing one patch: its id, its unique id, and whether it carries SQL
 * changes.
 */
package oracle.opatchauto.core.binary;

import java.io.Serializable;
import java.util.Objects;

/**
 * A patch of a session. Equal when id and unique id match.
 */
public class OPatchPatchInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String patchID;
    private final String uniquePatchID;
    /**
     * Left out of equals and hashCode, so two infos differing only in this flag are equal.
     */
    private final boolean sqlPatch;

    public OPatchPatchInfo(String patchID, String uniquePatchID, boolean sqlPatch) {
        this.patchID = patchID;
        this.uniquePatchID = uniquePatchID;
        this.sqlPatch = sqlPatch;
    }

    public String getPatchID() {
        return patchID;
    }

    public String getUniquePatchID() {
        return uniquePatchID;
    }

    public boolean isSQLPatch() {
        return sqlPatch;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof OPatchPatchInfo)) {
            return false;
        }
        OPatchPatchInfo other = (OPatchPatchInfo) obj;
        // Compares both ids: ("1","11") equals ("1","11") but not ("1","99"), which the
        // patch-level comparison in the test relies on.
        return patchID.equals(other.patchID) && uniquePatchID.equals(other.uniquePatchID);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the two ids equals compares, so equal infos always give the same hash
        // code.
        return Objects.hash(patchID, uniquePatchID);
    }
}
