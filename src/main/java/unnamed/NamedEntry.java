package unnamed;

/**
 * A name on a server list, with the id of its item there.
 */
public final class NamedEntry {
    public String name;
    public int itemId;

    public NamedEntry(String name, int itemId) {
        this.name = name;
        this.itemId = itemId;
    }
}
