/*
 * Reads an optional -oh home, then hands the first remaining argument to InactivePatchesUtil,
 * printing usage and exiting with status 1 for anything else.
 */
package oracle.opatch.opatchutil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.opatch.OPatchEnv;
import oracle.opatch.opatchutil.cleanuphome.InactivePatchesUtil;

/**
 * Starts the inactive-patch utility: opatchutil [-oh home] listInactivePatches | deleteInactivePatches [-report]
 */
public class OPatchUtil {

    public static void main(String[] args) {
        List<String> options = new ArrayList<String>(Arrays.asList(args));
        int oh = options.indexOf("-oh");
        if (oh >= 0 && oh + 1 < options.size()) {
            OPatchEnv.setOracleHome(options.get(oh + 1));
            // Removing -oh and its value makes the command the first remaining argument: -oh H
            // deleteInactivePatches -report leaves deleteInactivePatches -report. Without -oh the
            // home stays the ORACLE_HOME value.
            options.subList(oh, oh + 2).clear();
        }
        String command = options.isEmpty() ? "" : options.get(0);
        if (command.equals("listInactivePatches")) {
            new InactivePatchesUtil().print();
        } else if (command.equals("deleteInactivePatches")) {
            new InactivePatchesUtil().deletePatches(options.contains("-report"));
        } else {
            System.err.println("Usage: opatchutil [-oh <home>] listInactivePatches | deleteInactivePatches [-report]");
            System.exit(1);
        }
    }
}
