package unnamed;

final class ChoiceEntry {
  public String label;
  public d style;
  public int value;

  public ChoiceEntry(String label, d style, int value) {
    this.label = label;
    this.style = style;
    this.value = value;
  }
}
