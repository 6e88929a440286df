package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Runs a stand-in from stubs/ on a copy of its data file.
 */
final class Stub {
    final Process process;
    final Path data;

    private Stub(String source, String dataFile) throws Exception {
        this.data = Files.createTempFile("stub", ".txt");
        if (null != dataFile) {
            Files.copy(Paths.get(dataFile), this.data, StandardCopyOption.REPLACE_EXISTING);
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String[] cmd = null == dataFile ? new String[] {java, source} : new String[] {java, source, this.data.toString()};
        this.process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The stand-in prints one line once it listens.
        String line = new java.io.BufferedReader(new java.io.InputStreamReader(this.process.getInputStream())).readLine();
        if (null == line || -1 == line.indexOf("listening")) {
            throw new IllegalStateException(source + ": " + line);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
    }

    static Stub oscar() throws Exception {
        return new Stub("stubs/OscarServer.java", "stubs/oscar.txt");
    }

    /** The transport stand-in; prosody must be running. */
    static Stub gateway() throws Exception {
        return new Stub("stubs/Gateway.java", null);
    }

    String data() throws Exception {
        return new String(Files.readAllBytes(this.data), "UTF-8");
    }

    void stop() {
        try {
            this.process.destroyForcibly().waitFor();
        } catch (InterruptedException e) {
        }
    }

    /** Starts the program with the account, as OK on the account form does, and waits until it is signed on. */
    static ContactStore signOn(byte protocol, String login, String password) {
        Emulator.start();
        Account a = new Account();
        a.protocol = protocol;
        a.login = login;
        a.password = password;
        Application.getInstance().startAccount(a);
        return waitSignedOn();
    }

    static ContactStore waitSignedOn() {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                ContactStore s = Application.getInstance().getStore();
                return null != s && s.isConnected();
            }
        });
        return Application.getInstance().getStore();
    }
}
