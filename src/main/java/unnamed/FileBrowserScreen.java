/*
 * Shows a browsable list of the device file system, loading each directory on a background thread
 * and reporting choices to a ViewHandler listener. open() starts at "/", and loadDirectory hands
 * the path to run() through pendingPath, which also acts as a busy flag so only one load runs at a
 * time. run() lists entries through FileAccess, drops "../" rows, sorts them, and in dirsOnly mode
 * puts an entry for the current directory on top. Selecting a row either loads a directory, passes
 * a chosen directory to setLabel, or passes a file path to connect. Errors replace the list with a
 * message panel that is painted in the footer area.
 */
package unnamed;

import java.util.Vector;

public final class FileBrowserScreen
extends BaseListView
implements Runnable {
    /**
     * Returns null when the cursor lies outside the list, for example after an error has emptied
     * it.
     */
    private FileEntry getSelectedEntry() {
        FileEntry v = this.cursor >= 0 && this.cursor < this.entries.size() ? (FileEntry)this.entries.elementAt(this.cursor) : null;
        return v;
    }

    /**
     * Icon strip in which index 0 is drawn for folders and index 1 for files.
     */
    private final IconSet fsIcon = IconSet.load("/fs.png");
    private ViewHandler listener;
    private boolean dirsOnly;
    /**
     * True when row 0 is the inserted current-directory entry; selection, command labels and
     * painting treat that row differently.
     */
    private boolean hasParentEntry;
    private String currentPath;
    /**
     * Path of the load in progress; non-null exactly while a load thread is expected to run.
     */
    private String pendingPath = null;
    private Vector entries = new Vector();
    private MessagePanel errorPanel = null;

    public FileBrowserScreen(boolean dirsOnly) {
        super(null);
        this.setTitle(dirsOnly ? "Dirs" : "Files");
        this.dirsOnly = dirsOnly;
    }

    public final void setListener(ViewHandler listener) {
        this.listener = listener;
    }

    /**
     * Does nothing if the platform offers no file access.
     */
    public final void open() {
        if (FileAccess.isAvailable()) {
            this.startLoading();
            this.loadDirectory("/");
        }
    }

    private void loadDirectory(String path) {
        // A request made while another load is pending is dropped, not queued.
        if (this.pendingPath == null) {
            this.pendingPath = path;
            new Thread((Runnable)this).start();
        }
    }

    public final void run() {
        // Cleared first so that a failed load does not leave row 0 marked as special.
        this.hasParentEntry = false;
        try {
            String path = this.pendingPath;
            Vector entries = FileAccess.getInstance().listEntries(path, this.dirsOnly);
            Vector filtered = new Vector();
            int i = 0;
            while (i < entries.size()) {
                FileEntry e = (FileEntry)entries.elementAt(i);
                // Rows named "../" are removed; moving up is done with the back keys in onKey
                // instead.
                if (!"../".equals(e.name)) {
                    filtered.addElement(e);
                }
                ++i;
            }
            StringUtils2.sort(filtered);
            if (this.dirsOnly) {
                // first entry stands for the current directory itself
                int slash = path.lastIndexOf('/', path.length() - 2);
                FileEntry parent = slash <= 0 ? null : new FileEntry(path.substring(0, slash + 1), path.substring(slash + 1));
                if (parent != null) {
                    filtered.insertElementAt(parent, 0);
                    this.hasParentEntry = true;
                }
            }
            this.loaded = true;
            this.setSelectedIndex(0);
            this.entries = filtered;
            this.currentPath = path;
            // Runs after entries and currentPath are replaced, so the labels match the new list.
            this.updateCommands();
            this.finishLoading();
        }
        catch (BrowserException e) {
            this.showError(e);
        }
        catch (Exception e) {
            // Any other failure is reported as a generic BrowserException.
            this.showError(new BrowserException(191, 2, (byte)0));
        }
        // Cleared on success and on handled errors alike, so the next loadDirectory call can start
        // a thread.
        this.pendingPath = null;
    }

    private void showError(BrowserException e) {
        // Text wraps at 80% of the screen width, and paintFooter starts it at 10%, which centres
        // it horizontally.
        TextLayout layout = new TextLayout(-1, this.fonts, 8 * LayoutConstants.width() / 10);
        layout.addText(e.getMessage(), (byte)1, (byte)0);
        this.errorPanel = layout.getModel();
        this.currentPath = "/";
        // An empty list makes getSelectedEntry return null, so selection does nothing while the
        // error shows.
        this.entries = new Vector();
        this.updateCommands();
        this.refresh();
    }

    protected final void onSelect() {
        FileEntry entry = this.getSelectedEntry();
        if (entry == null) {
            return;
        }
        String path;
        if (entry.isParentEntry()) {
            // One level up from the entry's directory, e.g. "/e/music/" gives "/e/"; with no
            // earlier slash the result is "/".
            int slash = entry.path.lastIndexOf('/', entry.path.length() - 2);
            path = slash != -1 ? entry.path.substring(0, slash + 1) : "/";
        } else {
            // For the inserted entry ("/e/", "music/") this yields "/e/music/", the directory
            // being shown.
            path = entry.path + entry.name;
        }
        // In dirsOnly mode, row 0 picks the current directory itself instead of entering it.
        if (this.hasParentEntry && this.cursor == 0) {
            this.listener.setLabel(path);
            return;
        }
        if (entry.isDirectory()) {
            this.loadDirectory(path);
            return;
        }
        // A plain file goes to the listener, and failures show as the error panel.
        try {
            this.listener.connect(path);
        }
        catch (BrowserException e) {
            this.showError(e);
        }
    }

    protected final void onKey(int key, int gameKey, int type) {
        // Only type 1 events with these two key groups are handled here; all others go to the base
        // class.
        if (type == 1) {
            switch (key) {
                case 1048576: {
                    this.onSelect();
                    return;
                }
                case 1048577: 
                case 1048579: {
                    // Moves one level up, e.g. "/e/music/" to "/e/" and "/e/" to "/", where the
                    // roots are listed; at "/" or with an error shown the screen is left.
                    if (this.errorPanel == null && !"/".equals(this.currentPath)) {
                        int n = this.currentPath.lastIndexOf('/', this.currentPath.length() - 2);
                        this.loadDirectory(this.currentPath.substring(0, n + 1));
                        return;
                    }
                    Application.goBack();
                    return;
                }
                default: {
                    break;
                }
            }
        }
        super.onKey(key, gameKey, type);
    }

    protected final void updateCommands() {
        String leftLabel = "52";
        FileEntry selected = this.getSelectedEntry();
        if (selected != null) {
            // The alternative label applies to row 0 in dirsOnly mode, or to a file row otherwise.
            if (this.hasParentEntry ? this.cursor == 0 : !selected.isDirectory()) {
                leftLabel = "P2";
            }
        }
        // While an error is shown, the label is blanked.
        if (this.errorPanel != null) {
            leftLabel = "";
        }
        this.setup(leftLabel, leftLabel, "v", false);
    }

    protected final int getItemCount() {
        return this.entries.size();
    }

    protected final int getItemHeight(int index) {
        // Every row shares one height, the larger of the icon height and the font height plus one.
        return Math.max(0, Math.max(this.fsIcon.getHeight(), this.fonts[0].getHeight() + 1));
    }

    protected final void paintFooter(Canvas g, int bottom) {
        if (this.errorPanel != null) {
            int availH = this.getAvailableHeight() - bottom;
            // Centres the panel vertically in the space below bottom, using its height from
            // layout[0].
            this.errorPanel.paint(this.fonts, g, LayoutConstants.width() / 10, bottom + (availH - this.errorPanel.layout[0]) / 2, 0, this.errorPanel.layout[0]);
        }
    }

    protected final void paintItem(Canvas g, int index, int top, int width, int height, int from, int to) {
        // The current-directory row is framed, drawn in other colours and underlined to set it
        // apart from its children.
        if (this.hasParentEntry && index == 0) {
            g.setColor((byte)2);
            g.drawRect(2, top, width, height);
            g.setColor((byte)3);
        } else {
            g.setColor((byte)1);
        }
        g.setFont(this.fonts[0]);
        FileEntry entry = (FileEntry)this.entries.elementAt(index);
        boolean isFolder = entry.isDirectory() || entry.isParentEntry();
        g.drawEntry(new Icon[]{this.fsIcon.getIcon(isFolder ? 0 : 1)}, entry.name, null, 2, top, width, height);
        if (this.hasParentEntry && index == 0) {
            g.drawLine(2, top + height, width + 2, top + height);
        }
    }
}
