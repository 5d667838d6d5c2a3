package oracle.opatch;

import oracle.opatch.ipm.HomeInventory;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPM;

public class PrereqSession {

    /**
     * Opens read services on the home's saved inventory and makes them IPM's current ones.
     */
    public static IIPMReadServices getReadServices(String oracleHome) throws Exception {
        HomeInventory readServices = new HomeInventory(oracleHome);
        readServices.load();
        IPM.INSTANCE.setReadServices(readServices);
        return readServices;
    }
}
