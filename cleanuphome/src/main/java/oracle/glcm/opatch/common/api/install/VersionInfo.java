/*
 * Immutable holder for the three version facts taken from the root element of a home's comps.xml;
 * HomeInventory.getHomeOperations fills it, and OPatchEnv and OUIVersion read it back through IPM.
 */
package oracle.glcm.opatch.common.api.install;

/**
 * The version details that a home's inventory records.
 */
public class VersionInfo {
    private final String ouiVersion;
    private final boolean cupSupported;
    private final boolean nextGen;

    public VersionInfo(String ouiVersion, boolean cupSupported, boolean nextGen) {
        this.ouiVersion = ouiVersion;
        this.cupSupported = cupSupported;
        this.nextGen = nextGen;
    }

    public String getOUIVersion() {
        return ouiVersion;
    }

    public boolean isCUPSupported() {
        return cupSupported;
    }

    public boolean isNextGen() {
        return nextGen;
    }
}
