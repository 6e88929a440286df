package unnamed;

/**
 * One popup row. A null label makes it a separator.
 */
final class ListEntry {
   public String label;
   public CellMetrics extra;
   public int id;

   public ListEntry(String label, CellMetrics extra, int id) {
      this.label = label;
      this.extra = extra;
      this.id = id;
   }
}
