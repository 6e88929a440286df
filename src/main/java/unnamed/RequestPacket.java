package unnamed;

/**
 * Request to the meta service (SNAC 0x15, 2): TLV 1 with the chunk length, the owner's id, the
 * request type and a sequence number, all little-endian, then the header bytes and the data.
 */
public final class RequestPacket extends SnacPacket {
    private static int sequence;

    public RequestPacket(String uin, int type, byte[] header, byte[] data) {
        super(0x15, 2, 0L, build(uin, type, header, data));
    }

    private static byte[] build(String uin, int type, byte[] header, byte[] data) {
        StringUtils2 chunk = new StringUtils2();
        chunk.writeShortLE(8 + header.length + data.length);
        chunk.writeIntLE(StringUtils2.parseInt(uin, 0));
        chunk.writeShortLE(type);
        chunk.writeShortLE(++sequence);
        chunk.write(header);
        chunk.write(data);
        StringUtils2 out = new StringUtils2();
        out.writeTlv(1, chunk.toByteArray());
        return out.toByteArray();
    }
}
