/*
 * One ChoiceModel row: a label, an optional icon and an id; a null label is drawn as a separator
 * line.
 */
package unnamed;

final class ListEntry {
   public String label;
   public Icon extra;
   public int id;

   public ListEntry(String label, Icon extra, int id) {
      this.label = label;
      this.extra = extra;
      this.id = id;
   }
}
