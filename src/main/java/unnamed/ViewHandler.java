package unnamed;

public interface ViewHandler {

    void setFocus(ContactWrapper model);

     void dismiss();

     ChoiceModel buildMenu(ContactStore wrapper);

     String getTitle();

     void fillOptions(Icon[] slots);

     void fillDefaults(Icon[] slots);

     int getCount();

     void connect(String url) throws BrowserException;

     void setLabel(String tag);

     void setData(byte[] data);

     void attach(Attachment att);

     void reset();

     void show(TextInput owner, boolean forced);

     void setDelay(int ms);

     void setIndex(int index);

     void addEntry(FormScreen itemRef, boolean isSubitem);

     void insertItem(ChoiceListScreen popup, ChoiceModel item, int row);
}
