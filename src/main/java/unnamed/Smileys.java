package unnamed;

/**
 * Smileys: their texts and the icons of the strip /smiles.png, in the same order.
 */
public final class Smileys {
    public static final Smileys instance = new Smileys();

    private static final String[] TEXTS = {":)", ":(", ";)", ":D", ":P", ":O", ":*", "8)"};

    private IconSet icons = IconSet.load("/smiles.png");

    public final boolean isEnabled() {
        return this.icons.getHeight() > 0;
    }

    public final int size() {
        return TEXTS.length;
    }

    public final String getText(int index) {
        return TEXTS[index];
    }

    public final Icon get(int index) {
        return this.icons.getIcon(index);
    }

    /** Index of the smiley whose text starts at the position, or -1. */
    public final int matchAt(String text, int position) {
        for (int i = 0; i < TEXTS.length; ++i) {
            if (text.startsWith(TEXTS[i], position) && null != get(i)) {
                return i;
            }
        }
        return -1;
    }
}
