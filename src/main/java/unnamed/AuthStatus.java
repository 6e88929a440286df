package unnamed;

/**
 * Presence of a contact or of the account: a status type, 0 for offline, and a message.
 */
public class AuthStatus {
    /** Offline; shared, and never changed. */
    public static final AuthStatus NONE = new AuthStatus();

    protected byte value;
    private String message;

    public final byte getType() {
        return this.value;
    }

    public final void setType(byte type) {
        this.value = type;
    }

    public final String getMessage() {
        return this.message;
    }

    public final void setMessage(String message) {
        this.message = message;
    }
}
