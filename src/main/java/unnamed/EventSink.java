package unnamed;

/**
 * Component receiving node callbacks.
 */

public interface EventSink {

    /**
     * Assigns the component to a receiver.
     *
     * @param  contact  contact unit
     */
    public void accept(Contact contact);

    /**
     * Flushes the component.
     */
    public void flush();

    /**
     * Creates a builder for a node.
     *
     * @param  c  parent context
     *
     * @param  node  node to process
     *
     * @return  menu builder
     */
    public abstract ChoiceModel createWriter(Context c, EventSink node);

    /**
     * Gets a search key.
     *
     * @return  index name
     */
    public String getKey();

    /**
     * Inserts actions to perform.
     *
     * @param  times  status unit
     */
    public abstract void addOptions(CellMetrics[] times);

    /**
     * Deletes actions to perform.
     *
     * @param  times  status unit
     */
    public abstract void removeOptions(CellMetrics[] times);

    /**
     * Gets the count.
     *
     * @return  total
     */
    public abstract int getCount();

    /**
     * Sets the layout mode.
     *
     * @param  layout  layout handle
     *
     * @param  v  enumeration value
     */
    public abstract void setMode(LayoutConstants layout, int v);

    /**
     * Manages the object status.
     *
     * @param  moment  status unit
     *
     * @param  v  true to activate
     */
    public abstract void setEnabled(Option moment, boolean v);

    /**
     * Sets the lead window position.
     *
     * @param  v  record number
     */
    public abstract void setIndex(int v);

    /**
     * Restricts the page size.
     *
     * @param  v  row count
     */
    public abstract void setLimit(int v);

    /**
     * Handles the menu completion.
     *
     * @param  dlg  callback
     *
     * @param  flushed  flag
     */
    public abstract void applyState(MenuForm dlg, boolean flushed);

    /**
     * Writes the page details.
     *
     * @param  out  text writer
     *
     * @param  writer  menu builder
     *
     * @param  cookie  item identifier
     *
     * @see  #createWriter
     */
    public abstract void writeSection(ChoiceScreen out, ChoiceModel writer, int cookie);
}
