/*
 * A contact list screen that shows groups, contacts and folders as rows, rebuilding its entries
 * from an ItemModel and repainting each row itself. setGroup and loadGroup fill the model from a
 * ContactStore, and reloadItems then swaps in the model's item Vector while keeping the same entry
 * selected. Changes are wrapped in beginUpdate/endUpdate, and the entry to keep is stored first
 * through setSelected. Row height, arrow size and indent are derived from font and icon sizes, and
 * paintItem uses them to draw arrows, icons, markers and one or two text lines.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ItemMenu extends BaseListView {
   
	/**
	 * Set once loadGroup has loaded the model; until then updateContact does nothing and loadGroup
	 * reloads the model.
	 */
	public boolean ready;
    
	/**
	 * Current rows, replaced as a whole by reloadItems with model.getItems().
	 */
	private Vector items;
    
	/**
	 * Entry to reselect on the next reloadItems, which clears it to null after reading it.
	 */
	private ViewHandler selected;

	/** row height, in pixels */
	private int rowHeight;
    public ItemModel actions;
    public ItemModel model;
    
	/**
	 * Per-row scratch arrays, reused for every paintItem call.
	 */
	private Icon[] iconCache = new Icon[7];
	private Icon[] markers = new Icon[1];
    /**
     * Indent for indented rows: a quarter of the font height, at least 2 pixels.
     */
    private int indent;
	private int arrowSize;
	private boolean expandable;
	private boolean showIcons;
	
    public ItemMenu()
    {
        super("");
        items = new Vector();
        ready = false;
		selected = null;
		rowHeight = 0;
		
		this.model = new ItemModel();
		// With a 14 pixel font this gives 14 / 4 = 3; with an 8 pixel font it gives 2, the floor.
		indent = Math.max(getFont().getHeight() / 4, 2);
        
		this.readSettings();
	}
 
	/** overrides super */
    protected final int getItemHeight(final int index)
    {
		return rowHeight;
	}

    /** sets the row height and the arrow size derived from it. */
	private void updateRowHeight(final int height)
    {
        // Example: with a result of 20 from computeHeight, arrowSize becomes 10 and then 9; with
        // 12 it becomes max(6, 7) = 7.
        this.rowHeight = Math.max(height, LayoutConstants.minItemHeight);
		/* this should be an odd number... */
        arrowSize = Math.max(this.rowHeight / 2, 7);
		if (0 == (arrowSize & 1))
		{
			--arrowSize;	/* this ensures that arrowSize is odd. */
		}
    }
    
    /** @exception ArrayIndexOutOfBoundsException */
	private ViewHandler itemAt(final int number)
    {
        return (ViewHandler) items.elementAt(number);
    }

    public final ViewHandler getRow(final int number) {
        return itemAt(number);
    }

    protected final int getItemCount() {
		return items.size();
    }
    
    protected final void onOpen() {
		Logger.mark("h1", "k2", "L");
        setFontStyle(Settings.isEnabled(157) ? 8 : 0);
    }
    
    /**
     * The group is read before the height is recomputed, so a changed selection may give a
     * different group.
     */
    public final void refresh() {
        this.setGroup(currentGroup());
        final ContactStore group = currentGroup();
        if (null != group) {
            this.updateRowHeight(computeHeight(group));
        }
    }

	public final void setGroup(final ContactStore group)
    {
        this.indent = Math.max(getFont().getHeight() / 4, 2);
        this.readSettings();
		this.beginUpdate();
        if (null != group)
        {
            this.loadGroup(group);
            this.updateTitle(group);
			this.updateRowHeight(computeHeight(group));
        }
		this.endUpdate();
	}
    
    /** @return null if selected index is out of range */
	private ViewHandler getSelected()
    {
        // Returns null for an empty list or an index of -1, so callers can test for no selection
        // with a null check.
        final int number = getSelectedIndex();
        if (number >= items.size() || number < 0)
        {
            return null;
        }
        return itemAt(number);
    }
    
	private void readSettings() {
		// expandable gates both the arrow drawing and the group upkeep in updateContact,
		// updateGroup and reloadItems.
		expandable = Settings.isEnabled(136);
		showIcons = Settings.isEnabled(177);
	}
    
    /**
	 * called when content is modified.
     */
	protected final void reloadItems() {
		final ViewHandler selected = this.selected;
        this.selected = null;
		if (null != selected)
        {
			// A contact inside a collapsed group would be missing from the new item list, so its
			// group is expanded first and indexOf can still find it.
			if (selected instanceof Contact && expandable) {
				/* enforce expanding parent group */
				final Contact child = (Contact) selected;
				final ContactStore parent = child.getOwner();
				if (null != parent) {
					final BaseView group = parent.getGroup(child.getGroupId());
					if (null != group) {
						group.setActive(true);
					}
				}
			}
        }
		this.items = this.model.getItems();
		if (null != selected) {
			final int idx = this.items.indexOf(selected);
			// If the entry is gone, the list index stays where it was.
			if (-1 != idx)
			{
				setSelectedIndex(idx);
			}
		}
	}
    
    /** remembers the item to reselect after the next reload */
	private final void setSelected(final ViewHandler selected) {
		// A null argument keeps any entry already stored, so a missing selection never wipes a
		// pending one.
		if (null == selected)
		{
			return;
		}
		this.selected = selected;
    }

    /** set the state of item, & commit the changes */
	private void toggle(final BaseView sender, final boolean newState) {
        this.beginUpdate();
		// The current row is read before the expand state changes, so the same entry stays
		// selected after the rows shift.
		final ViewHandler old = this.getSelected();
        sender.setActive(newState);
		this.setSelected(old);
		this.endUpdate();
    }

    protected final void onSelect()
    {
        final ViewHandler sel = getSelected();
        if (null == sel)
        {
            /* empty menu */
            return;
        }
		
		if (sel instanceof Contact)
		{
			((Contact) sel).activate();
			return;
		}
		if (sel instanceof ContactGroup)
		{
			/* group -> expand or collapse */
			ContactGroup g = (ContactGroup) sel;
			// ContactGroup is checked before the broader BaseView test.
			this.toggle(g, !g.active);
			return;
		}
		if (sel instanceof BaseView)
		{
			BaseView g = (BaseView) sel;
			this.toggle(g, !g.active);
		}
    }

    public final void updateContact(final Contact contact, final boolean select)
    {
        if (this.ready)
        {
            this.beginUpdate();
            // With select true the updated contact is the row to reselect; otherwise the current
            // row is kept.
            final ViewHandler old = select ? contact : this.getSelected();
            this.model.updateContact(contact);
            contact.refreshState();
            final ContactGroup group = contact.getGroup();
            if (null != group && expandable)
            {
                group.refreshLabel();
            }
            this.updateTitle(currentGroup());
            this.setSelected(old);
            this.endUpdate();
        }
    }

    public final void updateGroup(final ContactGroup group, final boolean state)
    {
        if (expandable)
        {
            this.beginUpdate();
            final ViewHandler old = this.getSelected();
            this.model.updateGroup(group, state);
            this.setSelected(old);
            this.endUpdate();
        }
    }
    
	protected final void onCommand(final int cmd)
    {
		actions.execute(cmd);
	}
    
    /**
     * update title icons & title text
     */
    public final void updateTitle(final ContactStore group)
    {
        this.setTitleIcons(this.actions.getIcons(group));
        // Example: a group named "Work" with 12 contacts gives "Work/12", then optional "-" parts
        // are appended.
        String ts = group.getTitle() + "/" + group.contacts.size();
		if (!Settings.isEnabled(167))
		{
			ts += "-" + StringUtils2.formatTime(StringUtils2.getTime(false), true);
		}
        final int free = (int) Runtime.getRuntime().freeMemory();
        // Free memory is shown only when at least 1024.
        if (1024 <= free) {
            ts += "-" + StringUtils.formatSize(free);
        }
        this.setTitle(ts);
    }

    /** load & expand items */
	public final void loadGroup(final ContactStore group) {
        if (null == group)
        {
            return;
        }
		/* expand */
		if (Settings.isEnabled(136))
		{
            final Vector groups = group.groups;
            for (int i = 0; i < groups.size(); ++i)
            {
                final ContactGroup g = (ContactGroup) groups.elementAt(i);
				final Vector contacts = group.contacts;
                
				/* collect the contacts that belong to this group */
				g.contacts.removeAllElements();
				final int count = contacts.size();
				for (int n = 0; n < count; ++n)
				{
					final Contact c = (Contact) contacts.elementAt(n);
					if (c.getGroupId() == g.index)
					{
						g.contacts.addElement(c);
					}
				}
				g.refreshLabel();
			}
		}
		// The model is loaded only on the first call; after that only the group members above are
		// refreshed.
		if (!this.ready) {
			final ViewHandler old = this.getSelected();
			this.model.load(group);
			this.setSelected(old);
			this.ready = true;
		}
	}

    private int computeHeight(final ContactStore g) {
		// Row height is the largest of the font height, the title icons and the icons and markers
		// of up to the first 10 contacts, plus 2. Example: font 14, tallest icon 16 gives 18; with
		// showIcons and a 12 pixel small font it becomes max(26, 18) = 26.
		int height = Math.max(
				getFont().getHeight(),
				Canvas.iconHeight(this.actions.getIcons(g)));
		final Vector content = g.contacts;
		final int maxCmdCount = 10;
		final int count = Math.min(content.size(), maxCmdCount);
		// getIcons and getMarkers reuse this array, and any slot a call leaves unset keeps the
		// icon from the previous contact.
		final Icon[] icons = new Icon[7];
		for (int i = 0; i < count; ++i) {
			final ViewHandler m = (ViewHandler) content.elementAt(i);
			m.fillOptions(icons);
			height = Math.max(height, Canvas.iconHeight(icons));
			m.fillDefaults(icons);
			height = Math.max(height, Canvas.iconHeight(icons));
		}
		/* border */
		height += 2;
		if (showIcons) {
			/* two text lines: name in default font, status in small font */
			height = Math.max(getFont().getHeight()
					+ Canvas.fonts(8)[0].getHeight(), height);
		}
		return height;
	}
    
	protected final void onKey(final int key, final int gameKey, final int type)
    {
		ViewHandler hovered = getSelected();
        final Contact u;
		if (hovered instanceof Contact)
        {
            u = (Contact) hovered;
        }
        else
        {
            u = null;
        }
        // Only type 1 events reach the three soft keys below; other events, and keys not handled
        // there, go to KeyBindings.handleCommand and then to BaseListView.
        if (1 == type)
		{
			// The target is null when the row is not a contact.
			actions.setTarget(u);
			boolean handled;
			switch (key)
			{
			case 1048576:
				handled = true;
				actions.open();
				break;
			case 1048577:
				handled = true;
				final ChatMessage o = hovered == null ? null : hovered.getMessage();
				if (null != o)
				{
                    new TextScreen(o.getName()).showText(o.getDisplayText());
				}
				break;
			case 1048578:
				handled = true;
				if (hovered instanceof Contact) {
					((Contact) hovered).activate();
				}
				break;
			default:
				handled = false;
			}
			if (handled)
			{
				return;
			}
		}
		if (1 == type && KeyBindings.handleCommand(currentGroup(), u, key, gameKey))
		{
			return;
		}
        super.onKey(key, gameKey, type);
    }
    
    public final ContactStore currentGroup() {
        // If the selected row is not a contact, group or folder, the selection moves to row 0 and
        // is checked again. It returns null when row 0, or an empty list, gives no group. Note
        // that this method can change the selection.
        while (true) {
            final ViewHandler m = getSelected();
            if (m instanceof Contact) {
                return ((Contact) m).getOwner();
            }
            if (m instanceof ContactGroup) {
                return ((ContactGroup) m).client;
            }
            if (m instanceof MenuView) {
                return ((MenuView) m).source;
            }
            if (0 >= getSelectedIndex()) {
                return null;
            }
            setSelectedIndex(0);
        }
    }
    
	protected final void paintItem(
			final Canvas g,
			final int position,
			final int startY,
			final int endX,
			final int rowHeight,
			final int from,
			final int to)
    {
        final int endY = startY + rowHeight;
        // Two pixel left margin for every row.
        final int x = 2;
        final ViewHandler item = itemAt(position);
        g.setColor(item.getColor());
        int itemX = x;
        /* leftmost region: indent, folder bar or expand arrow */

        if (item instanceof Contact && this.expandable)
        {
            itemX += indent;
        }
		else if (item instanceof MenuView)
		{
            // Folder rows are filled across their full width with palette colour 2.
            g.setColor((byte) 2);
            g.fillRect(x, startY, endX - x, endY - startY);
        }
		else if (this.expandable)
		{
            g.setColor(item.getColor());
			int left = x;
			if (item instanceof BaseView && !((BaseView) item).isEmpty())
			{
				/** arrow size */
				int size = this.arrowSize;
				// Example: size 9 gives an inset of ((9 + 1) / 2 + 1) / 2 = 3, and top centres the
				// 9 pixel arrow in the row.
				final int inset = ((size + 1) / 2 + 1) / 2;
				int top = (startY + endY - size) / 2;
				
				final Graphics gr = g.getGraphics();
				
				if (((BaseView) item).active)
				{
					/* expanded: arrow pointing down */
					for (int j = top + inset;
							0 < size;
							size -= 2)
					{
						gr.drawLine(left, j, left + size, j);
						++j;
						++left;
					}
				}
				else {
					/* collapsed: arrow pointing right */
					for (int j = inset + x;
							0 < size;
							size -= 2)
					{
						gr.drawLine(j, top, j, top + size);
						++top;
						++j;
					}
				}
			}
			// The text column starts after the arrow space even on rows with no arrow, so labels
			// stay aligned.
			itemX = x + (arrowSize + 2);
		}
        g.setColor(item.getColor());
        g.setFont(getFonts()[item.getFontIndex()]);
        // The shared arrays are cleared because getIcons and getMarkers may leave slots unset.
        for (int j = 0; j < iconCache.length; ++j)
        {
            iconCache[j] = null;
        }
        markers[0] = null;
        item.fillOptions(iconCache);
        item.fillDefaults(markers);
		if (showIcons && item instanceof Contact)
		{
			Contact u = (Contact) item;
			// Two-line layout: item icons on the left, markers on the right, the name between
			// them, and the status text below in the small font. The caller's clip is saved and
			// restored.
			int y = startY;
			int height = endY - y;
			int width = endX - itemX;
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();
			g.setClip(itemX, y, width, height);
			/* item icons on the left */
			final int user_icon_size = g.drawIcons(iconCache, itemX, y, height);
			int icon_padding_size = user_icon_size;
			if (user_icon_size > 0)
			{
			    // Example: 16 pixel icons give a 17 pixel text offset, and 10 pixel markers
			    // reserve 11, so the text gets width - 28.
			    icon_padding_size = user_icon_size + 1;
			}
			int status_icon_size = 0;
			if ((status_icon_size = Canvas.iconWidth(markers)) > 0)
			{
			    /* plus a single pixel gap */
			    status_icon_size += 1;
			}
			g.drawIcons(markers, itemX + width - status_icon_size, y, height);
			/* restrict text to the space between the icons */
			g.setClip(itemX + icon_padding_size, y, width - icon_padding_size - status_icon_size, height);
			g.drawString(u.getTitle(), itemX + icon_padding_size, y, Graphics.TOP | Graphics.LEFT);
			final Font smallFont = Canvas.fonts(8)[0];
			g.setFont(smallFont);
			g.setColor((byte) 10);
			final int smallFontHeight = smallFont.getHeight();
			g.drawString(u.getDisplayText(), itemX + icon_padding_size, y + smallFontHeight, Graphics.TOP | Graphics.LEFT);
			g.setClip(clipX, clipY, clipW, clipH);
			return;
		}
	    g.drawEntry(iconCache,
                item.getTitle(),
                this.markers,
                itemX,
                startY,
                endX - itemX,
                endY - startY);
    }
    
}
