package com.elranix.glam.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.and.Email;
import com.elranix.glam.and.dao.DaoSiteUnsafeLock;
import com.elranix.glam.and.dao.GlamMonitorDao;
import com.elranix.glam.and.dao.GlamUnsafeSecureLocks;
import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.Lock;
import com.elranix.glam.dao.DaoSystemPasswordPolicy;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.dbo.GlamNotification;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamObjholderUnsafePoint;
import com.elranix.glam.dbo.GlamObjholderUnsafePointPK;
import com.elranix.glam.dbo.GlamPoint;
import com.elranix.glam.dbo.GlamSystemMail;
import com.elranix.glam.dbo.GlamSystemPasswordPolicy;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.worker.activities.EmailUnsafeLockActivity;
import com.elranix.glam.worker.activities.EventTransactionLinkActivity;
import com.elranix.glam.worker.activities.ExamTimetableActivity;
import com.elranix.glam.worker.activities.PasswordResetCheckActivity;
import com.elranix.glam.worker.activities.UnsafeLockCheckActivity;
import com.elranix.glam.worker.workflow.IEmailUnsafeLockWorkflow;
import com.elranix.glam.worker.workflow.IExamTimetableWorkflow;
import com.elranix.glam.worker.workflow.IPasswordResetCheckWorkflow;
import com.elranix.glam.worker.workflow.IUnsafeLockWorkflow;
import com.elranix.krest.manager.dbo.KrfUser;
import com.elranix.sog.exam.dbo.ExamTimetable;
import com.elranix.sog.ext.exam.dao.DaoGlamExamTimeTable;
import com.elranix.sog.logic.dao.DaoUserScheduleLog;
import com.elranix.sog.logic.dbo.GlamSchema;
import com.elranix.sog.logic.dbo.GlamSite;
import com.elranix.sog.logic.dbo.GlamSiteTransaction;
import com.elranix.sog.logic.dbo.GlamUserScheduleLog;
import com.elranix.test.TestDb;

import io.temporal.client.WorkflowClient;
import io.temporal.client.WorkflowOptions;
import io.temporal.testing.TestWorkflowEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The workflows of the task queues in Shared, run as the server runs them: WorkerStarter's workers
 * with the real workflow and activity classes on an in-process Temporal service, the link started
 * through WorkerService, the others through a WorkflowClient stub. The DAOs work on the server's
 * Hibernate settings file.
 */
public class WorkerWorkflowsTest {

    @ClassRule
    public static final TestDb DB = new TestDb("worker_workflows_test");

    private static TestWorkflowEnvironment temporal;
    private static WorkerStarter workers;
    private static SmtpSink smtp;

    @BeforeClass
    public static void start() throws Exception {
        // the notification of the unsafe lock logs and mails
        GlamNotification unsafe = new GlamNotification(58);
        unsafe.setNotificationDesc("Unsafe lock");
        DB.save(unsafe);

        smtp = new SmtpSink();

        EventTransactionLinkActivity link = new EventTransactionLinkActivity();
        link.setSessionFactory(DB.sessionFactory());
        link.setDaoUserScheduleLog(new DaoUserScheduleLog(DB.sessionFactory()));

        UnsafeLockCheckActivity check = new UnsafeLockCheckActivity();
        check.setMonitorDao(dao(new GlamMonitorDao()));
        GlamUnsafeSecureLocks secureLocks = new GlamUnsafeSecureLocks();
        secureLocks.setSessionFactory(DB.sessionFactory());
        check.setDaoUnsafeSecureLocks(secureLocks);
        check.setDaoSiteUnsafeLock(dao(new DaoSiteUnsafeLock()));
        check.setMaxDynamicUnsafeTime(GeneralUtils.parseDynamicUnsafeOpen("1w"));

        EmailUnsafeLockActivity mail = new EmailUnsafeLockActivity();
        mail.setMonitorDao(dao(new GlamMonitorDao()));
        mail.setDaoSiteUnsafeLock(dao(new DaoSiteUnsafeLock()));
        // tls: JavaMail sends to the given port (plain SMTP would go to port 25); the sink offers no STARTTLS
        mail.setEmail(new Email("glam@localhost", "", "127.0.0.1", Integer.toString(smtp.port()), "tls", "false",
                "false", "none", "false"));

        ExamTimetableActivity exam = new ExamTimetableActivity();
        DaoGlamExamTimeTable daoExamTimeTable = new DaoGlamExamTimeTable();
        daoExamTimeTable.setSessionFactory(DB.sessionFactory());
        exam.setDaoExamTimeTable(daoExamTimeTable);

        PasswordResetCheckActivity password = new PasswordResetCheckActivity();
        password.setDaoPolicy(new DaoSystemPasswordPolicy(DB.sessionFactory()));
        password.setExemptPasswordChangeRoles(new ArrayList<String>());
        password.setExemptPasswordChangeUsers(new ArrayList<String>());

        temporal = TestWorkflowEnvironment.newInstance();
        workers = new WorkerStarter(temporal.getWorkflowClient());
        workers.setEventTransactionLinkActivity(link);
        workers.setUnsafeLockCheckActivity(check);
        workers.setEmailUnsafeLockActivity(mail);
        workers.setExamTimetableActivity(exam);
        workers.setPasswordResetCheckActivity(password);
        workers.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (workers != null) {
            workers.shutdown();
        }
        if (temporal != null) {
            temporal.close();
        }
        if (smtp != null) {
            smtp.close();
        }
    }

    @Test
    public void linkEventTransactionSetsTheTransactionOfTheScheduleTheEventHappenedIn() throws Exception {
        int now = (int) (System.currentTimeMillis() / 1000);
        GlamPoint point = new GlamPoint("P-LINK");
        point.setPointDesc("Branch");
        GlamSchema schema = new GlamSchema();
        schema.setSchemaName("Layout");
        GlamSite site = new GlamSite();
        site.setSitePointId("P-LINK");
        site.setIsDeleted(false);
        site.setSiteUnsafe(false);
        site.setSchema(schema);
        GlamSiteTransaction transaction = new GlamSiteTransaction("TRANS-LINK");
        transaction.setSitePointId(site);
        GlamUserScheduleLog schedule = new GlamUserScheduleLog();
        schedule.setTransactionId("TRANS-LINK");
        schedule.setApId("L-LINK");
        schedule.setOhId("U-LINK");
        schedule.setAoId("K-LINK");
        schedule.setStart(now - 3600);
        schedule.setEnd(now + 3600);
        GlamAccessPointLog event = new GlamAccessPointLog("EVT-LINK", now);
        event.setAccessPointId("L-LINK");
        event.setKeyholderId("U-LINK");
        event.setAccessObjectId("K-LINK");
        DB.save(point, schema, site, transaction, lock("L-LINK", Lock.eLockState.CLOSED, Lock.eLockSafeState.SAFE),
                keyholder("U-LINK", null), new GlamAccessObjectKey("K-LINK"), schedule, event);

        WorkerService service = new WorkerService();
        service.workflowClient = temporal.getWorkflowClient();
        service.linkEventTransaction("EVT-LINK");

        assertEquals("true", temporal.getWorkflowClient().newUntypedWorkflowStub("EVT-LINK").getResult(String.class));
        assertEquals("TRANS-LINK", DB.get(GlamAccessPointLog.class, "EVT-LINK").getTransactionId());
    }

    @Test
    public void unsafeLockCheckFlagsAnOpenLockOutsideAnySchedule() {
        GlamObjholder keyholder = keyholder("U-OPEN", null);
        GlamAccessPoint lock = lock("L-OPEN", Lock.eLockState.OPEN, Lock.eLockSafeState.SAFE);
        lock.setApLastAccessedBy("U-OPEN");
        DB.save(keyholder, lock);

        stub(IUnsafeLockWorkflow.class, Shared.CHECK_UNSAFE_LOCKS).check();

        assertEquals(Lock.eLockSafeState.UNSAFE, DB.get(GlamAccessPoint.class, "L-OPEN").getAccessPointSafeStatus());
        assertNotNull(DB.get(GlamObjholderUnsafePoint.class, new GlamObjholderUnsafePointPK("L-OPEN", "U-OPEN")));
    }

    @Test
    public void unsafeLockMailGoesToTheSubscribersAndTheKeyholder() throws Exception {
        KrfUser subscriber = new KrfUser("U-SUBSCRIBER");
        subscriber.setUsrContactEmail("security@example.test");
        GlamObjholder keyholder = keyholder("U-MAIL", "keyholder@example.test");
        GlamAccessPoint lock = lock("L-MAIL", Lock.eLockState.OPEN, Lock.eLockSafeState.UNSAFE);
        GlamObjholderUnsafePoint unsafe = new GlamObjholderUnsafePoint("L-MAIL", "U-MAIL");
        unsafe.setHupDateFlagged(new Date());
        DB.save(subscriber, new GlamSystemMail("U-SUBSCRIBER", 58), keyholder, lock, unsafe);

        stub(IEmailUnsafeLockWorkflow.class, Shared.EMAIL_UNSAFE_LOCKS).send();

        assertTrue(smtp.recipients().toString(), smtp.recipients().contains("<security@example.test>"));
        assertTrue(smtp.recipients().toString(), smtp.recipients().contains("<keyholder@example.test>"));
    }

    @Test
    public void examTimetableGeneratesTheTimetablesOfTheDayTheTermPointsAt() {
        DB.save(timetable("TT-TOMORROW", 1), timetable("TT-LATER", 2));

        stub(IExamTimetableWorkflow.class, Shared.GENERATE_EXAM_TIMETABLE).generate(1);

        assertNotNull(DB.get(ExamTimetable.class, "TT-TOMORROW").getTableGroupId());
        assertNull(DB.get(ExamTimetable.class, "TT-LATER").getTableGroupId());
    }

    @Test
    public void passwordResetCheckAsksForANewPasswordWhenTheOldOneIsTooOld() {
        GlamSystemPasswordPolicy policy = GlamSystemPasswordPolicy.defaultPolicy();
        policy.setPolicyId(null);
        policy.setPolicyEnabled(true);
        policy.setPolicyChangeAfterDays(30);
        KrfUser user = new KrfUser("U-PWD");
        user.setUsrUsername("pwd-user");
        user.setUsrIsActive(true);
        user.setPasswordChangeRequired(false);
        user.setUsrLastLogin(new Date());
        user.setUserLastPwdChange((int) (System.currentTimeMillis() / 1000) - 60 * 24 * 60 * 60);
        DB.save(policy, user);

        stub(IPasswordResetCheckWorkflow.class, Shared.RESET_PASSWORD_CHECK).evaluate();

        assertEquals(Boolean.TRUE, DB.get(KrfUser.class, "U-PWD").getPasswordChangeRequired());
    }

    private static <T> T stub(Class<T> workflow, String taskQueue) {
        WorkflowClient client = temporal.getWorkflowClient();
        return client.newWorkflowStub(workflow, WorkflowOptions.newBuilder().setTaskQueue(taskQueue).build());
    }

    private static <T extends com.elranix.krest.dao.DaoBase> T dao(T dao) {
        dao.setSessionFactory(DB.sessionFactory());
        return dao;
    }

    private static GlamObjholder keyholder(String id, String email) {
        GlamObjholder keyholder = new GlamObjholder(id);
        keyholder.setUsrFirstname("Kim");
        keyholder.setUsrLastname("Holder");
        keyholder.setUsrContactEmail(email);
        keyholder.setObjholderActive(true);
        return keyholder;
    }

    private static GlamAccessPoint lock(String id, Lock.eLockState state, Lock.eLockSafeState safe) {
        GlamAccessPoint lock = new GlamAccessPoint(id);
        lock.setAccessPointDescription("Door " + id);
        lock.setIsDeleted(false);
        lock.setAccessPointComStatus(Lock.eLockCommissionState.COMMISSIONED);
        lock.setCommsInterface(IShareLockEnums.eLockCommsInterface.RF);
        lock.setAccessPointShareStatus(IShareLockEnums.eLockShareStatus.NONE);
        lock.setAccessPointStatus(state);
        lock.setAccessPointSafeStatus(safe);
        return lock;
    }

    /**
     * A subject written from 10:00 to 12:00 on the day the given number of days from today.
     */
    private static ExamTimetable timetable(String id, int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        day.set(Calendar.HOUR_OF_DAY, 10);
        day.set(Calendar.MINUTE, 0);
        ExamTimetable timetable = new ExamTimetable(id);
        timetable.setTableSubject("Subject " + id);
        timetable.setTableAbbreviation(id);
        timetable.setTableStartTime((int) (day.getTimeInMillis() / 1000));
        timetable.setTableEndTime((int) (day.getTimeInMillis() / 1000) + 2 * 3600);
        return timetable;
    }

    /**
     * An SMTP server on a free loopback port that takes every mail and keeps the RCPT TO addresses.
     */
    private static final class SmtpSink implements Runnable {

        private final ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        private final List<String> recipients = Collections.synchronizedList(new ArrayList<String>());

        SmtpSink() throws IOException {
            Thread t = new Thread(this, "smtp-sink");
            t.setDaemon(true);
            t.start();
        }

        int port() {
            return server.getLocalPort();
        }

        List<String> recipients() {
            return new ArrayList<String>(recipients);
        }

        void close() throws IOException {
            server.close();
        }

        @Override
        public void run() {
            while (!server.isClosed()) {
                try (Socket c = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "US-ASCII"));
                    OutputStream out = c.getOutputStream();
                    reply(out, "220 sink");
                    boolean data = false;
                    String line;
                    while ((line = in.readLine()) != null) {
                        if (data) {
                            if (line.equals(".")) {
                                data = false;
                                reply(out, "250 queued");
                            }
                        } else if (line.toUpperCase().startsWith("RCPT TO:")) {
                            recipients.add(line.substring("RCPT TO:".length()).trim());
                            reply(out, "250 ok");
                        } else if (line.toUpperCase().startsWith("DATA")) {
                            data = true;
                            reply(out, "354 go on");
                        } else if (line.toUpperCase().startsWith("QUIT")) {
                            reply(out, "221 bye");
                            break;
                        } else {
                            reply(out, "250 ok");
                        }
                    }
                } catch (IOException ex) {
                    // closed
                }
            }
        }

        private static void reply(OutputStream out, String line) throws IOException {
            out.write((line + "\r\n").getBytes("US-ASCII"));
            out.flush();
        }
    }
}
