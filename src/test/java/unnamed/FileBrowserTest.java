/*
 * Creates folders and files in MicroEmulator's file system under the user's home, then drives
 * FileBrowserScreen by keys. In file mode the screen enters folders, goes back, and reports a
 * chosen file's path to the listener. A deleted folder shows an error panel. In folder mode a
 * chosen folder's path goes to setLabel. The private entries list and errorPanel are read by
 * reflection, and rows() waits until the screen has loaded before reading them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class FileBrowserTest {
    /**
     * Set by the listener: chosen by connect with a file path, folder by setLabel with a folder
     * path.
     */
    private String chosen;
    private String folder;

    /** The phone's file system: folders, a PNG, a JPEG and a text file. */
    @BeforeClass
    public static void files() throws Exception {
        // The browser lists c as its only root, shown as "c/".
        File root = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        new File(root, "docs").mkdirs();
        new File(root, "photos").mkdirs();
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", new File(root, "photos/a.png"));
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "jpg", new File(root, "photos/b.jpg"));
        // notes.txt comes after the folders in the listing.
        Files.write(new File(root, "notes.txt").toPath(), "text".getBytes());
    }

    private ViewHandler listener() {
        return new ViewHandler() {
            public void connect(String path) {
                chosen = path;
            }

            public void setLabel(String path) {
                folder = path;
            }
        };
    }

    /**
     * Reads a private field; any reflection failure becomes an AssertionError that fails the test.
     */
    private static Object field(FileBrowserScreen s, String name) {
        try {
            java.lang.reflect.Field f = FileBrowserScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(s);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waiting for the expected first name keeps the previous folder's list from being read while
     * the new one loads; names are joined with '|' after each, as in "a.png|b.jpg|".
     */
    private static String rows(final FileBrowserScreen s, final String first) {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                java.util.Vector v = (java.util.Vector) field(s, "entries");
                return s.loaded && v.size() > 0 && ((FileEntry) v.elementAt(0)).name.equals(first);
            }
        });
        java.util.Vector v = (java.util.Vector) field(s, "entries");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < v.size(); ++i) {
            sb.append(((FileEntry) v.elementAt(i)).name).append('|');
        }
        return sb.toString();
    }

    @Test
    public void browseChooseAndFail() throws Exception {
        Emulator.start();
        FileBrowserScreen files = new FileBrowserScreen(false);
        files.setListener(listener());
        files.open();
        assertEquals("c/|", rows(files, "c/"));
        // Fire on c/ enters it; down and fire then enter photos/, and the right soft key goes back
        // to c.
        Emulator.key(Emulator.FIRE);
        assertEquals("docs/|photos/|notes.txt|", rows(files, "docs/"));
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        assertEquals("a.png|b.jpg|", rows(files, "a.png"));
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals("docs/|photos/|notes.txt|", rows(files, "docs/"));
        // Two downs from docs/ reach notes.txt; fire reports its full path.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        assertEquals("/c/notes.txt", this.chosen);
        // A folder that can't be read shows the error text.
        new File(System.getProperty("user.home"), ".microemulator/filesystem/c/docs").delete();
        // Row 0 still shows docs/ from the listing before the delete.
        files.setSelectedIndex(0);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return null != field(files, "errorPanel");
            }
        });
        // The failed read shows the error text and leaves no rows.
        assertEquals("Error #191.0", ((MessagePanel) field(files, "errorPanel")).plainText());
        assertEquals(0, files.getItemCount());
        // Folders only: in a subfolder the first row stands for the folder itself.
        FileBrowserScreen dirs = new FileBrowserScreen(true);
        dirs.setListener(listener());
        dirs.open();
        // In folder mode c shows only photos/: docs is gone and notes.txt is a file.
        rows(dirs, "c/");
        Emulator.key(Emulator.FIRE);
        assertEquals("photos/|", rows(dirs, "photos/"));
        // Entering photos gives the same single row, so rows() cannot tell the lists apart and the
        // pause lets the new one load.
        Emulator.key(Emulator.FIRE);
        Emulator.sleep(500);
        assertEquals("photos/|", rows(dirs, "photos/"));
        Emulator.key(Emulator.FIRE);
        assertEquals("/c/photos/", this.folder);
    }
}
