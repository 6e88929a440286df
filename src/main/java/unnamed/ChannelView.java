package unnamed;

/**
 * Joining a room: its settings form asks for the nick and password, and OK joins it.
 */
public final class ChannelView {
    private IrcConnection owner;
    private String room;

    public ChannelView(IrcConnection owner) {
        this.owner = owner;
    }

    public final void select(String room) {
        this.room = room;
    }

    public final void show() {
        Contact c = this.owner.findContact(this.room);
        if (c instanceof IrcChannel) {
            ((IrcChannel) c).onCommand(8);
        }
    }
}
