/*
 * Bundles a display label, an icon and an integer value for one choice.
 */
package unnamed;

final class ChoiceEntry {
  public String label;
  public Icon style;
  public int value;

  public ChoiceEntry(String label, Icon style, int value) {
    this.label = label;
    this.style = style;
    this.value = value;
  }
}
