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
     * @param  store  account of the node
     *
     * @param  node  node to process
     *
     * @return  menu builder
     */
    public default ChoiceModel createWriter(ContactStore store, EventSink node) {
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
     * @param  icons  icon slots
     */
    public default void addOptions(Icon[] icons) {
    }

    /**
     * Deletes actions to perform.
     *
     * @param  icons  icon slots
     */
    public default void removeOptions(Icon[] icons) {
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
     * @param  screen  screen
     *
     * @param  mode  enumeration value
     */
    public default void setMode(LayoutConstants screen, int mode) {
    }

    /**
     * Manages the object status.
     *
     * @param  input  text input
     *
     * @param  ok  true to activate
     */
    public default void setEnabled(Option input, boolean ok) {
    }

    /**
     * Sets the lead window position.
     *
     * @param  index  record number
     */
    public default void setIndex(int index) {
    }

    /**
     * Restricts the page size.
     *
     * @param  count  row count
     */
    public default void setLimit(int count) {
    }

    /**
     * Handles the menu completion.
     *
     * @param  form  form
     *
     * @param  ok  true for OK, false for cancel
     */
    public default void applyState(BaseListView form, boolean ok) {
    }

    /**
     * Writes the page details.
     *
     * @param  screen  popup screen
     *
     * @param  menu  menu builder
     *
     * @param  id  item identifier
     *
     * @see  #createWriter
     */
    public default void writeSection(LayoutConstants screen, ChoiceModel menu, int id) {
    }

    /**
     * Reports an edited form row.
     *
     * @param  id  row id
     */
    public default void onItemChanged(int id) {
    }
}
