/*
 * Checks the HTML bodies built by the unsafe-lock and site-inspection formatters, and that a
 * site-inspection send opens a connection to the host and port its Email was built with. The first
 * test puts one entry of each unsafe reason into a MessageItem and checks several things: the item
 * sorts them into separate lists, the open-lock table is written before the undocked-key table,
 * and markup characters in site and lock names come out escaped. The second test compares an empty
 * inspection item with one that holds a site. The third uses a loopback server socket in place of
 * a mail server.
 */
package com.elranix.glam.and;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.and.formatter.HtmlSiteInspectionFormatter;
import com.elranix.glam.and.formatter.HtmlUnsafeFormatter;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

/**
 * The mail bodies the glam_and monitor and its site inspection job send, and where they are sent.
 */
public class NotificationBodyTest {

    @Test
    public void unsafeMailListsOpenLocksAndUndockedKeysInTheirOwnTables() {
        MessageItem item = new MessageItem();
        // LEFT_OPEN puts the first entry in getUnsafeOpenEntries and NO_DOCK puts the second in
        // getUnsafeEntries. The angle brackets and the ampersand in the names exercise HTML
        // escaping.
        item.addUnsafeEntries(Arrays.asList(
                new UnsafeEntry("Site <1>", "Front door", "Ann", "Smith", new Date(0), UnsafeEntry.UnsafeReason.LEFT_OPEN),
                new UnsafeEntry("Site 2", "Back & side", "Bob", "Jones", new Date(0), UnsafeEntry.UnsafeReason.NO_DOCK)));

        String body = new HtmlUnsafeFormatter().buildBody(item, true);

        assertEquals(1, item.getUnsafeOpenEntries().size());
        assertEquals(1, item.getUnsafeEntries().size());
        // Compares positions in the body, so the open-lock heading must occur before the
        // undocked-key heading.
        assertTrue(body.indexOf("Unsafe locks left open") < body.indexOf("Unsafe due to key not being docked"));
        assertTrue(body.contains("Ann Smith"));
        assertTrue(body.contains("Site &lt;1&gt;"));
        assertTrue(body.contains("Back &amp; side"));
        // The raw name must not appear anywhere, so an unescaped copy beside the escaped one would
        // also fail.
        assertFalse(body.contains("Site <1>"));
    }

    @Test
    public void inspectionMailSaysSoWhenEverySiteWasInspected() {
        SiteInspectionMessageItem empty = new SiteInspectionMessageItem();
        SiteInspectionMessageItem missing = new SiteInspectionMessageItem();
        // Only the item with a site should produce the "did not perform" text; the empty item gets
        // the all-inspected sentence instead.
        missing.addUnsafeEntry("Depot", new Date());

        HtmlSiteInspectionFormatter formatter = new HtmlSiteInspectionFormatter();

        assertTrue(formatter.buildBody(empty).contains("All the sites performed an inspection"));
        String body = formatter.buildBody(missing);
        assertTrue(body.contains("did not perform a site inspection"));
        // The surrounding brackets show that the site name is the whole text of an element.
        assertTrue(body.contains(">Depot<"));
    }

    @Test
    public void plainMailGoesToTheConfiguredPort() throws Exception {
        // Port 0 lets the system choose a free port, a backlog of 1 covers the single expected
        // connection, and the loopback address keeps the socket local.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Without this timeout, accept would block for good if the sender never connected.
            server.setSoTimeout(10000);
            // The port the socket actually got is passed as a string, because Email takes all its
            // settings as strings.
            Email email = new Email("glam_and@example.com", "", "127.0.0.1", String.valueOf(server.getLocalPort()), "", "false", "false", "none", "false");
            SiteInspectionMessageItem item = new SiteInspectionMessageItem();
            item.setMsg("<p>Depot</p>");
            item.setEmailAddress(Collections.singletonList("noc@example.com"));
            // The send runs on its own thread because this thread has to be free to accept the
            // connection.
            Thread sender = new Thread(() -> email.sendSiteInspection("Site inspection", Collections.singletonList(item)));
            sender.start();
            // Closing the accepted connection without a greeting makes the send fail and end.
            try (Socket smtp = server.accept()) {
                assertTrue(smtp.isConnected());
            }
            // The bounded join keeps a hanging sender from stalling the test; nothing is asserted
            // after it.
            sender.join(10000);
        }
    }
}
