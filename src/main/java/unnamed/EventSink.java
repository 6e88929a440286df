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
    public default void accept(Contact contact) {
    }

    /**
     * Flushes the component.
     */
    public default void flush() {
    }

    /**
     * Creates a builder for a node.
     *
     * @param  c  parent context
     *
     * @param  node  node to process
     *
     * @return  menu builder
     */
    public default ChoiceModel createWriter(ContactStore c, EventSink node) {
        return null;
    }

    /**
     * Gets a search key.
     *
     * @return  index name
     */
    public default String getKey() {
        return null;
    }

    /**
     * Inserts actions to perform.
     *
     * @param  times  status unit
     */
    public default void addOptions(Icon[] times) {
    }

    /**
     * Deletes actions to perform.
     *
     * @param  times  status unit
     */
    public default void removeOptions(Icon[] times) {
    }

    /**
     * Gets the count.
     *
     * @return  total
     */
    public default int getCount() {
        return 0;
    }

    /**
     * Sets the layout mode.
     *
     * @param  layout  layout handle
     *
     * @param  v  enumeration value
     */
    public default void setMode(LayoutConstants layout, int v) {
    }

    /**
     * Manages the object status.
     *
     * @param  moment  status unit
     *
     * @param  v  true to activate
     */
    public default void setEnabled(Option moment, boolean v) {
    }

    /**
     * Sets the lead window position.
     *
     * @param  v  record number
     */
    public default void setIndex(int v) {
    }

    /**
     * Restricts the page size.
     *
     * @param  v  row count
     */
    public default void setLimit(int v) {
    }

    /**
     * Handles the menu completion.
     *
     * @param  dlg  callback
     *
     * @param  flushed  flag
     */
    public default void applyState(BaseListView dlg, boolean flushed) {
    }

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
    public default void writeSection(LayoutConstants out, ChoiceModel writer, int cookie) {
    }

    /**
     * Reports an edited form row.
     *
     * @param  id  row id
     */
    public default void onItemChanged(int id) {
    }
}
