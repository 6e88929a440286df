/*
 * Reads a whole classpath resource into memory, splits it on newlines, and keeps each line with an
 * '=' after its first character as a key and value at the same index of the two arrays. Lines
 * without one are skipped, and any failure is logged while the pairs gathered so far are kept.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads a resource of "key=value" lines, in UTF-8, into two arrays in file order.
 */
public final class MapFileReader {
    public String[] keys = new String[0];
    public String[] values = new String[0];

    public final MapFileReader load(String path) {
        Vector k = new Vector();
        Vector v = new Vector();
        try {
            // A missing resource gives null here, so the read throws, the catch logs it and both
            // arrays come out empty.
            InputStream in = getClass().getResourceAsStream(path);
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int n; -1 != (n = in.read(buffer));) {
                out.write(buffer, 0, n);
            }
            in.close();
            String[] lines = StringUtils2.split(new String(out.toByteArray(), "UTF-8"), '\n');
            for (int i = 0; i < lines.length; ++i) {
                String line = lines[i];
                // Strips the carriage return of CRLF line ends so values don't keep it.
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                // The key may itself be "=", so the separator is looked for from the second char.
                int eq = line.indexOf('=', 1);
                if (-1 != eq) {
                    // Example: "a=b=c" gives key "a" and value "b=c"; "==x" gives key "=" and
                    // value "x"; a line that is just "=" is skipped.
                    k.addElement(line.substring(0, eq));
                    v.addElement(line.substring(eq + 1));
                }
            }
        } catch (Exception e) {
            Logger.error("map " + path + ": " + e);
        }
        // The arrays are replaced on every call, so loading again discards what an earlier load
        // read.
        this.keys = new String[k.size()];
        k.copyInto(this.keys);
        this.values = new String[v.size()];
        v.copyInto(this.values);
        return this;
    }
}
