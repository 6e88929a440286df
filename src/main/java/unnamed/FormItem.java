/*
 * Holds one form row's state: its type code, id, caption layout, height and per-type value fields.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class FormItem {
  public int itemId;
  public byte type;
  public boolean checked;
  public String[] options;
  public int selectedIndex;
  int maxLength;
  public int level;
  public String text;
  public MessagePanel layout;
  public int height;
  public Image image;
  public boolean blocked;

  public int constraints;
}
