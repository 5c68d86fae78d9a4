package ru.cynetra.chatvdvoem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * A multipart/form-data request body for Utils.multipost. Parts are written into memory as they
 * are added, so the content length is known before sending.
 */
public class MultipartEntity {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * A random boundary, so it is unlikely to occur inside any part's content.
     */
    private final String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
    private final ByteArrayOutputStream parts = new ByteArrayOutputStream();

    /**
     * A header name and value pair.
     */
    public static class Header {
        private final String name;
        private final String value;

        Header(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    public void addPart(String name, String value) {
        write("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n\r\n"
                + value + "\r\n");
    }

    /**
     * Adds a file part read whole from the stream; the stream is closed afterwards.
     */
    public void addPart(String name, String fileName, InputStream in) {
        write("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n"
                + "Content-Transfer-Encoding: binary\r\n\r\n");
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // The whole file is held in memory until writeTo, so the heap grows by its size.
                parts.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // Rethrown unchecked because addPart declares no exception. By then the part's headers
            // are already in the buffer.
            throw new RuntimeException(e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        // This CRLF ends the file data before the next delimiter or the closing one.
        write("\r\n");
    }

    public long getContentLength() {
        // This must equal the bytes writeTo sends: the buffered parts plus the closing delimiter.
        // Adding a part after reading it changes the length.
        return parts.size() + closing().length;
    }

    public Header getContentType() {
        return new Header("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    public void writeTo(OutputStream out) throws IOException {
        parts.writeTo(out);
        out.write(closing());
        out.flush();
    }

    private byte[] closing() {
        // The closing delimiter is the boundary followed by "--".
        return ("--" + boundary + "--\r\n").getBytes(UTF8);
    }

    private void write(String text) {
        byte[] bytes = text.getBytes(UTF8);
        parts.write(bytes, 0, bytes.length);
    }
}
