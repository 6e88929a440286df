/*
 * Holds a SNAC that is either built for sending, with flags 0 and an empty payload unless one is
 * given, or parsed from received bytes. toBytes writes the 10-byte header (family, command and
 * flags as big-endian shorts, then the request id as 4 bytes) followed by the payload.
 */
package unnamed;

/**
 * A SNAC on FLAP channel 2: family, command, flags, request id and payload.
 */
public class SnacPacket extends Packet {
    private int family;
    private int command;
    private int flags;
    private long requestId;
    private byte[] payload;

    public SnacPacket(int family, int command) {
        this(family, command, 0L, new byte[0]);
    }

    public SnacPacket(int family, int command, long requestId) {
        this(family, command, requestId, new byte[0]);
    }

    public SnacPacket(int family, int command, byte[] payload) {
        this(family, command, 0L, payload);
    }

    public SnacPacket(int family, int command, long requestId, byte[] payload) {
        super(2, null);
        this.family = family;
        this.command = command;
        this.requestId = requestId;
        this.payload = payload;
    }

    /** Reads a received SNAC. */
    public SnacPacket(byte[] data) {
        super(2, data);
        this.family = StringUtils2.readShort(data, 0);
        this.command = StringUtils2.readShort(data, 2);
        this.flags = StringUtils2.readShort(data, 4);
        // The id is read as an unsigned 32-bit value, which is why it is kept in a long.
        this.requestId = StringUtils2.readInt(data, 6);
        int offset = 10;
        // Flag 0x8000 puts a length-prefixed block before the payload.
        if (0 != (this.flags & 0x8000) && data.length >= 12) {
            // E.g. flags 0x8000 with bytes 10–11 holding 6: offset becomes 10 + 2 + 6 = 18, so the
            // payload starts at byte 18.
            offset += 2 + StringUtils2.readShort(data, 10);
        }
        // Max and min keep an offset past the end from giving a negative length or copy start;
        // such data yields an empty payload.
        this.payload = new byte[Math.max(0, data.length - offset)];
        System.arraycopy(data, Math.min(offset, data.length), this.payload, 0, this.payload.length);
    }

    public final int getFamily() {
        return this.family;
    }

    public final int getCommand() {
        return this.command;
    }

    public final int getFlags() {
        return this.flags;
    }

    public byte[] getPayload() {
        return this.payload;
    }

    /**
     * A length-prefixed block skipped while reading is not kept, so it is not written back here.
     */
    public byte[] toBytes() {
        StringUtils2 out = new StringUtils2();
        out.writeShort(this.family);
        out.writeShort(this.command);
        out.writeShort(this.flags);
        out.writeInt(this.requestId);
        out.write(this.payload);
        return out.toByteArray();
    }
}
