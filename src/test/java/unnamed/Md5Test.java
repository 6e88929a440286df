package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Md5Test {

    @Test
    public void standardDigests() {
        Md5 md5 = new Md5();
        md5.digest(StringUtils.toBytes("abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5.getHexDigest());
        // 64 bytes and more fill whole blocks; the same object is reset by digest.
        md5.digest(StringUtils.toBytes("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
        assertEquals("57edf4a22be3c955ac49da2e2107b67a", md5.getHexDigest());
        md5.digest(new byte[0]);
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5.getHexDigest());
        // A new object starts from the initial state too.
        Md5 fresh = new Md5();
        fresh.updateString("abc");
        fresh.finish();
        assertEquals("900150983cd24fb0d6963f7d28e17f72", fresh.getHexDigest());
    }
}
