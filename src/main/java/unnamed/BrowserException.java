package unnamed;

/**
 * Error with a code and a sub-code. The optional byte marks whether the error ends the running
 * job: errors made without it are fatal.
 */
public final class BrowserException extends Exception {
    private int code;
    private int subCode;
    private byte fatal;

    public BrowserException(int code, int subCode) {
        this(code, subCode, (byte) 1);
    }

    public BrowserException(int code, int subCode, byte fatal) {
        this.code = code;
        this.subCode = subCode;
        this.fatal = fatal;
    }

    public final int getCode() {
        return this.code;
    }

    public final boolean isFatal() {
        return 0 != this.fatal;
    }

    /**
     * The text shown to the user: "Error #code.subcode".
     */
    public final String getMessage() {
        return "Error #" + this.code + "." + this.subCode;
    }

    /** Shows the error, and the detail when there is one, on a screen of its own. */
    public final void show(String detail) {
        new TextScreen(getMessage()).showText(getMessage() + (null == detail ? "" : "\n" + detail));
    }
}
