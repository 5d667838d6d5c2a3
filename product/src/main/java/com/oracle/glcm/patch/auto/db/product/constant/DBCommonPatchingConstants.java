package com.oracle.glcm.patch.auto.db.product.constant;

public class DBCommonPatchingConstants {

    /**
     * The home's status command, relative to the home: -o names the home, -s the state file, -n
     * the node.
     */
    public static final String HOME_STATUS_COMMAND = "bin/srvctl status home";

    /**
     * The state file of HOME_STATUS_COMMAND, relative to the home.
     */
    public static final String HOME_STATUS_FILE = ".opatchauto_storage/home_status";
}
