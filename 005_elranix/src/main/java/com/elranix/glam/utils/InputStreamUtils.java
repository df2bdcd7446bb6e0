package com.elranix.glam.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Stream helpers for uploaded files: splitting the JSON header off the front of a firmware image,
 * copying the rest with its CRC32, and reading a whole upload.
 */
public class InputStreamUtils {

    /**
     * The header text found at the start of a stream, and the bytes read past it: the first
     * getLength bytes of getData.
     */
    public static class HeaderInfo {
        private final String header;
        private final byte[] data;
        private final int length;

        public HeaderInfo(String header, byte[] data, int length) {
            this.header = header;
            this.data = data;
            this.length = length;
        }

        public String getHeader() {
            return header;
        }

        public byte[] getData() {
            return data;
        }

        public int getLength() {
            return length;
        }
    }

    /**
     * Reads the JSON object at the start of the stream, for example {"ver":"1.2","crc32":123}, which
     * must end within the first maxSize bytes. Leading white space is skipped, and braces inside
     * strings do not count. The stream is read one byte at a time and left right after the closing
     * brace, so the bytes read past the header are none and the rest of the stream is the image.
     *
     * @throws IOException when the stream does not start with a complete JSON object within
     *                     maxSize bytes
     */
    public static HeaderInfo readHeader(BufferedInputStream in, int maxSize) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        int count = 0;
        // Skipped white space also counts toward maxSize.
        while (count < maxSize) {
            // Bytes are read one at a time, so nothing past the closing brace is consumed.
            int b = in.read();
            if (b == -1) {
                throw new IOException("Stream ended inside the header");
            }
            count++;
            // Outside the object only white space and the opening brace are allowed, so leading
            // garbage fails at once.
            if (depth == 0) {
                if (Character.isWhitespace(b)) {
                    continue;
                }
                if (b != '{') {
                    throw new IOException("Header does not start with a JSON object");
                }
            }
            header.write(b);
            if (inString) {
                // A backslash escapes the next byte, so \" does not end the string.
                if (escaped) {
                    escaped = false;
                } else if (b == '\\') {
                    escaped = true;
                } else if (b == '"') {
                    inString = false;
                }
            } else if (b == '"') {
                inString = true;
            } else if (b == '{') {
                // Braces are counted only outside strings, so {"a":"}"} ends at the last brace.
                depth++;
            } else if (b == '}') {
                depth--;
                if (depth == 0) {
                    // No bytes are read past the header, so the data is empty and the length is 0.
                    return new HeaderInfo(new String(header.toByteArray(), StandardCharsets.UTF_8), new byte[0], 0);
                }
            }
        }
        // Also reached when maxSize is zero or less, since no byte is read then.
        throw new IOException("No complete header in the first " + maxSize + " bytes");
    }

    /**
     * Copies the rest of in to out and returns the CRC32 of the bytes copied. The streams are
     * closed afterwards only when closeStreams is set.
     */
    public static long copyFile(InputStream in, OutputStream out, boolean closeStreams) throws IOException {
        CRC32 crc = new CRC32();
        try {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // The CRC covers exactly the bytes written, chunk by chunk.
                out.write(buffer, 0, count);
                crc.update(buffer, 0, count);
            }
        } finally {
            // With closeStreams false, the caller keeps ownership of both streams even when
            // copying fails.
            if (closeStreams) {
                in.close();
                out.close();
            }
        }
        return crc.getValue();
    }

    /**
     * The whole stream as UTF-8 text. The stream is not closed.
     */
    public static String readContent(InputStream in) throws IOException {
        return new String(readAll(in), StandardCharsets.UTF_8);
    }

    /**
     * The rest of the stream's bytes. The stream is not closed.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // Reads until the end of the stream, holding everything in memory.
        while ((count = in.read(buffer)) != -1) {
            content.write(buffer, 0, count);
        }
        return content.toByteArray();
    }
}
