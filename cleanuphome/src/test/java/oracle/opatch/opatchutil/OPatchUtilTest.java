/*
 * Drives OPatchUtil.main end to end against a home built in a temporary folder: a comps.xml with
 * version attributes and patch entries, a matching inventory/oneoffs folder and .patch_storage
 * folder for each patch, and an opatch.properties file. Standard output is captured for the whole
 * test and standard input carries the prompt answer, so assertions check the printed text, the
 * rewritten comps.xml and which folders remain. installed also checks that a patch's inventory
 * entry and both its folders agree.
 */
package oracle.opatch.opatchutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OPatchUtilTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final PrintStream stdout = System.out;
    private final InputStream stdin = System.in;
    private ByteArrayOutputStream out;
    private Path home;

    @Before
    public void captureOutput() {
        out = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once. The buffer is not reset between
        // runs, so a second run in one test returns the first run's output as well.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restoreStreams() {
        System.setOut(stdout);
        System.setIn(stdin);
    }

    /** Lays out a home; each patch is id:uniqueId:bugs:overlays. 1004 is the active update. */
    private void home(String ouiVersion, boolean cup, boolean nextGen, String retain, String... patches) throws Exception {
        home = temp.newFolder("oh").toPath();
        StringBuilder comps = new StringBuilder("<inventory ouiVersion=\"" + ouiVersion + "\" cup=\"" + cup
                + "\" nextGen=\"" + nextGen + "\">\n");
        for (String patch : patches) {
            // The -1 limit keeps a trailing empty overlays field; without it "1001:11:1,2:" would
            // split into three fields and f[3] would throw. The unique id doubles as the day of
            // the applied date.
            String[] f = patch.split(":", -1);
            comps.append("<patch id=\"" + f[0] + "\" uniqueId=\"" + f[1] + "\" appliedDate=\"2024-01-" + f[1]
                    + "\" bugs=\"" + f[2] + "\" overlays=\"" + f[3] + "\"/>\n");
            Files.createDirectories(home.resolve("inventory/oneoffs/" + f[0]));
            Files.createDirectories(home.resolve(".patch_storage/" + f[0] + "_" + f[1]));
        }
        Files.createDirectories(home.resolve("inventory/ContentsXML"));
        Files.write(home.resolve("inventory/ContentsXML/comps.xml"), (comps + "</inventory>\n").getBytes());
        Files.createDirectories(home.resolve("OPatch/config"));
        Files.write(home.resolve("OPatch/config/opatch.properties"), retain.getBytes());
    }

    /**
     * Each later update's bug list covers the earlier ones: 1001 is superseded by 1002, 1003 and
     * 1004, 1002 by two patches, 1003 by 1004 only, and overlay 2001, whose bug 5 only 1004 also
     * lists, by 1004; 1004 and 2002 are superseded by none.
     */
    private void updates(boolean cup) throws Exception {
        home("19.0.0.0.0", cup, false, "RETAIN_INACTIVE_PATCHES=1\n",
                "1001:11:1,2:", "1002:12:1,2,3:", "1003:13:1,2,3,4:", "1004:14:1,2,3,4,5,6:",
                "2001:21:5:1001", "2002:22:7:1004");
    }

    private String run(String answer, String... command) {
        // The answer goes to standard input before main reads it; an empty answer is taken as yes.
        System.setIn(new ByteArrayInputStream(answer.getBytes()));
        String[] args = new String[command.length + 2];
        args[0] = "-oh";
        args[1] = home.toString();
        System.arraycopy(command, 0, args, 2, command.length);
        OPatchUtil.main(args);
        return out.toString();
    }

    private String comps() throws Exception {
        return new String(Files.readAllBytes(home.resolve("inventory/ContentsXML/comps.xml")));
    }

    private boolean installed(String id, String uniqueId) throws Exception {
        boolean inInventory = comps().contains("id=\"" + id + "\"");
        // A patch must be wholly present or wholly gone: its inventory entry, its oneoffs folder
        // and its .patch_storage folder named id_uniqueId.
        assertEquals(inInventory, Files.exists(home.resolve("inventory/oneoffs/" + id)));
        assertEquals(inInventory, Files.exists(home.resolve(".patch_storage/" + id + "_" + uniqueId)));
        return inInventory;
    }

    @Test
    public void listsInactivePatchesOldestFirstWithTheirOverlays() throws Exception {
        updates(true);
        // The expected list names 1001, 1002 and 1003 in that order, shows 2001 as 1001's overlay,
        // and counts 2001 apart as an inactive overlay.
        String listed = run("", "listInactivePatches");
        assertTrue(listed, listed.contains("-Inactive RU/CPU 1001, installed on: 2024-01-11, with overlays: 2001 \n"
                + "-Inactive RU/CPU 1002, installed on: 2024-01-12, with no overlays\n"
                + "-Inactive RU/CPU 1003, installed on: 2024-01-13, with no overlays\n"
                + "Total: 3 inactive RU/CPU patch(es) and 1 inactive overlay patch(es)."));
    }

    @Test
    public void reportAndDecliningDeleteNothing() throws Exception {
        updates(true);
        String before = comps();
        String report = run("", "deleteInactivePatches", "-report");
        assertTrue(report, report.contains("delete the following inactive patch(es) and their overlays:\n"
                + "-Inactive RU/CPU 1001, installed on: 2024-01-11, with overlays: 2001 \n"
                + "-Inactive RU/CPU 1002, installed on: 2024-01-12, with no overlays\n"));
        assertTrue(report, report.contains("keep the following inactive patch(es) and their overlays:\n"
                + "-Inactive RU/CPU 1003, installed on: 2024-01-13, with no overlays\n"));
        assertTrue(report.contains("OPatch is in report mode."));
        // Answering n declines, so comps.xml must stay byte for byte as before and no backup
        // folder may appear.
        String declined = run("n\n", "deleteInactivePatches");
        assertTrue(declined.contains("OPatch does not delete any inactive patches on user's request."));
        assertEquals(before, comps());
        assertTrue(installed("1001", "11") && installed("2001", "21"));
        assertFalse(Files.exists(home.resolve(".patch_storage/backup_delete_inactive")));
    }

    @Test
    public void deletesOldestInactivePatchesAndTheirOverlaysAfterBackingUpTheInventory() throws Exception {
        updates(true);
        String before = comps();
        // With RETAIN_INACTIVE_PATCHES=1 the newest inactive update, 1003, is kept; 2001 is
        // reported deleted before 1001, the patch it overlays.
        String deleted = run("\n", "deleteInactivePatches");
        assertTrue(deleted, deleted.contains("Deleted patch: 2001\nDeleted patch: 1001\nDeleted patch: 1002\n"));
        assertFalse(installed("1001", "11") || installed("1002", "12") || installed("2001", "21"));
        assertTrue(installed("1003", "13") && installed("1004", "14") && installed("2002", "22"));
        File[] sessions = home.resolve(".patch_storage/backup_delete_inactive").toFile().listFiles();
        assertEquals(1, sessions.length);
        Path backup = sessions[0].toPath().resolve("inventory");
        // The backup folder must hold exactly one session, whose inventory copy equals comps.xml
        // as it was before the delete.
        assertEquals(before, new String(Files.readAllBytes(backup.resolve("ContentsXML/comps.xml"))));
        assertTrue(Files.isDirectory(backup.resolve("oneoffs/1001")));
        // On a cup home, keeping 1003 writes no inventory.xml copy for it.
        assertFalse(Files.exists(home.resolve("inventory/oneoffs/1003/inventory.xml")));
    }

    @Test
    public void refusesWhatPreValidationRejects() throws Exception {
        // Each case gives the OUI version, cup, nextGen, the opatch.properties content and a
        // fragment the output must contain; each home has three updates, so two are inactive.
        String[][] cases = {
            {"11.2.0.4.0", "true", "false", "RETAIN_INACTIVE_PATCHES=1", "not supported for 11.2 OUI based homes"},
            {"19.0.0.0.0", "false", "true", "RETAIN_INACTIVE_PATCHES=1", "not supported for old, non-cup nextgen home"},
            {"19.0.0.0.0", "true", "false", "", "failed to get the value of RETAIN_INACTIVE_PATCHES"},
            {"19.0.0.0.0", "true", "false", "RETAIN_INACTIVE_PATCHES=two", "failed to get the value of RETAIN_INACTIVE_PATCHES"},
            {"19.0.0.0.0", "true", "false", "RETAIN_INACTIVE_PATCHES=0", "set to 0 is not supported"},
            {"19.0.0.0.0", "true", "false", "RETAIN_INACTIVE_PATCHES=2", "set to 2 is not supported"},
        };
        for (String[] c : cases) {
            // Recreating the temporary folder lets home() call newFolder("oh") again for each
            // case.
            temp.delete();
            temp.create();
            home(c[0], Boolean.parseBoolean(c[1]), Boolean.parseBoolean(c[2]), c[3],
                    "1001:11:1:", "1002:12:1,2:", "1003:13:1,2,3:");
            String before = comps();
            assertTrue(c[4], run("", "deleteInactivePatches").contains(c[4]));
            assertEquals(before, comps());
            assertTrue(installed("1001", "11"));
        }
        temp.delete();
        temp.create();
        // Only 1001 is superseded here, so with one to keep nothing is left to delete.
        home("19.0.0.0.0", true, false, "RETAIN_INACTIVE_PATCHES=1", "1001:11:1:", "1002:12:1,2:");
        assertTrue(run("", "deleteInactivePatches").contains("has only 1 inactive RU/CPU"));
        assertTrue(installed("1001", "11"));
    }

    @Test
    public void patchesSupersededEquallyAreKeptApartAndDeletedByIdOrder() throws Exception {
        // 1001 and 1002 each list one bug that only 1003 also lists, so each has one superseding
        // patch; the test expects 1002 kept and 1001 deleted, although 1002 comes first in
        // comps.xml.
        home("19.0.0.0.0", true, false, "RETAIN_INACTIVE_PATCHES=1", "1002:12:2:", "1001:11:1:", "1003:13:1,2,3:");
        String output = run("", "deleteInactivePatches");
        assertTrue(output, output.contains("keep the following inactive patch(es) and their overlays:\n"
                + "-Inactive RU/CPU 1002, installed on: 2024-01-12, with no overlays\n"));
        assertFalse(installed("1001", "11"));
        assertTrue(installed("1002", "12") && installed("1003", "13"));
    }

    @Test
    public void rewritesTheKeptEntriesOnNonCupHomes() throws Exception {
        updates(false);
        String output = run("", "deleteInactivePatches");
        assertFalse(output, output.contains("failed"));
        assertFalse(installed("1001", "11") || installed("1002", "12") || installed("2001", "21"));
        assertTrue(comps().contains("id=\"1003\"") && comps().contains("id=\"1004\""));
        // On a non-cup home the kept entries are expected to get an inventory.xml copy under
        // oneoffs, the file HomeInventory.add writes.
        assertTrue(Files.exists(home.resolve("inventory/oneoffs/1003/inventory.xml")));
        assertTrue(Files.exists(home.resolve("inventory/oneoffs/1004/inventory.xml")));
    }

    @Test
    public void restoresTheInventoryWhenADeleteFails() throws Exception {
        updates(true);
        String before = comps();
        // Removing 1002's oneoffs folder makes its delete fail; 1001 is expected to be deleted
        // first and then restored together with the inventory, including its oneoffs folder.
        Files.delete(home.resolve("inventory/oneoffs/1002"));
        String output = run("", "deleteInactivePatches");
        assertTrue(output, output.contains("Deleted patch: 1001\nFailed to delete inactive patch 1002\n"));
        assertTrue(output.contains("Inventory got restored to the state before deleting."));
        assertEquals(before, comps());
        assertTrue(Files.isDirectory(home.resolve("inventory/oneoffs/1001")));
    }
}
