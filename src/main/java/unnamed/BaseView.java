/*
 * Base view whose setActive stores the active flag, then always calls the overridable refresh
 * hook, even when the flag is unchanged.
 */
package unnamed;

public abstract class BaseView implements ViewHandler {

    public boolean active = false;

    public final void setActive(boolean flag) {
        active = flag;
        refresh();
    }

    public void refresh() {
    }

    public abstract boolean isEmpty();
}
