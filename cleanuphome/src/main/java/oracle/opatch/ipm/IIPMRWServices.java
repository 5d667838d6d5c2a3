package oracle.opatch.ipm;

import java.io.IOException;

import oracle.glcm.opatch.common.api.install.HomeOperationsExt;
import oracle.opatch.PatchObject;

/**
 * Changes a home's inventory in memory and writes it back.
 */
public interface IIPMRWServices {

    void remove(PatchObject patch) throws Exception;

    /**
     * Adds the patch's one-off entry and writes its copy under inventory/oneoffs.
     */
    void add(PatchObject patch) throws Exception;

    /**
     * Writes the inventory, taking a hold on the home until closeHomeOpResetLock.
     */
    void saveInstallInventory() throws Exception;

    void closeHomeOpResetLock() throws IOException;

    HomeOperationsExt getHomeOperations() throws Exception;
}
