/*
 * Static string helpers: null and blank checks, one-line status text, case-insensitive search,
 * UTF-8 conversion falling back to the platform charset, size formatting, Base64 encoding and
 * downscaling of images. Most helpers treat null as "" through normalize.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Text helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return null == s || 0 == s.length();
    }

    /** True for null and for text of spaces only. */
    public static boolean isBlank(String s) {
        // isEmpty runs first so trim is never called on null.
        return isEmpty(s) || 0 == s.trim().length();
    }

    /** Null becomes "". */
    public static String normalize(String s) {
        return null == s ? "" : s;
    }

    /** Trimmed, at most 255 characters, one line. */
    public static String prepareStatusText(String s) {
        // Line breaks become spaces before trimming, e.g. "a\r\nb" becomes "a  b".
        s = normalize(s).replace('\r', ' ').replace('\n', ' ').trim();
        // The cut happens after trimming, so the result never exceeds 255 characters.
        return s.length() > 255 ? s.substring(0, 255) : s;
    }

    /** Removes carriage returns and surrounding blanks. */
    public static String cleanText(String s) {
        StringBuffer sb = new StringBuffer();
        s = normalize(s);
        for (int i = 0; i < s.length(); ++i) {
            if ('\r' != s.charAt(i)) {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString().trim();
    }

    /** Case-insensitive substring test; an empty pattern never matches. */
    public static boolean contains(String text, String pattern) {
        // Only the pattern is trimmed; the text is searched as it is, with null treated as "".
        return !isBlank(pattern)
                && -1 != normalize(text).toLowerCase().indexOf(pattern.trim().toLowerCase());
    }

    public static char toUpperCase(char c) {
        return Character.toUpperCase(c);
    }

    public static byte[] toBytes(String s) {
        try {
            // If UTF-8 encoding throws, the platform default encoding is used instead.
            return normalize(s).getBytes("UTF-8");
        } catch (Exception e) {
            return normalize(s).getBytes();
        }
    }

    public static String fromBytes(byte[] b) {
        return fromByteRange(b, 0, b.length);
    }

    /** UTF-8 text; a trailing zero byte is dropped. */
    public static String fromByteRange(byte[] b, int offset, int length) {
        // Only one trailing zero is removed, which strips the terminator of zero-terminated
        // strings such as those writeField and writeStringTlvLE produce.
        if (length > 0 && 0 == b[offset + length - 1]) {
            --length;
        }
        try {
            return new String(b, offset, length, "UTF-8");
        } catch (Exception e) {
            return new String(b, offset, length);
        }
    }

    /** One char per byte, as used by the image signature test. */
    public static String readAscii(byte[] b, int offset, int length) {
        StringBuffer sb = new StringBuffer();
        // Stops at the end of the array even when offset + length reaches past it.
        for (int i = offset; i < offset + length && i < b.length; ++i) {
            sb.append((char) (b[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Sizes as "512", "12K" or "3M". */
    public static String formatSize(int size) {
        if (size < 1024) {
            return Integer.toString(size);
        }
        if (size < 1024 * 1024) {
            // Integer division rounds down: 1536 gives "1K" and 1048575 gives "1023K".
            return (size / 1024) + "K";
        }
        return (size / (1024 * 1024)) + "M";
    }

    public static String encodeBase64(byte[] data) {
        final String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i += 3) {
            // Each group of 3 bytes forms 24 bits, which are split into four 6-bit alphabet
            // indexes.
            int n = (data[i] & 0xFF) << 16;
            if (i + 1 < data.length) {
                n |= (data[i + 1] & 0xFF) << 8;
            }
            if (i + 2 < data.length) {
                n |= data[i + 2] & 0xFF;
            }
            sb.append(abc.charAt(n >> 18 & 63)).append(abc.charAt(n >> 12 & 63));
            // Missing bytes become '=' padding, e.g. the single byte 0x4D gives indexes 19 and 16,
            // so the output is "TQ==".
            sb.append(i + 1 < data.length ? abc.charAt(n >> 6 & 63) : '=');
            sb.append(i + 2 < data.length ? abc.charAt(n & 63) : '=');
        }
        return sb.toString();
    }

    /** Scales the image down, keeping its proportions, to fit the box. */
    public static Image scaleImage(Image image, int width, int height) {
        int w = image.getWidth();
        int h = image.getHeight();
        // An image that already fits is returned as the same object.
        if (w <= width && h <= height) {
            return image;
        }
        int newWidth = width;
        // Fits the width first and switches to fitting the height if that is too tall, e.g.
        // 200x100 into 50x50 gives newHeight 25, so 50x25.
        int newHeight = h * width / w;
        if (newHeight > height) {
            newHeight = height;
            newWidth = w * height / h;
        }
        // Rounding down can give 0 for a very thin image, so each side is kept at least 1.
        newWidth = Math.max(newWidth, 1);
        newHeight = Math.max(newHeight, 1);
        int[] src = new int[w * h];
        image.getRGB(src, 0, w, 0, 0, w, h);
        int[] dst = new int[newWidth * newHeight];
        for (int y = 0; y < newHeight; ++y) {
            for (int x = 0; x < newWidth; ++x) {
                // Nearest-neighbour sampling: each target pixel takes the source pixel at the
                // proportional position, e.g. target x 10 of width 50 from source width 200 reads
                // source x 40.
                dst[y * newWidth + x] = src[(y * h / newHeight) * w + x * w / newWidth];
            }
        }
        // The true argument keeps the alpha channel of the copied pixels.
        return Image.createRGBImage(dst, newWidth, newHeight, true);
    }
}
