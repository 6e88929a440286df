package unnamed;

/**
 * A client capability: 16 bytes looked for in a capability list.
 */
public final class Signatures {
    /** Unicode messages. */
    public static final Signatures primary = new Signatures("0946134E4C7F11D18222444553540000");
    /** Typing notifications. */
    public static final Signatures secondary = new Signatures("563FC8090B6F41BD9F79422609DFA2F3");
    /** Server relay, avatars, file transfer and chat. */
    public static final Signatures BIT_1 = new Signatures("094613494C7F11D18222444553540000");
    public static final Signatures BIT_2 = new Signatures("094613464C7F11D18222444553540000");
    public static final Signatures BIT_4 = new Signatures("094613434C7F11D18222444553540000");
    public static final Signatures BIT_8 = new Signatures("748F2420628711D18222444553540000");

    private byte[] bytes = new byte[16];

    private Signatures(String hex) {
        for (int i = 0; i < 16; ++i) {
            this.bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
    }

    /** True when the list of 16-byte capabilities holds this one. */
    public final boolean matches(byte[] data) {
        for (int ofs = 0; null != data && ofs + 16 <= data.length; ofs += 16) {
            boolean same = true;
            for (int i = 0; i < 16 && same; ++i) {
                same = this.bytes[i] == data[ofs + i];
            }
            if (same) {
                return true;
            }
        }
        return false;
    }
}
