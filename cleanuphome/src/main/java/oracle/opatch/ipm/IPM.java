package oracle.opatch.ipm;

import oracle.opatch.OPatchEnv;

/**
 * The inventory manager: holds the read services opened last on a home.
 */
public enum IPM {
    INSTANCE;

    private IIPMReadServices readServices;

    public IIPMReadServices getReadServices() {
        return readServices;
    }

    public void setReadServices(IIPMReadServices readServices) {
        this.readServices = readServices;
    }

    /**
     * Read-write services on the current home; they read its inventory when first used.
     */
    public IIPMRWServices getRWServices() {
        return new HomeInventory(OPatchEnv.getOracleHome());
    }
}
