/*
 * Runs UnsafeSiteWorker on the test server's session factory against rows written directly. The
 * test stores a site that a keyholder is using, with one operational door asset whose lock is
 * closed and a key that is still communicating. It then starts the worker, hands it a check for
 * that lock, and polls until the site is no longer in use or 20 seconds pass. Finally it checks
 * that the site was released, that the keyholder was recorded as the last to access it, and that
 * exactly one log row with notification id 62 exists for the key. @After deletes rows that refer
 * to others before the rows they refer to.
 */
package com.elranix.sog.logic.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elranix.glam.api.Lock;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamPoint;
import com.elranix.sog.logic.api.ICommonEnums;
import com.elranix.sog.logic.api.SchemaAssetBase;
import com.elranix.sog.logic.dbo.GlamSchema;
import com.elranix.sog.logic.dbo.GlamSchemaAsset;
import com.elranix.sog.logic.dbo.GlamSite;
import com.elranix.sog.logic.dbo.GlamSiteApAsset;
import com.elranix.sog.logic.dbo.GlamSiteApAssetPK;
import com.elranix.sog.logic.worker.IUnsafeSiteService.CheckUnsafeSite;
import com.elranix.test.TestServer;

import java.util.List;

import org.hibernate.criterion.Expression;
import org.junit.After;
import org.junit.Test;

/**
 * The unsafe site worker as the server runs it (init, monitor, destroy), on the server's session
 * factory ({@link TestServer}).
 */
public class UnsafeSiteWorkerTest {

    /**
     * Used as the point id, the site id and the schema name.
     */
    private static final String SITE = "UnsafeSiteWorkerTest-SITE";
    private static final String LOCK = "UnsafeSiteWorkerTest-LOCK";
    private static final String KEYHOLDER = "UnsafeSiteWorkerTest-KEYHOLDER";
    private static final String KEY = "UnsafeSiteWorkerTest-KEY";

    @After
    public void removeRows() throws Exception {
        // The log, site asset and site go first, because they point at the schema, lock, point,
        // key and holder deleted after them.
        TestServer.remove("from GlamAccessPointLog where accessObjectId = ?", KEY);
        TestServer.remove("from GlamSiteApAsset where glamSiteApAssetPK.sitePointId = ?", SITE);
        TestServer.remove("from GlamSite where sitePointId = ?", SITE);
        TestServer.remove("from GlamSchemaAsset where schema.schemaName = ?", SITE);
        TestServer.remove("from GlamSchema where schemaName = ?", SITE);
        TestServer.remove("from GlamAccessPoint where accessPointId = ?", LOCK);
        TestServer.remove("from GlamPoint where pointId = ?", SITE);
        TestServer.remove("from GlamAccessObjectKey where accessObjectId = ?", KEY);
        TestServer.remove("from GlamObjholder where usrId = ?", KEYHOLDER);
    }

    @Test
    public void siteWithItsLocksClosedIsReleasedOnceTheCloseTimeHasPassed() throws Exception {
        // Epoch seconds, the unit used by the site start time, the key's last communication and
        // the check.
        int now = (int) (System.currentTimeMillis() / 1000);
        // All setup rows are written in one transaction.
        TestServer.write(s -> {
            GlamPoint point = new GlamPoint(SITE);
            point.setPointDesc("Branch");
            s.save(point);
            GlamSchema schema = new GlamSchema();
            schema.setSchemaName(SITE);
            s.save(schema);
            GlamSite site = new GlamSite();
            site.setSitePointId(SITE);
            site.setIsDeleted(false);
            site.setSiteUnsafe(false);
            site.setSchema(schema);
            site.setSiteInUseBy(KEYHOLDER);
            site.setSiteInUseByAoId(KEY);
            // The site has been in use since 600 seconds ago.
            site.setSiteInUseStarted(now - 600);
            s.save(site);
            GlamSchemaAsset door = new GlamSchemaAsset();
            door.setSchasName("Door");
            door.setAssetType(SchemaAssetBase.eAssetType.SAFE_DOOR_GATE);
            door.setSchema(schema);
            // The door must be saved before the site asset, because the site asset's key is built
            // from the door's asset id.
            s.save(door);
            GlamAccessPoint lock = new GlamAccessPoint(LOCK);
            // The lock is closed, which is the state the test expects the worker to release the
            // site in.
            lock.setAccessPointStatus(Lock.eLockState.CLOSED);
            s.save(lock);
            GlamSiteApAsset siteAsset = new GlamSiteApAsset(new GlamSiteApAssetPK(SITE, door.getAssetId()));
            siteAsset.setAccessPointId(LOCK);
            siteAsset.setApMode(ICommonEnums.eSiteorAssetMode.OPERATIONAL);
            s.save(siteAsset);
            GlamObjholder holder = new GlamObjholder(KEYHOLDER);
            holder.setUsrUsername(KEYHOLDER);
            s.save(holder);
            GlamAccessObjectKey key = new GlamAccessObjectKey(KEY);
            key.setUserId(KEYHOLDER);
            // the key still talks to the server: the worker checks the site all the same
            key.setLastCommunication(now);
            s.save(key);
        });

        UnsafeSiteWorker worker = new UnsafeSiteWorker(10);
        worker.setSessionFactory(TestServer.sessionFactory());
        worker.setExpectCloseIn(0);
        // init is called before monitor, and destroy in the finally block, so the worker is
        // stopped even when the wait throws.
        worker.init();
        try {
            // The check names the lock, the keyholder and the key, with a time one second in the
            // past.
            worker.monitor(new CheckUnsafeSite(LOCK, KEYHOLDER, KEY, now - 1));
            // The release happens after monitor returns, so the test polls every 500 ms for up to
            // 20 s; on timeout the loop just ends and the assertions below fail.
            long until = System.currentTimeMillis() + 20000;
            while (inUseBy() != null && System.currentTimeMillis() < until) {
                Thread.sleep(500);
            }
        } finally {
            worker.destroy();
        }

        // reads run in a transaction of their own, so the pooled connection keeps no table locks
        TestServer.write(s -> {
            GlamSite site = (GlamSite) s.get(GlamSite.class, SITE);
            // Release clears the in-use holder but keeps the holder as the last accessor.
            assertNull(site.getSiteInUseBy());
            assertEquals(KEYHOLDER, site.getSiteLastAccessedBy());
            // Counts log rows with notification id 62 for this key; the count must be exactly one.
            @SuppressWarnings("unchecked")
            List<GlamAccessPointLog> left = s.createCriteria(GlamAccessPointLog.class)
                    .add(Expression.eq("logNotificationId.notificationId", 62))
                    .add(Expression.eq("accessObjectId", KEY))
                    .list();
            assertEquals(1, left.size());
        });
    }

    /**
     * Returns null once the worker has released the site, which ends the polling loop.
     */
    private static String inUseBy() throws Exception {
        return TestServer.get(GlamSite.class, SITE).getSiteInUseBy();
    }
}
