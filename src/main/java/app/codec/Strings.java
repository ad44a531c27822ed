package app.codec;

import java.security.AccessController;
import java.security.PrivilegedAction;

public final class Strings {

    static {
        try {
            String lineSeparator = AccessController.doPrivileged(new PrivilegedAction<String>() {
                @Override
                public String run() {
                    return System.getProperty("line.separator");
                }
            });
        } catch (Exception e) {
            try {
                String.format("%n");
            } catch (Exception e1) {
            }
        }
    }

    public static char[] bytesToChars(byte[] bs) {
        char[] cs = new char[bs.length];
        int index = 0;
        while (index != bs.length) {
            cs[index] = (char)(bs[index] & 0xff);
            ++index;
        }
        return cs;
    }

    /**
     * Converts a byte array into a string, mapping each byte to one char in the range 0-255.
     *
     * @param bs the byte array of characters
     * @return a string with one char per byte of bs.
     */
    public static String bytesToString(byte[] bs) {
        return new String(bytesToChars(bs));
    }


    /**
     * Parse an array of UTF-8 bytes and return a string.
     *
     * @param bs a collection of UTF-8 bytes
     * @return a string representation of a UTF-8 byte collection.
     */
    public static String decodeUtf8(byte[] bs) {

        // count the chars needed: one per byte sequence, and one more for
        // each 4-byte sequence, which becomes a UTF-16 surrogate pair
        int charCount = 0;

        int pos = 0;
        while (pos < bs.length) {
            charCount++;

            if ((bs[pos] & 0xF0) == 0xF0) {  // width 4 in utf-8/16
                charCount++;
                pos += 4;
            } else if ((bs[pos] & 0xE0) == 0xE0) { // width 3 in utf-8/16
                pos += 3;
            } else if ((bs[pos] & 0xC0) == 0xC0) {
                pos += 2;
            } else {
                pos += 1;  // simple 7 bit utf-8
            }
        }


        // Sized by the first pass. Both passes must step over the same number of bytes per lead
        // byte, or index ends short of or past the array.
        final char[] chars = new char[charCount];
        int index = 0;
        pos = 0;
        while (pos < bs.length) {
            char ch;
            if ((bs[pos] & 0xF0) == 0xF0) {  // width 4 in utf-8/16
                // Example: F0 9F 98 80 gives 0x1F600, minus 0x10000 is 0xF600. The high surrogate
                // is 0xD83D and the low one is 0xDE00. A lead byte whose sequence runs past the
                // end makes these reads throw ArrayIndexOutOfBoundsException.
                int codePoint = (((bs[pos] & 0x03) << 18) | ((bs[pos + 1] & 0x3f) << 12) |
                        ((bs[pos + 2] & 0x3f) << 6) | ((bs[pos + 3] & 0x3f))) - 0x10000;

                // first add the utf-16 high surrogate
                chars[index] = ((char)(0xD800 | (codePoint >> 10)));

                ch = ((char)(0xDC00 | (codePoint & 0x3ff)));  // add the utf-16 low surrogate

                pos += 4;
                // Advances past the high surrogate; the common write below stores the low one.
                index++;
            } else if ((bs[pos] & 0xE0) == 0xE0) { // width 3 in utf-8/16
                // Example: E2 82 AC gives (0x2 << 12) | (0x02 << 6) | 0x2C = 0x20AC.
                ch = ((char)(((bs[pos] & 0x0f) << 12) | ((bs[pos + 1] & 0x3f) << 6) | (bs[pos + 2] & 0x3f)));
                pos += 3;
            } else if ((bs[pos] & 0xD0) == 0xD0) {
                ch = ((char)(((bs[pos] & 0x1f) << 6) | (bs[pos + 1] & 0x3f)));
                pos += 2;
            } else if ((bs[pos] & 0xC0) == 0xC0) {
                ch = ((char)(((bs[pos] & 0x1f) << 6) | (bs[pos + 1] & 0x3f)));
                pos += 2;
            } else {
                // Also reached by bytes 0x80-0xBF, which become one char each with the same value.
                ch = ((char)(bs[pos] & 0xff));
                pos += 1;
            }

            chars[index] = ch;
            index++;
        }

        return new String(chars);
    }

    /**
     * Only 'A' to 'Z' change; every other char, including non-ASCII capitals, is kept. When
     * nothing changes, the same String instance is returned.
     */
    public static String toLowerAscii(String original) {
        final char[] cs = original.toCharArray();
        boolean toLower = false;
        for (int index = 0; index != cs.length; index++) {
            if ('A' <= cs[index] && 'Z' >= cs[index]) {
                cs[index] = (char)('a' + (cs[index] - 'A'));
                toLower = true;
            }
        }
        if (toLower) {
            return new String(cs);
        } else {
            return original;
        }
    }
}
