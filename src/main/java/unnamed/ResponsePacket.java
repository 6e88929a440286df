package unnamed;

/**
 * Reply of the meta service (SNAC 0x15, 3): TLV 1 holds the owner's id, the reply type and a
 * sequence number, then the reply data that getPayload returns.
 */
public final class ResponsePacket extends SnacPacket {
    private int code;
    private byte[] body = new byte[0];

    public ResponsePacket(byte[] data) {
        super(data);
        byte[] tlv = StringUtils2.readTlvValue(super.getPayload(), 0);
        if (null != tlv && tlv.length >= 10) {
            this.code = StringUtils2.readUnsigned(tlv, 6, false);
            this.body = new byte[tlv.length - 10];
            System.arraycopy(tlv, 10, this.body, 0, this.body.length);
        }
    }

    /** Reply type, 0x07da for info and search replies. */
    public final int getCode() {
        return this.code;
    }

    public final byte[] getPayload() {
        return this.body;
    }
}
