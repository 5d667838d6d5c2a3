package oracle.opatch;

public class OUIVersion {

    /**
     * The installer version that the home's inventory records.
     */
    public static String getOUIVersion() {
        return OPatchEnv.getVersionInfo().getOUIVersion();
    }
}
