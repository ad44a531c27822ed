/*
 * Parses one HTTP/1.x response from a stream inside the constructor: status line, then headers,
 * then a body read by Content-Length or, without one, by chunked transfer coding. The getters only
 * return what parsing stored. An IOException stops parsing and keeps whatever was reached, so the
 * status code can stay -1 and the body empty. Header names are stored lower-case, so every lookup
 * here uses lower-case keys.
 */
package ocsp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * Minimal HTTP/1.x response parser.
 *
 */
class HttpResponse {

    /**
     * The name is the shortest printable-ASCII run before the first colon; spaces or tabs after
     * the colon are dropped, e.g. "Content-Length:  42" gives name Content-Length and value 42.
     */
    private static final Pattern HEADER_PATTERN = Pattern.compile("^([\\x20-\\x7E]*?):[\t ]*(.*)", Pattern.DOTALL);
    /**
     * Splits "HTTP/1.1 200 OK" into version HTTP/1.1, code 200 and reason OK; the lazy first group
     * ends at the first space that is followed by three digits and a space.
     */
    private static final Pattern STATUS_LINE_PATTERN = Pattern.compile("^([\\x20-\\x7E]*?) (\\d{3}) (.*)", Pattern.DOTALL);
    /**
     * Keeps the leading hex digits and ignores the rest, so "1a;name=v" yields 1a, which is 26.
     */
    private static final Pattern CHUNK_SIZE_PATTERN = Pattern.compile("^([0-9a-fA-F]*)(.*)", Pattern.DOTALL);

    private String statusLine = null;
    private int statusCode = -1;

    /**
     * Starts empty so getBody returns an empty array, not null, when no body is read.
     */
    private byte[] body = new byte[0];
    private final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
    private final DataInputStream input;

    HttpResponse(DataInputStream is) {

        input = is;
        // The stream is consumed through the end of the body before the constructor returns.
        parse();
    }

    private void parse() {

        try {
            statusLine = readLine();
            statusCode = parseStatusCode(statusLine);

            headers.putAll(readHeaders());
            String contentLength = headers.get("content-length");
            // Content-Length takes priority over Transfer-Encoding, and an empty value counts as
            // absent; with neither header the body stays empty.
            if (contentLength == null || "".equals(contentLength)) {
                String transferEncoding = headers.get("transfer-encoding");
                // Only an exact, case-insensitive "chunked" matches; a list such as "gzip,
                // chunked" leaves the body empty.
                if (transferEncoding != null && "chunked".equals(transferEncoding.toLowerCase())) {
                    body = readChunkedBody();
                }
            } else {
                int length = Integer
                        .parseInt(contentLength);
                // Zero or negative lengths read nothing.
                if (length > 0) {
                    body = readFixedBody(length);
                }
            }
        } catch (IOException e) {
            DebugLog.log("HTTP response:" + statusLine);
            DebugLog.log("HTTP parse fail:" + e);
        }
    }

    private int read(byte[] buffer) throws IOException {
        return input.read(buffer);
    }

    private int readInto(byte[] buffer, int start, int readlimit) throws IOException {
        return input.read(buffer, start, readlimit);
    }

    /**
     * Reads one byte at a time, so no byte past the line leaves the stream, and turns each byte
     * into the char of the same value. Ends on CR LF with the CR removed; a lone LF stays in the
     * line; end of stream returns what was read, possibly empty.
     */
    private String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        while (true) {
            int i = input.read();
            if (i == '\n') {
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\r') {
                    sb.deleteCharAt(sb.length() - 1);
                    break;
                }
            }
            if (i == -1)
                break;
            sb.append((char) i);
        }
        return sb.toString();
    }

    /**
     * Repeats: read a size line, copy exactly that many bytes, consume the line break after them.
     * Stops at a zero size or an empty size line; lines after the zero chunk are not read.
     */
    private byte[] readChunkedBody() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (true) {
            String chunkSizeLine = readLine();
            if (!"".equals(chunkSizeLine)) {
                Matcher matcher = CHUNK_SIZE_PATTERN.matcher(chunkSizeLine);
                if (matcher.find()) {
                    String chunkSizeStr = matcher.group(1);
                    int chunkSize = Integer.parseInt(chunkSizeStr, 16);
                    if (chunkSize > 0) {
                        int size = 0;
                        while (size < chunkSize) {
                            // Caps each read at the bytes left in this chunk so the next size line
                            // is not swallowed: a 10000-byte chunk is read as 4096, 4096, 1808.
                            int readlimit = Math.min(chunkSize - size, buffer.length);
                            int readSize = readInto(buffer, 0, readlimit);
                            size += readSize;

                            DebugLog.log("chunk size =" + chunkSize + "[" + chunkSizeStr + "]");
                            DebugLog.log("read size =" + size);

                            baos.write(buffer, 0, readSize);
                        }
                        // Consumes the CR LF that ends the chunk data.
                        readLine();
                    } else {
                        break;
                    }
                }
            } else {
                break;
            }
        }
        return baos.toByteArray();
    }

    /**
     * Stops once the collected byte count equals length, or at end of stream.
     */
    private byte[] readFixedBody(int length) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (true) {
            int size = read(buffer);
            if (size < 0) {
                break;
            }
            baos.write(buffer, 0, size);
            if (length == baos.size()) {
                break;
            }
        }
        return baos.toByteArray();
    }

    /**
     * Reads lines until a blank one; lines without a colon are skipped, and a repeated name keeps
     * its last value.
     */
    private Map<String, String> readHeaders() throws IOException {

        Map<String, String> map = new LinkedHashMap<String, String>();
        while (true) {
            String line = readLine();
            if (line.length() == 0)
                break;

            Matcher matcher = HEADER_PATTERN.matcher(line);
            if (matcher.find()) {
                String key = matcher.group(1).toLowerCase();
                String value = matcher.group(2);
                map.put(key, value);
            }
        }
        return map;
    }

    private int parseStatusCode(String line) {

        if (line == null)
            return -1;
        Matcher matcher = STATUS_LINE_PATTERN.matcher(line);
        if (matcher.find()) {
            // Case-insensitive, so "http/1.0 200 OK" gives 200 while "HTTP/2 200 OK" gives -1.
            if (matcher.group(1).toUpperCase().startsWith("HTTP/1.") == false) {
                return -1;
            }
            return Integer.valueOf(matcher.group(2));
        }
        return -1;
    }

    byte[] getBody() {

        return body;
    }

    String getLocation() {

        return headers.get("location");
    }

    int getStatusCode() {

        return statusCode;
    }
}
