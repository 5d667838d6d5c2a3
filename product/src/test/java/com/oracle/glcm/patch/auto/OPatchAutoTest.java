/*
 * Drives OPatchAuto.run end to end for a three-node cluster. Before each test a home gets a copied
 * bin/srvctl, a storage folder and per-node folders, and a cluster.properties file declares CRS.
 * Each run writes a session file of hosts, homes and patches from the fields, which tests change
 * between runs, then checks the exit code and captured standard output. One test also checks
 * OracleHomePatchLevel equality directly.
 */
package com.oracle.glcm.patch.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.product.patchlevel.OracleHomePatchLevel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import oracle.opatchauto.core.binary.OPatchPatchInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the start with the stand-ins of stubs/ on PATH; the build points OPATCHAUTO_STUB_NODES at
 * the nodes' folders, where each test's files lie under its own home's path.
 */
public class OPatchAutoTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final PrintStream stdout = System.out;
    /**
     * Must be set in the environment; the tests cannot locate the node folders without it.
     */
    private final Path nodes = Paths.get(System.getenv("OPATCHAUTO_STUB_NODES"));
    private ByteArrayOutputStream out;
    private String home;
    /**
     * homes names the session's homes, gridType becomes grid.type, and onNode2 and onNode3 become
     * the comma-separated patch ids the session lists for those nodes, empty meaning none.
     */
    private String homes = "db";
    private String gridType = "crs";
    private String onNode2 = "";
    private String onNode3 = "";

    @Before
    public void layOut() throws Exception {
        home = temp.newFolder("db").getPath();
        // HOME_STATUS_FILE points into this folder.
        Files.createDirectories(Paths.get(home, ".opatchauto_storage"));
        Files.createFile(Paths.get(home, "oraInst.loc"));
        Path srvctl = Files.createDirectories(Paths.get(home, "bin")).resolve("srvctl");
        // The source path is relative to the working directory, and setExecutable follows because
        // a plain Files.copy need not keep permission bits, while HOME_STATUS_COMMAND runs
        // bin/srvctl.
        Files.copy(Paths.get("..", "stubs", "srvctl"), srvctl);
        srvctl.toFile().setExecutable(true);
        // This machine's folder is named by its own host name, matching the session's hosts line.
        for (String node : Arrays.asList(InetAddress.getLocalHost().getHostName(), "node2", "node3")) {
            Files.createDirectories(nodes.resolve(node));
        }
        File cluster = temp.newFile("cluster.properties");
        Files.write(cluster.toPath(), "CRS_TYPE=CRS\n".getBytes());
        // System properties outlive a test, so each setup points this back at a fresh CRS file.
        System.setProperty("opatchauto.cluster.config", cluster.getPath());
        out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restoreOutput() {
        System.setOut(stdout);
    }

    /** Writes a file of the node's, at its path in the home. */
    private void onNode(String node, String file, String text) throws Exception {
        // Joined as text because home is absolute and nodes.resolve(home) would return home
        // itself; node2 with /tmp/junit1/db gives nodes/node2/tmp/junit1/db.
        Path path = Paths.get(nodes + "/" + node + home, file);
        Files.createDirectories(path.getParent());
        // Writing "" leaves just a newline, which the tests use to clear running_databases.
        Files.write(path, (text + "\n").getBytes());
    }

    private int run(String... options) throws Exception {
        File session = temp.newFile();
        String local = InetAddress.getLocalHost().getHostName();
        // Each db.patches entry is patch id, unique id and an optional sql flag, so 35001 is
        // expected as a SQL patch and 35002 not.
        String text = "hosts=" + local + ",node2,node3\nhomes=" + homes
                + "\ndb.path=" + home + "\ndb.type=rac\ndb.owner=" + System.getProperty("user.name")
                + "\ndb.patches=35001:9001:sql,35002:9002\ndb.on.node2=" + onNode2 + "\ndb.on.node3=" + onNode3
                + "\ngrid.path=" + temp.getRoot() + "/grid\ngrid.owner=grid\ngrid.type=" + gridType + "\n";
        Files.write(session.toPath(), text.getBytes());
        String[] args = Arrays.copyOf(options, options.length + 1);
        args[options.length] = session.getPath();
        // Drops earlier runs' output so the assertions see only this run.
        out.reset();
        return OPatchAuto.run(args);
    }

    @Test
    public void aNodeThatRecordedTheOppositeModeFailsAndTheSameModePasses() throws Exception {
        // With both other nodes listing both patches, identifyNodeOfPatching gives LAST for an
        // apply rather than FIRST, so node3's recorded mode is compared; a run without -nonrolling
        // is expected to fail against NONROLLING and pass against ROLLING.
        onNode2 = "35001,35002";
        onNode3 = "35001,35002";
        onNode("node3", ".opatchauto_storage/mode_info", "35001 : APPLY NONROLLING");
        assertEquals(1, run("apply"));
        assertTrue(out.toString(), out.toString().contains("FAILED: Another node recorded a patch"));
        onNode("node3", ".opatchauto_storage/mode_info", "35001 : APPLY ROLLING");
        assertEquals(0, run("apply"));
        assertTrue(out.toString().contains("ConsistentPatchingModeValidator: passed"));
    }

    @Test
    public void aDatabaseRunningOnAnotherNodeFailsNonRollingPatching() throws Exception {
        // A database listed on node2 is expected to fail a -nonrolling apply until the file holds
        // only an empty line.
        onNode("node2", "running_databases", "orcl");
        assertEquals(1, run("apply", "-nonrolling"));
        assertTrue(out.toString(), out.toString().contains("FAILED: A database of the home is still running"));
        onNode("node2", "running_databases", "");
        assertEquals(0, run("apply", "-nonrolling"));
        assertTrue(out.toString().contains("RACNonRollingValidator: passed"));
    }

    @Test
    public void thePatchLevelListsEachHomesPatchesAndFlagsASqlPatch() throws Exception {
        // SessionData is one object for the whole JVM, so the flag is reset to keep an earlier
        // test's value from satisfying the last check.
        SessionData.getInstance().setSqlPatchAvailable(false);
        run("apply");
        assertTrue(out.toString(), out.toString().contains("For Oracle Home: " + home));
        assertTrue(out.toString().contains("Patch ID: 35001\nUnique Patch ID: 9001\nSQL Patch: true"
                + "\nPatch ID: 35002\nUnique Patch ID: 9002\nSQL Patch: false"));
        assertTrue(out.toString().contains("The session holds a SQL patch: true"));

        // Equality is expected to ignore the order of a home's patches, and to fail once a later
        // call for /db1 gives a differing unique id or one patch fewer.
        OracleHomePatchLevel level = new OracleHomePatchLevel();
        level.addOracleHomePatchLevel("/db1", Arrays.asList(new OPatchPatchInfo("1", "11", false), new OPatchPatchInfo("2", "12", true)));
        level.addOracleHomePatchLevel("/db2", Arrays.asList(new OPatchPatchInfo("3", "13", false)));
        OracleHomePatchLevel other = new OracleHomePatchLevel();
        other.addOracleHomePatchLevel("/db1", Arrays.asList(new OPatchPatchInfo("2", "12", true), new OPatchPatchInfo("1", "11", false)));
        assertTrue(level.equals(other));
        other.addOracleHomePatchLevel("/db1", Arrays.asList(new OPatchPatchInfo("2", "12", true), new OPatchPatchInfo("1", "99", false)));
        assertFalse(level.equals(other));
        other.addOracleHomePatchLevel("/db1", Arrays.asList(new OPatchPatchInfo("1", "11", false)));
        assertFalse(level.equals(other));
    }

    @Test
    public void theValidatorsSkipWhereTheirCodeSkips() throws Exception {
        // Each step changes one setting from the step before and expects exit 0; here -oop lets
        // node2's conflicting NONROLLING record pass.
        onNode2 = "35001,35002";
        onNode3 = "35001,35002";
        onNode("node2", ".opatchauto_storage/mode_info", "35001 : APPLY NONROLLING");
        assertEquals(0, run("apply", "-oop"));

        homes = "db,grid";
        gridType = "siha";
        assertEquals(0, run("apply"));
        assertTrue(out.toString().contains("not required for a SIHA environment"));

        // A missing file makes getCRSType return SOFTWARE_INSTALLATION_ONLY.
        System.setProperty("opatchauto.cluster.config", temp.getRoot() + "/none");
        homes = "db";
        assertEquals(0, run("apply"));
        assertTrue(out.toString().contains("not required for a software-only installation"));

        // layOut wrote cluster.properties at the temporary root, so this restores the CRS case.
        System.setProperty("opatchauto.cluster.config", temp.getRoot() + "/cluster.properties");
        onNode2 = "";
        onNode3 = "";
        onNode("node2", "running_databases", "orcl");
        // The database on node2 would fail this -nonrolling apply, but -oop is expected to skip
        // the check.
        assertEquals(0, run("apply", "-nonrolling", "-oop"));
        assertTrue(out.toString().contains("not required for OOP patching"));

        homes = "db,grid";
        gridType = "crs";
        assertEquals(0, run("apply", "-nonrolling"));
        assertTrue(out.toString().contains("not required if CRS is also being patched"));
    }

    @Test
    public void theFirstNodeOfAnApplyOrARollbackIsNotCompared() throws Exception {
        // No other node lists a patch, so an apply counts 0 of 2 remote hosts having it, giving
        // FIRST, and node2's records are not compared.
        onNode("node2", ".opatchauto_storage/mode_info", "35001 : APPLY NONROLLING\n35001 : ROLLBACK NONROLLING");
        assertEquals(0, run("apply"));
        onNode2 = "35001,35002";
        onNode3 = "35001,35002";
        // Both other nodes still list both patches, so a rollback counts 2 of 2, again FIRST.
        assertEquals(0, run("rollback"));
        onNode3 = "";
        // Only node2 lists the patches now: 1 of 2 remote hosts gives MIDDLE for a rollback, so
        // node2's NONROLLING record is compared and the run is expected to fail.
        assertEquals(1, run("rollback"));
    }
}
