package unnamed;

/**
 * Writer of the 6-byte FLAP header: start byte 0x2A, channel, sequence number and data length.
 */
public abstract class Block {
    private static int sequence = (int) (System.currentTimeMillis() & 0x7FFF);

    /** Writes a header for the channel and data length, with the next sequence number. */
    public static synchronized void put(byte[] header, int channel, int length) {
        sequence = (sequence + 1) & 0xFFFF;
        header[0] = 0x2A;
        header[1] = (byte) channel;
        StringUtils2.putShort(header, 2, sequence);
        StringUtils2.putShort(header, 4, length);
    }
}
