/*
 * Holds the process-wide home path and answers questions about that home: its folder layout, its
 * opatch.properties retention setting and the version flags of its inventory. Every version query
 * goes through getVersionInfo, which asks IPM for new read-write services on the current home, so
 * each call parses comps.xml again and sees anything written since. The prompt reads one line from
 * standard input; any answer other than empty, y or yes is a refusal.
 */
package oracle.opatch;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.Properties;

import oracle.glcm.opatch.common.api.install.VersionInfo;
import oracle.opatch.ipm.IPM;

/**
 * The environment of an OPatch run: the home and its settings.
 */
public class OPatchEnv {
    /**
     * Starts from the ORACLE_HOME environment variable, which may be unset and so null;
     * setOracleHome, as the -oh option calls it, replaces the value for every later call.
     */
    private static String oracleHome = System.getenv("ORACLE_HOME");
    private static boolean deleteInactivePatches = false;

    public static String getOracleHome() {
        return oracleHome;
    }

    public static void setOracleHome(String home) {
        oracleHome = home;
    }

    /**
     * Asks on standard input whether to go on. An empty answer or the end of input means yes. The
     * answer is appended to the given buffer.
     */
    public static boolean proceedWithOperationDefaultYes(StringBuffer answer) {
        System.out.print("\nDo you want to proceed? [y|n] ");
        String line;
        try {
            line = new BufferedReader(new InputStreamReader(System.in)).readLine();
        } catch (IOException e) {
            line = null;
        }
        // A read failure and end of input both become an empty answer, so with no one at the
        // console the run goes ahead; an answer such as " Y " trims to Y and also means yes.
        line = (line == null) ? "" : line.trim();
        answer.append(line);
        return line.isEmpty() || line.equalsIgnoreCase("y") || line.equalsIgnoreCase("yes");
    }

    /**
     * RETAIN_INACTIVE_PATCHES from OPatch/config/opatch.properties in the home.
     */
    public static int getInactivePatchesKeep() throws Exception {
        String config = Paths.get(oracleHome, "OPatch", "config", "opatch.properties").toString();
        Properties properties = new Properties();
        try (FileReader reader = new FileReader(config)) {
            properties.load(reader);
        }
        String value = properties.getProperty("RETAIN_INACTIVE_PATCHES");
        if (value == null) {
            throw new Exception("RETAIN_INACTIVE_PATCHES is not set in " + config);
        }
        // A value such as "2 " trims to 2; a value that is not a number throws
        // NumberFormatException.
        return Integer.parseInt(value.trim());
    }

    static VersionInfo getVersionInfo() {
        try {
            return IPM.INSTANCE.getRWServices().getHomeOperations().getVersionInfo();
        } catch (Exception e) {
            throw new RuntimeException("Unable to read the inventory of " + oracleHome + ": " + e.getMessage(), e);
        }
    }

    public static boolean isCUPSupported() {
        return getVersionInfo().isCUPSupported();
    }

    public static boolean isNextGenHome() {
        return getVersionInfo().isNextGen();
    }

    public static String getPatchFilemapInfoLoc(String oracleHome, String patchId) {
        return Paths.get(oracleHome, "inventory", "oneoffs", patchId).toString();
    }

    public static String getPatchStorageDirectoryPath(String oracleHome, String cookedPatchId) {
        return Paths.get(oracleHome, ".patch_storage", cookedPatchId).toString();
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }

    public static void setDeleteInactivePatches(boolean delete) {
        deleteInactivePatches = delete;
    }
}
