/*
 * Fixed array of up to ten stores; add appends at count and silently drops nulls and anything past
 * the tenth.
 */
package unnamed;

public final class ItemList {

    public ContactStore[] items = new ContactStore[10];
    public int count;

    public ItemList() {
        count = 0;
    }

    public final void add(ContactStore store) {
        if (count < items.length && store != null) {
            items[count] = store;
            count++;
        }
    }
}
