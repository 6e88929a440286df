/*
 * Data for one MenuForm row; kind decides which fields apply, and height is cached when the row is
 * added.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class MenuItem {
   public int id;
   int maxLength;
   public int flags;
   public String value;
   public String[] choices;
   public int selectedIndex;
   public boolean checked;
   public Image icon;
   public int height;
   public MessagePanel content;
   public int level;
   public boolean disabled;
   public byte kind;
}
