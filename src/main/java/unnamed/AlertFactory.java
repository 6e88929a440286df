package unnamed;

/**
 * Prefill of the message editor: the clipboard, or the last message of the chat quoted.
 */
public final class AlertFactory {

    private AlertFactory() {
    }

    public static Attachment create(boolean quote) {
        String text = KeyBindings.getClipboard();
        if (quote) {
            Contact c = Application.getInstance().getCurrentContact();
            ChatMessage last = null == c ? null : c.getMessage();
            text = null == last ? "" : "> " + last.getDisplayText() + "\n";
        }
        return new TextInsertEvent(text);
    }
}
