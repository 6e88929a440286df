/*
 * Builds a choice menu with a Paste entry of id -1 followed by one entry per smiley, whose id is
 * its index, and shows it; the chosen text goes to the target as a TextInsertEvent.
 */
package unnamed;

/**
 * Menu of an editor: paste the clipboard, or insert a smiley.
 */
public final class Menus implements EventSink {
    private ViewHandler target;
    private ChoiceModel menu = new ChoiceModel();

    private Menus(ViewHandler target) {
        this.target = target;
        this.menu.addEntry("Paste", -1);
        Smileys smileys = Smileys.instance;
        for (int i = 0; i < smileys.size(); ++i) {
            this.menu.add(smileys.getText(i), smileys.get(i), i);
        }
        this.menu.listener = this;
    }

    public static void show(ViewHandler target) {
        new ChoiceScreen(new Menus(target).menu).show();
    }

    public final void writeSection(LayoutConstants screen, ChoiceModel m, int id) {
        // Example: id -1 inserts the clipboard, id 2 the text of smiley 2.
        String text = -1 == id ? KeyBindings.getClipboard() : Smileys.instance.getText(id);
        this.target.attach(new TextInsertEvent(text));
        Application.getScreen().invalidate();
    }
}
