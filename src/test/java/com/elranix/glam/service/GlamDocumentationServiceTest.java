/*
 * Writes two HTML files into a folder under the server's document root before each test, fetches
 * them through /docs, and removes them again afterwards.
 */
package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;

import com.elranix.test.TestServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * /docs in the running web service serves the documentation files under the document root
 * (setting glam.documentRootDirectory): a folder gives its index.html, a missing file is not found.
 */
public class GlamDocumentationServiceTest {

    private File folder;

    @Before
    public void writeDocs() throws Exception {
        // The folder sits in the directory held by the documentRootDirectory bean, so
        // /docs/GlamDocumentationServiceTest reaches it.
        folder = new File((String) TestServer.bean("documentRootDirectory"), "GlamDocumentationServiceTest");
        folder.mkdirs();
        write(new File(folder, "index.html"), "<h1>manual</h1>");
        write(new File(folder, "keys.html"), "<h1>keys</h1>");
    }

    @After
    public void removeDocs() {
        // The files are deleted first, because File.delete does not remove a folder that still has
        // entries.
        for (File f : folder.listFiles()) {
            f.delete();
        }
        folder.delete();
    }

    private static void write(File file, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            // Closing in finally releases the file even when the write fails.
            out.close();
        }
    }

    private static TestServer.Reply get(String path) throws Exception {
        return TestServer.call("GET", path, null, null);
    }

    private static String body(TestServer.Reply reply) {
        // Fails unless the status is 200, then returns the body text.
        assertEquals(200, reply.status);
        return reply.text;
    }

    @Test
    public void filesAndFolderIndexesAreServedAndMissingOnesNotFound() throws Exception {
        // The folder path without a file name returns the text of index.html.
        assertEquals("<h1>manual</h1>", body(get("/docs/GlamDocumentationServiceTest")));
        assertEquals("<h1>keys</h1>", body(get("/docs/GlamDocumentationServiceTest/keys.html")));
        assertEquals(404, get("/docs/GlamDocumentationServiceTest/locks.html").status);
    }
}
