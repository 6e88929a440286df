/*
 * Shows one entry's details as lines of text and offers a menu that acts on it. attach must run
 * first, because it stores the contact store and the entry that the menu, the timing report and
 * the info lines all read. sendMessage and sendText number each line they add, while sendNewline
 * adds an unnumbered blank line. Menu choices come back through writeSection, which this screen
 * receives because buildMenu registers it as the menu's listener.
 */
package unnamed;

/**
 * Text screen listing the status lines of one entry, with its own menu.
 */
public final class StatusController extends TextScreen implements EventSink {
    private ContactStore context;
    private Contact currentItem;

    public StatusController() {
        super(null);
    }

    public final void attach(ContactStore store, Contact item) {
        this.currentItem = item;
        this.context = store;
        this.mode = 1;
        this.active = true;
        this.refresh();
        this.setTitle(this.currentItem.getTitle());
        this.setField(this.context.getHeader(), this.currentItem.getId());
    }

    public final void cleanUp() {
        this.clear();
        super.close();
    }

    public final Contact getCurrentItem() {
        return this.currentItem;
    }

    protected final ChoiceModel buildMenu() {
        ChoiceModel menu = new ChoiceModel();
        menu.addTextEntry("W", 1);
        menu.addTextEntry("X", 2);
        // Command 4 is offered only when there is more than one line and the current text is
        // showable. Command 5 is offered only when the entry has a name index and the store is a
        // PhoneBook.
        if (1 < this.getItemCount() && StringUtils2.isShowable(this.getText())) {
            menu.addTextEntry("T0", 4);
        }
        if (-1 != this.currentItem.getNameIndex() && this.context instanceof PhoneBook) {
            menu.addTextEntry("q5", 5);
        }
        menu.listener = this;
        return menu;
    }

    public final void writeSection(LayoutConstants screen, ChoiceModel menu, int command) {
        switch (command) {
            case -10002:
                this.reset();
                this.refresh();
                return;
            case 1:
            case 2:
                // Command 2 finishes with true and command 1 with false, and then the screen
                // closes.
                this.finish(2 == command);
                this.close();
                return;
            case 4:
                new TextScreen("").showText(this.getText());
                return;
            case 5:
                ((PhoneBook) (this.context)).store(this.currentItem);
                this.close();
                return;
            default:
        }
    }

    public final void showMessage(Icon icon, String text) {
        this.sendMessage(icon, text);
    }

    public final void reportTiming(Contact entry) {
        // Timing is shown only for active entries that are neither IRC channels nor chat targets
        // and that have a positive timestamp.
        if (this.currentItem.isActive() && !(this.currentItem instanceof IrcChannel) && !(this.currentItem instanceof ChatTarget)) {
            long timestamp;
            if (0L < (timestamp = this.currentItem.timestamp)) {
                long now = StringUtils2.getTime(true);
                long converted = StringUtils2.convertTime(timestamp);
                // The authorization of the passed entry picks the fields. If it is authorized, r1
                // gets the time and t1 gets the time elapsed since the raw timestamp. Otherwise
                // only s1 gets the time.
                if (entry.isAuthorized()) {
                    this.setField("r1", StringUtils2.formatTime(converted, false));
                    this.setField("t1", StringUtils2.formatDuration(now - timestamp));
                    return;
                }

                this.setField("s1", StringUtils2.formatTime(converted, false));
            }
        }
    }

    public final void sendNewline() {
        TextLayout line = this.newLine(-1);
        line.addText(" \n", (byte) 1, (byte) 0);
        this.addLine(line);
    }

    public final void sendMessage(Icon icon, String text) {
        if (!StringUtils.isEmpty(text)) {
            TextLayout line = this.newLine(this.lineCount++);
            if (icon != null) {
                line.addDrawable(icon);
            }
            line.addText(text, (byte) 1, (byte) 0);

            this.addLine(line);
        }
    }

    public final void sendText(String text) {
        if (!StringUtils.isEmpty(text)) {
            TextLayout line = this.newLine(this.lineCount++);
            line.addText(text, (byte) 4, (byte) 0);
            this.addLine(line);
        }
    }

    public final void showTypeInfo() {
        byte type = this.currentItem.getType();
        this.sendMessage(this.context.typeIcons.getEntry(type), this.context.typeIcons.getName(type));
    }

    public final void showEntryInfo() {
        NameLookup lookup = this.context.nameLookup;
        int index = this.currentItem.getNameIndex();
        this.sendMessage(lookup.getEntry(index), lookup.getName(index));
    }
}
