package oracle.opatch;

import org.w3c.dom.Element;

/**
 * A patch's entry in the home's inventory.
 */
public class OneOffEntry {
    private final Element entry;

    public OneOffEntry(Element entry) {
        this.entry = entry;
    }

    public String getPatchID() {
        return entry.getAttribute("id");
    }

    public Element getEntry() {
        return entry;
    }
}
