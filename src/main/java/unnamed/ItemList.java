package unnamed;

public final class ItemList {

    public ContactStore[] items = new ContactStore[10];
    public int count;

    public ItemList() {
        count = 0;
    }

    public final void add(ContactStore wrapper) {
        if (count < items.length && wrapper != null) {
            items[count] = wrapper;
            count++;
        }
    }
}
