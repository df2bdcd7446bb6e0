/*
 * Drives SiteTransactionService with a daemon session against the running test server. Before each
 * lookup, site() stores a site with a door behind a lock, a keyholder with a key of the lock's
 * serial, and an access window posted as the admin user. Each test then looks the key up by serial
 * or by fingerprint and checks the exception the client raises and whether the site is recorded as
 * in use. Every id and name starts with P, so cleanUp can delete all of the class's rows with one
 * LIKE pattern after each test.
 */
package com.elranix.sog.client.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamPoint;
import com.elranix.glam.service.ScheduleFixtures;
import com.elranix.sog.client.exception.FingerprintException;
import com.elranix.sog.client.exception.TransactionException;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.logic.api.ICommonEnums;
import com.elranix.sog.logic.api.SchemaAssetBase;
import com.elranix.sog.logic.api.SiteTransaction;
import com.elranix.sog.logic.api.SiteTransactionDetails;
import com.elranix.sog.logic.dbo.GlamSchema;
import com.elranix.sog.logic.dbo.GlamSchemaAsset;
import com.elranix.sog.logic.dbo.GlamSite;
import com.elranix.sog.logic.dbo.GlamSiteApAsset;
import com.elranix.sog.logic.dbo.GlamSiteApAssetPK;
import com.elranix.test.TestServer;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client library's SiteTransactionService, as glam_and asks the server (/sitetransaction)
 * for the site access of a key that connects, and tells it when none was sent.
 */
public class SiteTransactionServiceTest {

    /**
     * A different suffix per test (1 to 4) keeps each test's site, lock, user and key apart under
     * this prefix.
     */
    private static final String P = "SiteTransactionServiceTest-";

    /**
     * Shared by all tests: it is opened once in start and used for every lookup.
     */
    private static GlamSession daemon;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.user(P + "admin", "GLAM_ADMIN");
        daemon = TestServer.session(P + "daemon", "GLAM_DAEMON");
    }

    @After
    public void cleanUp() throws Exception {
        // Each statement is bound to P + "%". The statements run from child tables to the rows
        // they refer to, for example transactions before sites and sites before points.
        TestServer.sql(P + "%",
                "delete from glam_access_point_log where point_id like ?",
                "delete from glam_access_point_log where access_object_id like ?",
                "delete from glam_site_transaction_access_log where site_transaction_id in (select site_transaction_id from glam_site_transaction where site_point_id like ?)",
                "delete from glam_site_transaction_ap_asset where access_point_id like ?",
                "delete from glam_his_site_transaction_ap_asset where access_point_id like ?",
                "delete from glam_site_transaction where site_point_id like ?",
                "delete from glam_his_site_transaction where site_point_id like ?",
                "delete from glam_site_in_use where site_point_id like ?",
                "delete from glam_lock_in_use where access_point_id like ?",
                "delete from glam_site_transaction_rotation where site_point_id like ?",
                "delete from glam_site_ap_asset where site_point_id like ?",
                "delete from glam_his_site_ap_asset where site_point_id like ?",
                "delete from glam_site where site_point_id like ?",
                "delete from glam_his_site where site_point_id like ?",
                "delete from glam_schema_asset where schas_name like ?",
                "delete from glam_schema where schema_name like ?",
                "delete from glam_actionable where point_id like ?",
                "delete from glam_actionable where usr_id like ?",
                "delete from glam_point where point_id like ?");
        ScheduleFixtures.deleteRows(P);
    }

    /** A validated site with a door behind a closed lock, its keyholder and his key at the given longitude. */
    private static void site(String name, int keySerial, double keyLongitude) throws Exception {
        GeometryFactory geometry = new GeometryFactory();
        // All rows of one site are saved in one write call, in an order that lets later rows refer
        // to earlier ones.
        TestServer.write(s -> {
            GlamPoint point = new GlamPoint(P + "S" + name);
            point.setPointDesc(P + "branch " + name);
            // The site point sits at longitude 28.0, latitude -26.0 (a JTS Coordinate takes x,
            // then y), with radius 200 and a location required. Where the key lies therefore
            // decides whether it is in range.
            point.setPointLocation(geometry.createPoint(new Coordinate(28.0, -26.0)));
            point.setPointRadius(200f);
            point.setLocationRequired(true);
            s.save(point);
            GlamSchema schema = new GlamSchema();
            schema.setSchemaName(P + "layout " + name);
            schema.setSchemaValid(true);
            s.save(schema);
            GlamSite site = new GlamSite();
            site.setSitePointId(P + "S" + name);
            site.setIsDeleted(false);
            site.setSiteValid(true);
            site.setSchema(schema);
            s.save(site);
            GlamSchemaAsset door = new GlamSchemaAsset();
            door.setSchasName(P + "door " + name);
            door.setAssetType(SchemaAssetBase.eAssetType.SAFE_DOOR_GATE);
            door.setSchema(schema);
            door.setIsDeleted(false);
            s.save(door);
            // The lock and the key below are built with the same keySerial, which is also the
            // serial the tests look up.
            GlamAccessPoint lock = ScheduleFixtures.lock(P + "L" + name, "Door lock " + name, keySerial);
            s.save(lock);
            // The door's asset id is read after the door has been saved, and this row joins the
            // site and that door to the lock.
            GlamSiteApAsset siteDoor = new GlamSiteApAsset(new GlamSiteApAssetPK(P + "S" + name, door.getAssetId()));
            siteDoor.setAccessPointId(P + "L" + name);
            siteDoor.setApAssetSerial(P + "SER" + name);
            siteDoor.setApMode(ICommonEnums.eSiteorAssetMode.OPERATIONAL);
            siteDoor.setApEntryType(ICommonEnums.eApEntryType.INHERIT);
            siteDoor.setIsDeleted(false);
            s.save(siteDoor);
            s.save(ScheduleFixtures.keyholder(P + "U" + name, "Lee", "Site"));
            GlamAccessObjectKey key = ScheduleFixtures.key(P + "K" + name, keySerial, P + "U" + name);
            // Only the key's longitude varies between tests. At 28.0 the key is on the site point;
            // 28.5 is half a degree east, about 50 km at latitude -26.
            key.setKeyLocation(geometry.createPoint(new Coordinate(keyLongitude, -26.0)));
            s.save(key);
        });
        // These are epoch seconds. The window opened a minute ago and closes an hour from now, so
        // it is current when the test looks it up.
        int now = (int) (System.currentTimeMillis() / 1000);
        SiteTransaction access = new SiteTransaction();
        access.setPointId(P + "S" + name);
        access.setUserId(P + "U" + name);
        access.setStart(now - 60);
        access.setEnd(now + 3600);
        // Posted as the admin user created in start; any answer other than 200 stops the test
        // here.
        assertEquals(200, TestServer.call("POST", "/sitetransaction/", P + "admin", access).resultCode());
    }

    private static String siteInUseBy(String name) throws Exception {
        return TestServer.get(GlamSite.class, P + "S" + name).getSiteInUseBy();
    }

    /** The key at its site gets the site's access, and the site is then in use by its keyholder. */
    @Test
    public void keyAtItsSiteGetsTheSiteAccess() throws Exception {
        site("1", 7601, 28.0);

        // The daemon session looks the key up by serial; for a key at its site, one transaction
        // comes back.
        List<SiteTransactionDetails> found = new SiteTransactionService(daemon).findKeyTransactionsBySerial(7601);

        assertEquals(1, found.size());
        SiteTransactionDetails details = found.get(0);
        assertEquals(P + "S1", details.getTransaction().getPointId());
        assertEquals(P + "U1", details.getKeyholder().getUserId());
        assertEquals(P + "L1", details.getAssetRules().get(0).getApId());
        // A successful lookup also marks the site as in use by the keyholder.
        assertEquals(P + "U1", siteInUseBy("1"));
    }

    /** A key far from the site is out of range: the client raises it as a TransactionException. */
    @Test
    public void keyFarFromItsSiteIsOutOfRange() throws Exception {
        site("2", 7602, 28.5);

        try {
            new SiteTransactionService(daemon).findKeyTransactionsBySerial(7602);
            fail("out of range expected");
        } catch (TransactionException ex) {
            assertEquals(TransactionException.eTransactionError.OUT_OF_RANGE, ex.getSubtype());
        }
        // The refused lookup leaves the site free.
        assertNull(siteInUseBy("2"));
    }

    /** A print that is not one of the keyholder's is refused: the client raises a FingerprintException. */
    @Test
    public void printOfAnotherFingerIsAMismatch() throws Exception {
        site("4", 7604, 28.0);

        try {
            // These bytes are not a print of the keyholder, so a mismatch is expected rather than
            // a match.
            new SiteTransactionService(daemon).findKeyTransactionsByFingerprint("not a print".getBytes("UTF-8"), 7604);
            fail("mismatch expected");
        } catch (FingerprintException ex) {
            assertEquals(FingerprintException.eFingerprintError.FINGERPRINT_MISMATCH, ex.getErrorType());
        }
        // As with the range error, a refused print does not put the site in use.
        assertNull(siteInUseBy("4"));
    }

    /**
     * When no site access was sent to the key, its site is freed once the site's locks are closed;
     * while a lock is open the site stays in use and is flagged unsafe.
     */
    @Test
    public void siteIsFreedWhenNoAccessWasSentAndItsLocksAreClosed() throws Exception {
        site("3", 7603, 28.0);
        SiteTransactionService client = new SiteTransactionService(daemon);
        // Puts the site in use first, so that the later calls have something to free.
        client.findKeyTransactionsBySerial(7603);
        // The lock is opened directly in the database rather than through the server.
        TestServer.sql(P + "L3", "update glam_access_point set access_point_status = 'OPEN' where access_point_id = ?");

        // The call returns true, but with the lock open the site keeps its keyholder and
        // site_unsafe becomes 1.
        assertTrue(client.noSiteTransactionsSentToKey(7603, false));
        assertEquals(P + "U3", siteInUseBy("3"));
        assertEquals(1, TestServer.count("select count(*) from glam_site where site_unsafe = 1 and site_point_id = ?", P + "S3"));

        TestServer.sql(P + "L3", "update glam_access_point set access_point_status = 'CLOSED' where access_point_id = ?");

        // Once the lock is closed, the same call frees the site and clears the unsafe flag.
        assertTrue(client.noSiteTransactionsSentToKey(7603, false));
        assertNull(siteInUseBy("3"));
        assertEquals(0, TestServer.count("select count(*) from glam_site where site_unsafe = 1 and site_point_id = ?", P + "S3"));
    }
}
