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
import com.elranix.test.TestServer;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Calendar;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mozilla.javascript.Context;

/**
 * The srmd job: SrmClient reads the notification logs of each stakeholder, sends the stored action
 * to the stakeholder's system and deletes the log once it went through. Here the stakeholder's
 * system is the web service itself ({@link TestServer}), whose database srmd shares, and the
 * action is the confirmation of a stakeholder (PUT /srm/confirm).
 */
public class SrmClientTest {

    private static final String SH_ID = "t7-srmd-sh";

    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        base = TestServer.start();

        // srmd's settings file (general.stakeholderTimeout is read by the job)
        File script = File.createTempFile("srmd", ".js");
        script.deleteOnExit();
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

    @After
    public void removeStakeholder() throws Exception {
        TestServer.write(s -> {
            s.createQuery("delete from GlamSrmShNotificationLog where glamStakeholder.shId = :id").setString("id", SH_ID).executeUpdate();
            s.createQuery("delete from GlamSrmStakeholder where shId = :id").setString("id", SH_ID).executeUpdate();
        });
    }

    private static long logCount() throws Exception {
        return TestServer.count("select count(*) from glam_srm_sh_notification_log where shnl_sh_id = ?", SH_ID);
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

        TestServer.save(sh, log);

        SrmClient client = new SrmClient();
        client.initialize(TestServer.sessionFactory());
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
        GlamSrmStakeholder after = TestServer.get(GlamSrmStakeholder.class, SH_ID);
        assertEquals(IShareLockEnums.eConfirmation.CONFIRMED, after.getShShareConfirmStatus());
        assertEquals(IShareLockEnums.eStatus.ONLINE, after.getShShareSystemStatus());
        assertEquals("t7-unique", after.getShSystemUniqueId());
        assertTrue(!job.isAlive());
    }
}
