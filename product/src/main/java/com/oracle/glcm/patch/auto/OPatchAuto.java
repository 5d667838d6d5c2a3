/*
 * Loads a session properties file into a ConfigGraph of hosts and homes and into the SessionData
 * singleton, then runs pre-patching validators over one ValidationParam and turns their results
 * into an exit status. Each home listed under homes contributes a graph target, its analyzed patch
 * list and, for each host, the patch ids that host reports. ConsistentPatchingModeValidator always
 * runs; RACNonRollingValidator is added only with -nonrolling. run returns 2 for bad usage, 1 when
 * any result is FAILED and 0 otherwise, and main passes that to System.exit.
 */
package com.oracle.glcm.patch.auto;

import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.product.patchlevel.OracleHomePatchLevel;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.db.product.validation.validators.ConsistentPatchingModeValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.RACNonRollingValidator;

import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.opatchauto.core.binary.OPatchPatchInfo;

/**
 * Runs the checks before patching: opatchauto apply|rollback [-nonrolling] [-oop] session-file.
 * The session file names the hosts and, for each home, its path, type, owner, analyzed patches
 * (id:uniqueId, with :sql for a SQL patch) and the patches each host already has.
 */
public class OPatchAuto {

    public static void main(String[] args) throws IOException {
        System.exit(run(args));
    }

    public static int run(String[] args) throws IOException {
        // An operation and a session file are both needed; the file is always the last argument,
        // and options are matched anywhere in the list, including the operation and file
        // positions.
        if (args.length < 2 || !(args[0].equals("apply") || args[0].equals("rollback"))) {
            System.err.println("Usage: opatchauto apply|rollback [-nonrolling] [-oop] <session file>");
            return 2;
        }
        List<String> options = Arrays.asList(args);
        Properties session = new Properties();
        try (FileReader reader = new FileReader(args[args.length - 1])) {
            session.load(reader);
        }
        ConfigGraph configGraph = new ConfigGraph();
        List<String> hosts = list(session, "hosts");
        for (String host : hosts) {
            configGraph.addTarget(new Host(host));
        }
        OracleHomePatchLevel patchLevel = new OracleHomePatchLevel();
        // For a session with homes=h1, the keys read are h1.path, h1.owner, h1.type, h1.patches
        // and h1.on.<host> for every listed host; a missing key gives null or an empty list.
        for (String name : list(session, "homes")) {
            String path = session.getProperty(name + ".path");
            configGraph.addTarget(new OracleHome(path, session.getProperty(name + ".owner"), session.getProperty(name + ".type")));
            ArrayList<OPatchPatchInfo> patches = new ArrayList<OPatchPatchInfo>();
            for (String patch : list(session, name + ".patches")) {
                // Entries are id:uniqueId with an optional third field; only the exact text sql
                // marks a SQL patch, so 101:9 and 101:9:SQL both count as non-SQL. An entry
                // without a colon has no fields[1] and throws.
                String[] fields = patch.split(":");
                patches.add(new OPatchPatchInfo(fields[0], fields[1], fields.length > 2 && fields[2].equals("sql")));
            }
            Map<String, List<String>> hostPatchData = new HashMap<String, List<String>>();
            for (String host : hosts) {
                hostPatchData.put(host, list(session, name + ".on." + host));
            }
            // SessionData keys both lists by home path, so two home names with the same path
            // overwrite each other's data.
            SessionData.getInstance().setAnalyzedPatchList(path, patches);
            SessionData.getInstance().setHostPatchDataMap(path, hostPatchData);
            patchLevel.addOracleHomePatchLevel(path, patches);
        }

        ValidationParam params = new ValidationParam();
        // Parameters are indexed by the ordinal of each ValidationParamKey constant.
        params.set(ValidationParamKey.CONFIG_GRAPH.ordinal(), configGraph);
        params.set(ValidationParamKey.OPERATION.ordinal(), OPatchAutoCommand.valueOf(args[0].toUpperCase()));
        params.set(ValidationParamKey.NONROLLING_OPTION.ordinal(), options.contains("-nonrolling"));
        params.set(ValidationParamKey.OOP_ENABLED.ordinal(), options.contains("-oop"));

        System.out.println(patchLevel);
        System.out.println("\nThe session holds a SQL patch: " + SessionData.getInstance().isSqlPatchAvailable());

        List<IValidator> validators = new ArrayList<IValidator>();
        validators.add(new ConsistentPatchingModeValidator());
        if (options.contains("-nonrolling")) {
            validators.add(new RACNonRollingValidator());
        }
        int exitCode = 0;
        for (IValidator validator : validators) {
            List<ValidationResult> results = validator.validate(params).getValidationResults();
            System.out.println(validator.getClass().getSimpleName() + (results.isEmpty() ? ": passed" : ":"));
            for (ValidationResult result : results) {
                System.out.println("  " + result);
                // Only a FAILED status changes the exit code; results with any other status are
                // printed but leave it at 0.
                if (result.getStatus() == ValidationResult.ValidationStatus.FAILED) {
                    exitCode = 1;
                }
            }
        }
        return exitCode;
    }

    private static List<String> list(Properties session, String key) {
        // Entries split on commas with surrounding spaces removed, so "a, b" gives a and b; a
        // missing or blank key gives an empty list rather than one empty entry.
        String value = session.getProperty(key, "").trim();
        return value.isEmpty() ? new ArrayList<String>() : Arrays.asList(value.split("\\s*,\\s*"));
    }
}
