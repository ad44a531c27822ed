package app.codec.hex;

import java.io.IOException;
import java.io.OutputStream;

/**
 * general interface for an encoder for byte -> text encodings.
 */
public interface Encoder
{
    /**
     *
     * @param data the bytes to be encoded
     * @param off the first index to be encoded
     * @param len the length of data to be encoded
     * @param out the stream to write the encoded data to
     * @return the length of the encoded data
     * @throws java.io.IOException if writing to the stream fails
     */
    int encode(byte[] data, int off, int len, OutputStream out)
        throws IOException;

    /**
     *
     * @param data the string containing the data to decode.
     * @param out the stream to write the decoded bytes to.
     * @return the number of bytes produced.
     * @throws java.io.IOException if the data is invalid or writing fails
     */
    int decode(String data, OutputStream out)
        throws IOException;
}
