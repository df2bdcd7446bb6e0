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

import java.io.File;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.criterion.Expression;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The unsafe site worker as the server runs it (init, monitor, destroy), on the server's Hibernate
 * settings file and the MariaDB named by the system properties sog.test.db.url / .user / .password
 * (default: database sog_unsafe_site_test on 127.0.0.1 as root without password, created when
 * missing). The tables are created for the test and dropped after it.
 */
public class UnsafeSiteWorkerTest {

    private static SessionFactory sessionFactory;

    @BeforeClass
    public static void openDb() {
        AnnotationConfiguration cfg = new AnnotationConfiguration();
        cfg.configure(new File("005_elranix/src/main/resources/hibernate-sog-glam.cfg.xml"));
        cfg.setProperty("hibernate.connection.url", System.getProperty("sog.test.db.url",
                "jdbc:mysql://127.0.0.1:3306/sog_unsafe_site_test?createDatabaseIfNotExist=true&useSSL=false"));
        cfg.setProperty("hibernate.connection.username", System.getProperty("sog.test.db.user", "root"));
        cfg.setProperty("hibernate.connection.password", System.getProperty("sog.test.db.password", ""));
        cfg.setProperty("hibernate.hbm2ddl.auto", "create-drop");
        sessionFactory = cfg.buildSessionFactory();
    }

    @AfterClass
    public static void closeDb() {
        if (sessionFactory != null) {
            sessionFactory.close();
        }
    }

    @Test
    public void siteWithItsLocksClosedIsReleasedOnceTheCloseTimeHasPassed() throws Exception {
        int now = (int) (System.currentTimeMillis() / 1000);
        Session s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            GlamPoint point = new GlamPoint("P-BRANCH");
            point.setPointDesc("Branch");
            s.save(point);
            GlamSchema schema = new GlamSchema();
            schema.setSchemaName("Layout");
            s.save(schema);
            GlamSite site = new GlamSite();
            site.setSitePointId("P-BRANCH");
            site.setIsDeleted(false);
            site.setSiteUnsafe(false);
            site.setSchema(schema);
            site.setSiteInUseBy("keyholder-1");
            site.setSiteInUseByAoId("key-1");
            site.setSiteInUseStarted(now - 600);
            s.save(site);
            GlamSchemaAsset door = new GlamSchemaAsset();
            door.setSchasName("Door");
            door.setAssetType(SchemaAssetBase.eAssetType.SAFE_DOOR_GATE);
            door.setSchema(schema);
            s.save(door);
            GlamAccessPoint lock = new GlamAccessPoint("L-DOOR");
            lock.setAccessPointStatus(Lock.eLockState.CLOSED);
            s.save(lock);
            GlamSiteApAsset siteAsset = new GlamSiteApAsset(new GlamSiteApAssetPK("P-BRANCH", door.getAssetId()));
            siteAsset.setAccessPointId("L-DOOR");
            siteAsset.setApMode(ICommonEnums.eSiteorAssetMode.OPERATIONAL);
            s.save(siteAsset);
            GlamObjholder holder = new GlamObjholder("keyholder-1");
            holder.setUsrUsername("keyholder");
            s.save(holder);
            GlamAccessObjectKey key = new GlamAccessObjectKey("key-1");
            key.setUserId("keyholder-1");
            // the key still talks to the server: the worker checks the site all the same
            key.setLastCommunication(now);
            s.save(key);
            s.getTransaction().commit();
        } finally {
            s.close();
        }

        UnsafeSiteWorker worker = new UnsafeSiteWorker(10);
        worker.setSessionFactory(sessionFactory);
        worker.setExpectCloseIn(0);
        worker.init();
        try {
            worker.monitor(new CheckUnsafeSite("L-DOOR", "keyholder-1", "key-1", now - 1));
            long until = System.currentTimeMillis() + 20000;
            while (inUseBy() != null && System.currentTimeMillis() < until) {
                Thread.sleep(500);
            }
        } finally {
            worker.destroy();
        }

        // reads run in a transaction of their own, so the pooled connection keeps no table locks
        s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            GlamSite site = (GlamSite) s.get(GlamSite.class, "P-BRANCH");
            assertNull(site.getSiteInUseBy());
            assertEquals("keyholder-1", site.getSiteLastAccessedBy());
            @SuppressWarnings("unchecked")
            List<GlamAccessPointLog> left = s.createCriteria(GlamAccessPointLog.class)
                    .add(Expression.eq("logNotificationId.notificationId", 62))
                    .list();
            assertEquals(1, left.size());
            assertEquals("key-1", left.get(0).getAccessObjectId());
        } finally {
            s.getTransaction().rollback();
            s.close();
        }
    }

    private static String inUseBy() {
        Session s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            return ((GlamSite) s.get(GlamSite.class, "P-BRANCH")).getSiteInUseBy();
        } finally {
            s.getTransaction().rollback();
            s.close();
        }
    }
}
