/*
 * Plain data holder for one account's protocol, credentials, server, status, nickname, enabled
 * state, sort position, host and avatar address, with fixed tables of protocol names, protocol
 * codes and login-field labels that each hold ten entries in matching order.
 */
package unnamed;

public final class Account {
    /**
     * The leading separator is cut off by substring(1), so the result is ten names split by '|',
     * with no empty first entry.
     */
    public static final String PROTOCOL_NAMES = "|ICQ|MRIM|Jabber|Facebook|VKontakte|LiveJournal|GTalk|Ya.Online|QIP|MSN"
            .substring(1);

    public static final byte[] PROTOCOL_CODES
            = new byte[]{0, 1, 2, 10, 13, 11, 14, 12, 15, 4};

    public static final String[] PROTOCOL_LOGIN_LABELS
            = new String[]{
                "UIN/E-mail",
                "e-mail",
                "jid",
                "Login",
                "Login/ID",
                "Login",
                "Login",
                "Login",
                "Login",
                "LiveID/E-mail",};

    public byte protocol;
    public String login;
    public String password;
    public String server;
    public byte status;
    public String nickname;
    public boolean enabled;
    public byte sortIndex;

    public String host;

    public String avatarUrl;

    public Account() {
        // Text fields start as empty strings rather than null, status starts at 1, sortIndex at
        // -1, and protocol takes the first code in PROTOCOL_CODES.
        this.login = "";
        this.password = "";
        this.server = "";
        this.status = 1;
        this.sortIndex = -1;

        protocol = PROTOCOL_CODES[0];
    }

}
