package unnamed;

/**
 * Picks a file in the file browser and hands it to a profile as its photo.
 */
public final class PhotoPicker implements ViewHandler {
    private FileBrowserScreen browser;
    private ContactItem target;

    public PhotoPicker(boolean dirsOnly) {
        this.browser = new FileBrowserScreen(dirsOnly);
        this.browser.setListener(this);
    }

    public final void setTarget(ContactItem target) {
        this.target = target;
    }

    public final void show() {
        this.browser.open();
    }

    /** The chosen file. */
    public final void connect(String path) {
        this.browser.close();
        this.target.loadPhoto(path);
    }
}
