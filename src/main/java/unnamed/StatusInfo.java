/*
 * Holds an extended status code with its message, plus flag bits set by matching raw data against
 * two signatures.
 */
package unnamed;

/**
 * Status code with its message and the flags detected from raw data.
 */
public final class StatusInfo {
    public static final StatusInfo DEFAULT = new StatusInfo();
    private byte flags = 0;
    private byte code = 0;
    private String message = "";

    public final void clearFlags() {
        this.flags = 0;
    }

    public final int getCode() {
        // The code is kept as a byte, so masking returns it in the range 0 to 255.
        return this.code & 255;
    }

    public final void setStatus(int code, String message) {
        // Codes outside the table, meaning anything but 0 to 24, reset to 0 and drop the message
        // before it is normalized.
        if (!NameLookup.table.isValid(code)) {
            code = 0;
            message = null;
        }

        this.code = (byte) code;
        this.message = StringUtils.normalize(message);
    }

    public final Icon getCodeEntry() {
        return NameLookup.table.getEntry(this.getCode());
    }

    public final String getCodeName() {
        return NameLookup.table.getName(this.getCode());
    }

    public final String toDisplayString() {
        if (this.code == 0) {
            return null;
        } else {
            return this.getCodeName() + " " + this.message;
        }
    }

    public final void detectFlags(byte[] data, int length) {
        this.flags = 0;
        boolean primaryMatch = Signatures.primary.matches(data);
        if (Signatures.secondary.matches(data)) {
            this.flags = (byte) (this.flags | 2);
        }

        // Bit 2 marks a secondary match. Bit 16 needs both a primary match and a length above 8.
        if (8 < length && primaryMatch) {
            this.flags = (byte) (this.flags | 16);
        }

    }

    public final boolean hasFlag(int mask) {
        if ((mask & this.flags) != 0) {
            return true;
        }

        return false;
    }
}
