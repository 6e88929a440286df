/*
 * Pairs an icon set with a parallel array of names, so one index yields both an icon and a label.
 */
package unnamed;

/**
 * Adapts name list to icons
 */
public final class NameLookup {
    /** Extended statuses: 0 none, then the moods shown beside a status. */
    public static final NameLookup table = new NameLookup(IconSet.load("/xstatus.png"), new String[] {"", "Angry",
            "Taking a bath", "Tired", "Birthday", "Drinking beer", "Thinking", "Eating", "Watching TV", "Meeting",
            "Coffee", "Listening to music", "Business", "Shooting", "Having fun", "On the phone", "Gaming",
            "Studying", "Shopping", "Feeling sick", "Sleeping", "Surfing", "Browsing", "Working", "Typing"});

    private final IconSet source;
    public final String[] names;

    public NameLookup(IconSet icons, String[] names) {
        this.source = icons;
        this.names = names;
    }

    public final boolean isValid(int index) {
        return index >= 0 && index < this.names.length;
    }

    public final Icon getEntry(int index) {
        // Non-negative indexes keep only their low eight bits, so 257 reads as 1. Negative indexes
        // pass through unchanged.
        index = 0 > index ? index : index & 255;
        return this.source.getIcon(index);
    }

    public final String getName(int index) {
        index = 0 > index ? index : index & 255;
        // Negative indexes and indexes at or past the array length fall back to the translated N4
        // text instead of throwing.
        return 0 <= index && index < this.names.length ? this.names[index] : Language.translate("N4");
    }
}
