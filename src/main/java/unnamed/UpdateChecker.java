/*
 * Runs network work on its own thread, with state choosing the job: 1 keeps a background HTTP
 * connection open, 2 downloads a photo for a ContactItem, 3 downloads a text and discards it, and
 * any other value fetches the latest version string. The static part compares the stored latest
 * version with a built-in one, and checkPeriodically starts a version check on a due day kept in
 * settings. start spawns the thread; the volatile fields are shared between calls to run on
 * separate threads.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class UpdateChecker implements Runnable {
    /**
     * Set once by a constructor and read only in run.
     */
    private int state;
    private String url;
    private ContactItem listener;

    /**
     * Shared by the keep-alive runs in state 1; connecting blocks a second run from starting while
     * one is in progress.
     */
    private volatile boolean connecting = false;
    private volatile ContentConnection connection = null;
    private volatile InputStream stream = null;

    private static String downloadText(String address) {
        HttpConnection connection = null;
        InputStream stream = null;
        String text;
        try {
            // Any failure, including a non-200 reply, ends in the catch below, so the caller gets
            // text starting with "Error: " instead of an exception.
            connection = (HttpConnection) Connector.open(address);
            connection.setRequestProperty("Connection", "close");
            if (HttpConnection.HTTP_OK == connection.getResponseCode()) {
                stream = connection.openInputStream();
                int length = (int) connection.getLength();
                // A length of -1 means the server did not report one, so bytes are read one at a
                // time until end of stream.
                if (-1 == length) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int read;
                    while (true) {
                        read = stream.read();
                        if (-1 == read) {
                            break;
                        }
                        baos.write(read);
                    }
                    // Bytes are decoded with the platform's default character encoding.
                    text = new String(baos.toByteArray());
                    baos.close();
                } else {
                    text = new String(readBytes(stream, length));
                }
            } else {
                throw new IOException();
            }
        } catch (Exception e) {
            // run uses this prefix to tell failures apart from a real version string.
            text = "Error: " + e.getMessage();
        }
        try {
            connection.close();
            stream.close();
        } catch (Exception ignored) {
        }
        // Closing errors are ignored, and the text is cleaned before it is returned.
        return StringUtils.cleanText(text);
    }

    public static void requestUpdate() {
        // Asks the application to open its internal update address.
        Application.openUrl("jimm:update");
    }

    private static int[] parseVersion(String version) {
        // Always returns three numbers; for example, "3.7" gives [3, 7, 0], since missing parts
        // are passed as empty strings with default 0.
        String[] parts = StringUtils2.split(version, '.');
        int[] versions = new int[3];
        for (int i = 0; i < versions.length; ++i) {
            String part = "";
            if (i < parts.length) {
                part = parts[i];
            }
            versions[i] = StringUtils2.parseInt(part, 0);
        }
        return versions;
    }

    // Runs a version check when enabled and the stored day has come; the next one is due six days later.
    public static void checkPeriodically() {
        if (Settings.isEnabled(174) && !isUpdateNeeded()) {
            // Whole days since the epoch; setting 64 holds the first day a check is due.
            final int dayTime = (int) (System.currentTimeMillis() / 86400000L);
            if (Settings.getInt(64) <= dayTime) {
                new UpdateChecker(0).start();
                // For example, a check run on day 15000 stores 15006, so the next one cannot run
                // before then.
                Settings.setInt(64, dayTime + 6);
                Settings.save();
            }
        }
    }

    // Versions are dates (day.month.year), compared by year, then month, then day.
    public static boolean isUpdateNeeded() {
        final String latestVersion = Settings.getString(27);
        // With no stored latest version, no update is reported.
        if (0 == latestVersion.length()) {
            return false;
        }
        final String currentVersion = "17.06.2011";
        int[] currentVersions = parseVersion(currentVersion);
        int[] latestVersions = parseVersion(latestVersion);
        // Index 2 is the year, 1 the month and 0 the day, so a later year wins whatever the month
        // or day.
        if (currentVersions[2] < latestVersions[2]) {
            return true;
        } else if (currentVersions[2] > latestVersions[2]) {
            return false;
        }
        if (currentVersions[1] < latestVersions[1]) {
            return true;
        } else if (currentVersions[1] > latestVersions[1]) {
            return false;
        }
        if (currentVersions[0] < latestVersions[0]) {
            return true;
        }
        return false;
    }

    private static byte[] readBytes(InputStream stream, int length) throws IOException {
        // A zero length returns null rather than an empty array.
        if (length == 0) {
            return null;
        }
        if (length > 0) {
            // The loop stops early at end of stream, so missing bytes stay zero in the returned
            // array.
            byte[] b = new byte[length];
            for (int i = 0; i < b.length;) {
                final int read = stream.read(b, i, b.length - i);
                if (-1 == read) {
                    break;
                }
                i += read;
            }
            return b;
        }
        // unknown length: read at most 100 KB
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (int i = 0; i < 102400; ++i) {
            final int read = stream.read();
            if (-1 == read) {
                break;
            }
            baos.write(read);
        }
        byte[] result = baos.toByteArray();
        baos.close();
        return result;
    }

    private Image loadImage() {
        HttpConnection connection = null;
        InputStream stream = null;
        Image img = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            if (HttpConnection.HTTP_OK != connection.getResponseCode()) {
                throw new IOException();
            }
            stream = connection.openInputStream();
            // The reported length decides how readBytes reads: exact, capped at 100 KB for
            // unknown, or null for zero.
            byte[] data = readBytes(stream, (int) connection.getLength());
            // Received bytes are counted before the image is decoded.
            TrafficStats.getInstance().recordIn(data.length);
            img = Image.createImage(data, 0, data.length);
        } catch (Exception ignored) {
        }
        try {
            connection.close();
            stream.close();
        } catch (Exception ignored) {
        }
        return img;
    }

    public UpdateChecker(ContactItem listener, String url) {
        this.listener = listener;
        // This constructor always selects the photo download.
        state = 2;
        this.url = url;
    }

    public final void run() {
        if (1 == state) {
            // keep-alive request; the previous connection is closed afterwards
            if (connecting) {
                return;
            }
            // The flag is set before the new connection opens and cleared only after the swap, so
            // overlapping runs return at once.
            connecting = true;
            ContentConnection temp = null;
            InputStream tempStream = null;
            try {
                temp = (ContentConnection) Connector.open("http://http.proxy.icq.com/hello");
                tempStream = temp.openDataInputStream();
            } catch (Exception ignored) {
            }
            // The new connection is opened before the old one is closed, so one stays open between
            // runs; closing errors are ignored.
            try {
                if (null != stream) {
                    stream.close();
                }
                if (null != connection) {
                    connection.close();
                }
            } catch (Exception ignored) {
            }
            connection = temp;
            stream = tempStream;
            connecting = false;
            return;
        }
        if (2 == state) {
            // A failed download gives a null image, and the profile is shown only if the listener
            // then holds a photo.
            listener.setPhoto(loadImage());
            if (null != listener.photo) {
                listener.showProfile();
            }
        } else if (3 == state) {
            // The downloaded text, or error text, is not used.
            downloadText(url);
        } else { // version check
            String version = downloadText("http://version.update.example/ICQ,MRIM,JABBER,MSN?17.06.2011");
            // Only the first line of the reply is kept as the version.
            if (-1 != version.indexOf('\n')) {
                version = version.substring(0, version.indexOf('\n'));
            }
            // Only state 0 stores the result, and not an error; other states just refresh the screen.
            if (0 == state && !version.startsWith("Error: ")) {
                Application.latestVersion = version;
                Settings.setString(27, version);
                if (isUpdateNeeded()) {
                    // When an update is needed, the stored due day is reset to 0.
                    Settings.setInt(64, 0);
                }
                Settings.save();
            }
            // The screen is refreshed for every state in this branch, including after a failed
            // check.
            Application.getInstance().refresh();
        }
    }

    public UpdateChecker(int state) {
        this.state = state;
    }

    public final void start() {
        try {
            new Thread(this).start();
            // The short sleep gives the new thread a chance to start before the caller goes on;
            // any exception is ignored.
            Thread.sleep(10);
        } catch (Exception ignored) {
        }
    }

}
