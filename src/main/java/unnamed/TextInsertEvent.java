package unnamed;

/**
 * Text to insert at the cursor of an editor.
 */
public final class TextInsertEvent extends Attachment {
    private String text;

    public TextInsertEvent(String text) {
        this.text = text;
    }

    public final String getText() {
        return this.text;
    }
}
