package unnamed;

/**
 * Text screen listing the status lines of one entry, with its own menu.
 */
public final class StatusController extends TextScreen implements ViewHandler {
    private ContactStore context;
    private ContactWrapper currentItem;

    public StatusController() {
        super(null);
    }

    public final void attach(ContactStore store, ContactWrapper item) {
        this.currentItem = item;
        this.context = store;
        this.mode = 1;
        ((Screen) this).active = true;
        this.refresh();
        this.setTitle(this.currentItem.getTitle());
        this.addField(this.context.getHeader(), this.currentItem.getId());
    }

    public final void cleanUp() {
        this.release();
        super.dispose();
    }

    public final ContactWrapper getCurrentItem() {
        return this.currentItem;
    }

    protected final ChoiceModel buildMenu() {
        ChoiceModel menu;
        (menu = new ChoiceModel()).addEntryText("W", 1);
        menu.addEntryText("X", 2);
        if (1 < this.getItemCount() && StringUtils2.isShowable(this.getText())) {
            menu.addEntryText("T0", 4);
        }
        if (-1 != this.currentItem.getNameIndex() && this.context instanceof Frame) {
            menu.addEntryText("q5", 5);
        }
        menu.listener = this;
        return menu;
    }

    public final void insertItem(ChoiceListScreen screen, ChoiceModel menu, int command) {
        switch (command) {
            case -10002:
                this.reset();
                this.refresh();
                return;
            case 1:
            case 2:
                this.finish(2 == command);
                this.close();
                return;
            case 4:
                new TextScreen("").showText(this.getText());
                return;
            case 5:
                ((Frame) (this.context)).store(this.currentItem);
                this.close();
                return;
            default:
        }
    }

    public final void showMessage(Icon icon, String text) {
        this.sendMessage(icon, text);
    }

    public final void reportTiming(ContactWrapper entry) {
        if (this.currentItem.isActive() && !(this.currentItem instanceof RosterContact) && !(this.currentItem instanceof SpecialContact)) {
            long timestamp;
            if (0L < (timestamp = this.currentItem.timestamp)) {
                long now = StringUtils2.now(true);
                long converted = StringUtils2.convertTime(timestamp);
                if (entry.isFlagged()) {
                    this.addField("r1", StringUtils2.formatTime(converted, false));
                    this.addField("t1", StringUtils2.formatDuration(now - timestamp));
                    return;
                }

                this.addField("s1", StringUtils2.formatTime(converted, false));
            }
        }
    }

    public final void sendNewline() {
        TextLayout line;
        (line = this.newLine(-1)).addText(" \n", (byte) 1, (byte) 0);
        this.addLine(line);
    }

    public final void sendMessage(Icon icon, String text) {
        if (!StringUtils.isEmpty(text)) {
            TextLayout line = this.newLine(this.lineCount++);
            if (icon != null) {
                line.addIcon(icon);
            }
            line.addText(text, (byte) 1, (byte) 0);

            this.addLine(line);
        }
    }

    public final void sendText(String text) {
        if (!StringUtils.isEmpty(text)) {
            TextLayout line;
            (line = this.newLine(this.lineCount++)).addText(text, (byte) 4, (byte) 0);
            this.addLine(line);
        }
    }

    public final void showTypeInfo() {
        byte type = this.currentItem.getType();
        this.sendMessage(this.context.typeIcons.iconFor(type), StatusText.describe(type));
    }

    public final void showEntryInfo() {
        NameLookup lookup = this.context.nameLookup;
        int index = this.currentItem.getNameIndex();
        this.sendMessage(lookup.getEntry(index), lookup.getName(index));
    }
}
