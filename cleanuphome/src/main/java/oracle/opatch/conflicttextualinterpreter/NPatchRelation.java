package oracle.opatch.conflicttextualinterpreter;

/**
 * Relates a patch to another installed patch that fixes all of its bugs.
 */
public class NPatchRelation {
    private final IPatch superset;

    public NPatchRelation(IPatch superset) {
        this.superset = superset;
    }
}
