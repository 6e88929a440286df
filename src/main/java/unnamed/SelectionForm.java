/*
 * Lists the blocks of a TextDocument, each painted and sized by its own MessagePanel layout.
 * Commands and dismissal are handed to a SelectionController. The controller's menu and
 * selectedCommand set the soft-key labels each time rebuild runs, which includes every layout.
 * When a listener is set, two game keys become steps of plus or minus one, and clearable turns one
 * more key into a command.
 */
package unnamed;

public final class SelectionForm extends BaseListView {
   public SelectionController controller;
   public EventSink listener;
   public TextDocument model;
   public boolean clearable = false;

   public final int getItemCount() {
      // Without a model the list has no rows.
      return this.model == null ? 0 : this.model.blocks.size();
   }

   public SelectionForm(String caption) {
      super(caption);
      this.setup("K1", null, "v", false);
   }

   public final void setModel(TextDocument model) {
      this.model = model;
      this.rebuild();
      this.invalidate();
   }

   public final void setController(SelectionController controller) {
      this.controller = controller;
      // The link goes both ways, so the controller can reach this view.
      controller.view = this;
   }

   public final int getItemHeight(int i) {
      // Indices past the end count as one pixel high.
      return i >= this.getItemCount() ? 1 : this.model.blockAt(i).layout[0];
   }

   protected final boolean isCurrentSelectable() {
      return this.model.isSelectable(this.cursor);
   }

   protected final void paintItem(Canvas g, int i, int top, int itemWidth, int itemHeight, int cursorX, int cursorY) {
      MessagePanel doc = this.model.blockAt(i);
      doc.paint(this.model.fonts, g, 1, top, cursorX, cursorY);
   }

   protected final void onCommand(int commandId) {
      this.controller.handleCommand(commandId);
   }

   public final void rebuild() {
      ChoiceModel model = this.controller == null ? null : this.controller.getMenu();
      String title = null;
      String commandLabel = null;
      if (model != null) {
         title = "K1";
         // Null when the controller's selected command id is not in its menu.
         commandLabel = model.getLabel(this.controller.selectedCommand);
      }

      // Without a controller menu, both labels are null.
      this.setup(title, commandLabel, "v", false);
   }

   protected final void layout() {
      this.rebuild();
   }

   public final void removeSelected() {
      this.rebuild();
      this.setSelectedIndex(this.cursor);
      this.invalidate();
   }

   protected final void onDismiss() {
      if (this.controller != null) {
         this.controller.handleDismiss();
      }

   }

   protected final void onKey(int id, int keyCode, int eventType) {
      if (this.listener != null && 1 == eventType) {
         switch (keyCode) {
            case 1048585:
               this.listener.setIndex(1);
               return;
            case 1048586:
               this.listener.setIndex(-1);
               return;
         }
      }

      // With clearable set, key 1048589 no longer reaches the base list.
      if (!this.clearable || 1048589 != keyCode) {
         super.onKey(id, keyCode, eventType);
      } else {
         if (1 == eventType) {
            // Only on event type 1: id 53 (the '5' key) sends 1048594, and any other id sends
            // 1048595.
            this.sendCommand(53 == id ? 1048594 : 1048595);
         }

      }
   }

   public final void removeFirstEntry() {
      if (this.getItemCount() > 0) {
         // Scroll moves up by the removed block's height, so the remaining blocks stay where they
         // were on screen; it never goes below 0.
         int scrollOffset = Math.max(0, this.scrollPos() - this.model.blockAt(0).layout[0]);
         this.model.blocks.removeElementAt(0);
         // The cursor moves up one row so it stays on the same block.
         this.setSelectedIndex(Math.max(0, this.cursor - 1));
         this.adjustScroll(scrollOffset);
         this.invalidate();
      }

   }
}
