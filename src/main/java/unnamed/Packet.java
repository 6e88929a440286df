package unnamed;

/**
 * One FLAP frame: its channel and data.
 */
public class Packet {
    protected int channel;
    protected byte[] data;

    public Packet(int channel, byte[] data) {
        this.channel = channel;
        this.data = data;
    }

    public final int getChannel() {
        return this.channel;
    }

    /** Data of the frame, without the FLAP header. */
    public byte[] toBytes() {
        return this.data;
    }

    /** The packet class that reads a received frame. */
    public static Packet parse(int channel, byte[] data) {
        switch (channel) {
            case 1:
                return new HandshakePacket(data, 0);
            case 2:
                if (data.length >= 10 && 0x15 == StringUtils2.readShort(data, 0)
                        && 3 == StringUtils2.readShort(data, 2)) {
                    return new ResponsePacket(data);
                }
                return new SnacPacket(data);
            case 4:
                return new ServerStatusPacket(data);
            default:
                return new Packet(channel, data);
        }
    }
}
