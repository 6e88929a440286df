/*
 * Drives UpdateChecker against a local HTTP server that serves a version line from a file,
 * covering periodic and one-off checks, version comparison, an unreachable server, handing an
 * update to the platform, a keep-alive connection and a profile photo download. The class setup
 * copies the served files into a temporary directory and starts the server and emulator once. Each
 * check test then writes the served version and watches setting 27, where the fetched version
 * lands, and setting 64, the day the next periodic check is due.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.io.HttpConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Runs python3's http.server on port 80 over a copy of stubs/www; the photo job also needs
 * prosody, as .ci/run starts it.
 */
public class UpdateCheckerTest {
    /**
     * Temporary copy of stubs/www that the server serves and the tests write into.
     */
    private static Path www;
    private static Process http;

    @BeforeClass
    public static void start() throws Exception {
        www = Files.createTempDirectory("www");
        for (File f : new File("stubs/www").listFiles()) {
            Files.copy(f.toPath(), www.resolve(f.getName()));
        }
        // A blank 20 by 10 PNG gives the photo test a real image of known size to download.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", www.resolve("photo.png").toFile());
        startHttp();
        Emulator.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        http.destroyForcibly().waitFor();
    }

    private static void startHttp() throws Exception {
        http = new ProcessBuilder("python3", "-u", "-m", "http.server", "80", "--bind", "127.0.0.1", "--directory",
                www.toString()).redirectErrorStream(true).start();
        // It prints one line once it listens.
        new java.io.BufferedReader(new java.io.InputStreamReader(http.getInputStream())).readLine();
    }

    private static void serve(String version) throws Exception {
        // The served file's first line carries the version, followed by a notes line.
        Files.write(www.resolve("ICQ,MRIM,JABBER,MSN"), (version + "\nnotes\n").getBytes());
    }

    /** Runs the stored version check and waits for its result. */
    private static void check(String version) throws Exception {
        serve(version);
        // Clearing setting 27 lets the wait below tell the new result from the previous one, since
        // it only waits for a non-empty value.
        Settings.setString(27, "");
        new UpdateChecker(0).start();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return 0 != Settings.getString(27).length();
            }
        });
    }

    @Test
    public void periodicCheckStoresTheVersionAndTheNextDay() throws Exception {
        serve("17.06.2011");
        Settings.setEnabled(174, true);
        Settings.setInt(64, 0);
        UpdateChecker.checkPeriodically();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return "17.06.2011".equals(Settings.getString(27));
            }
        });
        // Whole days since the epoch; the periodic check stores the due day six days on, so a run
        // on day 15000 stores 15006.
        int today = (int) (System.currentTimeMillis() / 86400000L);
        assertEquals(today + 6, Settings.getInt(64));
        assertFalse(UpdateChecker.isUpdateNeeded());
        // Before the due day nothing is fetched.
        serve("18.06.2011");
        UpdateChecker.checkPeriodically();
        Emulator.sleep(500);
        assertEquals("17.06.2011", Settings.getString(27));
        // Off, nothing is fetched either.
        Settings.setEnabled(174, false);
        // The due day is reset to 0, so only the disabled option 174 can be what stops the fetch.
        Settings.setInt(64, 0);
        UpdateChecker.checkPeriodically();
        Emulator.sleep(500);
        assertEquals("17.06.2011", Settings.getString(27));
    }

    @Test
    public void versionsCompareByYearMonthAndDay() throws Exception {
        // The cases bracket 17.06.2011 from both sides: later dates ask for an update, and that
        // date or earlier ones do not.
        check("18.06.2011");
        assertTrue(UpdateChecker.isUpdateNeeded());
        assertEquals(0, Settings.getInt(64));
        // A one-digit day, as in 1.07.2011, must still be read correctly.
        check("1.07.2011");
        assertTrue(UpdateChecker.isUpdateNeeded());
        check("1.01.2012");
        assertTrue(UpdateChecker.isUpdateNeeded());
        // 30.12.2010 has a later month and day than 17.06.2011 but an earlier year, so the year
        // decides first; 30.05.2011 shows that the month decides before the day.
        check("30.12.2010");
        assertFalse(UpdateChecker.isUpdateNeeded());
        check("30.05.2011");
        assertFalse(UpdateChecker.isUpdateNeeded());
        check("16.06.2011");
        assertFalse(UpdateChecker.isUpdateNeeded());
    }

    @Test
    public void anUnreachableServerKeepsTheStoredVersion() throws Exception {
        // With the server killed the request fails; run() is called directly so the check finishes
        // on this thread before the assertion.
        http.destroyForcibly().waitFor();
        try {
            Settings.setString(27, "17.06.2011");
            new UpdateChecker(0).run();
            assertEquals("17.06.2011", Settings.getString(27));
        } finally {
            // Restarted in finally, so the tests after this one find the server again.
            startHttp();
        }
    }

    @Test
    public void requestUpdateHandsTheAddressToThePlatform() {
        final Vector messages = new Vector();
        // Each message the emulator reports is recorded as its title and text joined by a space.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                messages.addElement(title + " " + text);
            }
        });
        UpdateChecker.requestUpdate();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return 1 == messages.size();
            }
        });
        assertTrue(((String) messages.elementAt(0)).endsWith(":update"));
    }

    @Test
    public void keepAliveReplacesItsConnection() throws Exception {
        // Mode 1 makes the checker a keep-alive that requests /hello; its connection and stream
        // are private fields, so they are read by reflection.
        UpdateChecker keepAlive = new UpdateChecker(1);
        keepAlive.run();
        HttpConnection first = (HttpConnection) field(keepAlive, "connection");
        InputStream firstStream = (InputStream) field(keepAlive, "stream");
        assertEquals("/hello", first.getFile());
        keepAlive.run();
        HttpConnection second = (HttpConnection) field(keepAlive, "connection");
        assertTrue(first != second);
        // The replaced connection reports no URL, while the new one still does.
        assertNull(first.getURL());
        assertNotNull(second.getURL());
        // The old stream is closed with its connection.
        try {
            firstStream.read();
            fail();
        } catch (IOException expected) {
        }
    }

    private static Object field(UpdateChecker checker, String name) throws Exception {
        java.lang.reflect.Field f = UpdateChecker.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(checker);
    }

    @Test
    public void aPhotoAddressInTheProfileIsDownloaded() throws Exception {
        // Signs on as alice with protocol 2, the XMPP account type of XmppTest; a second alice
        // session publishes the card.
        ContactStore me = Stub.signOn((byte) 2, "alice@xmpp.test", "alicepw");
        XmppPeer other = new XmppPeer("alice", "alicepw");
        final ContactItem own = me.ownInfo;
        // The photo counts as received traffic, so the wait needs the session input to grow by at
        // least the file's length, not just a photo to appear.
        final int expected = TrafficStats.getInstance().getSessionIn() + (int) new File(www + "/photo.png").length();
        photo(other, "photo.png");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return null != own.photo && TrafficStats.getInstance().getSessionIn() >= expected;
            }
        });
        // An address with no file behind it clears the own photo again.
        photo(other, "missing.png");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return null == own.photo;
            }
        });
    }

    /** Publishes the own card with a photo address and opens the own details. */
    private static void photo(XmppPeer other, String file) {
        other.send("<iq type='set' id='card'><vCard xmlns='vcard-temp'><PHOTO><EXTVAL>http://version.update.example/"
                + file + "</EXTVAL></PHOTO></vCard></iq>");
        other.await("id=\"card\"");
        UserInfoTest.account(3);
    }
}
