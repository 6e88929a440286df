/*
 * Keeps an ordered list of labelled entries, each with an integer id, plus a cursor index that
 * ChoiceScreen reads as its starting row. Calling select with a separator id reloads the screen.
 * Calling it with a known id closes the screen and passes the id to the listener's writeSection.
 * Lookups scan linearly by id, so the first entry with a given id wins.
 */
package unnamed;

import java.util.Vector;

public final class ChoiceModel {
   /**
    * Holds ListEntry objects only, since getEntry casts every element it reads.
    */
   public Vector entries = new Vector();
   public EventSink listener;
   /**
    * An index into entries, not an id.
    */
   int cursor;

   public final void clear() {
      this.entries.removeAllElements();
      // Reset with the list so the cursor never points past an emptied model.
      this.cursor = 0;
   }

   public final void add(String label, Icon extra, int id) {
      this.entries.addElement(new ListEntry(label, extra, id));
   }

   public final void addEntry(String label, int id) {
      // The addEntry and addTextEntry variants translate the label through Language, while add
      // stores it unchanged.
      this.add(Language.translate(label), null, id);
   }

   public final void addEntry(String label, Icon extra, int id) {
      this.add(Language.translate(label), extra, id);
   }

   public final void addTextEntry(String label, int id) {
      this.add(Language.translate(label), null, id);
   }

   // Adds a separator row (no label) after existing entries.
   public final void addTerminator() {
      // On an empty model no separator is added, so a list never starts with one.
      if (0 < this.entries.size()) {
         this.add(null, null, -10001);
      }

   }

   public final void select(LayoutConstants s, int id) {
      try {
         // -10001 is the separator id that addTerminator uses, so picking a separator reloads
         // instead of choosing.
         if (-10001 == id) {
            s.reload();
            return;
         }

         // Ids not present in the model are ignored, and the screen stays open.
         if (0 <= this.indexOfId(id)) {
            s.close();
            this.listener.writeSection(s, this, id);
         }

         return;
      } catch (Exception e) {
         if (s != null) {
            s.close();
         } else {
            Application.goBack();
         }

      }
   }

   public final String getLabel(int id) {
      int index = this.indexOfId(id);
      if (-1 == index) {
         return null;
      } else {
         ListEntry entry = this.getEntry(index);
         return entry.label;
      }
   }

   public final void setCursor(int id) {
      // An unknown id gives -1 here, which is raised to 0 so the first entry is shown as selected.
      this.cursor = this.indexOfId(id);
      this.cursor = Math.max(0, this.cursor);
   }

   final ListEntry getEntry(int index) {
      return (ListEntry)this.entries.elementAt(index);
   }

   final int getIdAt(int index) {
      if (index >= 0 && index < this.entries.size()) {
         ListEntry entry = this.getEntry(index);
         return entry.id;
      } else {
         // -10000 marks an out-of-range index and stays distinct from the separator id -10001.
         return -10000;
      }
   }

   final int indexOfId(int id) {
      int size = this.entries.size();

      for(int index = 0; index < size; ++index) {
         ListEntry entry = this.getEntry(index);
         if (entry.id == id) {
            return index;
         }
      }

      return -1;
   }
}
