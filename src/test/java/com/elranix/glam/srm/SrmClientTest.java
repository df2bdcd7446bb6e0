package com.elranix.glam.srm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.Stakeholder;
import com.elranix.glam.dbo.GlamSrmShNotificationLog;
import com.elranix.glam.dbo.GlamSrmStakeholder;
import com.elranix.glam.utils.SrmUtils;
import com.elranix.sog.srm.SrmActionConfirm;
import com.elranix.sog.srmd.Configuration;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mozilla.javascript.Context;

/**
 * The srmd job: SrmClient reads the notification logs of each stakeholder, sends the stored action
 * to the stakeholder's system and deletes the log once it went through. Here the stakeholder's
 * system is the web service itself (started as GlamServerTest does) and the action is the
 * confirmation of a stakeholder (PUT /srm/confirm).
 */
public class SrmClientTest {

    private static final String SH_ID = "t7-srmd-sh";

    private static Server server;
    private static String base;
    private static SessionFactory sessionFactory;
    private static TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        Properties settings = new Properties();
        InputStream in = SrmClientTest.class.getResourceAsStream("/glam.properties");
        try {
            settings.load(in);
        } finally {
            in.close();
        }
        settings.putAll(System.getProperties());

        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext app = new WebAppContext();
        app.setContextPath("/glamservice");
        app.setResourceBase("005_elranix/src/main/webapp");
        app.setParentLoaderPriority(true);
        app.setThrowUnavailableOnStartupException(true);
        server.setHandler(app);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/glamservice";

        // srmd's database: the Hibernate settings it is started with (-d), on the server's database
        AnnotationConfiguration cfg = new AnnotationConfiguration();
        cfg.configure(new File("005_elranix/src/main/resources/hibernate-sog-glam.cfg.xml"));
        cfg.setProperty("hibernate.connection.url", settings.getProperty("glam.db.url"));
        cfg.setProperty("hibernate.connection.username", settings.getProperty("glam.db.username"));
        cfg.setProperty("hibernate.connection.password", settings.getProperty("glam.db.password"));
        sessionFactory = cfg.buildSessionFactory();

        // srmd's settings file (general.stakeholderTimeout is read by the job)
        folder.create();
        File script = folder.newFile("srmd.js");
        FileWriter w = new FileWriter(script);
        try {
            w.write("var service = { url: '" + base + "', username: 'srmd', password: 'srmd' };\n"
                    + "var general = { port: 7777, timeout: 12000, stakeholderTimeout: 30 };\n");
        } finally {
            w.close();
        }
        Context ctx = Context.enter();
        try {
            Configuration.load(script.getPath(), ctx, ctx.initStandardObjects());
        } finally {
            Context.exit();
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        if (sessionFactory != null) {
            sessionFactory.close();
        }
        if (server != null) {
            server.stop();
        }
        folder.delete();
    }

    @After
    public void removeStakeholder() {
        Session s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            s.createQuery("delete from GlamSrmShNotificationLog where glamStakeholder.shId = :id").setString("id", SH_ID).executeUpdate();
            s.createQuery("delete from GlamSrmStakeholder where shId = :id").setString("id", SH_ID).executeUpdate();
            s.getTransaction().commit();
        } finally {
            s.close();
        }
    }

    private static GlamSrmStakeholder load() {
        Session s = sessionFactory.openSession();
        try {
            return (GlamSrmStakeholder) s.get(GlamSrmStakeholder.class, SH_ID);
        } finally {
            s.close();
        }
    }

    private static long logCount() {
        Session s = sessionFactory.openSession();
        try {
            return ((Number) s.createQuery("select count(*) from GlamSrmShNotificationLog where glamStakeholder.shId = :id")
                    .setString("id", SH_ID).uniqueResult()).longValue();
        } finally {
            s.close();
        }
    }

    @Test
    public void queuedConfirmationReachesTheStakeholderAndTheLogIsDeleted() throws Exception {
        // The stakeholder (reached without credentials: /srm/confirm needs no role)
        GlamSrmStakeholder sh = new GlamSrmStakeholder(SH_ID, "t7 stakeholder", base, Calendar.getInstance().getTime());
        sh.setShShareConfirmStatus(IShareLockEnums.eConfirmation.UNCONFIRMED);
        sh.setShShareSystemStatus(IShareLockEnums.eStatus.OFFLINE);
        sh.setShIsActive(true);
        sh.setIsDeleted(false);

        Stakeholder confirmed = new Stakeholder();
        confirmed.setShId(SH_ID);
        confirmed.setShUniqueId("t7-unique");
        SrmActionConfirm action = new SrmActionConfirm();
        action.setStakeholder(confirmed);
        GlamSrmShNotificationLog log = SrmUtils.create(action, sh);
        log.setShnlId("t7-srmd-log");

        Session s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            s.save(sh);
            s.save(log);
            s.getTransaction().commit();
        } finally {
            s.close();
        }

        SrmClient client = new SrmClient();
        client.initialize(sessionFactory);
        Thread job = new Thread(client, "srmd-test");
        job.setDaemon(true);
        job.start();
        try {
            long until = System.currentTimeMillis() + 30000;
            while (logCount() > 0 && System.currentTimeMillis() < until) {
                Thread.sleep(200);
            }
        } finally {
            // srmd runs until the process ends; the loop reads this flag each round
            Field running = SrmClient.class.getDeclaredField("m_Running");
            running.setAccessible(true);
            running.setBoolean(client, false);
            job.join(10000);
        }

        assertEquals(0, logCount());
        GlamSrmStakeholder after = load();
        assertEquals(IShareLockEnums.eConfirmation.CONFIRMED, after.getShShareConfirmStatus());
        assertEquals(IShareLockEnums.eStatus.ONLINE, after.getShShareSystemStatus());
        assertEquals("t7-unique", after.getShSystemUniqueId());
        assertTrue(!job.isAlive());
    }
}
