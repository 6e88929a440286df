/*
 * Computes a 128-bit message digest one byte at a time: updateByte collects bytes into a 64-byte
 * buffer and, each time the buffer fills, mixes that block into four 32-bit state words through
 * four groups of sixteen steps. Callers either use digest for a single array, or call reset, then
 * any mix of updateByte, updateBytes and updateString, then finish, after which getDigest or
 * getHexDigest return the result. Before finish, both of those return null. The state, buffer,
 * counter and digest are instance fields, so an instance holds one computation at a time.
 */
package unnamed;

/**
 * MD5 message digest.
 */
public final class Md5 {
    /**
     * Four running chaining words, set by reset and added to after each 64-byte block.
     */
    private int[] state;
    /**
     * Holds the bytes of the current block; each byte's slot is its position in the whole input
     * modulo 64.
     */
    private byte[] buffer;
    /**
     * Result bytes, written by finish and zeroed in place by reset; getDigest hands out this same
     * array, so a later reset or finish changes what an earlier caller holds.
     */
    private byte[] digest;
    // Length of the processed input, counted in bits.
    private long byteCount;
    /**
     * Scratch space for the 16 little-endian words of the block being processed, reused for every
     * block.
     */
    private int[] words;
    /**
     * Set by finish and cleared by reset; it decides whether getDigest and getHexDigest return a
     * result or null.
     */
    private boolean finished;

    public Md5() {
        this.state = new int[4];
        this.byteCount = 0L;
        this.words = new int[16];
        this.buffer = new byte[64];
        this.digest = new byte[16];
        // reset must run after the arrays are allocated, because it writes into state and digest.
        this.reset();
    }

    /**
     * Starts from a fresh state, so any bytes fed earlier are discarded; the returned array is the
     * instance's digest field, not a copy.
     */
    public final byte[] digest(final byte[] array) {
        this.reset();
        this.updateBytes(array);
        this.finish();
        return this.getDigest();
    }

    private static int rotateLeft(final int value, final int bits) {
        // Java masks shift counts to five bits, so a count of 0 would make value >>> 32 act as
        // value >>> 0 and return value unchanged; the steps here use counts from 4 to 23.
        return value << bits | value >>> 32 - bits;
    }

    /**
     * One step: adds the mix of b, c and d, the message word x and the constant t to a, rotates by
     * s and adds b. Int overflow wraps, so the sums are modulo 2^32. Here the mix takes the bits
     * of c where b has a 1 bit and the bits of d where it has a 0 bit.
     */
    private static int roundF(final int a, final int b, final int c, final int d, final int x, final int s, final int t) {
        return rotateLeft(a + ((b & c | ~b & d) + x + t), s) + b;
    }

    /**
     * Same shape as roundF, but the mix takes b where d has a 1 bit and c elsewhere.
     */
    private static int roundG(final int a, final int b, final int c, final int d, final int x, final int s, final int t) {
        return rotateLeft(a + ((b & d | c & ~d) + x + t), s) + b;
    }

    /**
     * Same shape as roundF, with the bitwise parity of b, c and d as the mix.
     */
    private static int roundH(final int a, final int b, final int c, final int d, final int x, final int s, final int t) {
        return rotateLeft(a + ((b ^ c ^ d) + x + t), s) + b;
    }

    /**
     * Same shape as roundF, with c XOR (b OR NOT d) as the mix.
     */
    private static int roundI(final int a, final int b, final int c, final int d, final int x, final int s, final int t) {
        return rotateLeft(a + ((c ^ (b | ~d)) + x + t), s) + b;
    }

    /**
     * Buffer contents are left in place; they are overwritten before use because the counter
     * restarts at slot 0.
     */
    public final void reset() {
        this.byteCount = 0L;
        this.state[0] = 1732584193;
        this.state[1] = -271733879;
        this.state[2] = -1732584194;
        this.state[3] = 271733878;
        this.finished = false;
        for (int i = 0; i < this.digest.length; ++i) {
            this.digest[i] = 0;
        }
    }

    public final void updateByte(final byte value) {
        // Shifting the bit count right by 3 gives bytes, and the mask keeps the slot in 0 to 63;
        // after 70 bytes the count is 560 bits and the slot is 70 mod 64 = 6.
        final int n = (int)(this.byteCount >>> 3 & 0x3FL);
        this.byteCount += 8L;
        this.buffer[n] = value;
        // The mask caps n at 63, so this fires exactly when the byte just stored fills the block.
        if (n >= 63) {
            final byte[] buffer = this.buffer;
            final int[] words = this.words;
            final int a = this.state[0];
            final int b = this.state[1];
            final int c = this.state[2];
            final int d = this.state[3];
            // Little-endian conversion of the 64-byte block into 16 words.
            for (int i = 0; i < 16; ++i) {
                // Byte 0 of each group of four becomes the low byte: bytes 01 02 03 04 at offsets
                // 0 to 3 give the word 0x04030201.
                words[i] = (buffer[i << 2] & 0xFF);
                for (int j = 1; j < 4; ++j) {
                    words[i] += ((buffer[(i << 2) + j] & 0xFF) << (j << 3));
                }
            }
            // Each step's result becomes the next step's b, while the older values shift one place
            // along the a, d and c positions. The four groups differ in word order and rotation
            // counts.
            final int roundF = roundF(a, b, c, d, words[0], 7, -680876936);
            final int roundF2 = roundF(d, roundF, b, c, words[1], 12, -389564586);
            final int roundF3 = roundF(c, roundF2, roundF, b, words[2], 17, 606105819);
            final int roundF4 = roundF(b, roundF3, roundF2, roundF, words[3], 22, -1044525330);
            final int roundF5 = roundF(roundF, roundF4, roundF3, roundF2, words[4], 7, -176418897);
            final int roundF6 = roundF(roundF2, roundF5, roundF4, roundF3, words[5], 12, 1200080426);
            final int roundF7 = roundF(roundF3, roundF6, roundF5, roundF4, words[6], 17, -1473231341);
            final int roundF8 = roundF(roundF4, roundF7, roundF6, roundF5, words[7], 22, -45705983);
            final int roundF9 = roundF(roundF5, roundF8, roundF7, roundF6, words[8], 7, 1770035416);
            final int roundF10 = roundF(roundF6, roundF9, roundF8, roundF7, words[9], 12, -1958414417);
            final int roundF11 = roundF(roundF7, roundF10, roundF9, roundF8, words[10], 17, -42063);
            final int roundF12 = roundF(roundF8, roundF11, roundF10, roundF9, words[11], 22, -1990404162);
            final int roundF13 = roundF(roundF9, roundF12, roundF11, roundF10, words[12], 7, 1804603682);
            final int roundF14 = roundF(roundF10, roundF13, roundF12, roundF11, words[13], 12, -40341101);
            final int roundF15 = roundF(roundF11, roundF14, roundF13, roundF12, words[14], 17, -1502002290);
            final int roundF16 = roundF(roundF12, roundF15, roundF14, roundF13, words[15], 22, 1236535329);
            final int roundG = roundG(roundF13, roundF16, roundF15, roundF14, words[1], 5, -165796510);
            final int roundG2 = roundG(roundF14, roundG, roundF16, roundF15, words[6], 9, -1069501632);
            final int roundG3 = roundG(roundF15, roundG2, roundG, roundF16, words[11], 14, 643717713);
            final int roundG4 = roundG(roundF16, roundG3, roundG2, roundG, words[0], 20, -373897302);
            final int roundG5 = roundG(roundG, roundG4, roundG3, roundG2, words[5], 5, -701558691);
            final int roundG6 = roundG(roundG2, roundG5, roundG4, roundG3, words[10], 9, 38016083);
            final int roundG7 = roundG(roundG3, roundG6, roundG5, roundG4, words[15], 14, -660478335);
            final int roundG8 = roundG(roundG4, roundG7, roundG6, roundG5, words[4], 20, -405537848);
            final int roundG9 = roundG(roundG5, roundG8, roundG7, roundG6, words[9], 5, 568446438);
            final int roundG10 = roundG(roundG6, roundG9, roundG8, roundG7, words[14], 9, -1019803690);
            final int roundG11 = roundG(roundG7, roundG10, roundG9, roundG8, words[3], 14, -187363961);
            final int roundG12 = roundG(roundG8, roundG11, roundG10, roundG9, words[8], 20, 1163531501);
            final int roundG13 = roundG(roundG9, roundG12, roundG11, roundG10, words[13], 5, -1444681467);
            final int roundG14 = roundG(roundG10, roundG13, roundG12, roundG11, words[2], 9, -51403784);
            final int roundG15 = roundG(roundG11, roundG14, roundG13, roundG12, words[7], 14, 1735328473);
            final int roundG16 = roundG(roundG12, roundG15, roundG14, roundG13, words[12], 20, -1926607734);
            final int roundH = roundH(roundG13, roundG16, roundG15, roundG14, words[5], 4, -378558);
            final int roundH2 = roundH(roundG14, roundH, roundG16, roundG15, words[8], 11, -2022574463);
            final int roundH3 = roundH(roundG15, roundH2, roundH, roundG16, words[11], 16, 1839030562);
            final int roundH4 = roundH(roundG16, roundH3, roundH2, roundH, words[14], 23, -35309556);
            final int roundH5 = roundH(roundH, roundH4, roundH3, roundH2, words[1], 4, -1530992060);
            final int roundH6 = roundH(roundH2, roundH5, roundH4, roundH3, words[4], 11, 1272893353);
            final int roundH7 = roundH(roundH3, roundH6, roundH5, roundH4, words[7], 16, -155497632);
            final int roundH8 = roundH(roundH4, roundH7, roundH6, roundH5, words[10], 23, -1094730640);
            final int roundH9 = roundH(roundH5, roundH8, roundH7, roundH6, words[13], 4, 681279174);
            final int roundH10 = roundH(roundH6, roundH9, roundH8, roundH7, words[0], 11, -358537222);
            final int roundH11 = roundH(roundH7, roundH10, roundH9, roundH8, words[3], 16, -722521979);
            final int roundH12 = roundH(roundH8, roundH11, roundH10, roundH9, words[6], 23, 76029189);
            final int roundH13 = roundH(roundH9, roundH12, roundH11, roundH10, words[9], 4, -640364487);
            final int roundH14 = roundH(roundH10, roundH13, roundH12, roundH11, words[12], 11, -421815835);
            final int roundH15 = roundH(roundH11, roundH14, roundH13, roundH12, words[15], 16, 530742520);
            final int roundH16 = roundH(roundH12, roundH15, roundH14, roundH13, words[2], 23, -995338651);
            final int roundI = roundI(roundH13, roundH16, roundH15, roundH14, words[0], 6, -198630844);
            final int roundI2 = roundI(roundH14, roundI, roundH16, roundH15, words[7], 10, 1126891415);
            final int roundI3 = roundI(roundH15, roundI2, roundI, roundH16, words[14], 15, -1416354905);
            final int roundI4 = roundI(roundH16, roundI3, roundI2, roundI, words[5], 21, -57434055);
            final int roundI5 = roundI(roundI, roundI4, roundI3, roundI2, words[12], 6, 1700485571);
            final int roundI6 = roundI(roundI2, roundI5, roundI4, roundI3, words[3], 10, -1894986606);
            final int roundI7 = roundI(roundI3, roundI6, roundI5, roundI4, words[10], 15, -1051523);
            final int roundI8 = roundI(roundI4, roundI7, roundI6, roundI5, words[1], 21, -2054922799);
            final int roundI9 = roundI(roundI5, roundI8, roundI7, roundI6, words[8], 6, 1873313359);
            final int roundI10 = roundI(roundI6, roundI9, roundI8, roundI7, words[15], 10, -30611744);
            final int roundI11 = roundI(roundI7, roundI10, roundI9, roundI8, words[6], 15, -1560198380);
            final int roundI12 = roundI(roundI8, roundI11, roundI10, roundI9, words[13], 21, 1309151649);
            final int roundI13 = roundI(roundI9, roundI12, roundI11, roundI10, words[4], 6, -145523070);
            final int roundI14 = roundI(roundI10, roundI13, roundI12, roundI11, words[11], 10, -1120210379);
            final int roundI15 = roundI(roundI11, roundI14, roundI13, roundI12, words[2], 15, 718787259);
            final int roundI16 = roundI(roundI12, roundI15, roundI14, roundI13, words[9], 21, -343485551);
            // The last four step results are the newest values in the a, d, c and b positions
            // respectively, which gives this pairing; the additions wrap modulo 2^32.
            this.state[0] += roundI13;
            this.state[1] += roundI16;
            this.state[2] += roundI15;
            this.state[3] += roundI14;
        }
    }

    /**
     * Feeds bytes one at a time, so each block is processed as soon as it fills; a null array
     * throws NullPointerException at array.length.
     */
    public final void updateBytes(final byte[] array) {
        for (int length = array.length, i = 0; i < length; ++i) {
            this.updateByte(array[i]);
        }
    }

    /**
     * The bytes come from StringUtils.toBytes, so the digest depends on the encoding that call
     * uses.
     */
    public final void updateString(final String s) {
        this.updateBytes(StringUtils.toBytes(s));
    }

    public final byte[] getDigest() {
        if (this.finished) {
            return this.digest;
        }
        return null;
    }

    public final String getHexDigest() {
        if (this.finished) {
            final StringBuffer sb = new StringBuffer();
            for (int i = 0; i < this.digest.length; ++i) {
                // Shifting the sign-extended byte right by 4 and masking keeps only the high
                // nibble; the byte 0x3F gives 3 here and F below, printed as "3f".
                final char c = (char)(this.digest[i] >> 4 & 0xF);
                // Values above 9 map to 'a' to 'f' as c - 10 + 97, 97 being the code of 'a';
                // values 0 to 9 map to '0' to '9'.
                sb.append((c > '\t') ? ((char)(c - '\n' + 97)) : ((char)(c + '0')));
                final char c2 = (char)(this.digest[i] & 0xF);
                sb.append((c2 > '\t') ? ((char)(c2 - '\n' + 97)) : ((char)(c2 + '0')));
            }
            return sb.toString();
        }
        return null;
    }

    public final void finish() {
        // The length is captured before padding, because the updateBytes calls below keep raising
        // byteCount; its eight bytes go low byte first.
        final byte[] array = new byte[8];
        int i = 0;
        while (i < 8) {
            array[i] = (byte)(this.byteCount >>> (i << 3) & 0xFFL);
            ++i;
        }
        // Byte position within the current block.
        final int n = (int)(this.byteCount >> 3) & 0x3F;
        // Pad with 0x80 followed by zeros up to 56 bytes modulo 64.
        final byte[] padding = new byte[(n < 56) ? (56 - n) : (120 - n)];
        padding[0] = -128;
        updateBytes(padding);
        updateBytes(array);
        for (int j = 0; j < 4; ++j) {
            for (int k = 0; k < 4; ++k) {
                // Each state word is written low byte first; the cast keeps the low 8 bits of the
                // shifted value.
                this.digest[(j << 2) + k] = (byte)(this.state[j] >>> k * 8);
            }
        }
        this.finished = true;
    }

    /**
     * Converts the string through StringUtils and back without touching any digest state.
     */
    public static String encodeString(final String s) {
        final byte[] bytes;
        return StringUtils.fromByteRange(bytes = StringUtils.toBytes(s), 0, bytes.length);
    }
}
