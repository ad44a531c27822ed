package app.codec.hex;

import app.codec.Strings;

import java.io.ByteArrayOutputStream;

/**
 * Static hex entry points over one shared HexEncoder2. Output is always lowercase; decoding
 * accepts either case and skips whitespace.
 */
public class HexEncoder {
    private static final Encoder encoder = new HexEncoder2();


    /**
     * hex decode the input data provided.
     *
     * @param data the hex encoded data to be processed.
     * @return a byte array of the raw, decoded data.
     * @throws DecoderException if the input is not valid hex encoded data.
     */
    public static byte[] decode(String data) {
        final ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        // Any failure, such as a bad character, a char above 127 or an odd digit count, is
        // rethrown unchecked as DecoderException with the original as cause.
        try {
            encoder.decode(data, bOut);
        } catch (Exception e) {
            throw new DecoderException("exception decoding Hex string: " + e.getMessage(), e);
        }

        return bOut.toByteArray();
    }

    public static byte[] encode(byte[] data) {
        return encode(data, 0, data.length);
    }

    public static byte[] encode(byte[] data, int off, int length) {
        final ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        try {
            // Failures are rethrown unchecked as EncoderException. A null array or an off/length
            // outside data also ends up here.
            encoder.encode(data, off, length, bOut);
        } catch (Exception e) {
            throw new EncoderException("exception encoding Hex string: " + e.getMessage(), e);
        }

        return bOut.toByteArray();
    }

    public static String encodeToString(byte[] data) {
        return encodeToString(data, 0, data.length);
    }

    public static String encodeToString(byte[] data, int off, int length) {
        // Hex digits are ASCII, so one char per byte gives the text directly: {0x1f} becomes "1f".
        return Strings.bytesToString(encode(data, off, length));
    }
}
