package oracle.opatch.conflicttextualinterpreter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A patch's relations to the other installed patches.
 */
public class NPatchRelations {
    private final Collection<NPatchRelation> subsets = new ArrayList<NPatchRelation>();

    /**
     * One relation for each installed patch that fixes all of this patch's bugs.
     */
    public Collection<NPatchRelation> getSubsets() {
        return subsets;
    }
}
