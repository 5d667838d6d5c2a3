package oracle.dbsysmodel.driver.sdk.productdriver;

import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

/**
 * Reads this machine's cluster configuration: a properties file whose CRS_TYPE names a CrsType. Its
 * path is the system property opatchauto.cluster.config, /etc/oracle/cluster.properties when unset.
 */
public class ClusterInformationLoader {

    public enum CrsType {
        CRS, SIHA, SOFTWARE_INSTALLATION_ONLY
    }

    private static final ClusterInformationLoader instance = new ClusterInformationLoader();

    public static ClusterInformationLoader getInstance() {
        return instance;
    }

    /**
     * SOFTWARE_INSTALLATION_ONLY where the cluster stack is not configured: the file or its
     * CRS_TYPE is missing.
     */
    public CrsType getCRSType() {
        Properties config = new Properties();
        try (FileReader reader = new FileReader(System.getProperty("opatchauto.cluster.config", "/etc/oracle/cluster.properties"))) {
            config.load(reader);
        } catch (IOException e) {
            return CrsType.SOFTWARE_INSTALLATION_ONLY;
        }
        String crsType = config.getProperty("CRS_TYPE");
        return crsType == null ? CrsType.SOFTWARE_INSTALLATION_ONLY : CrsType.valueOf(crsType.trim());
    }
}
