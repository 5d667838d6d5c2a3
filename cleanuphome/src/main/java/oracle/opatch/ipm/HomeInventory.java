/*
 * Keeps one home's comps.xml as a DOM document and serves both reading and writing through it.
 * load parses the file once. getPatchEntry, getRelationsMap and getInactivePatches do not load it
 * themselves, so a caller must call load first, while remove, add, saveInstallInventory and
 * getHomeOperations do call it. Relations come from comparing bug lists: a patch whose bugs
 * another patch fully covers counts as superseded. Edits change only the in-memory document until
 * saveInstallInventory writes it back under a writer lock that stays held until
 * closeHomeOpResetLock.
 */
package oracle.opatch.ipm;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.glcm.opatch.common.api.install.HomeOperationsExt;
import oracle.glcm.opatch.common.api.install.VersionInfo;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.conflicttextualinterpreter.IPatch;
import oracle.opatch.conflicttextualinterpreter.NPatchRelation;
import oracle.opatch.conflicttextualinterpreter.NPatchRelations;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A home's inventory, inventory/ContentsXML/comps.xml, held in memory:
 * <pre>
 * &lt;inventory ouiVersion="19.0.0.0.0" cup="true" nextGen="false"&gt;
 *   &lt;patch id="3001" uniqueId="9001" appliedDate="2024-01-15" bugs="1,2" overlays=""/&gt;
 * &lt;/inventory&gt;
 * </pre>
 * bugs lists the bugs the patch fixes, overlays the ids of the patches it overlays.
 */
public class HomeInventory implements IIPMReadServices, IIPMRWServices {
    private final String home;
    private Document inventory;
    private FileLock lock;

    public HomeInventory(String home) {
        this.home = home;
    }

    /**
     * Reads comps.xml unless it is held already.
     */
    public void load() throws Exception {
        // Once parsed, the document is reused, so unsaved edits from remove or add survive later
        // calls to load; only destroy drops it.
        if (inventory == null) {
            inventory = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(compsXml().toFile());
        }
    }

    private Path compsXml() {
        return Paths.get(home, "inventory", "ContentsXML", "comps.xml");
    }

    /**
     * The entry of the installed patch with this id, or null.
     */
    public Element getPatchEntry(String patchId) {
        for (Element entry : getPatchEntries()) {
            if (entry.getAttribute("id").equals(patchId)) {
                return entry;
            }
        }
        return null;
    }

    private List<Element> getPatchEntries() {
        NodeList nodes = inventory.getElementsByTagName("patch");
        List<Element> entries = new ArrayList<Element>();
        for (int i = 0; i < nodes.getLength(); i++) {
            entries.add((Element) nodes.item(i));
        }
        return entries;
    }

    private static List<String> ids(Element entry, String attribute) {
        String value = entry.getAttribute(attribute).trim();
        // Without the empty check, splitting "" would give one empty id; here a patch with no bugs
        // gets an empty list, which every other patch contains. "1, 2" yields 1 and 2.
        return value.isEmpty() ? new ArrayList<String>() : Arrays.asList(value.split("\\s*,\\s*"));
    }

    @Override
    public HashMap<IPatch, NPatchRelations> getRelationsMap() {
        List<Element> entries = getPatchEntries();
        List<IPatch> patches = new ArrayList<IPatch>();
        List<List<String>> bugs = new ArrayList<List<String>>();
        for (Element entry : entries) {
            patches.add(new IPatch(entry.getAttribute("id"), entry.getAttribute("appliedDate"), ids(entry, "overlays")));
            bugs.add(ids(entry, "bugs"));
        }
        HashMap<IPatch, NPatchRelations> relationsMap = new HashMap<IPatch, NPatchRelations>();
        for (int i = 0; i < entries.size(); i++) {
            NPatchRelations relations = new NPatchRelations();
            for (int j = 0; j < entries.size(); j++) {
                // Patch j supersedes patch i when j's bugs include all of i's. With bugs 1,2 for
                // 1001 and 1,2,3 for 1002, 1002 lands in 1001's subsets but not the reverse; two
                // patches with equal bug lists land in each other's.
                if (j != i && bugs.get(j).containsAll(bugs.get(i))) {
                    relations.getSubsets().add(new NPatchRelation(patches.get(j)));
                }
            }
            // IPatch is equal by id, so a second entry with the same id replaces the relations of
            // the first.
            relationsMap.put(patches.get(i), relations);
        }
        return relationsMap;
    }

    @Override
    public OneOffEntry[] getInactivePatches() {
        List<OneOffEntry> inactive = new ArrayList<OneOffEntry>();
        for (Map.Entry<IPatch, NPatchRelations> entry : getRelationsMap().entrySet()) {
            // A patch counts when at least one other patch supersedes it; the HashMap gives no
            // order, so the order of the array is not fixed.
            if (!entry.getValue().getSubsets().isEmpty()) {
                inactive.add(new OneOffEntry(getPatchEntry(entry.getKey().getPatchId())));
            }
        }
        return inactive.toArray(new OneOffEntry[0]);
    }

    @Override
    public void destroy() {
        inventory = null;
        IPM.INSTANCE.setReadServices(null);
    }

    @Override
    public void remove(PatchObject patch) throws Exception {
        load();
        Element entry = getPatchEntry(patch.getPatchID());
        if (entry == null) {
            throw new Exception("Patch " + patch.getPatchID() + " is not in the inventory of " + home);
        }
        // Only the in-memory document changes; comps.xml keeps the patch until
        // saveInstallInventory.
        entry.getParentNode().removeChild(entry);
    }

    @Override
    public void add(PatchObject patch) throws Exception {
        load();
        // The entry is deep-copied into this document because it may belong to another parsed
        // inventory, and DOM refuses to append a node that a different document owns.
        Element entry = (Element) inventory.importNode(patch.getOneOffEntryObj().getEntry(), true);
        inventory.getDocumentElement().appendChild(entry);
        Path copy = Paths.get(home, "inventory", "oneoffs", patch.getPatchID(), "inventory.xml");
        // The patch's oneoffs folder may have been deleted, so it is recreated before the entry
        // alone is written there as inventory.xml.
        Files.createDirectories(copy.getParent());
        write(entry, copy);
    }

    @Override
    public void saveInstallInventory() throws Exception {
        load();
        if (lock == null) {
            FileChannel channel = FileChannel.open(Paths.get(home, "inventory", "ContentsXML", "writer.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // tryLock returns null when another process holds the lock, and the channel is then
            // closed so it does not stay open. A lock taken by an earlier save is kept and reused.
            lock = channel.tryLock();
            if (lock == null) {
                channel.close();
                throw new Exception("The inventory of " + home + " is locked by another operation.");
            }
        }
        write(inventory, compsXml());
    }

    @Override
    public void closeHomeOpResetLock() throws IOException {
        if (lock != null) {
            // Closing the channel releases the lock, and clearing the field lets the next save
            // lock again.
            lock.channel().close();
            lock = null;
        }
    }

    @Override
    public HomeOperationsExt getHomeOperations() throws Exception {
        load();
        Element root = inventory.getDocumentElement();
        // parseBoolean yields false for a missing attribute or for anything other than true in any
        // letter case.
        return new HomeOperationsExt(new VersionInfo(root.getAttribute("ouiVersion"),
                Boolean.parseBoolean(root.getAttribute("cup")), Boolean.parseBoolean(root.getAttribute("nextGen"))));
    }

    private static void write(Node node, Path file) throws Exception {
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(file.toFile()));
    }
}
