/*
 * Every test seeds rows in the class's own database, runs one piece of the glam_and daemon, and
 * reads the result back. Jobs run once through runOnce, each on its own Quartz scheduler with a
 * context map. The monitor runs on its own thread until it is interrupted. The unsafe history is
 * called directly on its DAO. The database is shared across the class, so the paged and no-RF
 * tests delete their rows again and add the notification only when it is missing.
 */
package com.elranix.glam.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.quartz.JobBuilder.newJob;
import static org.quartz.TriggerBuilder.newTrigger;

import com.elranix.glam.and.Email;
import com.elranix.glam.and.GlamMonitor;
import com.elranix.glam.and.dao.DaoSiteUnsafeLock;
import com.elranix.glam.and.dao.GlamMonitorDao;
import com.elranix.glam.api.ActionableLog;
import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.dbo.GlamAccessPointLogArchive;
import com.elranix.glam.dbo.GlamActionable;
import com.elranix.glam.dbo.GlamNotification;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamObjholderNotDock;
import com.elranix.glam.dbo.GlamObjholderNotDockPK;
import com.elranix.glam.dbo.GlamObjholderUnsafePointHistory;
import com.elranix.glam.dbo.GlamPoint;
import com.elranix.glam.dbo.GlamSystemMail;
import com.elranix.glam.message.DevNullMessageService;
import com.elranix.glam.service.ScheduleFixtures;
import com.elranix.krest.manager.dbo.KrfUser;
import com.elranix.sog.logic.api.LogicFeature;
import com.elranix.sog.logic.api.SiteInspection;
import com.elranix.sog.logic.dbo.GlamLockLogicFeature;
import com.elranix.sog.logic.dbo.GlamLockLogicFeaturePK;
import com.elranix.sog.logic.dbo.GlamSite;
import com.elranix.sog.logic.dbo.GlamSiteInspectionLog;
import com.elranix.test.TestDb;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Projections;
import org.junit.ClassRule;
import org.junit.Test;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;

/**
 * The glam_and jobs, scheduled on Quartz as the daemon's Main schedules them, and one pass of its
 * monitor, with the session factory built from the daemon's Hibernate settings file.
 */
public class GlamAndJobsTest {

    /**
     * Notification ids the log rows are filed under; the archiver test expects only KEY_LOGIN rows
     * to move.
     */
    private static final int KEY_LOGIN = 24;
    private static final int LOCK_OPENED = 2;
    /**
     * Seconds in a day, 86400, since log times are seconds since the epoch.
     */
    private static final int DAY = 24 * 60 * 60;

    /**
     * A ClassRule, so one database serves every test of the class and rows outlive each test.
     */
    @ClassRule
    public static final TestDb DB = new TestDb("glam_and_jobs_test");

    /**
     * Saves an access point log with the given id and time, filed under a notification that must
     * already be saved; s.get returns null for one that is not.
     */
    private static void log(Session s, String id, int notification, int time) {
        GlamAccessPointLog log = new GlamAccessPointLog(id, time);
        log.setLogNotificationId((GlamNotification) s.get(GlamNotification.class, notification));
        s.save(log);
    }

    /**
     * Counts the whole table, not just the rows of one test.
     */
    private static long count(Session s, Class<?> entity) {
        return ((Number) s.createCriteria(entity).setProjection(Projections.rowCount()).uniqueResult()).longValue();
    }

    @Test
    public void keyLoginsOlderThanTheDaysToKeepMoveToTheArchive() throws Exception {
        // Seconds since the epoch, the unit of the log times.
        int now = (int) (System.currentTimeMillis() / 1000);
        DB.write(s -> {
            s.save(new GlamNotification(KEY_LOGIN));
            s.save(new GlamNotification(LOCK_OPENED));
            // Flushed so the logs below can reference the notification rows.
            s.flush();
            log(s, "old-login-1", KEY_LOGIN, now - 40 * DAY);
            // 31 days is past the 30 kept, so this row moves too; recent-login, at 1 day, stays.
            log(s, "old-login-2", KEY_LOGIN, now - 31 * DAY);
            log(s, "recent-login", KEY_LOGIN, now - DAY);
            // Old, but filed under another notification, so it must stay.
            log(s, "old-open", LOCK_OPENED, now - 40 * DAY);
        });

        JobDetail archiver = newJob(JobLoginArchiver.class)
                .withIdentity("loginArchiver")
                .usingJobData(JobLoginArchiver.DAYS_TO_KEEP, 30)
                .usingJobData(JobLoginArchiver.BULK_FLUSH, 5000)
                .build();
        // The job finds the session factory in the scheduler context under the name
        // sessionFactory.
        runOnce(archiver, Collections.<String, Object>singletonMap("sessionFactory", DB.sessionFactory()));

        DB.write(s -> {
            // Exactly 2 holds only while no other test leaves rows in the archive.
            assertEquals(2, count(s, GlamAccessPointLogArchive.class));
            assertEquals(null, s.get(GlamAccessPointLog.class, "old-login-1"));
            assertEquals(null, s.get(GlamAccessPointLog.class, "old-login-2"));
            assertEquals("recent-login", ((GlamAccessPointLog) s.get(GlamAccessPointLog.class, "recent-login")).getAccessPointLogId());
            assertEquals("old-open", ((GlamAccessPointLog) s.get(GlamAccessPointLog.class, "old-open")).getAccessPointLogId());
        });
    }

    @Test
    public void keyLoginsBeyondOnePageOfAThousandAreAllArchived() throws Exception {
        int now = (int) (System.currentTimeMillis() / 1000);
        // A one-element array lets the lambda record whether it added the notification; cleanup
        // deletes the notification only then.
        boolean[] added = new boolean[1];
        DB.write(s -> {
            if (s.get(GlamNotification.class, KEY_LOGIN) == null) {
                s.save(new GlamNotification(KEY_LOGIN));
                s.flush();
                added[0] = true;
            }
            // 1001 rows, one more than a page of a thousand, so the last row is archived only if
            // the job goes on to a second page.
            for (int i = 0; i < 1001; i++) {
                log(s, "paged-login-" + i, KEY_LOGIN, now - 40 * DAY);
            }
        });

        JobDetail archiver = newJob(JobLoginArchiver.class)
                .withIdentity("pagedLoginArchiver")
                .usingJobData(JobLoginArchiver.DAYS_TO_KEEP, 30)
                .usingJobData(JobLoginArchiver.BULK_FLUSH, 5000)
                .build();
        runOnce(archiver, Collections.<String, Object>singletonMap("sessionFactory", DB.sessionFactory()));

        // Counted before cleanup and asserted after it, so a failing assertion still leaves the
        // tables clean.
        int left = DB.read(s -> ((Number) s.createCriteria(GlamAccessPointLog.class)
                .add(Expression.like("accessPointLogId", "paged-login-%")).setProjection(Projections.rowCount()).uniqueResult()).intValue());
        // The other tests of this class count the archive and add the notification themselves.
        DB.write(s -> {
            s.createQuery("delete from GlamAccessPointLog where accessPointLogId like 'paged-login-%'").executeUpdate();
            s.createQuery("delete from GlamAccessPointLogArchive where accessPointLogId like 'paged-login-%'").executeUpdate();
            if (added[0]) {
                s.delete(s.get(GlamNotification.class, KEY_LOGIN));
            }
        });
        assertEquals(0, left);
    }

    @Test
    public void aKeyLoginStoredWithoutALockRfIdIsArchivedToo() throws Exception {
        int now = (int) (System.currentTimeMillis() / 1000);
        boolean[] added = new boolean[1];
        DB.write(s -> {
            if (s.get(GlamNotification.class, KEY_LOGIN) == null) {
                s.save(new GlamNotification(KEY_LOGIN));
                s.flush();
                added[0] = true;
            }
            log(s, "no-rf-login", KEY_LOGIN, now - 40 * DAY);
        });
        // Set by SQL after the save, giving a login row with no lock RF id.
        DB.sql("no-rf-login", "update glam_access_point_log set lock_rf_id = null where access_point_log_id = ?");

        JobDetail archiver = newJob(JobLoginArchiver.class)
                .withIdentity("noRfLoginArchiver")
                .usingJobData(JobLoginArchiver.DAYS_TO_KEEP, 30)
                .usingJobData(JobLoginArchiver.BULK_FLUSH, 5000)
                .build();
        runOnce(archiver, Collections.<String, Object>singletonMap("sessionFactory", DB.sessionFactory()));

        // Counted first, then both tables are cleaned, then asserted, so a failure leaves no rows
        // behind.
        int archived = DB.count("select count(*) from glam_access_point_log_archive where access_point_log_id = ?", "no-rf-login");
        DB.sql("no-rf-login", "delete from glam_access_point_log where access_point_log_id = ?",
                "delete from glam_access_point_log_archive where access_point_log_id = ?");
        if (added[0]) {
            DB.delete(GlamNotification.class, KEY_LOGIN);
        }
        assertEquals(1, archived);
    }

    /**
     * Runs the job once on a scheduler of its own, with the given scheduler context, and waits
     * for it to end.
     */
    static void runOnce(JobDetail job, Map<String, Object> context) throws Exception {
        Properties quartz = new Properties();
        // A name per job keeps each run's scheduler apart from the schedulers of other tests.
        quartz.setProperty("org.quartz.scheduler.instanceName", "glamAndTest-" + job.getKey().getName());
        quartz.setProperty("org.quartz.threadPool.threadCount", "1");
        // One worker thread, with jobs and triggers held in memory only.
        quartz.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        Scheduler sched = new StdSchedulerFactory(quartz).getScheduler();
        final CountDownLatch done = new CountDownLatch(1);
        // Counts the latch down once the job has run, whether it ended normally or threw.
        sched.getListenerManager().addJobListener(new JobListenerSupport() {
            @Override
            public String getName() {
                return "done";
            }

            @Override
            public void jobWasExecuted(JobExecutionContext jec, JobExecutionException ex) {
                done.countDown();
            }
        });
        try {
            // The context is filled before start, so the entries are there as soon as the job
            // fires.
            sched.getContext().putAll(context);
            sched.start();
            sched.scheduleJob(job, newTrigger().startNow().build());
            // Waits up to 60 seconds and then goes on either way; shutdown below still waits for a
            // job that is running.
            done.await(60, TimeUnit.SECONDS);
        } finally {
            // true makes the shutdown wait for executing jobs to complete.
            sched.shutdown(true);
        }
    }

    @Test
    public void siteWithoutASuccessfulInspectionInTheWindowGetsAFailedOne() throws Exception {
        DB.write(s -> {
            // A subscriber is registered for notification 341. There are two sites, and only
            // P-BRANCH gets a successful inspection.
            s.save(new GlamNotification(341));
            KrfUser subscriber = new KrfUser("subscriber-1");
            subscriber.setUsrUsername("subscriber");
            subscriber.setUsrContactEmail("noc@example.com");
            s.save(subscriber);
            s.flush();
            s.save(new GlamSystemMail("subscriber-1", 341));
            for (String[] point : new String[][] { { "P-DEPOT", "Depot" }, { "P-BRANCH", "Branch" } }) {
                GlamPoint glamPoint = new GlamPoint(point[0]);
                glamPoint.setPointDesc(point[1]);
                s.save(glamPoint);
                GlamSite site = new GlamSite();
                site.setSitePointId(point[0]);
                site.setIsDeleted(false);
                s.save(site);
            }
            GlamSiteInspectionLog inspected = new GlamSiteInspectionLog();
            inspected.setSitePointId("P-BRANCH");
            inspected.setOutcome(SiteInspection.eOutcome.SUCCEEDED);
            // One hour old, inside the 48-hour window.
            inspected.setCreatedOn(new Date(System.currentTimeMillis() - 60 * 60 * 1000L));
            s.save(inspected);
        });

        // The window ends today at 23:59 and reaches back 48 hours, so it covers the hour-old
        // inspection. No mail server listens on loopback port 25: the mail fails and is logged.
        Email email = new Email("glam_and@example.com", "", "127.0.0.1", "25", "", "false", "false", "none", "false");
        JobDetail inspection = newJob(JobSiteInspection.class)
                .withIdentity("siteInspectionJob")
                .usingJobData(JobSiteInspection.INSPECTION_HOUR, 23)
                .usingJobData(JobSiteInspection.INSPECTION_MINUTE, 59)
                .usingJobData(JobSiteInspection.INSPECTION_DURATION, 48)
                .build();
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("sessionFactory", DB.sessionFactory());
        context.put("email", email);
        // The job reads the session factory and the mail settings from the context.
        runOnce(inspection, context);

        DB.write(s -> {
            @SuppressWarnings("unchecked")
            List<GlamSiteInspectionLog> failed = s.createCriteria(GlamSiteInspectionLog.class)
                    .add(Expression.eq("outcome", SiteInspection.eOutcome.FAILED))
                    .add(Expression.in("sitePointId", new String[] { "P-DEPOT", "P-BRANCH" }))
                    .list();
            // Only the depot lacks a successful inspection in the window, so it alone gets a
            // failed one.
            assertEquals(1, failed.size());
            assertEquals("P-DEPOT", failed.get(0).getSitePointId());
            assertEquals(SiteInspection.eReason.NO_INSPECTION_MADE, failed.get(0).getReason());
        });
    }

    @Test
    public void monitorFlagsASiteHeldPastItsAllowedTime() throws Exception {
        // Seconds since the epoch, the unit of siteInUseStarted.
        int now = (int) (System.currentTimeMillis() / 1000);
        DB.write(s -> {
            s.save(new GlamNotification(39));
            s.save(new GlamPoint("P-HELD"));
            GlamObjholder keyholder = new GlamObjholder("keyholder-1");
            keyholder.setUsrUsername("keyholder");
            s.save(keyholder);
            GlamSite site = new GlamSite();
            site.setSitePointId("P-HELD");
            site.setIsDeleted(false);
            site.setSiteUnsafe(false);
            site.setSiteInUseBy("keyholder-1");
            // In use since 7200 seconds ago with an allowed time of 30, so the site is held past
            // its limit.
            site.setSiteInUseStarted(now - 2 * 60 * 60);
            site.setSiteMaxAllowedTime(30);
            s.save(site);
        });

        // The daily sweep is set an hour back, so it is not due until tomorrow; one pass of the
        // periodic checks runs, then the monitor sleeps until it is interrupted.
        File config = File.createTempFile("glam_and", ".properties");
        config.deleteOnExit();
        FileWriter writer = new FileWriter(config);
        try {
            writer.write("checkInterval=3600\n");
            // The current hour minus one, wrapped to 0-23: at 14 it writes 13, and at 0 it writes
            // 23.
            writer.write("emailHour=" + ((Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 23) % 24) + "\n");
            writer.write("messageServiceType=none\n");
        } finally {
            writer.close();
        }
        final GlamMonitor monitor = new GlamMonitor();
        monitor.configure(config.getPath());
        monitor.setSessionFactory(DB.sessionFactory());
        monitor.initialize();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                monitor.run();
            }
        });
        thread.start();

        boolean flagged = false;
        try {
            // Up to 60 checks 500 ms apart, about 30 seconds in all, stopping as soon as the site
            // reads unsafe.
            for (int i = 0; i < 60 && !flagged; i++) {
                Thread.sleep(500);
                GlamSite held = DB.read(s -> (GlamSite) s.createCriteria(GlamSite.class)
                        .add(Expression.eq("sitePointId", "P-HELD")).uniqueResult());
                flagged = Boolean.TRUE.equals(held.getSiteUnsafe());
            }
        } finally {
            // interrupt wakes the monitor from its sleep; join waits at most 10 seconds for the
            // thread to end.
            thread.interrupt();
            thread.join(10000);
        }

        assertTrue(flagged);
        DB.write(s -> {
            GlamActionable action = (GlamActionable) s.createCriteria(GlamActionable.class)
                    .add(Expression.eq("actionType", ActionableLog.eActionLogType.SITE_UNSAFE)).uniqueResult();
            // The SITE_UNSAFE entry names the keyholder holding the site.
            assertEquals("keyholder-1", action.getUsrId());
            // Exactly one log under notification 39.
            assertEquals(1, ((Number) s.createCriteria(GlamAccessPointLog.class)
                    .add(Expression.eq("notificationId", 39)).setProjection(Projections.rowCount()).uniqueResult()).intValue());
        });
    }

    @Test
    public void unsafeHistoryOfAKeyNotDockedNamesTheKey() throws Exception {
        DB.write(s -> {
            // The lock and the key are made with the same number, 8801.
            s.save(ScheduleFixtures.lock("lock-undocked", "Undocked lock", 8801L));
            s.save(ScheduleFixtures.keyholder("keyholder-undocked", "Una", "Docked"));
            s.save(ScheduleFixtures.key("key-undocked", 8801, "keyholder-undocked"));
            // Flushed so the not-docked row's lock, keyholder and key exist before it is saved.
            s.flush();
            GlamObjholderNotDock notDocked = new GlamObjholderNotDock(
                    new GlamObjholderNotDockPK("lock-undocked", "keyholder-undocked", "key-undocked"));
            notDocked.setHndDateFlagged(new Date());
            s.save(notDocked);
        });
        GlamMonitorDao monitorDao = new GlamMonitorDao();
        monitorDao.setSessionFactory(DB.sessionFactory());
        DaoSiteUnsafeLock daoSiteUnsafeLock = new DaoSiteUnsafeLock();
        daoSiteUnsafeLock.setSessionFactory(DB.sessionFactory());

        // Runs the history step directly, with no job or monitor thread.
        monitorDao.createUnsafeHistory(daoSiteUnsafeLock, false);

        DB.write(s -> {
            GlamObjholderUnsafePointHistory history = (GlamObjholderUnsafePointHistory) s.createCriteria(GlamObjholderUnsafePointHistory.class)
                    .add(Expression.eq("accessPointId", "lock-undocked")).uniqueResult();
            // The history row for the lock names the key that was not docked.
            assertEquals("key-undocked", history.getAccessObjectId());
        });
    }

    @Test
    public void expiredTimeDelayMovesIntoItsGracePeriod() throws Exception {
        // Ten seconds back, truncated to a whole second, because the check below compares
        // milliseconds exactly.
        long expiredAt = (System.currentTimeMillis() / 1000 - 10) * 1000;
        GlamLockLogicFeaturePK pk = new GlamLockLogicFeaturePK("lock-delay", LogicFeature.eLogicFeatureType.TIME_DELAY);
        DB.write(s -> {
            s.save(new GlamNotification(302));
            GlamLockLogicFeature feature = new GlamLockLogicFeature();
            feature.setGlamLockLogicFeaturePK(pk);
            // A delay in progress with a grace of 60, whose expiry has already passed.
            feature.setFeatureState("{\"state\":\"DELAY_IN_PROGRESS\",\"delay\":120,\"grace\":60}");
            feature.setExpireOn(new Date(expiredAt));
            s.save(feature);
        });

        JobDetail featureLogic = newJob(FeatureLogicJob.class)
                .withIdentity("featureLogicJob")
                .usingJobData(FeatureLogicJob.MAX_EXPIRE_ON, 60L * 60 * 1000)
                .build();
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("sessionFactory", DB.sessionFactory());
        context.put("messageService", new DevNullMessageService());
        runOnce(featureLogic, context);

        DB.write(s -> {
            GlamLockLogicFeature feature = (GlamLockLogicFeature) s.get(GlamLockLogicFeature.class, pk);
            assertTrue(feature.getFeatureState().contains("GRACE_IN_PROGRESS"));
            // The new expiry is the old one plus the 60-second grace; for example, expiry T
            // becomes T + 60000 ms.
            assertEquals(expiredAt + 60 * 1000L, feature.getExpireOn().getTime());
            // Exactly one log under notification 302.
            assertEquals(1, ((Number) s.createCriteria(GlamAccessPointLog.class)
                    .add(Expression.eq("notificationId", 302)).setProjection(Projections.rowCount()).uniqueResult()).intValue());
        });
    }
}
