package oracle.opatch.ipm;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import oracle.opatch.OPatchSessionHelper;

public class HomeInventoryHelper {

    /**
     * Deletes a patch's folder under inventory/oneoffs. Throws when the folder is not there or
     * cannot be deleted.
     */
    public static void removePatchDirectoryStructure(String patchDirectory) throws IOException {
        if (!Files.isDirectory(Paths.get(patchDirectory))) {
            throw new IOException("Patch directory " + patchDirectory + " does not exist.");
        }
        OPatchSessionHelper.deleteRecurse(patchDirectory);
    }
}
