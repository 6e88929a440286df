/*
 * Static helpers that print diagnostic lines to standard output, tagged error or info; mark joins
 * its three parts with spaces and logs them as info.
 */
package unnamed;

/**
 * Writes diagnostic lines to the standard output.
 */
public final class Logger {

    private Logger() {
    }

    public static void error(String text) {
        System.out.println("[error] " + text);
    }

    public static void info(String text) {
        System.out.println("[info] " + text);
    }

    public static void mark(String where, String what, String how) {
        info(where + " " + what + " " + how);
    }
}
