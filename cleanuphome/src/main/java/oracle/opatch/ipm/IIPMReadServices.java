package oracle.opatch.ipm;

import java.util.HashMap;

import oracle.opatch.OneOffEntry;
import oracle.opatch.conflicttextualinterpreter.IPatch;
import oracle.opatch.conflicttextualinterpreter.NPatchRelations;

/**
 * Reads a home's inventory.
 */
public interface IIPMReadServices {

    /**
     * Every installed patch with its relations to the others.
     */
    HashMap<IPatch, NPatchRelations> getRelationsMap();

    /**
     * The installed patches that another installed patch supersedes.
     */
    OneOffEntry[] getInactivePatches();

    /**
     * Drops these services, so that the next open reads the inventory again.
     */
    void destroy();
}
