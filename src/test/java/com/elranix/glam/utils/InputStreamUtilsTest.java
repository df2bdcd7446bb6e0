package com.elranix.glam.utils;

import static org.junit.Assert.assertEquals;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.Test;

/**
 * The split of an uploaded firmware file into its JSON header and the image, whose CRC32 the
 * upload compares with the one the header declares.
 */
public class InputStreamUtilsTest {

    private static byte[] upload(String header, byte[] image) {
        byte[] head = header.getBytes(StandardCharsets.UTF_8);
        byte[] all = Arrays.copyOf(head, head.length + image.length);
        System.arraycopy(image, 0, all, head.length, image.length);
        return all;
    }

    @Test
    public void headerIsSplitOffAndTheCrcCoversTheWholeImage() throws IOException {
        byte[] image = new byte[5000];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        CRC32 expected = new CRC32();
        expected.update(image);
        // A brace inside a string value does not end the header.
        String header = "{\"ver\":\"1.2\",\"pcb\":\"A}B\",\"family\":\"K5\",\"crc32\":" + expected.getValue() + "}";

        BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(upload(header, image)));
        InputStreamUtils.HeaderInfo info = InputStreamUtils.readHeader(in, 128);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(Arrays.copyOf(info.getData(), info.getLength()));
        long crc = InputStreamUtils.copyFile(in, file, false);

        assertEquals(header, info.getHeader());
        assertEquals(expected.getValue(), crc);
        assertEquals(image.length, file.size());
    }

    @Test(expected = IOException.class)
    public void headerLongerThanTheLimitIsRefused() throws IOException {
        String header = "{\"ver\":\"" + new String(new char[200]).replace('\0', 'x') + "\"}";
        InputStreamUtils.readHeader(new BufferedInputStream(new ByteArrayInputStream(upload(header, new byte[10]))), 128);
    }
}
