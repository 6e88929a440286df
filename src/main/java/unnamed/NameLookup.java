package unnamed;

/**
 * Adapts name list to icons
 */
public final class NameLookup {
    private final IconSet source;
    public final String[] names;

    public NameLookup(IconSet icons, String[] names) {
        this.source = icons;
        this.names = names;
    }

    public final Icon getEntry(int index) {
        IconSet icons = this.source;
        index = 0 > index ? index : index & 255;
        return icons.getIcon(index);
    }

    public final String getName(int index) {
        index = 0 > index ? index : index & 255;
        return 0 <= index && index < this.names.length ? this.names[index] : Strings.get("N4");
    }
}
