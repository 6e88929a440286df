/*
 * Abstract access to the phone's files. getInstance returns a new FileConnectionAccess on each
 * call. The stream, size and name methods take no path, so they act on the path last given to
 * openConnection.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The phone's file system, where the platform has one.
 */
public abstract class FileAccess {

    public static boolean isAvailable() {
        // The property is set only on platforms that have the FileConnection optional package.
        return null != System.getProperty("microedition.io.file.FileConnection.version");
    }

    public static FileAccess getInstance() {
        return new FileConnectionAccess();
    }

    public abstract Vector listEntries(String path, boolean dirsOnly) throws BrowserException;

    public abstract void openConnection(String path) throws BrowserException;

    public abstract OutputStream openOutput() throws IOException;

    public abstract InputStream openInput() throws IOException;

    public abstract void closeConnection();

    public abstract long getSize() throws IOException;

    public abstract String getFileName();
}
