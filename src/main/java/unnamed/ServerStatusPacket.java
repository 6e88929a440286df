/*
 * Parses a login reply's data as a run of TLVs (2-byte tag, 2-byte length, value) and keeps the
 * screen name, server, cookie and error code it finds; getStatus then reports which outcome the
 * reply held.
 */
package unnamed;

/**
 * FLAP channel 4 from the login server: the screen name, service server address and cookie, or an
 * error code.
 */
public final class ServerStatusPacket extends Packet {
    public String screenName;
    public String server;
    public byte[] cookie;
    private int errorCode = -1;

    public ServerStatusPacket(byte[] data) {
        super(4, data);
        // Each pass needs 4 bytes for a tag and length; readTlvValue returns null when a value
        // runs past the end, which stops parsing and leaves any later TLVs unread.
        for (int ofs = 0; ofs + 4 <= data.length;) {
            byte[] value = StringUtils2.readTlvValue(data, ofs);
            if (null == value) {
                break;
            }
            switch (StringUtils2.readShort(data, ofs)) {
                case 1:
                    this.screenName = StringUtils.fromBytes(value);
                    break;
                case 5:
                    this.server = StringUtils.fromBytes(value);
                    break;
                case 6:
                    this.cookie = value;
                    break;
                case 8:
                    this.errorCode = StringUtils2.readShort(value, 0);
                    break;
                default:
            }
            // Steps over the header and the value, e.g. tag 5 with length 12 moves ofs by 16;
            // unknown tags are skipped the same way.
            ofs += 4 + value.length;
        }
    }

    /** 1 with a cookie, 2 with an error, 0 otherwise. */
    public final int getStatus() {
        if (null != this.cookie) {
            return 1;
        }
        // A cookie wins even when an error code was also seen; -1 marks that no tag 8 arrived.
        return -1 == this.errorCode ? 0 : 2;
    }

    public final int getErrorCode() {
        return this.errorCode;
    }
}
