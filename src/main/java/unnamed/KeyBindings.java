package unnamed;

/**
 * The clipboard, and the keys bound to contact actions: setting 1000 + key holds the action code
 * of a key, 0 for none.
 */
public final class KeyBindings {
    private static String clipboard = "";

    private KeyBindings() {
    }

    public static void copyText(String text) {
        clipboard = StringUtils.normalize(text);
    }

    public static String getClipboard() {
        return clipboard;
    }

    public static int getCommand(int key) {
        return key > 0 && key < 256 ? Settings.getInt(1000 + key) : 0;
    }

    /** Runs the action bound to the key on the contact; false when none is bound. */
    public static boolean handleCommand(ContactStore store, Contact contact, int key, int gameKey) {
        int code = getCommand(key);
        if (0 == code || null == contact || null == store) {
            return false;
        }
        new ContactActionHandler(store, contact).handleAction(code);
        return true;
    }
}
