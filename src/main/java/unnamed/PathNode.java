package unnamed;

import java.util.Vector;

/**
 * Pool made up of a collection of users and/or groups.
 */

public final class PathNode extends ItemModel {

    /**
     * Last confirmed collection name.
     */
    private String originalPath;

    /**
     * Collection name.
     */
    private String resolvedPath;

    /**
     * Nested pool indicator.
     */
    private boolean nested;

    /**
     * Collection indicator.
     */
    private boolean folder;

    /**
     * Top-level indicator.
     */
    private boolean root;

    /**
     * Dirty flag.
     */
    private boolean dirty;

    /**
     * Display name.
     */
    private String displayName;

    public final void setDirty(boolean flag) {
	dirty = flag;
    }

    public final boolean getDirty() {
	return dirty;
    }

    /**
     * Sets the display name.
     *
     * @param  v  name buffer
     */
    public final void setDisplayName(String v) {
	displayName = v;
    }

    public final String getDisplayName() {
	return displayName;
    }

    /**
     * Creates a pool.
     *
     * @param  u  object JID
     *
     * @param  c  context JID
     */
    public PathNode(String u, String c) {
	super(u, c);

	// Server nodes return here, so nested and folder stay false for them.
	root = JidUtil.isServer(u);
	if (root) return;

	nested = -1 != u.indexOf('/');
	if (nested) {
	    String s = JidUtil.stripResource(u, "");
	    setHost(s + "@" + JidUtil.getDomain(u));
	    return;
	}

	folder = JidUtil.isLocal(u);
	if (folder) {
	    // Gives every folder a non-empty name from the start, so resolvedPath is set before any
	    // comparison against it.
	    rename("_");

	    if (u.equals(c)) {
		setHost(JidUtil.getDomain(u));
	    }
	}
    }

    public final void ignoreUpdate(String from, String msg) {
    }

    /**
     * Checks whether linked.
     *
     * @return  true for nested or top-level nodes
     */
    public final boolean isLinked() {
	if (nested || root) return true;

	return false;
    }

    public final boolean isFolder() {
	return folder;
    }

    /**
     * Checks whether enabled.
     *
     * @return  true if permitted
     */
    public final boolean isAccessible() {
	// Only folders are gated by the inherited check; every other node is always accessible.
	if (folder && !super.isAccessible()) return false;

	return true;
    }

    /**
     * Sets the collection name.
     *
     * @param  v  pool name
     */
    public final void rename(String v) {
	// A null or empty name keeps the previous one. While connected, originalPath stays at the last
	// confirmed name so an error can roll back to it.
	if (!StringUtil.isEmpty(v)) {
	    resolvedPath = v;

	    if (!isConnected()) {
		originalPath = resolvedPath;
	    }
	}
    }

    /**
     * Gets the collection name.
     *
     * @return  pool name
     */
    public final String getResolvedPath() {
	// Only folders and nested nodes carry a collection name; every other node reports null.
	if (!folder && !nested) return null;

	return resolvedPath;
    }

    /**
     * Queries server for details.
     */
    final void queryDetails() {
	request((byte) 2, "");
    }

    /**
     * Fixes nested node.
     *
     * @param  repo  data handle
     *
     * @param  prev  old name
     *
     * @param  next  new name
     */
    final void renameChild(Repository repo, String prev, String next) {
	// Walks down a chain of nodes. Each folder whose confirmed name equals prev takes the new
	// name, then the child at path + "/" + prev is looked up. The walk stops at the first
	// non-folder, after re-pointing a nested node's path and host to next, or when no child is
	// found.
	for (PathNode node = this; ; ) {
	    if (!node.folder) {
		if (node.nested) {
		    String addr = JidUtil.getParent(node.path);
		    node.path = addr + "/" + next;

		    node.setHost(next + "@" + JidUtil.getDomain(node.path));
		    node.refresh();
		}
		break;
	    }

	    if (node.originalPath.equals(prev)) {
		node.rename(next);
		// Set explicitly because rename only copies into originalPath while disconnected, and
		// later lookups must match next.
		node.originalPath = next;
	    }

	    String url = JidUtil.normalize(node.path + "/" + prev);
	    node = (PathNode) repo.findNode(url);

	    if (null == node) break;
	}
    }

    /**
     * Updates the command form.
     *
     * @param  repo   data source
     *
     * @param  query  JID
     */
    final void appendMessage(Repository repo, String query) {
	if (isPending()) {
	    repo.getWatcher(this).update(needsUpdate());
	}

	FileState entry = findState(query);

	if (null != entry) {
	    String s = query + ": ";
	    Formatter formatter = repo.formatter;
	    s += Formatter.format(entry.status);

	    setLabel(s);
	}

	if (resolvedPath.equals(query)) {
	    request((byte) 1, commandText);

	    repo.invalidate(path);
	}
    }

    /**
     * Displays an error.
     *
     * @param  repo  data source
     *
     * @param  spool  JID
     *
     * @param  code  error code
     *
     * @param  desc  advisory text
     */
    final void handleError(Repository repo, String spool, int code, String desc) {
	// Read before any handling, so the retry decision uses the state this error arrived in.
	boolean redo = (1 == state);

	// On a conflict with a pending rename, the name reverts to the last confirmed one and no
	// completion is run.
	if (409 == code) {
	    if (!StringUtil.isEmpty(desc)) {
		repo.post(new Message(repo, 2, path, desc));
	    }

	    if (!resolvedPath.equals(originalPath)) {
		resolvedPath = originalPath;

		return;
	    }

	} else {
	    repo.post(new Message(repo, 2, path, desc));
	}

	// Only a matching spool seen in state 1 is tracked again; every other case finishes as a
	// completion with code 0.
	if (!resolvedPath.equals(spool)) {
	    handleResponse(repo, spool, 0, null);

	} else if (redo) {
	    repo.track(this);

	} else {
	    handleResponse(repo, spool, 0, null);
	}
    }

    /**
     * Handles completion.
     *
     * @param  repo  data source
     *
     * @param  spool  JID
     *
     * @param  code  result
     *
     * @param  msg  advisory text
     */
    final void handleResponse(Repository repo, String spool, int code, String msg) {
        if (getResolvedPath().equals(spool)) {
	    if (isConnected()) {
		repo.updatePath(path);
	    }

	    String type = null;

	    if (301 == code) {
		type = "j4";

	    } else if (307 == code) {
		type = "k4";

	    } else if (404 == code) {
		type = "p0";
	    }

	    if (null != type) {
		String s = Messages.get(type);

		if (!StringUtil.isEmpty(msg)) {
		    s = s + " (" + msg + ")";
		}

		String text = s + '.';

		repo.post(new Message(repo, 2, path, text));
	    }

	    for (int i = 0; i < states.size(); i++) {
		FileState entry = (FileState) states.elementAt(i);

		entry.status = 0;
	    }

	    // The trailing '/' keeps a sibling such as "ab" from matching a node at "a".
	    String prefix = path + '/';

	    Vector items = ((Context) repo).items;

	    for (int i = items.size() - 1; -1 < i; i--) {
		Contact contact = (Contact) items.elementAt(i);

		if (contact.path.startsWith(prefix)) {
		    contact.refresh();
		}
	    }

	    refresh();

	    // The node is removed only after it and its children have refreshed.
	    repo.removeNode(this);

    	} else {
            String type = null;

	    if (301 == code) {
		type = "b4";

	    } else if (307 == code) {
		type = "c4";
	    }

            if (null != type) {
		String s = Messages.get(type);
		s = spool + " " + s;

		Reporter.report(repo, path, s, msg);
	    }
	}

	if (isPending()) {
	    repo.getWatcher(this).update(needsUpdate());
	}

	// The label is always reset to status 0, whichever branch ran.
	String s = spool + ": ";
	Formatter formatter = repo.formatter;
	s += Formatter.format((byte) 0);

	setLabel(s);
    }

    /**
     * Queries cell status.
     *
     * @param  f  field name
     *
     * @return  advisory data
     */
    final String lookupValue(String f) {
	for (int i = states.size() - 1;
	     -1 < i;
	     i--) {
	    states.elementAt(i);
	}

	FileState entry = findState(f);

	if (null == entry) return null;

	return entry.value;
    }

    /**
     * Returns the type name of a node.
     *
     * @return  type name for collections and top-level nodes, else null
     */
    public final String getTypeCode() {
	if (folder) return Messages.get("Z0");

	if (root) return Messages.get("01");

	return null;
    }

    /**
     * Executes a command.
     *
     * @param  js  command name
     */
    public final void sendCommand(String js) {
	if (folder && isConnected()) {
	    request((byte) 1, js);
	}
    }

    /**
     * Searches cell status.
     *
     * @param  f  field name
     *
     * @return  cell status
     */
    final FileState findEntry(String f) {
	// A null or empty name returns null without scanning; otherwise the first entry with an equal
	// name wins.
	if (StringUtil.isEmpty(f)) return null;

        for (int i = 0; i < states.size(); i++) {
            FileState entry = (FileState) states.elementAt(i);

            if (f.equals(entry.name)) return entry;
        }

        return null;
    }

    /**
     * Builds the menu for the pool node.
     *
     * @param  repo  context handle
     *
     * @param  form  output writer
     */
    protected final void writeTags(Context repo, ChoiceModel form) {
	if (!repo.isActive()) return;

	if (root) {
	    if (isConnected()) {
		form.addEntry2("j0", 1);

		String i = "adhoc";
		form.addEntry2(i, 12);

		form.setCursor(1);

	    } else {
		form.addEntry2("Q", 0);

		String i = "A2";
		form.addEntry2(i, 2);

		i = "X3";
		form.addEntry2(i, 3);

		form.setCursor(0);
	    }
	}

	if (folder) {
	    if (isConnected()) {
		String i = "q1";
		form.addEntry2(i, 1040);

		form.setCursor(1040);

	    } else {
		form.addEntry2("Q", 5);

		form.setCursor(5);
	    }

	    String i = "x1";
	    form.addEntry2(i, 1037);

	    i = "92";
	    form.addEntry2(i, 6);

	    if (isConnected()) {
		FileState entry = findEntry(getResolvedPath());

		if (null != entry) {
		    // The entry is offered only while both low flag bits are clear.
		    if (0 == (entry.flags & 3)) {
                        i = "h2";
			form.addEntry2(i, 7);
		    }
		}
	    }
	}

	// && binds tighter than ||, so a nested node always gets the base entries, while a folder
	// needs a connection and pending flags.
	if (isConnected() && folder && needsUpdate()
	    || nested) {

	    writeBaseTags(form);
	}

	if (nested || root) {
            String i = "71";
	    form.addEntry2(i, 1012);
	}

	if (!nested) {
            String i = "F1";
	    form.addEntry2(i, 1038);
	}

	if (isConnected()) {
	    if (!root) {
		String i = "34";
		form.addEntry2(i, 1016);
	    }
	}

	if (nested) {
	    writeExtraTags(repo, form);
	}
    }

    /**
     * Adds the further menu entries for the pool node.
     *
     * @param  repo  context handle
     *
     * @param  form  output writer
     */
    protected final void writeExtraTags(Context repo, ChoiceModel form) {
	if (repo.isActive()) {
	    if (isConnected()) {
		if (nested) {
		    String i = "adhoc";
		    form.addEntry2(i, 12);
		}
	    }

	    if (folder) {
		if (hasFolderChildren()) {
		    form.addEntry2("c", 9);
		}
	    }

	    if (root) {
		if (1 < repo.contacts.size()
		    && !hasFolderChildren()) {

                    form.addEntry2("T1", 1015);
		}

		if (!isSelectable()) {
		    form.addEntry2("K2", 1004);
		}

		if (!repo.contacts.isEmpty()) {
		    form.addEntry2("c", 4);
		}

		form.addEntry2("E2", 11);
	    }
	}

	if (repo.isRelevant(this)) {
	    if (!nested) {
		form.addEntry2("G2", 1009);
	    }

	    form.addTerminator();
	    form.addEntry2("D2", 1007);
	}
    }

    /**
     * Queries the cell label.
     *
     * @param  id  field name
     *
     * @return  column label
     */
    public final String mapName(String id) {
	FileState entry = findState(id);

	if (null == entry) return id;

	return entry.name;
    }

    /**
     * A connected folder needs an update only when its own state entry has nonzero flags. Other
     * connected nodes always need one, and disconnected ones need one unless nested.
     */
    final boolean needsUpdate() {
	if (isConnected()) {
	    if (folder) {
		FileState entry = findState(getResolvedPath());

		if (null == entry) return false;

		if (0 != entry.flags) return true;

		return false;
	    }

	    return true;
	}

	if (!nested) return true;

	return false;
    }

    /**
     * Refreshes the details if necessary.
     *
     * @param  repo  data handle
     */
    public final void sync(Context repo) {
        // A disconnected, non-nested node with no pending work only starts a check when it is a
        // folder in an active context. Every other case defers to the inherited sync.
        if (!isConnected() && !nested && !isPending()) {
	    if (folder) {
                if (repo.isActive()) {
                    Checker watcher = new Checker(repo, this);
                    watcher.check(5);
                }
        	}

        } else {
            super.sync(repo);
        }
    }

    public final boolean isReadOnly() {
        return false;
    }

    /**
     * Copies from a pool.
     *
     * @param  src  source unit
     */
    public final void copyFrom(PathNode src) {
	String addr = JidUtil.stripResource(path, "");

	// A null source is treated the same as a source without a matching entry.
	FileState entry = (null == src) ? null : src.findState(addr);

	// Without a match, the node is refreshed and its state is set to -1.
	if (null == entry) {
	    refresh();

	    setState((short) -1, null);

	} else {
	    // The copied entry always occupies slot 0, either added or overwriting the existing first
	    // entry.
	    if (states.isEmpty()) {
		states.addElement(entry);

	    } else {
		states.setElementAt(entry, 0);
	    }

	    request(entry.status, entry.extra);
	    setState(entry.code, null);
	}
    }
}
