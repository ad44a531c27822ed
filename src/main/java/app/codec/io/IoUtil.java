/*
 * Stream helpers. pipe copies until end of stream in 4096-byte chunks, and readAll collects a
 * whole stream into a byte array through pipe. readFully fills a buffer range, stopping early only
 * at end of stream. None of them close the streams.
 */
package app.codec.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IoUtil {

    private static int bufferSize = 4096;

    public static void pipe(InputStream inputStream, OutputStream outputStream) throws IOException {
        final byte[] buffer = new byte[bufferSize];
        while (true) {
            final int read = inputStream.read(buffer, 0, bufferSize);
            // read returns -1 at end of stream; any other count is written as is.
            if (read < 0) {
                break;
            }
            outputStream.write(buffer, 0, read);
        }
    }

    public static byte[] readAll(InputStream inputStream) throws IOException {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        pipe(inputStream, outputStream);
        return outputStream.toByteArray();
    }

    public static int readFully(InputStream stream, byte[] buffer) throws IOException {
        return readFully(stream, buffer, 0, buffer.length);
    }

    /**
     * Returns the number of bytes stored, which is below length only when the stream ended; a
     * 10-byte stream with length 16 returns 10.
     */
    public static int readFully(InputStream stream, byte[] buffer, int offset, int length) throws IOException {
        int totalBytesRead = 0;
        while (totalBytesRead < length) {
            final int bytesRead = stream.read(buffer, offset + totalBytesRead, length - totalBytesRead);
            if (bytesRead < 0) {
                break;
            }
            totalBytesRead += bytesRead;
        }
        return totalBytesRead;
    }
}
