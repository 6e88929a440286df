/*
 * Implements FileAccess over the JSR-75 FileConnection API. listEntries lists the file-system
 * roots at "/" and a directory's contents elsewhere, wrapping any failure in a BrowserException.
 * openConnection stores one connection in a field, and the stream, size and name methods act on
 * that connection until closeConnection is called. openOutput and openInput therefore need a
 * successful openConnection first.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

final class FileConnectionAccess
extends FileAccess {
    /**
     * The single connection shared by the stream, size and name methods; it is set to null after a
     * failed open.
     */
    private FileConnection connection;

    public final Vector listEntries(String path, boolean dirsOnly) throws BrowserException {
        Vector result = new Vector();
        try {
            Enumeration names;
            // At "/", each file-system root becomes an entry whose path is "/".
            if (path.equals("/")) {
                names = FileSystemRegistry.listRoots();
                while (names.hasMoreElements()) {
                    result.addElement(new FileEntry(path, (String)names.nextElement()));
                }
            } else {
                FileConnection fc = (FileConnection)Connector.open("file://" + path, Connector.READ);
                try {
                    names = fc.list();
                    // A "../" entry is always listed first, ahead of the children.
                    result.addElement(new FileEntry(path, "../"));
                    while (names.hasMoreElements()) {
                        String name = (String)names.nextElement();
                        // FileConnection.list marks directories with a trailing '/', so dirsOnly
                        // keeps only those names.
                        if (dirsOnly && !name.endsWith("/")) continue;
                        result.addElement(new FileEntry(path, name));
                    }
                } finally {
                    // Closed even when listing throws.
                    fc.close();
                }
            }
        }
        catch (Exception e) {
            // Any failure, whether opening or listing, becomes code 191 with detail 0.
            throw new BrowserException(191, 0, (byte)0);
        }
        return result;
    }

    public final void openConnection(String path) throws BrowserException {
        try {
            // Opened in the default read-write mode, since openOutput may delete and create the
            // file.
            this.connection = (FileConnection)Connector.open("file://" + path);
        }
        catch (Exception e) {
            this.connection = null;
            throw new BrowserException(191, 1, (byte)0);
        }
    }

    public final OutputStream openOutput() throws IOException {
        // Existing content is replaced by deleting the file and creating it again.
        if (this.connection.exists()) {
            this.connection.delete();
        }
        this.connection.create();
        return this.connection.openOutputStream();
    }

    public final InputStream openInput() throws IOException {
        return this.connection.openInputStream();
    }

    /**
     * Errors on close are ignored, and the field keeps the closed connection.
     */
    public final void closeConnection() {
        try {
            if (this.connection != null) {
                this.connection.close();
            }
        }
        catch (Exception exception) {}
    }

    public final long getSize() throws IOException {
        // -1 when no connection is open.
        return this.connection == null ? -1L : this.connection.fileSize();
    }

    public final String getFileName() {
        return this.connection == null ? null : this.connection.getName();
    }
}
