package unnamed;

public interface ViewHandler {

    default void setFocus(Contact model) {
    }

     default void dismiss() {
    }

     default ChoiceModel buildMenu(ContactStore store) {
        return null;
    }

     default String getTitle() {
        return null;
    }

     default void fillOptions(Icon[] slots) {
    }

     default void fillDefaults(Icon[] slots) {
    }

     default int getCount() {
        return 0;
    }

     default void connect(String url) throws BrowserException {
    }

     default void setLabel(String tag) {
    }

     default void setData(byte[] data) {
    }

     default void attach(Attachment att) {
    }

     default void reset() {
    }

     default void show(Option owner, boolean forced) {
    }

     default void setDelay(int ms) {
    }

     default void setIndex(int index) {
    }

     default void addEntry(FormScreen itemRef, boolean isSubitem) {
    }

     default void insertItem(ChoiceListScreen popup, ChoiceModel item, int row) {
    }

     /** Palette colour of the row in the contact list. */
     default byte getColor() {
        return 1;
    }

     /** Font of the row in the contact list: 0 plain, 1 bold. */
     default int getFontIndex() {
        return 0;
    }

     /** Message shown by the right soft key on the row. */
     default ChatMessage getMessage() {
        return null;
    }
}
