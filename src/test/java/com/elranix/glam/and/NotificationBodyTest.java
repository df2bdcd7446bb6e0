package com.elranix.glam.and;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.and.formatter.HtmlSiteInspectionFormatter;
import com.elranix.glam.and.formatter.HtmlUnsafeFormatter;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/**
 * The mail bodies the glam_and monitor and its site inspection job send.
 */
public class NotificationBodyTest {

    @Test
    public void unsafeMailListsOpenLocksAndUndockedKeysInTheirOwnTables() {
        MessageItem item = new MessageItem();
        item.addUnsafeEntries(Arrays.asList(
                new UnsafeEntry("Site <1>", "Front door", "Ann", "Smith", new Date(0), UnsafeEntry.UnsafeReason.LEFT_OPEN),
                new UnsafeEntry("Site 2", "Back & side", "Bob", "Jones", new Date(0), UnsafeEntry.UnsafeReason.NO_DOCK)));

        String body = new HtmlUnsafeFormatter().buildBody(item, true);

        assertEquals(1, item.getUnsafeOpenEntries().size());
        assertEquals(1, item.getUnsafeEntries().size());
        assertTrue(body.indexOf("Unsafe locks left open") < body.indexOf("Unsafe due to key not being docked"));
        assertTrue(body.contains("Ann Smith"));
        assertTrue(body.contains("Site &lt;1&gt;"));
        assertTrue(body.contains("Back &amp; side"));
        assertFalse(body.contains("Site <1>"));
    }

    @Test
    public void inspectionMailSaysSoWhenEverySiteWasInspected() {
        SiteInspectionMessageItem empty = new SiteInspectionMessageItem();
        SiteInspectionMessageItem missing = new SiteInspectionMessageItem();
        missing.addUnsafeEntry("Depot", new Date());

        HtmlSiteInspectionFormatter formatter = new HtmlSiteInspectionFormatter();

        assertTrue(formatter.buildBody(empty).contains("All the sites performed an inspection"));
        String body = formatter.buildBody(missing);
        assertTrue(body.contains("did not perform a site inspection"));
        assertTrue(body.contains(">Depot<"));
    }
}
