/*
 * Hex codec. encode writes two lowercase ASCII digits per byte to a stream. decode reads digit
 * pairs from a string, skipping spaces, tabs, CR and LF, and writes one byte per pair.
 * decodingTable is built per instance from encodingTable, so both directions share one digit set,
 * and uppercase A-F decode as well.
 */
package app.codec.hex;

import java.io.IOException;
import java.io.OutputStream;

public class HexEncoder2
    implements Encoder
{
    protected final byte[] encodingTable = {(byte)'0', (byte)'1', (byte)'2', (byte)'3', (byte)'4', (byte)'5', (byte)'6',
        (byte)'7', (byte)'8', (byte)'9', (byte)'a', (byte)'b', (byte)'c', (byte)'d', (byte)'e', (byte)'f'
    };
    /**
     * Indexed by character code; 0xff, read as -1, marks every character below 128 that is not a
     * hex digit.
     */
    protected final byte[] decodingTable = new byte[128];
    public HexEncoder2() {
        initialiseDecodingTable();
    }

    private static boolean isWhitespace(char c){
        return c == '\n' || c == '\r' || c == '\t' || c == ' ';
    }

    @Override
    public int encode(byte[] data, int off, int length, OutputStream out)
        throws IOException
    {
        // High nibble first: the byte 0x3C writes "3" then "c", and the return value is twice the
        // length.
        for (int i = off; i < (off + length); i++)
        {
            int v = data[i] & 0xff;

            out.write(encodingTable[(v >>> 4)]);
            out.write(encodingTable[v & 0xf]);
        }

        return length * 2;
    }
    /**
     *
     * @param data the string containing the data to decode.
     * @param out the stream to write the decoded bytes to.
     * @return the number of bytes produced.
     * @throws java.io.IOException if the data is invalid or writing fails
     */
    @Override
    public int decode(String data, OutputStream out)
        throws IOException
    {
        byte b1, b2;

        int length = 0;
        
        int end = data.length();

        // Trailing whitespace is trimmed first so the pair loop never starts a pair on it.
        while (end > 0)
        {
            if (!isWhitespace(data.charAt(end - 1)))
            {
                break;
            }

            end--;
        }

        int i = 0;
        while (i < end)
        {
            while (i < end && isWhitespace(data.charAt(i)))
            {
                i++;
            }

            b1 = decodingTable[data.charAt(i++)];

            while (i < end && isWhitespace(data.charAt(i)))
            {
                i++;
            }

            b2 = decodingTable[data.charAt(i++)];

            // Invalid entries are the negative 0xff marker, so OR-ing both values is negative if
            // either digit is invalid.
            if ((b1 | b2) < 0)
            {
                throw new IOException("invalid characters encountered in Hex string");
            }

            // The pair "3c" gives 0x3 << 4 | 0xC = 0x3C.
            out.write((b1 << 4) | b2);

            length++;
        }

        return length;
    }

    protected void initialiseDecodingTable()
    {
        for (int i = 0; i < decodingTable.length; i++)
        {
            decodingTable[i] = (byte)0xff;
        }

        for (int i = 0; i<this.encodingTable.length; i++) {
            // Maps each digit's ASCII code back to its value, for example 'a' to 10.
            decodingTable[this.encodingTable[i]] = (byte)i; // 0-9, a-f
        }

        decodingTable['A'] = decodingTable['a'];
        decodingTable['B'] = decodingTable['b'];
        decodingTable['C'] = decodingTable['c'];
        decodingTable['D'] = decodingTable['d'];
        decodingTable['E'] = decodingTable['e'];
        decodingTable['F'] = decodingTable['f'];
    }
}
