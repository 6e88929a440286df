package unnamed;

/**
 * Parts of XMPP ids: "node@domain/resource". Rooms are on a "conference." domain; ids without a
 * node are servers and transports.
 */
public final class JidUtils {

    private JidUtils() {
    }

    /** The id with its node and domain in lower case. */
    public static String normalize(String jid) {
        String bare = getPrefix(jid);
        int slash = jid.indexOf('/');
        return bare.toLowerCase() + (-1 == slash ? "" : jid.substring(slash));
    }

    /** The resource, or the fallback when the id has none. */
    public static String normalize(String jid, String fallback) {
        int slash = jid.indexOf('/');
        return -1 == slash ? fallback : jid.substring(slash + 1);
    }

    /** The bare id, without the resource. */
    public static String getPrefix(String jid) {
        int slash = jid.indexOf('/');
        return -1 == slash ? jid : jid.substring(0, slash);
    }

    /** The node of the bare id, or the domain when it has none. */
    public static String getSuffix(String jid) {
        String bare = getPrefix(jid);
        int at = bare.indexOf('@');
        return -1 == at ? bare : bare.substring(0, at);
    }

    public static String getDomain(String jid) {
        String bare = getPrefix(jid);
        return bare.substring(bare.indexOf('@') + 1);
    }

    /** A server or transport. */
    public static boolean isStatusName(String jid) {
        return null != jid && -1 == jid.indexOf('@') && -1 == jid.indexOf('/');
    }

    /** A conference room. */
    public static boolean isNickName(String jid) {
        return -1 != jid.indexOf('@') && -1 == jid.indexOf('/') && getDomain(jid).startsWith("conference.");
    }

    /** A channel name of the chat networks that use '#'; XMPP ids never are. */
    public static boolean isChannel(String id) {
        return id.startsWith("#");
    }
}
