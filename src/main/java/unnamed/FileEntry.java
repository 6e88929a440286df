/*
 * Pairs a directory path with one name inside it, and works out its kind from the name: a trailing
 * '/' means a directory, and exactly "../" means the parent entry.
 */
package unnamed;

public final class FileEntry
implements ViewHandler {
    final String path;
    final String name;

    public FileEntry(String path, String name) {
        this.path = path;
        this.name = name;
    }

    public final String getTitle() {
        return this.name;
    }

    /**
     * Returns 0 for the parent entry, 10 for a directory and 20 for a file; the parent test comes
     * first because "../" also ends with '/'.
     */
    public final int getCount() {
        int n;
        if (this.isParentEntry()) {
            n = 0;
        } else if (this.isDirectory()) {
            n = 10;
        } else {
            n = 20;
        }
        return n;
    }

    public final boolean isDirectory() {
        return this.name.endsWith("/");
    }

    public final boolean isParentEntry() {
        return this.name.equals("../");
    }
}
