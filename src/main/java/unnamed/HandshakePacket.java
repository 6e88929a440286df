/*
 * Builds FLAP channel 1 bodies, each starting with the 4-byte value 1 written by hello. There are
 * three kinds: a bare hello, a login with the screen name in TLV 1, the XOR-masked password in TLV
 * 2 and the client info, and a hello with the cookie in TLV 6. The package-private constructor
 * wraps bytes that were received.
 */
package unnamed;

/**
 * FLAP channel 1: the hello (version 1), optionally with the login name and roasted password, or
 * with the cookie for the service server.
 */
public final class HandshakePacket extends Packet {
    private static final byte[] ROAST = {(byte) 0xF3, 0x26, (byte) 0x81, (byte) 0xC4, 0x39, (byte) 0x86,
            (byte) 0xDB, (byte) 0x92, 0x71, (byte) 0xA3, (byte) 0xB9, (byte) 0xE6, 0x53, 0x7A, (byte) 0x95, 0x7C};

    public HandshakePacket() {
        super(1, hello().toByteArray());
    }

    public HandshakePacket(String screenName, String password) {
        // The data starts null and is set once the body is built.
        super(1, null);
        StringUtils2 out = hello();
        out.writeTlv(1, StringUtils.toBytes(screenName));
        byte[] pw = StringUtils.toBytes(password);
        // Each password byte is XORed with the table byte at i modulo 16, so a password longer
        // than 16 bytes reuses the table from its start.
        for (int i = 0; i < pw.length; ++i) {
            pw[i] ^= ROAST[i % ROAST.length];
        }
        out.writeTlv(2, pw);
        writeClientInfo(out, false);
        this.data = out.toByteArray();
    }

    public HandshakePacket(byte[] cookie) {
        super(1, null);
        StringUtils2 out = hello();
        out.writeTlv(6, cookie);
        this.data = out.toByteArray();
    }

    /** Reads a received hello. */
    HandshakePacket(byte[] data, int unused) {
        super(1, data);
    }

    private static StringUtils2 hello() {
        StringUtils2 out = new StringUtils2();
        out.writeInt(1);
        return out;
    }

    /** Version of the hello, 1. */
    public final int getType() {
        // Returns -1 when the data has fewer than the four bytes of the version.
        return this.data.length >= 4 ? (int) StringUtils2.readInt(this.data, 0) : -1;
    }

    /** The client identification TLVs of a login request. */
    public static void writeClientInfo(StringUtils2 out, boolean md5) {
        out.writeTlv(3, StringUtils.toBytes("ICQBasic"));
        out.writeShortTlv(0x16, 0x010A);
        out.writeShortTlv(0x17, 0x0014);
        out.writeShortTlv(0x18, 0x0022);
        out.writeShortTlv(0x19, 0x0001);
        out.writeShortTlv(0x1a, 0x0666);
        out.writeTlv(0x0e, StringUtils.toBytes("us"));
        out.writeTlv(0x0f, StringUtils.toBytes("en"));
        // With md5, TLV 0x4a holding a single byte 1 is added. The login constructor here passes
        // false.
        if (md5) {
            out.writeTlv(0x4a, new byte[] {1});
        }
    }
}
